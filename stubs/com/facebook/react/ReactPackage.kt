/* Stand-in for React Native's ReactPackage (the host): a package hands the host its modules. */
package com.facebook.react

import expo.modules.kotlin.modules.Module

fun interface ReactPackage {
  fun createModules(): List<Module>
}
