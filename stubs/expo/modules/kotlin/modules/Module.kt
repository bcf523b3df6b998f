/*
 * Stand-in for Expo's module core (the host, served only as source bound to React Native's native
 * code): a module, its appContext and the ModuleDefinition builder, with what this app's modules call.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.host.eventListener?.invoke(name, body)
  }

  /**
   * The one-argument Function: an extension here, so that a lambda with no parameters resolves
   * to the builder's own no-argument Function first.
   */
  fun <P0, R> ModuleDefinition.Function(name: String, body: (P0) -> R) = AsyncFunction(name, body)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  var onCreate: (() -> Unit)? = null
    private set
  var onDestroy: (() -> Unit)? = null
    private set
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  /** Declares the events that the module sends; the stand-in delivers each one it is given. */
  fun Events(vararg names: String) = Unit

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun <P0, P1, P2, P3, P4, P5, R> Function(name: String, body: (P0, P1, P2, P3, P4, P5) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5) }
  }

  /** Runs on the caller's thread here; the result is what the JavaScript promise resolves to. */
  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { a -> body(a[0] as P0) }
  }

  fun <P0, P1, P2, P3, P4, R> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }
  }
}
