/*
 * Starts React Native and Expo for the whole process. The React host is built lazily from the
 * autolinked package list. In onCreate the release level is set, React Native is loaded and then
 * Expo is notified, and configuration changes are passed on to Expo as well.
 */
package com.fenlelor.call

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  /**
   * The host is built only once, on its first access, from PackageList(this).packages, and every
   * later read returns the same instance.
   */
  private val reactHostDelegate: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      applicationContext,
      PackageList(this).packages
    )
  }

  override val reactNativeHost: ReactNativeHost get() = super.reactNativeHost

  override val reactHost: ReactHost get() = reactHostDelegate

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() gives "STABLE", which valueOf maps to ReleaseLevel.STABLE, and if the
    // name is missing the catch also falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // React Native is loaded before Expo's application listeners are notified, so those listeners
    // run after it has been set up.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Configuration changes are passed to Expo's lifecycle listeners after the platform handling
    // in super.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
