package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.ReactApplicationContext

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class NotificationCaptureModule : Module() {

  companion object {
    /**
     * These fields are written on module lifecycle callbacks and read from other threads, so each
     * write must be visible to all readers.
     */
    @Volatile
    var instance: NotificationCaptureModule? = null
    @Volatile
    var registered: Boolean = false

    // Convert JSONObject to Map<String, Any?>
    fun notificationToMap(obj: JSONObject): Map<String, Any?> = mapOf(
      "id" to obj.optString("id"),
      "pkg" to obj.optString("pkg"),
      "app" to obj.optString("app"),
      "title" to obj.optString("title"),
      "text" to obj.optString("text"),
      "postedAt" to obj.optLong("postedAt").toDouble(),
      "handled" to obj.optBoolean("handled"),
      "txId" to obj.optString("txId"),
      "decision" to obj.optString("decision"),
      "decisionApplied" to obj.optBoolean("decisionApplied")
    )

    // The watched list, shared by getWatchedPackages and the listener service
    fun watchedPackages(prefs: SharedPreferences): List<String> {
      val json = prefs.getString("watched_apps", "[]") ?: "[]"
      val out = mutableListOf<String>()
      try {
        val arr = JSONArray(json)
        for (i in 0 until arr.length()) {
          val obj = arr.getJSONObject(i)
          val pkg = obj.optString("packageName", "")
          if (pkg.isNotEmpty()) out.add(pkg)
        }
      } catch (e: Exception) {
        // fallback to legacy comma-packages
        val legacy = prefs.getString("watched_apps_list", "")
        if (!legacy.isNullOrEmpty()) {
          legacy.split(",").filter { it.isNotEmpty() }.forEach { out.add(it) }
        }
      }
      return out
    }

    // Stores a pending entry, shared by simulate and the listener service, and returns its id
    fun capture(prefs: SharedPreferences, pkg: String, app: String, title: String?, text: String?, postedAt: Long): String {
      val id = UUID.randomUUID().toString()
      val obj = JSONObject()
        .put("id", id)
        .put("pkg", pkg)
        .put("app", app)
        .put("title", title)
        .put("text", text)
        .put("postedAt", postedAt)
        .put("handled", false)
      // This read-append-write is not atomic, so two writers of "notifications" at the same time
      // can lose an entry. The event goes out only while JS is observing; otherwise the entry
      // waits for getPending.
      val arr = JSONArray(prefs.getString("notifications", "[]") ?: "[]")
      arr.put(obj)
      prefs.edit().putString("notifications", arr.toString()).apply()
      if (registered) instance?.sendEvent("onNotification", notificationToMap(obj))
      return id
    }
  }

  private fun getReactContext(): ReactApplicationContext =
    (appContext.reactContext as ReactApplicationContext?) ?: throw Exceptions.ReactContextLost()

  override fun definition() = ModuleDefinition {
    Name("NotificationCapture")
    Events("onNotification", "onDecision")

    OnCreate {
      instance = this@NotificationCaptureModule
    }
    OnDestroy { instance = null }

    OnStartObserving("onNotification") {
      // Mark that JS is listening for notification events
      registered = true
    }

    OnStopObserving("onNotification") {
      registered = false
    }

    Function("isPermissionGranted") {
      val ctx = getReactContext()
      val pkg = ctx.packageName
      // A null setting means no listener is enabled, so the result is false.
      val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
      // the setting holds a colon-separated list of flattened component names
      flat?.split(":")?.any { ComponentName.unflattenFromString(it)?.packageName == pkg } ?: false
    }

    Function("openPermissionSettings") {
      val ctx = getReactContext()
      // NEW_TASK is needed because the activity is started from a non-Activity context.
      ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    Function("canPostNotifications") {
      val ctx = getReactContext()
      NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    AsyncFunction("listInstalledApps") {
      val pm = getReactContext().packageManager
      val results = mutableListOf<Map<String, Any>>()
      for (app in pm.getInstalledApplications(0)) {
        val pkg = app.packageName
        // heuristic: user apps typically outside these prefixes
        val isSystem = pkg.startsWith("com.android.") || pkg.startsWith("android.")
        if (isSystem) continue
        try {
          val label = pm.getApplicationLabel(app).toString()
          results.add(mapOf("packageName" to pkg, "label" to label))
        } catch (e: Throwable) {}
      }
      results
    }

    Function("getWatchedPackages") {
      val ctx = getReactContext()
      watchedPackages(ctx.getSharedPreferences("notification_capture", Context.MODE_PRIVATE))
    }

    Function("setWatchedPackages") { packages: List<String> ->
      val ctx = getReactContext()
      val prefs = ctx.getSharedPreferences("notification_capture", Context.MODE_PRIVATE)
      val arr = JSONArray()
      // This replaces the whole list and leaves the legacy key untouched.
      packages.forEach { arr.put(JSONObject().put("packageName", it)) }
      prefs.edit().putString("watched_apps", arr.toString()).apply()
    }

    Function("getPending") {
      val ctx = getReactContext()
      val prefs = ctx.getSharedPreferences("notification_capture", Context.MODE_PRIVATE)
      val arr = JSONArray(prefs.getString("notifications", "[]") ?: "[]")
      val out = mutableListOf<Map<String, Any?>>()
      for (i in 0 until arr.length()) {
        val obj = arr.getJSONObject(i)
        if (!obj.optBoolean("handled")) out.add(notificationToMap(obj))
      }
      out
    }

    Function("getHandled") {
      val ctx = getReactContext()
      val prefs = ctx.getSharedPreferences("notification_capture", Context.MODE_PRIVATE)
      val arr = JSONArray(prefs.getString("notifications", "[]") ?: "[]")
      val out = mutableListOf<Map<String, Any?>>()
      for (i in 0 until arr.length()) {
        val obj = arr.getJSONObject(i)
        if (obj.optBoolean("handled")) out.add(notificationToMap(obj))
      }
      out
    }

    Function("markHandled") { id: String, txId: String ->
      val ctx = getReactContext()
      val prefs = ctx.getSharedPreferences("notification_capture", Context.MODE_PRIVATE)
      // Every entry with a matching id is updated and the whole array is written back. An unknown
      // id writes back the same array.
      val arr = JSONArray(prefs.getString("notifications", "[]") ?: "[]")
      for (i in 0 until arr.length()) {
        val obj = arr.getJSONObject(i)
        if (obj.optString("id") == id) {
          obj.put("handled", true)
          obj.put("txId", txId)
        }
      }
      prefs.edit().putString("notifications", arr.toString()).apply()
    }

    Function("markDecisionApplied") { id: String ->
      val ctx = getReactContext()
      val prefs = ctx.getSharedPreferences("notification_capture", Context.MODE_PRIVATE)
      val arr = JSONArray(prefs.getString("notifications", "[]") ?: "[]")
      for (i in 0 until arr.length()) {
        val obj = arr.getJSONObject(i)
        if (obj.optString("id") == id) obj.put("decisionApplied", true)
      }
      prefs.edit().putString("notifications", arr.toString()).apply()
    }

    Function("showCaptureNotification") { id: String, title: String, text: String, subText: String ->
      val ctx = getReactContext()
      val manager = NotificationManagerCompat.from(ctx)
      // Channels exist only from API 26. Creating one with an id that already exists does not add
      // a second channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
          NotificationChannel("capture", "Captured notifications", NotificationManager.IMPORTANCE_DEFAULT)
        )
      }
      val notification = NotificationCompat.Builder(ctx, "capture")
        .setSmallIcon(ctx.applicationInfo.icon)
        .setContentTitle(title)
        .setContentText(text)
        .setSubText(subText)
        .setAutoCancel(true)
        .build()
      try {
        // The string id is reduced to an Int with hashCode, and cancelCaptureNotification uses the
        // same mapping. Two ids with equal hashes share one slot, so the later post replaces the
        // earlier. A SecurityException is swallowed and nothing is posted.
        manager.notify(id.hashCode(), notification)
      } catch (e: SecurityException) {}
    }

    Function("cancelCaptureNotification") { id: String ->
      val ctx = getReactContext()
      NotificationManagerCompat.from(ctx).cancel(id.hashCode())
    }

    Function("simulate") { pkg: String, app: String, title: String, text: String ->
      val ctx = getReactContext()
      val prefs = ctx.getSharedPreferences("notification_capture", Context.MODE_PRIVATE)
      capture(prefs, pkg, app, title, text, System.currentTimeMillis())
    }
  }
}
