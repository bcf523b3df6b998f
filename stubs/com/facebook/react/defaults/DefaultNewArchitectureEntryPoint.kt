/* Stand-in for React Native's New Architecture entry point (the host): its release level and Fabric flag. */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel? = null
  val fabricEnabled = true
}
