// A stand-in for Expo's AppContext, which can't run here: the React context, null once lost.
package expo.modules.kotlin

class AppContext(val reactContext: android.content.Context?)
