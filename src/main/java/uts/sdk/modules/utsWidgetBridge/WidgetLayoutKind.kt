/*
 * The five widget sizes, each tied to one layout resource and its own text-size thresholds.
 */
package uts.sdk.modules.utsWidgetBridge

internal enum class WidgetLayoutKind {
  CELL_2X1,
  CELL_2X2,
  CELL_3X2,
  CELL_4X2,
  WIDE_BAR
}
