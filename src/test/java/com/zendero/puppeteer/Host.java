package com.zendero.puppeteer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.blankj.utilcode.util.Utils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays what surrounds the app on a device, for the start command and the tests: the launcher,
 * the Dart side of the channel, the document-tree picker and the shared storage.
 */
final class Host {

    static final String CHANNEL = "puppeteer/ofdconverter";

    static final String NOT_IMPLEMENTED = "notImplemented";

    static final String NO_REPLY = "no reply";

    final ActivityController<? extends FlutterActivity> controller;

    /** Every call that the platform side made into Dart, in order. */
    final List<MethodCall> heard = new ArrayList<>();

    private MethodChannel dart;

    private Host(ActivityController<? extends FlutterActivity> controller) {
        this.controller = controller;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcherIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /** What another app sends to open a file. */
    static Intent viewIntent(String uri, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** Starts the activity that the system resolves the intent to; Dart listens from the engine's start. */
    static Host launch(Intent intent) throws ClassNotFoundException {
        // blankj's Utils keeps the first Application it saw; each launch here is a new app process.
        Utils.init(RuntimeEnvironment.getApplication());
        String name = context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Class<? extends FlutterActivity> type = Class.forName(name).asSubclass(FlutterActivity.class);
        Host host = new Host(Robolectric.buildActivity(type, intent).create());
        host.dart = new MethodChannel(
                host.activity().getFlutterEngine().getDartExecutor().getDartEnd(), CHANNEL);
        host.dart.setMethodCallHandler((call, result) -> {
            host.heard.add(call);
            result.success(null);
        });
        host.controller.start().postCreate(null).resume().visible();
        return host;
    }

    FlutterActivity activity() {
        return controller.get();
    }

    /** Sends a call from Dart and gives its reply: a value, NOT_IMPLEMENTED, "error ...", or NO_REPLY if none came. */
    Object call(String method, Object arguments) {
        Object[] reply = {NO_REPLY};
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + ": " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** Runs the main looper until Dart has heard the method count times, for up to ten seconds. */
    List<MethodCall> await(String method, int count) throws InterruptedException {
        List<MethodCall> calls = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            calls.clear();
            for (MethodCall call : heard) {
                if (call.method.equals(method)) {
                    calls.add(call);
                }
            }
            if (calls.size() >= count) {
                break;
            }
        }
        return calls;
    }

    /** Answers the document-tree picker as a user who picks the folder it offers. */
    void pickOfferedTree(Intent picker) {
        Uri offered = picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        Uri tree = DocumentsContract.buildTreeDocumentUri(offered.getAuthority(),
                DocumentsContract.getDocumentId(offered));
        shadowOf(activity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the device a primary shared storage in the folder and the system's external-storage
     * documents provider over it.
     */
    static void shareStorage(File folder) {
        StorageManager storageManager = context().getSystemService(StorageManager.class);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("emulated;0", folder,
                "Internal shared storage", UserHandle.getUserHandleForUid(Process.myUid()),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());

        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = ExternalStorageProvider.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ExternalStorageProvider provider = new ExternalStorageProvider(folder);
        provider.attachInfo(context(), info);
        // Robolectric's resolver queries in the pre-O form that DocumentsProvider refuses, where a
        // device's resolver uses the Bundle form: this hands Robolectric's calls on in that form.
        ContentProvider resolved = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                String sortOrder) {
                return provider.query(uri, projection, (Bundle) null, null);
            }

            @Override
            public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                return provider.openFile(uri, mode);
            }

            @Override
            public String getType(Uri uri) {
                return provider.getType(uri);
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        };
        ProviderInfo open = new ProviderInfo();
        open.authority = info.authority;
        open.exported = true;
        ContentProviderController.of(resolved).create(open);
        // The system lists it among the documents providers, which DocumentsContract.isDocumentUri asks for.
        shadowOf(context().getPackageManager()).addOrUpdateProvider(info);
        shadowOf(context().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }
}
