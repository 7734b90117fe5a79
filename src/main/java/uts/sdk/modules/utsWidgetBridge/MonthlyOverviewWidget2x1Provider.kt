package uts.sdk.modules.utsWidgetBridge

/**
 * 2x1 小组件宿主。
 */
class MonthlyOverviewWidget2x1Provider : MonthlyOverviewWidgetProvider()
