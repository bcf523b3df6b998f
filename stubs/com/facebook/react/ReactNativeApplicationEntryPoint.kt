/*
 * Stand-in for React Native's application entry point (the host): the real one loads React
 * Native's native libraries, which cannot load on the JVM; this one records the application.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loadedBy: Context? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedBy = context
  }
}
