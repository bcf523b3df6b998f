/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher (the host): Expo's application listeners are
 * not part of this app, so it records what it was told.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var created: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) {
    created = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}
