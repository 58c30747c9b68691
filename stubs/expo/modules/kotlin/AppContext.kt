// Stand-in for Expo's module runtime (expo.modules.kotlin), which runs only inside a React Native
// app on a phone: what the host hands to a module.
package expo.modules.kotlin

import android.content.Context

class AppContext {
  /** The Android context, set by the host; null once it is gone. */
  var reactContext: Context? = null

  /** The host's listener for the events that a module sends to JavaScript. */
  var onEvent: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> }
}

/** Answers a JavaScript call; the host hands one to each AsyncFunction call. */
fun interface Promise {
  /**
   * Expo's Promise also has reject; this stub offers only resolve.
   */
  fun resolve(value: Any?)
}
