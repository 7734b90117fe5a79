package uts.sdk.modules.utsWidgetBridge

/**
 * 5x1 小组件宿主。
 */
class MonthlyOverviewWidget5x1Provider : MonthlyOverviewWidgetProvider()
