/*
 * Stand-in for React Native's ReactHost (the host, whose JavaScript engine and renderer cannot load
 * on the JVM). It creates the modules of its packages, gives them their appContext and runs their
 * OnCreate; a caller playing the JavaScript side calls a module function by name and gets its
 * result, and listens to the events that modules send.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinition

class ReactHost(context: Context, packages: List<ReactPackage>) {
  var currentActivity: Activity? = null
    private set
  var mainComponentName: String? = null
    private set

  /** The JavaScript side's listener of module events: event name and body. */
  var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

  private val modules: Map<String, ModuleDefinition>

  init {
    val appContext = AppContext(context, this)
    modules = packages.flatMap { it.createModules() }
      .map { it.appContext = appContext; it.definition() }
      .associateBy { it.name }
    modules.values.forEach { it.onCreate?.invoke() }
  }

  fun start(activity: Activity, componentName: String) {
    currentActivity = activity
    mainComponentName = componentName
  }

  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }

  fun call(module: String, function: String, vararg args: Any?): Any? {
    val body = modules[module]?.functions?.get(function)
      ?: throw NoSuchElementException("$module.$function is not defined")
    // A function with no result gives JavaScript nothing (undefined).
    return body(args.toList()).takeUnless { it == Unit }
  }

  fun destroy() {
    modules.values.forEach { it.onDestroy?.invoke() }
  }
}
