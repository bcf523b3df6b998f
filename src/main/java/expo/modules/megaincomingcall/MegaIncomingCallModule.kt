/*
 * Connects a JavaScript layer to Android call UI. It posts a full-screen incoming-call
 * notification on a high-importance ringtone channel, starts and stops a foreground service for an
 * ongoing call, and opens notification settings. Taps on the notification and its buttons become
 * deep-link activity launches that carry the call id and an action in the URI. While the module is
 * alive, it is OngoingCallService's single listener and forwards hang-ups as onHangup events. Each
 * incoming-call notification is keyed by TAG plus the call id's hash, which is how cancel removes
 * exactly what show posted.
 */
package expo.modules.megaincomingcall

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MegaIncomingCallModule : Module() {
  /**
   * Re-read on every access; it throws IllegalArgumentException with the given message whenever
   * the React context is null.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext) { "React context is not available" }

  override fun definition() = ModuleDefinition {
    Name("MegaIncomingCall")

    // Emitted when the ongoing-call service reports a hang-up.
    Events("onHangup")

    OnCreate {
      // The listener is one shared static slot, so a newer module instance replaces an older one's
      // callback.
      OngoingCallService.listener = { callId ->
        this@MegaIncomingCallModule.sendEvent("onHangup", mapOf("callId" to callId))
      }
    }
    OnDestroy {
      // Clearing the slot keeps the service from sending events through a destroyed module.
      OngoingCallService.listener = null
    }

    // Start the ongoing-call foreground service. Returns false (and starts nothing)
    // unless the microphone permission is granted, or, for video calls, the camera
    // permission is.
    Function("startOngoing") { callId: String, title: String, body: String, hangupLabel: String, video: Boolean, since: Double ->
      val ctx = context
      val micOk = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
      val camOk = ctx.checkSelfPermission(Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
      // For example, video=false with the microphone denied returns false, while video=true with
      // the microphone denied but the camera granted goes on to start the service.
      if (!micOk && !(video && camOk)) return@Function false
      // The since value arrives from JavaScript as a Double and is truncated by toLong, so 1.9
      // becomes 1.
      val intent = Intent(ctx, OngoingCallService::class.java)
        .setAction("com.fenlelor.call.ONGOING_START")
        .putExtra("callId", callId)
        .putExtra("title", title)
        .putExtra("body", body)
        .putExtra("hangup", hangupLabel)
        .putExtra("video", video)
        .putExtra("since", since.toLong())
      // Any exception from starting the service becomes a false result instead of reaching the
      // JavaScript caller.
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // From Android 8, a service started this way must call startForeground shortly
          // afterwards or the system stops it.
          ctx.startForegroundService(intent)
        } else {
          ctx.startService(intent)
        }
        true
      } catch (e: Exception) {
        false
      }
    }

    // Stop the ongoing-call service.
    Function("stopOngoing") {
      // The Boolean result of stopService is discarded, and the JavaScript side gets no value.
      context.stopService(Intent(context, OngoingCallService::class.java))
      Unit
    }

    // Whether the ongoing-call service is currently running.
    Function("isOngoing") {
      OngoingCallService.running
    }

    // Android 14+ gates full-screen intents; earlier versions always allow them.
    Function("canUseFullScreenIntent") {
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nm.canUseFullScreenIntent() else true
    }

    // Show the incoming-call full-screen notification.
    AsyncFunction("show") { callId: String, title: String, body: String, answerLabel: String, declineLabel: String ->
      show(callId, title, body, answerLabel, declineLabel)
    }

    AsyncFunction("cancel") { callId: String ->
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Uses the same tag and hashCode key as show, so it only removes a notification posted for
      // this exact call id; an unknown id does nothing.
      nm.cancel(TAG, callId.hashCode())
    }

    // Open the system notification settings for a channel. Returns true if a
    // settings screen could be started.
    Function("openChannelSettings") { channelId: String ->
      openChannelSettings(channelId)
    }

    // Show the current activity over the lock screen and turn the screen on, or undo it.
    Function("setShowWhenLocked") { on: Boolean ->
      val activity = appContext.currentActivity
      // Window flags are changed on the UI thread; with no current activity, the call returns
      // without doing anything.
      activity?.runOnUiThread {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          activity.setShowWhenLocked(on)
          activity.setTurnScreenOn(on)
        } else {
          @Suppress("DEPRECATION")
          if (on) {
            activity.window.addFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
          } else {
            activity.window.clearFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
          }
        }
      }
    }
  }

  private fun linkIntent(callId: String, action: String, requestCode: Int): PendingIntent {
    // Fall back to a bare intent when the package has no launch intent.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
    launch.action = Intent.ACTION_VIEW
    // Encode callId so reserved characters can't corrupt the URI.
    launch.data = Uri.parse("megacall://call/${Uri.encode(callId)}?action=$action")
    launch.setPackage(context.packageName)
    // SINGLE_TOP delivers the link to an existing top instance, and NEW_TASK lets the launch start
    // from a notification.
    launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    // Each action gets its own URI and request code, so the open, answer and decline intents stay
    // distinct. UPDATE_CURRENT refreshes a matching one, and a mutability flag is required on
    // Android 12 and later.
    return PendingIntent.getActivity(
      context,
      requestCode,
      launch,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
  }

  // Create the high-importance "calls" channel if it doesn't exist yet.
  // Shared by show() and openChannelSettings().
  private fun ensureChannel(nm: NotificationManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Channel sound and vibration can't be changed once the channel exists, so the settings below
    // only apply on first creation.
    if (nm.getNotificationChannel(CHANNEL) != null) return
    val channel = NotificationChannel(
      CHANNEL,
      "Calls · المكالمات",
      NotificationManager.IMPORTANCE_HIGH
    ).apply {
      description = "Incoming calls · المكالمات الواردة"
      enableVibration(true)
      // The pattern alternates off and on durations in milliseconds: no delay, 800 on, 600 off,
      // 800 on, 600 off.
      vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
      setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
      val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs)
    }
    nm.createNotificationChannel(channel)
  }

  private fun openChannelSettings(channelId: String): Boolean {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The "calls" channel is created lazily, so make sure it exists before opening its settings.
    if (channelId == CHANNEL) ensureChannel(nm)

    // Prefer the current Activity; otherwise use the React context.
    // Passing an Activity lets startSettingsActivity launch without NEW_TASK.
    val ctx: Context = appContext.currentActivity ?: context

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channel screen only for a registered channel; otherwise fall back to the
      // app notification screen, then to the app details screen.
      if (nm.getNotificationChannel(channelId) != null) {
        val chanIntent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
          .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        // If the channel screen fails to start, control falls through to the app-level screen.
        if (startSettingsActivity(ctx, chanIntent)) return true
      }
      val appIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      if (startSettingsActivity(ctx, appIntent)) return true
    }
    // Below Android 8, this app-details screen is the only option tried.
    return startSettingsActivity(
      ctx,
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
    )
  }

  // Start a settings screen; NEW_TASK is added only when ctx is not an Activity.
  // Returns false if the activity could not be started.
  private fun startSettingsActivity(ctx: Context, intent: Intent): Boolean {
    try {
      // A non-Activity context can only start an activity in a new task, hence the flag in the
      // else branch.
      if (ctx is Activity) {
        ctx.startActivity(intent)
      } else {
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      return true
    } catch (e: Exception) {
      return false
    }
  }

  private fun show(callId: String, title: String, body: String, answerLabel: String, declineLabel: String) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ensureChannel(nm)

    // The three request codes are id, id+1 and id+2. Int arithmetic wraps, so an id of
    // Int.MAX_VALUE gives Int.MIN_VALUE for id+1.
    val id = callId.hashCode()
    val tapOpen = linkIntent(callId, "open", id)
    val tapAnswer = linkIntent(callId, "answer", id + 1)
    val tapDecline = linkIntent(callId, "decline", id + 2)

    // Use the app's launcher icon as the small icon.
    val iconRes = context.applicationInfo.icon

    // Before Android 8, the channel-less constructor is used, and priority stands in for channel
    // importance.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL) else Notification.Builder(context)
    builder
      .setSmallIcon(iconRes)
      .setContentTitle(title)
      .setContentText(body)
      .setCategory(Notification.CATEGORY_CALL)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true)
      // Dismiss the notification once it is tapped.
      .setAutoCancel(true)
      .setContentIntent(tapOpen)
      .setFullScreenIntent(tapOpen, true)
      // Drop the notification after 45 seconds (Android 8+).
      .setTimeoutAfterCompat(45_000L)
      .addAction(Notification.Action.Builder(null, declineLabel, tapDecline).build())
      .addAction(Notification.Action.Builder(null, answerLabel, tapAnswer).build())

    // Pre-O devices have no channels, so set the priority directly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      @Suppress("DEPRECATION")
      builder.setPriority(Notification.PRIORITY_MAX)
    }

    // Showing the same callId again replaces the earlier notification rather than adding a second
    // one.
    nm.notify(TAG, id, builder.build())
  }

  /**
   * On Android 7 and below the timeout is skipped, so the notification stays until it is cancelled
   * or tapped.
   */
  private fun Notification.Builder.setTimeoutAfterCompat(ms: Long): Notification.Builder {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setTimeoutAfter(ms)
    return this
  }

  companion object {
    /**
     * Together with the hash of the call id, this tag forms the key shared by show and cancel.
     */
    private const val TAG = "mega-call"
    /**
     * openChannelSettings compares channel ids against this value before creating the channel
     * lazily.
     */
    private const val CHANNEL = "calls"
  }
}
