package unnamed

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.core.app.NotificationCompat
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationCaptureModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Any?>()
  private val module = Start.load(app) { _, body -> events.add(body["id"]) }
  private val prefs = app.getSharedPreferences("notification_capture", Context.MODE_PRIVATE)
  private fun entries(name: String) = (module.call(name) as List<*>).map { it as Map<*, *> }
  private fun Map<*, *>.fields(vararg keys: String) = keys.map { this[it] }
  private fun install(pkg: String) {
    val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Bank" }
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
  }

  @Test
  fun permissionNeedsAListenerOfThisPackage() {
    for ((setting, granted) in listOf(null to false, "com.other/a.L" to false, "com.other/a.L:${app.packageName}/a.L" to true)) {
      Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", setting)
      assertEquals(granted, module.call("isPermissionGranted"))
    }
  }

  @Test
  fun openPermissionSettingsStartsANewTask() {
    module.call("openPermissionSettings")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, intent.action)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  @Test
  fun canPostNotificationsFollowsTheSystem() {
    assertEquals(true, module.call("canPostNotifications"))
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals(false, module.call("canPostNotifications"))
  }

  @Test
  fun listInstalledAppsLeavesOutSystemPackages() {
    listOf("com.example.bank", "com.android.chrome", "android.x").forEach(::install)
    assertEquals(listOf(mapOf("packageName" to "com.example.bank", "label" to "Bank")),
      entries("listInstalledApps").filter { it["packageName"] != app.packageName })
  }

  @Test
  fun watchedPackagesAreReplacedAndTheLegacyListIsRead() {
    module.call("setWatchedPackages", listOf("a", "b"))
    module.call("setWatchedPackages", listOf("c"))
    assertEquals(listOf("c"), module.call("getWatchedPackages"))
    prefs.edit().putString("watched_apps", "not json").putString("watched_apps_list", "d,,e").commit()
    assertEquals(listOf("d", "e"), module.call("getWatchedPackages"))
  }

  @Test
  fun simulateStoresAPendingEntryAndSendsTheEventOnlyWhileObserved() {
    val first = module.call("simulate", "com.example.bank", "Bank", "Paid", "12.50")
    module.lifecycle("start onNotification")
    val second = module.call("simulate", "p", "P", "t", "x")
    module.lifecycle("stop onNotification")
    module.call("simulate", "p", "P", "t", "y")
    assertEquals(listOf(second), events)
    assertEquals(listOf(first, "com.example.bank", "Bank", "Paid", "12.50", false),
      entries("getPending")[0].fields("id", "pkg", "app", "title", "text", "handled"))
  }

  @Test
  fun marksMoveAnEntryToHandledAndAnUnknownIdChangesNothing() {
    val id = module.call("simulate", "p", "P", "t", "x")
    val other = module.call("simulate", "p", "P", "t", "y")
    module.call("markHandled", id, "tx-1")
    module.call("markDecisionApplied", id)
    assertEquals(listOf(other), entries("getPending").map { it["id"] })
    assertEquals(listOf(id, true, "tx-1", true), entries("getHandled").single().fields("id", "handled", "txId", "decisionApplied"))
    val stored = prefs.getString("notifications", null)
    module.call("markHandled", "unknown", "tx-2")
    module.call("markDecisionApplied", "unknown")
    assertEquals(stored, prefs.getString("notifications", null))
  }

  @Test
  fun captureNotificationIsPostedOnItsChannelAndCancelled() {
    val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
    module.call("showCaptureNotification", "id-1", "Paid", "12.50", "Bank")
    val posted = manager.getNotification("id-1".hashCode())
    assertEquals(listOf("capture", "Paid", "12.50", "Bank"), listOf(posted.channelId) + listOf(NotificationCompat.EXTRA_TITLE,
      NotificationCompat.EXTRA_TEXT, NotificationCompat.EXTRA_SUB_TEXT).map { posted.extras.getCharSequence(it).toString() })
    module.call("cancelCaptureNotification", "id-1")
    assertNull(manager.getNotification("id-1".hashCode()))
  }

  @Test
  fun destroyClearsTheInstanceAndALostContextFails() {
    val instance = NotificationCaptureModule.instance!!
    module.lifecycle("destroy")
    assertNull(NotificationCaptureModule.instance)
    instance.appContext = AppContext(null)
    assertThrows(Exceptions.ReactContextLost::class.java) { module.call("canPostNotifications") }
  }

  @Test
  fun theServiceCapturesOnlyAWatchedAppsNotification() {
    module.call("setWatchedPackages", listOf("com.example.bank"))
    module.lifecycle("start onNotification")
    for (pkg in listOf("com.example.bank", "com.other")) {
      install(pkg)
      Start.post(app, pkg, "Paid", "12.50", 7)
    }
    val entry = entries("getPending").single()
    assertEquals(listOf(entry["id"]), events)
    assertEquals(listOf("com.example.bank", "Bank", "Paid", "12.50", 7.0, false),
      entry.fields("pkg", "app", "title", "text", "postedAt", "handled"))
  }
}
