/*
 * Foreground service for a call in progress. On ONGOING_START it shows the ongoing-call
 * notification (title, body, a timer counting from "since" and a hang-up button) with the
 * service types that the granted permissions allow. The hang-up button comes back here as
 * HANGUP: the call id goes to the listener, which MegaIncomingCallModule turns into onHangup,
 * and the service stops.
 */
package expo.modules.megaincomingcall

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class OngoingCallService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> startOngoing(intent)
      ACTION_HANGUP -> {
        intent.getStringExtra("callId")?.let { listener?.invoke(it) }
        stopSelf()
      }
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    running = false
    super.onDestroy()
  }

  private fun startOngoing(intent: Intent) {
    val callId = intent.getStringExtra("callId") ?: return
    val hangup = PendingIntent.getService(
      this,
      callId.hashCode(),
      Intent(this, OngoingCallService::class.java).setAction(ACTION_HANGUP).putExtra("callId", callId),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      nm.createNotificationChannel(NotificationChannel(CHANNEL, "Ongoing call", NotificationManager.IMPORTANCE_LOW))
      Notification.Builder(this, CHANNEL)
    } else {
      Notification.Builder(this)
    }
    val notification = builder
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(intent.getStringExtra("title"))
      .setContentText(intent.getStringExtra("body"))
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true)
      .setShowWhen(true)
      .setUsesChronometer(true)
      .setWhen(intent.getLongExtra("since", System.currentTimeMillis()))
      .addAction(Notification.Action.Builder(null, intent.getStringExtra("hangup"), hangup).build())
      .build()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      var types = 0
      if (granted(Manifest.permission.RECORD_AUDIO)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      if (intent.getBooleanExtra("video", false) && granted(Manifest.permission.CAMERA)) {
        types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
      }
      startForeground(NOTIFICATION_ID, notification, types)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    running = true
  }

  private fun granted(permission: String) =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  companion object {
    private const val ACTION_START = "com.fenlelor.call.ONGOING_START"
    private const val ACTION_HANGUP = "com.fenlelor.call.ONGOING_HANGUP"
    private const val CHANNEL = "ongoing"
    private const val NOTIFICATION_ID = 1

    /** Receives the call id of a hang-up; set by MegaIncomingCallModule while it is alive. */
    @Volatile
    var listener: ((String) -> Unit)? = null

    /** True from the start of an ongoing call until the service is destroyed. */
    @Volatile
    var running = false
      private set
  }
}
