/*
 * Stand-in for Flutter's FlutterEngine (not served): it only carries the DartExecutor whose
 * BinaryMessenger joins the method channels to the Dart side that the host plays.
 */
package io.flutter.embedding.engine;

import android.content.Context;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(@NonNull Context context) {
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
