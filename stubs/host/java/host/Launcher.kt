/*
 * The start. Runs MainActivity under Robolectric the way Android starts it and plays the host's part
 * around it, from a plain-text script, one step a line: the server stand-in on the folder www/
 * beside the script (the settings URL points at it), the Dart side, stand-in TVs, taps, the network
 * and time. It prints each step, every native call of Dart, the replies, server requests, toasts,
 * files written and what shows. In a step, {server} is the server's address and {downloads} a new
 * folder for downloads.
 *
 *   mvn test -Dtest=Launcher -Dscript=stubs/example.script
 *
 * Steps: call <channel> <method> [text] | callmap <channel> <method> <JSON object> |
 * answer <method> <JSON value> | device <name> <address> | pick <n> | click <viewIdName> |
 * network wifi|none | wait <ms>
 */
package host

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.service.CastService
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.pentaloop.plib.PLibMCAApi
import com.welrono.iptvplayer.MainActivity
import com.welrono.iptvplayer.singleton.Singleton
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "stubs/example.script").absoluteFile
        val www = File(script.parentFile, "www")
        val downloads = Files.createTempDirectory("downloads").toFile()
        StandInServer(www) { println("  server <- $it") }.use { server ->
            System.setProperty(PLibMCAApi.SETTINGS_URL_PROPERTY, "${server.baseUrl}/settings.json")
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            val dart = DartSide(Singleton.flutterEngineSingleton!!.dartExecutor.binaryMessenger, DartSide.CHANNELS) {
                println("  dart <- ${it.method} ${it.arguments ?: ""}")
            }
            var shows = ""
            var toasts = ShadowToast.shownToastCount()
            val sizes = HashMap<String, Long>()
            val report = {
                val now = showing(activity)
                if (now != shows) println("  shows: ${now.ifEmpty { "nothing" }}")
                shows = now
                if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
                toasts = ShadowToast.shownToastCount()
            }
            println("started ${activity.javaClass.simpleName}")
            for (raw in script.readLines()) {
                val line = raw.trim().replace("{server}", server.baseUrl).replace("{downloads}", downloads.path)
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                val words = line.split(" ", limit = 4)
                when (words[0]) {
                    "call" -> println("  reply: ${dart.call(words[1], words[2], words.getOrNull(3))}")
                    "callmap" -> println("  reply: ${dart.call(words[1], words[2], value(words[3]))}")
                    "answer" -> dart.answers[words[1]] = value(line.split(" ", limit = 3)[2])
                    "device" -> {
                        val address = line.substringAfterLast(' ')
                        val name = line.removePrefix("device ").substringBeforeLast(' ')
                        DiscoveryManager.getInstance().addDevice(ConnectableDevice(address, name, address, CastService.ID))
                    }
                    "pick" -> if (!tapPickerItem(words[1].toInt())) println("  no such item showing")
                    "click" -> click(activity, words[1])
                    "network" -> setNetwork(activity, words[1] == "wifi")
                    "wait" -> letTimePass(words[1].toLong(), report)
                    else -> println("  unknown step")
                }
                shadowOf(Looper.getMainLooper()).idle()
                report()
                downloads.listFiles()?.sorted()?.forEach { file ->
                    if (sizes.put(file.name, file.length()) != file.length()) {
                        val served = File(www, file.name)
                        val same = served.isFile && served.readBytes().contentEquals(file.readBytes())
                        println("  file ${file.name}: ${file.length()} bytes" + if (same) ", same as served" else "")
                    }
                }
            }
            controller.pause().stop().destroy()
        }
        downloads.deleteRecursively()
    }

    private fun showing(activity: FragmentActivity): String {
        val sheets = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .filter { it.dialog?.isShowing == true }.map { "sheet ${it.javaClass.simpleName}" }
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing && it is AlertDialog }.map {
            val list = shadowOf(it as AlertDialog).view as? ListView
            val items = (0 until (list?.adapter?.count ?: 0)).map { i -> list!!.adapter.getItem(i) }
            "dialog \"${shadowOf(it).title}\" $items"
        }
        return (sheets + dialogs).joinToString(", ")
    }

    private fun click(activity: FragmentActivity, idName: String) {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        val view = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .mapNotNull { it.dialog?.findViewById<View>(id) }.lastOrNull()
        if (view == null) println("  no $idName showing") else view.performClick()
    }

    /** JSON as Flutter's codec hands it over: objects as HashMap, whole numbers as Int. */
    private fun value(json: String): Any? = toValue(JsonParser.parseString(json))

    private fun toValue(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonObject -> HashMap<String, Any?>().apply {
            element.asJsonObject.entrySet().forEach { (key, value) -> put(key, toValue(value)) }
        }
        element.isJsonArray -> ArrayList(element.asJsonArray.map(::toValue))
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isNumber -> element.asString.toIntOrNull() ?: element.asDouble
        else -> element.asString
    }
}
