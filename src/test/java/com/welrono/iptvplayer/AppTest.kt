/*
 * Base for app-level tests. Before each test it catches uncaught exceptions on the test thread,
 * serves a temporary www folder, and points the settings URL property at that server. It then
 * builds MainActivity through setup and attaches DartSide to the engine's messenger. After 100 ms
 * of simulated startup, the calls Dart has received so far are cleared, so each test sees only its
 * own. stopApp tears the activity down, closes the server, and rethrows the first caught crash to
 * fail the test.
 */
package com.welrono.iptvplayer

import com.pentaloop.plib.PLibMCAApi
import com.welrono.iptvplayer.singleton.Singleton
import host.DartSide
import host.StandInServer
import host.letTimePass
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does, with the Dart side and the server stand-in on www/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val tmp = TemporaryFolder()

    lateinit var www: File
    lateinit var server: StandInServer
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var dart: DartSide
    /** What reached the main thread uncaught (a coroutine's crash): on a device it ends the app. */
    private val crashes = CopyOnWriteArrayList<Throwable>()

    @Before
    fun startApp() {
        // Set on the test thread, which under Robolectric also runs the main looper, so exceptions
        // from posted work land in crashes.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        www = tmp.newFolder("www")
        server = StandInServer(www)
        // Set before the activity is built so that any settings request goes to this server.
        System.setProperty(PLibMCAApi.SETTINGS_URL_PROPERTY, "${server.baseUrl}/settings.json")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        dart = DartSide(Singleton.flutterEngineSingleton!!.dartExecutor.binaryMessenger, DartSide.CHANNELS)
        letTimePass(100)
        dart.calls.clear()
    }

    @After
    fun stopApp() {
        controller.pause().stop().destroy()
        server.close()
        // Thrown only after teardown, so the server is closed even when a crash fails the test.
        crashes.firstOrNull()?.let { throw it }
    }

    /**
     * Advances simulated time in 20 ms steps until the condition holds, at most about timeoutMs
     * (250 steps for 5000). A final check fails the test if the condition is still false.
     */
    fun passUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition() && waited < timeoutMs) {
            letTimePass(20)
            waited += 20
        }
        assertTrue("not reached in $timeoutMs ms", condition())
    }
}
