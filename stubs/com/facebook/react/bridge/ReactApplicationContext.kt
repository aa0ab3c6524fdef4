// A stand-in for React Native's ReactApplicationContext, which can't run here.
package com.facebook.react.bridge

class ReactApplicationContext(base: android.content.Context) : android.content.ContextWrapper(base)
