// Stand-in for the host runtime's UTSCallback: a callback the JavaScript page hands in. fnJS holds
// the JavaScript function, or null; invoke runs the callback's own body and never calls fnJS.
package io.dcloud.uts

abstract class UTSCallback {
  var fnJS: Any? = null

  abstract operator fun invoke(vararg args: Any?): Any?
}
