// A stand-in for Expo's Module, which can't run here: the host sets appContext and onEvent.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  var onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }
  abstract fun definition(): ModuleDefinitionData
  fun sendEvent(name: String, body: Map<String, Any?>) = onEvent(name, body)
}
