// The start: the host's part, as Expo and the JavaScript side do it, with Android run by Robolectric.
package unnamed

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start {
  companion object {
    // Finds the module through expo-module.config.json, creates it and starts it (OnCreate).
    fun load(app: Application, onEvent: (String, Map<String, Any?>) -> Unit) = run {
      val config = JSONObject(File("expo-module.config.json").readText())
      val name = config.getJSONObject("android").getJSONArray("modules").getString(0)
      val module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
      module.appContext = AppContext(ReactApplicationContext(app))
      module.onEvent = onEvent
      module.definition().apply { lifecycle("create") }
    }
  }

  @Test
  fun run() {
    val module = load(RuntimeEnvironment.getApplication()) { name, body -> println("event $name: $body") }
    module.lifecycle("start onNotification")
    fun job(name: String, vararg args: Any?) = module.call(name, *args).also { println("$name -> $it") }
    listOf("isPermissionGranted", "canPostNotifications", "openPermissionSettings", "listInstalledApps").forEach { job(it) }
    job("setWatchedPackages", listOf("com.example.bank"))
    job("getWatchedPackages")
    val id = job("simulate", "com.example.bank", "Bank", "Payment", "You paid 12.50")
    job("getPending")
    job("markHandled", id, "tx-1")
    job("markDecisionApplied", id)
    job("getHandled")
    job("showCaptureNotification", id, "Payment", "You paid 12.50", "Bank")
    job("cancelCaptureNotification", id)
    module.lifecycle("destroy")
  }
}
