/*
 * Chooses which text-size table applies: money amounts or percentage-style rate text.
 */
package uts.sdk.modules.utsWidgetBridge

internal enum class ValueTextKind {
  AMOUNT,
  RATE
}
