package uts.sdk.modules.utsWidgetBridge

/**
 * 小组件消费的月度总览数据。
 */
internal data class MonthlyOverviewPayload(
	val familyName: String,
	val monthKey: String,
	val income: Long,
	val cost: Long,
	val balance: Long,
	val route: String,
	val updatedAt: Long,
	val targetRate: Double,
	val targetProgress: Int,
	val budgetRate: Double,
	val budgetProgress: Int,
	val rateLabel: String,
	val rateValue: String
)
