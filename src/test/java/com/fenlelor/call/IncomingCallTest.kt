/*
 * Drives the MegaIncomingCall module through host.call and checks what reaches Android through
 * Robolectric's shadows. This covers the call notification and its links, cancelling by call id,
 * and the ongoing-call service, which starts only with microphone permission. It also covers
 * hang-up reaching JavaScript as onHangup, plus the full-screen, channel-settings and lock-screen
 * calls. Robolectric does not run started services by itself, so tests build OngoingCallService
 * from the intent the module started and feed it start commands.
 */
package com.fenlelor.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.megaincomingcall.OngoingCallService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val host = app.reactHost
  private val nm = app.getSystemService(NotificationManager::class.java)!!

  private fun call(function: String, vararg args: Any?) = host.call("MegaIncomingCall", function, *args)
  private fun show(callId: String) = call("show", callId, "Alice", "Incoming call", "Answer", "Decline")
  /**
   * A call notification is found by the tag "mega-call" with the call id's hashCode as its id, so
   * calls with different ids are posted side by side.
   */
  private fun posted(callId: String): Notification? = shadowOf(nm).getNotification("mega-call", callId.hashCode())
  private fun link(intent: PendingIntent): Uri = shadowOf(intent).savedIntent.data!!
  /**
   * since is passed as a Double, the type a JavaScript number arrives as; the foreground
   * notification must still show it as the timestamp 1000L.
   */
  private fun startOngoing(video: Boolean) = call("startOngoing", "c1", "Bob", "On call", "Hang up", video, 1000.0)

  @Test
  fun showPostsAFullScreenCallWithDeclineThenAnswerLinks() {
    // An id with a slash, a space, a question mark and a hash, which every link must still carry
    // as one single path segment.
    val id = "a/b c?#1"
    show(id)
    val n = posted(id)!!
    assertEquals("calls", n.channelId)
    assertNotNull(n.fullScreenIntent)
    assertEquals(listOf("Decline", "Answer"), n.actions.map { it.title.toString() })
    // The body tap and both buttons open a megacall link for the id, told apart by the action
    // query parameter: open, decline, answer.
    val links = listOf(n.contentIntent, n.actions[0].actionIntent, n.actions[1].actionIntent).map(::link)
    assertEquals(listOf("open", "decline", "answer"), links.map { it.getQueryParameter("action") })
    links.forEach { assertEquals("megacall", it.scheme); assertEquals(listOf(id), it.pathSegments) }
    assertEquals("com.fenlelor.call.AppIcon9", shadowOf(n.contentIntent).savedIntent.component?.className)
  }

  @Test
  fun cancelRemovesOnlyThatCall() {
    show("one")
    show("two")
    call("cancel", "one")
    assertNull(posted("one"))
    assertNotNull(posted("two"))
  }

  @Test
  fun ongoingNeedsTheMicrophoneAndRunsUntilStopped() {
    // Without RECORD_AUDIO the module answers false for voice and video alike and starts no
    // service.
    assertEquals(false, startOngoing(false))
    assertEquals(false, startOngoing(true))
    assertNull(shadowOf(app).nextStartedService)

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals(true, startOngoing(false))
    // Runs the service on the intent the module passed to startService: create, then
    // onStartCommand with start id 1.
    val service = Robolectric.buildService(OngoingCallService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    val shadow = shadowOf(service.get())
    val n = shadow.lastForegroundNotification
    assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(1000L, n.`when`)
    assertEquals("Hang up", n.actions.single().title)
    // Voice only, so the microphone is the single foreground service type.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.get().foregroundServiceType)
    assertEquals(true, call("isOngoing"))

    // stopOngoing only asks Android to stop the service; isOngoing turns false once onDestroy
    // clears running, which here needs service.destroy().
    call("stopOngoing")
    assertEquals(OngoingCallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    service.destroy()
    assertEquals(false, call("isOngoing"))
  }

  @Test
  fun hangupReachesJavaScriptAsOnHangup() {
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    host.eventListener = { name, body -> events += name to body }
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    startOngoing(true)
    val service = Robolectric.buildService(OngoingCallService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    assertEquals(
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
      service.get().foregroundServiceType
    )
    val hangup = shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent
    // Sends the hang-up button's saved intent to the same service as start 2; the call id goes to
    // the listener, the module emits one onHangup, and the service stops itself.
    service.withIntent(shadowOf(hangup).savedIntent).startCommand(0, 2)
    assertEquals(listOf("onHangup" to mapOf("callId" to "c1")), events)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    service.destroy()
  }

  @Test
  fun fullScreenIntentFollowsTheNotificationManagerFromAndroid14() {
    // The shadow manager reports no full-screen permission, and at the starting level the module
    // passes that on; at level 33 it answers true without asking.
    assertFalse(nm.canUseFullScreenIntent())
    assertEquals(false, call("canUseFullScreenIntent"))
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
    try {
      assertEquals(true, call("canUseFullScreenIntent"))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun channelSettingsOpenTheChannelElseTheAppScreen() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // A known channel opens its own settings page, an unknown id falls back to the app's
    // notification settings, and both calls answer true.
    assertEquals(true, call("openChannelSettings", "calls"))
    val channel = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.action)
    assertEquals("calls", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    assertEquals(true, call("openChannelSettings", "unknown"))
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }

  @Test
  fun showWhenLockedFollowsTheCall() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // true sets both the show-when-locked and turn-screen-on flags on the running activity; false
    // clears both.
    call("setShowWhenLocked", true)
    assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    call("setShowWhenLocked", false)
    assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
  }
}
