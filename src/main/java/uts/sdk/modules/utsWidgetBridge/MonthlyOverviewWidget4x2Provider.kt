package uts.sdk.modules.utsWidgetBridge

/**
 * 4x2 小组件宿主。
 */
class MonthlyOverviewWidget4x2Provider : MonthlyOverviewWidgetProvider()
