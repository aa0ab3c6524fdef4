// The start: the host's part, as Expo and the JavaScript side do it, with Android run by Robolectric.
package unnamed

import android.app.Application
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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

    // Android's part: the system binds the listener service and hands it a posted notification.
    fun post(app: Application, pkg: String, title: String, text: String, postedAt: Long) {
      val posted = NotificationCompat.Builder(app, "x").setContentTitle(title).setContentText(text).build()
      Robolectric.setupService(NotificationCaptureService::class.java)
        .onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, posted, Process.myUserHandle(), null, postedAt))
    }
  }

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val module = load(app) { name, body -> println("event $name: $body") }
    module.lifecycle("start onNotification")
    fun job(name: String, vararg args: Any?) = module.call(name, *args).also { println("$name -> $it") }
    listOf("isPermissionGranted", "canPostNotifications", "openPermissionSettings", "listInstalledApps").forEach { job(it) }
    job("setWatchedPackages", listOf(app.packageName))
    job("getWatchedPackages")
    val id = job("simulate", app.packageName, "Bank", "Payment", "You paid 12.50")
    post(app, app.packageName, "Payment", "You got 40.00", System.currentTimeMillis())
    job("getPending")
    job("markHandled", id, "tx-1")
    job("markDecisionApplied", id)
    job("getHandled")
    job("showCaptureNotification", id, "Payment", "You paid 12.50", "Bank")
    job("cancelCaptureNotification", id)
    module.lifecycle("destroy")
  }
}
