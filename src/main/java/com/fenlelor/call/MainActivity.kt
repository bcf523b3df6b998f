/*
 * Runs the React Native component registered as "main" inside one Android activity. The default
 * delegate, with Fabric set by the entry point flag, is wrapped in Expo's delegate wrapper so Expo
 * modules receive activity events. The app theme is applied before creation and saved state is not
 * restored.
 */
package com.fenlelor.call

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate].
   * We use `DefaultReactActivityDelegate` to enable the New Architecture (Fabric + TurboModules).
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled
      ) {}
    )

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate so that views inflated during creation already
    // use it.
    setTheme(R.style.AppTheme)
    // Null is passed instead of savedInstanceState, so the activity always starts without
    // restoring saved view state.
    super.onCreate(null)
  }

  /**
   * Handle hardware back button press.
   *
   * On Android 11 and below, this moves the task to the background (acts like Home),
   * falling back to the default behaviour if that fails.
   * On newer versions, the default behaviour is used.
   */
  override fun invokeDefaultOnBackPressed() {
    // VERSION_CODES.R is API 30 (Android 11), so this branch covers API 30 and below.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) returns false when this activity is not the root of its task, and in
      // that case normal back handling runs instead.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}
