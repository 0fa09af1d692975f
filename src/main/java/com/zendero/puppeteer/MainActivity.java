/*
 * Connects a Flutter UI to Android file access through one method channel: Dart calls are
 * dispatched in configureFlutterEngine, and results and events are pushed back with
 * callFlutterMethod. Files opened through ACTION_VIEW intents are copied from their content URI
 * into the app's internal cache, and the copy's path is sent to Dart. An intent that launched the
 * activity waits in mNewFileIntent until onFlutterUiDisplayed delivers it, while later intents are
 * delivered at once from onNewIntent. The Android/data tree is reached through the Storage Access
 * Framework: a tree grant is requested and persisted in onActivityResult, and searches run on
 * worker threads whose results are posted back to the main thread through mHandler.
 */
package com.zendero.puppeteer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.UriUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {

    private static final String TAG = "MainActivity";

    // android data目录路径
    private static final String TREE_URI_PATH_FOLDER_DATA =
            "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
    // android data目录document路径
    private static final String TREE_URI_PATH_FOLDER_DATA_DOC_PRIMARY =
            "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata" +
                    "/document/primary%3AAndroid%2Fdata";
    // data目录授权请求码
    private static final int REQUEST_DATA_PERMISSION_CODE = 10011;

    /**
     * The Dart side must open a MethodChannel with this same name, or calls in either direction
     * find no handler.
     */
    private static final String PLATFORM_CHANNEL = "puppeteer/ofdconverter";

    /**
     * Assigned in configureFlutterEngine; callFlutterMethod dereferences it, so nothing may call
     * into Dart before the engine is configured.
     */
    private MethodChannel mMethodChannel;

    /**
     * Holds a launch ACTION_VIEW intent from onCreate until the Flutter UI is shown; null when
     * nothing is pending.
     */
    private Intent mNewFileIntent;

    /**
     * Created in onCreate on the main thread, so posted work runs there, where Flutter requires
     * channel invocations to happen.
     */
    private Handler mHandler;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        mMethodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), PLATFORM_CHANNEL);
        // Each branch answers the call once, either with success or notImplemented; methods that
        // start background work reply with null before that work finishes.
        mMethodChannel.setMethodCallHandler(
                (call, result) -> {
                    // Note: this method is invoked on the main thread.
                    switch (call.method) {
                        case "nativeMethod":
                            result.success("Native方法成功");
                            break;
                        case "getBuildFlavor":
                            result.success(getFlavorDynamic());
                            break;
                        case "checkNotificationGranted":
                            result.success(checkNotificationGranted());
                            break;
                        case "openNotificationSettings":
                            result.success(openNotificationSettings());
                            break;
                        case "requestSandboxPermission":
                            requestSandboxPermission();
                            result.success(null);
                            break;
                        case "canReadSandbox":
                            result.success(canReadSandbox());
                            break;
                        // The search result does not come back through this reply; each source is
                        // reported later through onSandboxFileSearchEnd, and a null sources list
                        // searches nothing but still succeeds.
                        case "searchSandbox": {
                            List<String> extensions = call.argument("extensions");
                            List<Map<String, Object>> sources = call.argument("sources");
                            if (sources != null) {
                                searchSandbox(extensions, sources);
                            }
                            result.success(null);
                            break;
                        }
                        // Replies with the absolute path of a cache copy, or an empty string when
                        // the document cannot be resolved or copied.
                        case "copySandboxFile": {
                            String uriPath = call.argument("uriPath");
                            String newPath = sandboxUriPathToFilePath(uriPath);
                            result.success(newPath);
                            break;
                        }
                        // Same contract as copySandboxFile, but takes any content URI string
                        // instead of an Android/data relative path.
                        case "copyContentUriPathFile": {
                            String uriPath = call.argument("uriPath");
                            String newPath = contentUriPathToFilePath(uriPath);
                            result.success(newPath);
                            break;
                        }
                        default:
                            result.notImplemented();
                            break;

                    }
                });
    }

    @Override
    public void onFlutterUiDisplayed() {
        super.onFlutterUiDisplayed();
        callFlutterMethod("flutterMethod", "调用Flutter测试参数");

        // Cleared after delivery so a second UI display does not send the same file to Dart again.
        if (mNewFileIntent != null) {
            onReceivedIntentFileUri(mNewFileIntent);
            mNewFileIntent = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "调用方法：onCreate()");

        Intent intent = getIntent();
        // Only VIEW intents that carry data are kept; any other launch intent is ignored.
        if (intent != null && intent.getData() != null) {
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                mNewFileIntent = intent;
            }
        }

        // The no-argument Handler binds to the calling thread's Looper, which is the main thread
        // here.
        mHandler = new Handler();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "调用方法：onNewIntent()");

        // Intents without data are ignored; a VIEW intent with data is handled at once because the
        // UI is already running.
        if (intent.getData() == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            onReceivedIntentFileUri(intent);
        }
    }

    /**
     * The path and MIME type are joined into one string, e.g. a copy at <cache>/a.ofd with type
     * application/pdf becomes "<cache>/a.ofd,intentType:application/pdf"; with no type only the
     * path is sent.
     */
    private void onReceivedIntentFileUri(Intent intent) {
        File file = receiveIntentFile(intent);
        if (file == null || StringUtils.isEmpty(file.getAbsolutePath())) {
            return;
        }
        String filePath = file.getAbsolutePath();
        String type = intent.getType();
        if (!StringUtils.isEmpty(type)) {
            filePath += ",intentType:" + type;
        }
        callFlutterMethod("onFilePathReceived", filePath);
    }

    private File receiveIntentFile(Intent intent) {
        File file = null;
        try {
            file = contentUriToFile(intent.getData());
        } catch (IOException e) {
            Log.e("接收文件异常", e.toString());
        }
        if (file == null || !file.exists()) {
            file = UriUtils.uri2File(intent.getData());
        }
        return file;
    }

    /**
     * 调用Flutter方法
     *
     * @param method    方法名
     * @param arguments 方法参数
     */
    private void callFlutterMethod(String method, Object arguments) {
        // Calls to Dart are fire-and-forget; replies, errors and missing handlers are all
        // discarded.
        mMethodChannel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {

            }

            @Override
            public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * 拷贝sandboxUri路径文件
     */
    private String sandboxUriPathToFilePath(String uriPath) {
        String filePath = "";
        // Turns the Android/data relative path into a DocumentFile, then copies it the same way as
        // a received intent file.
        DocumentFile doc = parseFromFileSourcePath(uriPath);
        if (doc != null) {
            try {
                File tmpFile = contentUriToFile(doc.getUri());
                if (tmpFile != null) {
                    filePath = tmpFile.getAbsolutePath();
                }
            } catch (IOException e) {
                Log.e(TAG, "sandboxUriPathToFilePath exception.", e);
            }
        }
        return filePath;
    }

    /**
     * 拷贝ContentUri路径文件
     */
    private String contentUriPathToFilePath(String uriPath) {
        String filePath = "";
        try {
            File tmpFile = contentUriToFile(Uri.parse(uriPath));
            if (tmpFile != null) {
                filePath = tmpFile.getAbsolutePath();
            }
        } catch (IOException e) {
            Log.e(TAG, "contentUriPathToFilePath exception.", e);
        }
        return filePath;
    }

    private File contentUriToFile(Uri uri) throws IOException {
        ContentResolver contentResolver = getContentResolver();
        // The cache name is the lowercased last segment of the decoded URI path, e.g. a path of
        // /document/primary:Download/A.OFD yields a.ofd, so two sources with the same last segment
        // overwrite one cache file.
        String fileName = uri.getPath().toLowerCase();
        if (uri.toString().toLowerCase().startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
            String filePath = PathUtils.getInternalAppCachePath() + "/" + FileUtils.getFileName(fileName);
            File file = new File(filePath);
            // 存在，则先删除
            if (file.exists()) {
                file.delete();
            }
            try (InputStream input = contentResolver.openInputStream(uri);
                 OutputStream output = new FileOutputStream(filePath)) {
                write(input, output);
            }
            return file;
        }
        return null;
    }

    private static void write(InputStream input, OutputStream output) throws IOException {
        // Copies in 1 MiB chunks until read returns -1; a zero-length read writes nothing and the
        // loop continues.
        byte[] buffer = new byte[1024 * 1024];
        int n = 0;
        while ((n = input.read(buffer)) >= 0) {
            output.write(buffer, 0, n);
        }
        output.flush();
        input.close();
        output.close();
    }

    /**
     * 判断是否可以读取Android data目录
     */
    private boolean canReadSandbox() {
        // Reports whether the app can currently read the Android/data tree, which depends on the
        // grant persisted in onActivityResult.
        DocumentFile rootDocumentFile = DocumentFile.fromTreeUri(this, Uri.parse(TREE_URI_PATH_FOLDER_DATA));
        if (rootDocumentFile != null) {
            return rootDocumentFile.canRead();
        }
        return false;
    }

    /**
     * 请求沙盒权限
     */
    private void requestSandboxPermission() {
        // On releases before Android 11 nothing is launched, so Dart receives no onSandboxGranted
        // callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestDocumentPermission("data");
        }
    }

    private void searchSandbox(List<String> extensions, List<Map<String, Object>> sources) {
        for (Map<String, Object> source : sources) {
            // Each source map supplies a "type" string and a "paths" list; a source with no paths
            // is answered at once with an empty file list.
            String groupType = (String) source.get("type");
            List<String> paths = (List<String>) source.get("paths");
            if (paths == null || paths.isEmpty()) {
                callFlutterMethod("onSandboxFileSearchEnd",
                        constructSearchEndArg(paths, groupType, new ArrayList<>()));
                continue;
            }
            // Every source with paths gets its own thread, so replies can arrive in any order; the
            // groupType in each reply tells Dart which source it belongs to.
            new Thread(() -> {
                List<DocumentFile> foundFiles = searchDataFiles(groupType, paths, extensions);
                // The result is posted to the main thread because channel calls from the worker
                // thread are not allowed.
                mHandler.post(() -> callFlutterMethod("onSandboxFileSearchEnd",
                        constructSearchEndArg(paths, groupType, foundFiles)));
            }).start();
        }
    }

    /**
     * 发起document授权请求
     */
    private void requestDocumentPermission(String dataFolder) {
        StorageManager storageManager = (StorageManager) getApplicationContext()
                .getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = storageManager.getPrimaryStorageVolume();
        Intent intent = volume.createOpenDocumentTreeIntent();
        String dataDocumentPath = "Android%2F" + dataFolder; //data目录的document路径
        Uri uri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        String uriString = uri.toString();
        uriString = uriString.replace("/root/", "/document/");
        uriString += "%3A" + dataDocumentPath;
        uri = Uri.parse(uriString);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        // The request code matches the check in onActivityResult, which persists the chosen tree.
        startActivityForResult(intent, REQUEST_DATA_PERMISSION_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Taking a persistable grant keeps access after restarts; onSandboxGranted is sent on any
        // OK result for this request, even if the returned intent carries no URI.
        if (resultCode == RESULT_OK && requestCode == REQUEST_DATA_PERMISSION_CODE) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                this.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // 授权成功回传到flutter层
            callFlutterMethod("onSandboxGranted", true);
        }
    }

    /**
     * 根据源路径解析文件对象
     */
    private DocumentFile parseFromFileSourcePath(String sourcePath) {
        // E.g. "Android/data/com.example/files" loses its "Android/data" part and has its slashes
        // encoded, giving .../document/primary%3AAndroid%2Fdata%2Fcom.example%2Ffiles under the
        // Android/data tree.
        Uri newUri = Uri.parse(TREE_URI_PATH_FOLDER_DATA_DOC_PRIMARY +
                sourcePath.replace("Android/data", "")
                        .replace("/", "%2F"));
        return DocumentFile.fromTreeUri(this, newUri);
    }

    /**
     * 搜索data目录文件
     */
    private List<DocumentFile> searchDataFiles(String groupType, List<String> sourcePaths, List<String> extensions) {
        List<DocumentFile> searchedFiles = new ArrayList<>();
        // Nothing is searched unless the Android/data tree itself resolves and exists; missing
        // source folders are skipped one by one.
        DocumentFile rootDocument = DocumentFile.fromTreeUri(this, Uri.parse(TREE_URI_PATH_FOLDER_DATA));
        if (rootDocument != null && rootDocument.exists()) {
            for (String sourcePath : sourcePaths) {
                DocumentFile sourceDocument = parseFromFileSourcePath(sourcePath);
                if (sourceDocument == null || !sourceDocument.exists()) {
                    continue;
                }
                // Only direct children are listed; subfolders are not descended into.
                DocumentFile[] files = sourceDocument.listFiles();
                for (DocumentFile file : files) {
                    // Extensions are compared as "." plus the lowercased extension, so the filter
                    // list must hold lowercase dotted entries like ".ofd"; a null or empty filter
                    // accepts every file.
                    String extension = "." + FileUtils.getFileExtension(file.getName()).toLowerCase();
                    if (extensions == null || extensions.isEmpty() || extensions.contains(extension)) {
                        searchedFiles.add(file);
                    }
                }
            }
        }
        return searchedFiles;
    }

    /**
     * Builds the map for a single file tagged with its group, in the same per-file shape used by
     * constructSearchEndArg.
     */
    private Object constructFoundArg(final List<String> sourcePaths, final String groupType,
                                     final DocumentFile file) {
        return new HashMap<String, Object>() {{
            put("groupType", groupType);
            put("file", constructFileArg(sourcePaths, file));
        }};
    }

    /**
     * sourcePaths may be null here when called for an empty source, which is harmless because the
     * file list is then empty and constructFileArg is never reached.
     */
    private Object constructSearchEndArg(final List<String> sourcePaths, final String groupType,
                                         final List<DocumentFile> files) {
        final List<Object> filesArgs = new ArrayList<>();
        for (DocumentFile file : files) {
            filesArgs.add(constructFileArg(sourcePaths, file));
        }
        return new HashMap<String, Object>() {{
            put("groupType", groupType);
            put("files", filesArgs);
        }};
    }

    private Object constructFileArg(List<String> sourcePaths, final DocumentFile file) {
        String sourcePath = "";
        // For a child whose decoded URI path is
        // /tree/primary:Android/data/document/primary:Android/data/com.example/files/a.ofd and
        // source "Android/data/com.example/files", uriPath becomes
        // "Android/data/com.example/files/a.ofd", the form copySandboxFile accepts; the last
        // matching source wins, and with no match it stays empty.
        for (String curSourcePath : sourcePaths) {
            String path = file.getUri().getPath();
            int index = path.indexOf(curSourcePath);
            if (index > -1) {
                sourcePath = path.substring(index);
            }
        }
        final String uriPath = sourcePath;
        return new HashMap<String, Object>() {{
            put("name", file.getName());
            put("size", file.length());
            put("type", file.getType());
            put("lastModified", file.lastModified());
            put("uriPath", uriPath);
        }};
    }

    /**
     * Any failure is logged and reported as enabled, so Dart then treats notifications as allowed.
     */
    public boolean checkNotificationGranted() {
        try {
            return NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
        return true;
    }

    /**
     * Opens this app's system details page; returns false when the launch throws, for example if
     * no activity handles the action.
     */
    public boolean openNotificationSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
        return false;
    }

    private String getFlavorDynamic() {
        try {
            // Reads the build-specific app_channel string resource, falling back to "unknown" if
            // the lookup throws.
            return StringUtils.getString(R.string.app_channel);
        } catch (Throwable e) {
            Log.e(TAG, "获取渠道异常", e);
        }
        return "unknown";
    }

}
