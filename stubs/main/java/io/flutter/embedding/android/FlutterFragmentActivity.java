/*
 * Stand-in for Flutter's FlutterFragmentActivity (Flutter's engine is not served): a FragmentActivity
 * that makes a FlutterEngine in onCreate and hands it to configureFlutterEngine. No Dart runs here;
 * the host plays the Dart side through the engine's BinaryMessenger.
 */
package io.flutter.embedding.android;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(new FlutterEngine(this));
    }

    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }
}
