package com.welrono.iptvplayer.singleton

import androidx.lifecycle.MutableLiveData
import com.welrono.iptvplayer.core.engine.FlutterEngineManager
import io.flutter.embedding.engine.FlutterEngine

/**
 * App-wide state shared by MainActivity, the bridges and the sheets. The engine itself is kept by
 * [FlutterEngineManager].
 */
object Singleton {
    val flutterEngineSingleton: FlutterEngine?
        get() = FlutterEngineManager.getInstance()

    fun setFlutterEngineSingleton(flutterEngine: FlutterEngine) {
        FlutterEngineManager.setInstance(flutterEngine)
    }

    /** True while the loading sheet's view exists. */
    val isLoadingScreenOnScreen = MutableLiveData(false)

    /** Set by openPromoScreenAndroid; the promo sheet opens once the loading sheet is gone. */
    var shouldOpenPromoScreen = false
}
