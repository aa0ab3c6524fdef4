package unnamed

import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat

// Stores each posted notification of a watched app as a pending entry, as simulate does.
class NotificationCaptureService : NotificationListenerService() {

  override fun onNotificationPosted(sbn: StatusBarNotification) {
    val prefs = getSharedPreferences("notification_capture", Context.MODE_PRIVATE)
    val pkg = sbn.packageName
    if (pkg !in NotificationCaptureModule.watchedPackages(prefs)) return
    val app = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    val extras = sbn.notification.extras
    NotificationCaptureModule.capture(prefs, pkg, app, extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString(),
      extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString(), sbn.postTime)
  }
}
