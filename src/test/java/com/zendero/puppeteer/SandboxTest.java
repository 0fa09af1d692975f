package com.zendero.puppeteer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SandboxTest {

    private static final String FILES = "Android/data/com.x/files";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws Exception {
        Host.shareStorage(storage.getRoot());
        File files = storage.newFolder("Android", "data", "com.x", "files");
        Files.write(new File(files, "a.ofd").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(files, "b.ofd").toPath(), new byte[]{4});
        Files.write(new File(files, "c.pdf").toPath(), new byte[]{5, 6});
        new File(files, "sub").mkdir();
        host = Host.launch(Host.launcherIntent());
    }

    @Test
    public void permissionRequestOpensThePickerOnAndroidDataAndReportsTheGrant() throws Exception {
        assertEquals(null, host.call("requestSandboxPermission", null));

        ShadowActivity.IntentForResult picker = shadowOf(host.activity()).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(10011, picker.requestCode);
        assertEquals("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata",
                picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());
        host.pickOfferedTree(picker.intent);
        assertEquals(true, host.await("onSandboxGranted", 1).get(0).arguments);
        Uri granted = host.activity().getContentResolver().getPersistedUriPermissions().get(0).getUri();
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata",
                granted.toString());
    }

    @Test
    public void sandboxIsReadableOnlyWhenAndroidDataExists() throws Exception {
        assertEquals(true, host.call("canReadSandbox", null));

        new File(storage.getRoot(), "Android/data").renameTo(new File(storage.getRoot(), "Android/gone"));
        assertEquals(false, host.call("canReadSandbox", null));
    }

    @Test
    public void searchFiltersEachSourceByExtension() throws Exception {
        Map<String, Object> ofd = source("ofd", Collections.singletonList(FILES));
        Map<String, Object> empty = source("none", Collections.emptyList());
        host.call("searchSandbox", args("extensions", Collections.singletonList(".ofd"),
                "sources", Arrays.asList(ofd, empty)));

        List<MethodCall> ends = host.await("onSandboxFileSearchEnd", 2);
        assertEquals(2, ends.size());
        Map<String, List<Map<String, Object>>> found = new HashMap<>();
        for (MethodCall end : ends) {
            found.put(end.argument("groupType"), end.argument("files"));
        }
        assertTrue(found.get("none").isEmpty());
        List<Map<String, Object>> files = found.get("ofd");
        files.sort((x, y) -> ((String) x.get("name")).compareTo((String) y.get("name")));
        assertEquals(2, files.size());
        assertEquals("a.ofd", files.get(0).get("name"));
        assertEquals(3L, files.get(0).get("size"));
        assertEquals(FILES + "/a.ofd", files.get(0).get("uriPath"));
        assertEquals(FILES + "/b.ofd", files.get(1).get("uriPath"));
    }

    @Test
    public void searchWithoutExtensionsFindsEveryEntry() throws Exception {
        host.call("searchSandbox", args("extensions", null,
                "sources", Collections.singletonList(source("all", Collections.singletonList(FILES)))));

        List<Map<String, Object>> files = host.await("onSandboxFileSearchEnd", 1).get(0).argument("files");
        assertEquals(4, files.size());
    }

    @Test
    public void copyingASearchedFileGivesItsBytesInTheCache() throws Exception {
        String copy = (String) host.call("copySandboxFile", args("uriPath", FILES + "/a.ofd"));

        assertTrue(copy.startsWith(host.activity().getCacheDir().getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(copy).toPath()));
        assertEquals("", host.call("copySandboxFile", args("uriPath", FILES + "/missing.ofd")));
    }

    static Map<String, Object> source(String type, List<String> paths) {
        return args("type", type, "paths", paths);
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
