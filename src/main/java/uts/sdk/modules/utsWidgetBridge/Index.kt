package uts.sdk.modules.utsWidgetBridge

/**
 * 同步单个“本月收支总览”小组件的共享数据。
 * 这里保留完整 payload JSON，并交由原生桥接持久化后刷新已添加的小组件。
 *
 * @param payloadJson 已序列化的本月总览数据
 * @returns 是否同步成功
 */
val syncMonthlyOverviewWidgetPayload: (payloadJson: String) -> Boolean = { payloadJson: String -> MonthlyOverviewWidgetBridge.syncMonthlyOverviewWidgetPayload(payloadJson) }

/**
 * 清空“本月收支总览”小组件共享数据。
 *
 * @returns 是否已成功清空
 */
val clearMonthlyOverviewWidgetPayload: () -> Boolean = { MonthlyOverviewWidgetBridge.clearMonthlyOverviewWidgetPayload() }

/**
 * 供 JS 端调用的同步入口。
 */
fun syncMonthlyOverviewWidgetPayloadByJs(payloadJson: String): Boolean {
	// False for a blank payload or missing app context; true means the write was queued.
	return syncMonthlyOverviewWidgetPayload(payloadJson)
}

/**
 * 供 JS 端调用的清空入口。
 */
fun clearMonthlyOverviewWidgetPayloadByJs(): Boolean {
	// False only when no app context is available.
	return clearMonthlyOverviewWidgetPayload()
}
