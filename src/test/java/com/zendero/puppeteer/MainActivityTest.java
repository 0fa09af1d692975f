package com.zendero.puppeteer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchCallsDartOnceTheUiIsDisplayed() throws Exception {
        Host host = Host.launch(Host.launcherIntent());

        assertTrue(host.activity() instanceof MainActivity);
        List<MethodCall> calls = host.await("flutterMethod", 1);
        assertEquals(1, host.heard.size());
        assertEquals("调用Flutter测试参数", calls.get(0).arguments);
    }

    @Test
    public void nativeMethodReplies() throws Exception {
        assertEquals("Native方法成功", Host.launch(Host.launcherIntent()).call("nativeMethod", null));
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertEquals(Host.NOT_IMPLEMENTED, Host.launch(Host.launcherIntent()).call("noSuchMethod", null));
    }

    @Test
    public void buildFlavorIsTheAppChannelString() throws Exception {
        Host host = Host.launch(Host.launcherIntent());

        assertEquals(host.activity().getString(R.string.app_channel), host.call("getBuildFlavor", null));
    }

    @Test
    public void notificationStateFollowsTheHost() throws Exception {
        Host host = Host.launch(Host.launcherIntent());
        assertEquals(true, host.call("checkNotificationGranted", null));

        shadowOf(host.activity().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, host.call("checkNotificationGranted", null));
    }

    @Test
    public void notificationSettingsOpenTheAppDetails() throws Exception {
        Host host = Host.launch(Host.launcherIntent());

        assertEquals(true, host.call("openNotificationSettings", null));
        Intent started = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
        assertEquals("package:com.zendero.puppeteer", started.getDataString());
    }

    @Test
    public void ofdConverterActivityStartsAsAPlainFlutterActivity() throws Exception {
        Intent intent = new Intent().setClassName(Host.context(), "com.zendero.ofd_converter.MainActivity");
        Host host = Host.launch(intent);

        assertTrue(host.activity() instanceof com.zendero.ofd_converter.MainActivity);
        assertEquals(Host.NOT_IMPLEMENTED, host.call("nativeMethod", null));
    }
}
