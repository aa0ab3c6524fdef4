// A stand-in for Expo's exceptions, which can't run here: the one this module throws.
package expo.modules.kotlin.exception

object Exceptions { class ReactContextLost : Exception("The React context has been lost") }
