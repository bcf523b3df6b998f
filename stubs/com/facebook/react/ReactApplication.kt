/*
 * Stand-in for React Native's ReactApplication (the host): the application that holds the React
 * host. The old architecture's ReactNativeHost is not served by this stand-in.
 */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("The New Architecture runs through reactHost")

  val reactHost: ReactHost
}
