/*
 * The packages that React Native's autolinking generates for this app: the two local Expo modules.
 */
package com.facebook.react

import android.app.Application

import expo.modules.megaappicon.MegaAppIconModule
import expo.modules.megaincomingcall.MegaIncomingCallModule

class PackageList(application: Application) {
  val packages: List<ReactPackage> = listOf(
    ReactPackage { listOf(MegaAppIconModule(), MegaIncomingCallModule()) }
  )
}
