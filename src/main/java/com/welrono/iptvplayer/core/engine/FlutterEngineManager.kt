/*
 * Holds one process-wide FlutterEngine reference; getInstance returns null until setInstance runs.
 */
package com.welrono.iptvplayer.core.engine

import io.flutter.embedding.engine.FlutterEngine

object FlutterEngineManager {

   private var instance: FlutterEngine? = null;

   fun getInstance(): FlutterEngine? = instance

   fun setInstance(flutterEngine: FlutterEngine) {
       instance = flutterEngine
   }

}
