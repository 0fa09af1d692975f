// Stand-in for the Flutter embedding's FlutterActivity, which is served by no registry here: an
// Activity that makes an engine in onCreate, hands it to configureFlutterEngine, and calls
// onFlutterUiDisplayed once after the activity has started, as the first frame would.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    private boolean uiDisplayed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!uiDisplayed) {
            uiDisplayed = true;
            new Handler(Looper.getMainLooper()).post(this::onFlutterUiDisplayed);
        }
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void onFlutterUiDisplayed() {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
