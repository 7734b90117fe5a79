/*
 * Stores one month-overview JSON snapshot under a single key in private shared preferences and
 * pushes an update broadcast to each widget size that is placed on the home screen. Syncing writes
 * the key and clearing removes it; both then refresh the widgets, and reading returns the stored
 * text or null.
 */
package uts.sdk.modules.utsWidgetBridge

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import io.dcloud.uts.UTSAndroid

/**
 * 原生组件共享数据桥接。
 * 这里只负责把 JSON 月度快照持久化到共享偏好，并主动触发各个小组件刷新。
 */
object MonthlyOverviewWidgetBridge {
	private const val PREFS_NAME = "uts_widget_bridge"
	private const val KEY_MONTHLY_OVERVIEW_PAYLOAD = "monthly_overview_payload"

	/**
	 * 同步“本月收支总览”的完整 JSON payload。
	 *
	 * @param payloadJson 已序列化的总览数据
	 * @returns 是否同步成功
	 */
	@JvmStatic
	fun syncMonthlyOverviewWidgetPayload(payloadJson : String) : Boolean {
		// A blank payload returns false and leaves the stored snapshot unchanged.
		if (payloadJson.isBlank()) {
			return false
		}
		val appContext = UTSAndroid.getAppContext()
		// Without an application context, nothing is stored or refreshed.
		if (appContext == null) {
			return false
		}
		// apply updates the in-memory preferences at once and writes to disk later, so a read in
		// the same process right after sees the new JSON.
		appContext
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.edit()
			.putString(KEY_MONTHLY_OVERVIEW_PAYLOAD, payloadJson)
			.apply()
		// The refresh comes after the write so that redrawn widgets can find the new data.
		refreshMonthlyOverviewWidget(appContext)
		return true
	}

	/**
	 * 清空月度总览 payload。
	 *
	 * @returns 是否已成功清空
	 */
	@JvmStatic
	fun clearMonthlyOverviewWidgetPayload() : Boolean {
		val appContext = UTSAndroid.getAppContext()
		if (appContext == null) {
			return false
		}
		appContext
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.edit()
			.remove(KEY_MONTHLY_OVERVIEW_PAYLOAD)
			.apply()
		// The widgets refresh after clearing too, so placed widgets redraw with no stored payload.
		refreshMonthlyOverviewWidget(appContext)
		return true
	}

	/**
	 * 读取月度总览 payload。
	 *
	 * @param context Android 上下文
	 * @returns JSON 字符串，不存在时返回 null
	 */
	@JvmStatic
	fun readMonthlyOverviewWidgetPayload(context : Context) : String? {
		// Null means the payload was never synced or has been cleared.
		return context
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.getString(KEY_MONTHLY_OVERVIEW_PAYLOAD, null)
	}

	/**
	 * 主动刷新已添加的各尺寸月度总览小组件。
	 *
	 * @param context Android 上下文
	 * @returns 无返回值
	 */
	@JvmStatic
	fun refreshMonthlyOverviewWidget(context : Context) {
		val appWidgetManager = AppWidgetManager.getInstance(context)
		// Only the widget sizes listed here get refreshed.
		val providerClasses = arrayOf(
			MonthlyOverviewWidget2x1Provider::class.java,
			MonthlyOverviewWidget2x2Provider::class.java,
			MonthlyOverviewWidget3x2Provider::class.java,
			MonthlyOverviewWidget4x2Provider::class.java,
			MonthlyOverviewWidget5x1Provider::class.java
		)
		for (providerClass in providerClasses) {
			val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, providerClass))
			// Sizes with no placed instance are skipped; with only a 2x2 widget placed, exactly
			// one broadcast is sent.
			if (appWidgetIds == null || appWidgetIds.size == 0) {
				continue
			}
			// The explicit intent sends the standard update action and these widget ids to this
			// one provider.
			val refreshIntent = Intent(context, providerClass)
			refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
			context.sendBroadcast(refreshIntent)
		}
	}
}
