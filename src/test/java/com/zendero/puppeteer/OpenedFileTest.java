package com.zendero.puppeteer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenedFileTest {

    private static final String REPORT =
            "content://com.android.externalstorage.documents/document/primary%3ADownload%2Freport.pdf";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Host.shareStorage(storage.getRoot());
        Files.write(new File(storage.newFolder("Download"), "report.pdf").toPath(), new byte[]{7, 8});
    }

    @Test
    public void contentUriIsCopiedIntoTheCache() throws Exception {
        Host host = Host.launch(Host.launcherIntent());

        String copy = (String) host.call("copyContentUriPathFile", SandboxTest.args("uriPath", REPORT));
        assertEquals(new File(host.activity().getCacheDir(), "report.pdf").getPath(), copy);
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(new File(copy).toPath()));
        assertEquals("", host.call("copyContentUriPathFile",
                SandboxTest.args("uriPath", REPORT.replace("report", "missing"))));
    }

    @Test
    public void fileOpenedAtLaunchReachesDartOnceAfterTheUi() throws Exception {
        Host host = Host.launch(Host.viewIntent(REPORT, "application/pdf"));

        host.await("onFilePathReceived", 1);
        assertEquals(2, host.heard.size());
        assertEquals("flutterMethod", host.heard.get(0).method);
        File copy = new File(host.activity().getCacheDir(), "report.pdf");
        assertEquals(copy.getPath() + ",intentType:application/pdf", host.heard.get(1).arguments);
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void fileOpenedWhileRunningArrivesThroughNewIntent() throws Exception {
        Host host = Host.launch(Host.launcherIntent());
        File local = storage.newFile("notes.ofd");

        host.controller.newIntent(Host.viewIntent(local.toURI().toString(), null));
        List<MethodCall> received = host.await("onFilePathReceived", 1);
        assertEquals(1, received.size());
        assertEquals(local.getPath(), received.get(0).arguments);
    }
}
