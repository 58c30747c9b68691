// Stand-in for Expo's module runtime (expo.modules.kotlin): a native module and what it declares.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  val appContext = AppContext()

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)

  abstract fun definition(): ModuleDefinition
}

/** Keeps what a module declares, so that the host can run its lifecycle and call its functions by JS name. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val events = mutableListOf<String>()
  var onCreate: () -> Unit = {}
    private set
  var onDestroy: () -> Unit = {}
    private set
  /** Function: answers at once. */
  val functions = mutableMapOf<String, () -> Any?>()
  /** AsyncFunction: answers through the promise. */
  val asyncFunctions = mutableMapOf<String, (Promise) -> Unit>()

  init { block() }

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun Function(name: String, body: () -> Any?) { functions[name] = body }
  fun AsyncFunction(name: String, body: () -> Any?) {
    // Runs the body at once on the caller's thread and resolves with its result; Expo runs
    // AsyncFunction bodies on a background queue by default.
    asyncFunctions[name] = { promise -> promise.resolve(body().takeUnless { it == Unit }) }
  }

  // The type parameter keeps `AsyncFunction(name) { … }` from being ambiguous with the form above.
  @Suppress("UNCHECKED_CAST")
  fun <P : Promise> AsyncFunction(name: String, body: (P) -> Unit) { asyncFunctions[name] = { body(it as P) } }
}
