// A stand-in for Expo's module definition DSL, which can't run here: it keeps each body so that the
// host can call a function by name with a list of arguments, and start or stop observing an event.
package expo.modules.kotlin.modules

fun interface Body1<A> { fun call(a: A): Any? }

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionData {
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val lifecycle = mutableMapOf<String, () -> Unit>()

  fun Name(name: String) {}
  fun Events(vararg names: String) {}
  fun OnCreate(body: () -> Unit) { lifecycle["create"] = body }
  fun OnDestroy(body: () -> Unit) { lifecycle["destroy"] = body }
  fun OnStartObserving(event: String, body: () -> Unit) { lifecycle["start $event"] = body }
  fun OnStopObserving(event: String, body: () -> Unit) { lifecycle["stop $event"] = body }
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
  fun <A> Function(name: String, body: Body1<A>) { functions[name] = { body.call(it[0] as A) } }
  fun <A, B> Function(name: String, body: (A, B) -> Any?) { functions[name] = { body(it[0] as A, it[1] as B) } }
  fun <A, B, C, D> Function(name: String, body: (A, B, C, D) -> Any?) {
    functions[name] = { body(it[0] as A, it[1] as B, it[2] as C, it[3] as D) }
  }
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  // The host's side: lifecycle keys are "create", "destroy", "start EVENT" and "stop EVENT".
  fun lifecycle(key: String) = lifecycle[key]?.invoke()
  fun call(name: String, vararg args: Any?) = (functions[name] ?: error("No function $name"))(args.toList())
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
