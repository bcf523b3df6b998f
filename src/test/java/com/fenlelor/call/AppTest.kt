/*
 * Checks under Robolectric how MainApplication and MainActivity start and behave, calling module
 * functions through host.call as the JavaScript side would. At start, React Native loads, then
 * Expo, and there is one React host. The host is given the main component and the activity. Back
 * press depends on the SDK level and on whether the activity is the task root. MegaAppIcon enables
 * exactly one launcher alias.
 */
package com.fenlelor.call

import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * A getter, so each read goes back to app.reactHost; the assertSame at the end of the first test
   * compares two reads to show the host is built only once.
   */
  private val host get() = app.reactHost

  @Test
  fun startLoadsReactNativeThenExpoAndBuildsTheHostOnce() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ReactNativeApplicationEntryPoint.loadedBy)
    assertSame(app, ApplicationLifecycleDispatcher.created)
    assertSame(host, app.reactHost)
    // A copy rather than the current object, so the assertSame below proves the application hands
    // Expo's dispatcher the very configuration it received.
    val config = Configuration(app.resources.configuration)
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
  }

  @Test
  fun mainScreenRunsTheMainComponentWithTheAppTheme() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("main", host.mainComponentName)
    assertSame(activity, host.currentActivity)
    assertEquals(R.style.AppTheme, activity.themeResId)
  }

  @Test
  fun backFinishesOnNewAndroidAndMovesTheTaskBackOnAndroid11() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    // SDK_INT is a static field shared by all tests in this JVM, so it is set to R (Android 11)
    // for the old back path and put back to 35 in finally, even when an assertion fails.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      // As the task root on R, back moves the task behind others instead of finishing the
      // activity.
      shadowOf(old).setIsTaskRoot(true)
      old.onBackPressed()
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
      // Not the root of its task: the default back runs instead.
      val inner = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      shadowOf(inner).setIsTaskRoot(false)
      inner.onBackPressed()
      assertTrue(inner.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun iconIsTheDefaultUntilSetAndSetEnablesOnlyTheChosenAlias() {
    // With nothing chosen, getIcon reports "9"; setIcon answers true for a key it accepts, and
    // getIcon then reports that key.
    assertEquals("9", host.call("MegaAppIcon", "getIcon"))
    assertEquals(true, host.call("MegaAppIcon", "setIcon", "12"))
    assertEquals("12", host.call("MegaAppIcon", "getIcon"))
    val pm = app.packageManager
    // Reads the enabled state of each of the four launcher aliases; after choosing "12", only
    // AppIcon12 may be enabled, and the package's launch intent must resolve to it.
    val states = listOf("9", "7", "10", "12").map {
      pm.getComponentEnabledSetting(ComponentName(app, "com.fenlelor.call.AppIcon$it"))
    }
    val off = PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    assertEquals(listOf(off, off, off, PackageManager.COMPONENT_ENABLED_STATE_ENABLED), states)
    assertEquals("com.fenlelor.call.AppIcon12", pm.getLaunchIntentForPackage(app.packageName)?.component?.className)
  }

  @Test
  fun unknownIconKeyIsRefusedAndChangesNothing() {
    host.call("MegaAppIcon", "setIcon", "7")
    // Key "5" is refused with false, and "7", chosen just before, stays the icon.
    assertEquals(false, host.call("MegaAppIcon", "setIcon", "5"))
    assertEquals("7", host.call("MegaAppIcon", "getIcon"))
  }
}
