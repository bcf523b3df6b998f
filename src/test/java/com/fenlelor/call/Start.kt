/*
 * The app's start, run by `mvn -q test -Dtest=Start`: Robolectric creates MainApplication from the
 * manifest and launches MainActivity; then, playing the JavaScript layer through the React host
 * that MainApplication built, it calls each module function and prints what comes back.
 */
package com.fenlelor.call

import android.Manifest
import android.app.NotificationManager
import expo.modules.megaincomingcall.OngoingCallService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = app.reactHost
    // Prints the component name the host was started with and the class of the activity that
    // started it.
    println("${host.mainComponentName} runs in ${activity.javaClass.simpleName}")
    // Each module event is printed as it is sent, so the onHangup from the tap below appears in
    // sequence with the calls.
    host.eventListener = { name, body -> println("event $name $body") }
    // Prints each call as module.function[args] -> result; functions with no result print null,
    // because the host turns Unit into null.
    fun js(module: String, function: String, vararg args: Any?) =
      println("$module.$function${args.toList()} -> ${host.call(module, function, *args)}")

    js("MegaAppIcon", "getIcon")
    js("MegaAppIcon", "setIcon", "10")
    js("MegaAppIcon", "getIcon")
    // Tries key "3"; a refused key answers false and leaves the icon unchanged.
    js("MegaAppIcon", "setIcon", "3")
    js("MegaIncomingCall", "show", "call 1", "Alice", "Incoming call", "Answer", "Decline")
    val nm = app.getSystemService(NotificationManager::class.java)!!
    println("posted: ${nm.activeNotifications.map { it.tag + "/" + it.notification.channelId }}")
    js("MegaIncomingCall", "cancel", "call 1")
    println("posted: ${nm.activeNotifications.size}")
    js("MegaIncomingCall", "canUseFullScreenIntent")
    js("MegaIncomingCall", "openChannelSettings", "calls")
    println("opened: ${shadowOf(activity).nextStartedActivity.action}")
    js("MegaIncomingCall", "setShowWhenLocked", true)
    println("shows when locked: ${shadowOf(activity).showWhenLocked}")

    // since is the current time as a Double, as a JavaScript number would arrive; video is false.
    val ongoing = arrayOf("call 2", "Bob", "On call", "Hang up", false, System.currentTimeMillis().toDouble())
    // Called before RECORD_AUDIO is granted, so it prints false and starts nothing; the same call
    // after the grant prints true.
    js("MegaIncomingCall", "startOngoing", *ongoing)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    js("MegaIncomingCall", "startOngoing", *ongoing)
    // Android's part: it runs the service that was started.
    val service = Robolectric.buildService(OngoingCallService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    js("MegaIncomingCall", "isOngoing")
    val hangup = shadowOf(service.get()).lastForegroundNotification.actions.single()
    println("tap ${hangup.title}")
    // Taps Hang up: the saved intent reaches the service as start 2, the listener prints onHangup
    // for call 2, and the service stops itself.
    service.withIntent(shadowOf(hangup.actionIntent).savedIntent).startCommand(0, 2)
    js("MegaIncomingCall", "stopOngoing")
    // Neither stopSelf nor stopOngoing destroys the service here; destroy() runs onDestroy, which
    // clears running, so the last isOngoing prints false.
    service.destroy()
    js("MegaIncomingCall", "isOngoing")
  }
}
