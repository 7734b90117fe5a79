package uts.sdk.modules.utsWidgetBridge

/**
 * 3x2 小组件宿主。
 */
class MonthlyOverviewWidget3x2Provider : MonthlyOverviewWidgetProvider()
