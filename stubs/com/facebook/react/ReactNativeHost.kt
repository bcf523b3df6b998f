/* Stand-in for React Native's ReactNativeHost (the host): the old architecture's host, unused here. */
package com.facebook.react

abstract class ReactNativeHost
