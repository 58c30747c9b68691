// Stand-in for Expo's module runtime (expo.modules.kotlin): the exceptions a module throws.
package expo.modules.kotlin.exception

class Exceptions {
  /**
   * Expo's ReactContextLost extends CodedException, not IllegalStateException.
   */
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
