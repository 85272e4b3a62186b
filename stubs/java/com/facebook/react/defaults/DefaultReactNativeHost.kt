// Stand-in for React Native's DefaultReactNativeHost: a ReactNativeHost with the new-architecture switch.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) :
  ReactNativeHost(application) {
  protected open val isNewArchEnabled: Boolean
    get() = false
}
