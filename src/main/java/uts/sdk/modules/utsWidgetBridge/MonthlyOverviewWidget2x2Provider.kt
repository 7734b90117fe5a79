package uts.sdk.modules.utsWidgetBridge

/**
 * 2x2 小组件宿主。
 */
class MonthlyOverviewWidget2x2Provider : MonthlyOverviewWidgetProvider()
