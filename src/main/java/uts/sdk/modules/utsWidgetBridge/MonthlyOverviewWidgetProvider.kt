/*
 * Renders a home-screen monthly overview widget from a JSON payload that
 * MonthlyOverviewWidgetBridge stores. Every update path (onUpdate, an options change, the update
 * broadcast) goes through buildRemoteViews. It picks a layout from the runtime class name and
 * parses the payload. It then either fills amounts, rates and progress bars, or shows placeholders
 * when nothing can be read. View IDs are looked up by name at runtime, and each setter skips IDs
 * that the chosen layout lacks, so one code path drives all five layouts, with value font sizes
 * shrinking as the strings grow longer.
 */
package uts.sdk.modules.utsWidgetBridge

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.widget.RemoteViews
import java.text.DecimalFormat
import kotlin.math.abs
import org.json.JSONObject

/**
 * Kept open so size-specific subclasses can reuse it; defaultLayoutKind keys on the runtime simple
 * class name, so renaming such a subclass changes which layout it gets.
 */
open class MonthlyOverviewWidgetProvider : AppWidgetProvider() {

  /**
   * Each instance gets freshly built views, and each build rereads and reparses the stored
   * payload, so what shows is whatever the bridge last saved.
   */
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    super.onUpdate(context, appWidgetManager, appWidgetIds)
    for (appWidgetId in appWidgetIds) {
      appWidgetManager.updateAppWidget(
        appWidgetId,
        buildRemoteViews(context, appWidgetManager, appWidgetId)
      )
    }
  }

  override fun onAppWidgetOptionsChanged(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle
  ) {
    // The layout depends on the class, not on newOptions, so a resize redraws the same layout
    // rather than switching to another one.
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    appWidgetManager.updateAppWidget(
      appWidgetId,
      buildRemoteViews(context, appWidgetManager, appWidgetId)
    )
  }

  /**
   * Runs when the first instance of this provider is placed; it delegates to the bridge instead of
   * rendering here.
   */
  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    MonthlyOverviewWidgetBridge.refreshMonthlyOverviewWidget(context)
  }

  override fun onReceive(context: Context, intent: Intent) {
    super.onReceive(context, intent)
    // super.onReceive already routes this action to onUpdate using the ids in the intent; this
    // extra pass looks up every instance of the runtime class, so a broadcast without an ids extra
    // still refreshes them all.
    if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, javaClass))
      if (ids != null && ids.isNotEmpty()) {
        onUpdate(context, manager, ids)
      }
    }
  }

  private fun buildRemoteViews(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int
  ): RemoteViews {
    val layoutKind = defaultLayoutKind()
    val views = RemoteViews(context.packageName, resolveLayoutId(context, layoutKind))
    // A missing payload and an unparsable one both reach run, and the return inside it leaves
    // buildRemoteViews itself, which is allowed because run is inline, so no data binding happens
    // below.
    val payload = MonthlyOverviewWidgetBridge.readMonthlyOverviewWidgetPayload(context)?.let {
      parsePayload(it)
    } ?: run {
      bindEmptyState(context, views, layoutKind)
      return views
    }

    // isBlank also treats whitespace-only names as absent and gives them the fixed fallback title.
    val familyName = if (payload.familyName.isBlank()) {
      "家账本"
    } else {
      payload.familyName
    }
    safeSetText(context, views, "widget_family_name", familyName)
    // Month key and update time are always blanked, whatever monthKey and updatedAt hold in the
    // payload.
    safeSetText(context, views, "widget_month_key", "")

    // Each formatted string is kept so that the shown text and its font size derive from the same
    // value.
    val incomeText = formatAmount(payload.income)
    val costText = formatAmount(payload.cost)
    val balanceText = formatAmount(payload.balance)
    val targetRateText = formatRate(payload.targetRate)
    val budgetRateText = formatRate(payload.budgetRate)
    safeSetText(context, views, "widget_income_value", incomeText)
    safeSetText(context, views, "widget_cost_value", costText)
    safeSetText(context, views, "widget_balance_value", balanceText)
    // Example: a balance of 123456789 cents becomes "1234567", which is 7 characters, so on
    // CELL_2X1 the balance text gets 12sp.
    applyDynamicValueTextSize(
      context,
      views,
      layoutKind,
      "widget_income_value",
      incomeText,
      ValueTextKind.AMOUNT
    )
    applyDynamicValueTextSize(
      context,
      views,
      layoutKind,
      "widget_cost_value",
      costText,
      ValueTextKind.AMOUNT
    )
    applyDynamicValueTextSize(
      context,
      views,
      layoutKind,
      "widget_balance_value",
      balanceText,
      ValueTextKind.AMOUNT
    )
    // Zero counts as non-negative and takes the first color; only a negative balance uses the
    // second.
    safeSetTextColor(
      context,
      views,
      "widget_balance_value",
      Color.parseColor(if (payload.balance >= 0) "#FF6A00" else "#1A9C4A")
    )
    // parsePayload chose the label and the value together, so they always describe the same rate.
    safeSetText(context, views, "widget_rate_label", payload.rateLabel)
    safeSetText(context, views, "widget_rate_value", payload.rateValue)
    safeSetText(context, views, "widget_target_label", "目标")
    safeSetText(context, views, "widget_target_value", targetRateText)
    applyDynamicValueTextSize(
      context,
      views,
      layoutKind,
      "widget_target_value",
      targetRateText,
      ValueTextKind.RATE
    )
    safeSetProgress(context, views, "widget_target_progress", payload.targetProgress)
    safeSetText(context, views, "widget_budget_label", "预算")
    safeSetText(context, views, "widget_budget_value", budgetRateText)
    applyDynamicValueTextSize(
      context,
      views,
      layoutKind,
      "widget_budget_value",
      budgetRateText,
      ValueTextKind.RATE
    )
    // A typical rate such as "66.7%" is 5 characters, below every RATE threshold, so it gets 14sp
    // in any layout.
    applyDynamicValueTextSize(
      context,
      views,
      layoutKind,
      "widget_rate_value",
      payload.rateValue,
      ValueTextKind.RATE
    )
    safeSetProgress(context, views, "widget_budget_progress", payload.budgetProgress)
    safeSetText(context, views, "widget_updated_at", "")
    // Uses the app's own icon; the helper skips it when applicationInfo.icon is 0.
    safeSetImageResource(
      context,
      views,
      "widget_logo",
      context.applicationInfo.icon
    )

    safeSetOnClick(
      context,
      views,
      "widget_root",
      buildLaunchPendingIntent(context, payload.route)
    )
    return views
  }

  /**
   * Fills the same fields as the data path, using placeholder values; only the 2x1 layout gets a
   * different title.
   */
  private fun bindEmptyState(context: Context, views: RemoteViews, layoutKind: WidgetLayoutKind) {
    safeSetText(context, views, "widget_family_name", if (layoutKind == WidgetLayoutKind.CELL_2X1) "当前结余" else "家账本")
    safeSetText(context, views, "widget_month_key", "")
    safeSetText(context, views, "widget_income_value", "--")
    safeSetText(context, views, "widget_cost_value", "--")
    safeSetText(context, views, "widget_balance_value", "--")
    safeSetText(context, views, "widget_rate_label", "等待同步")
    safeSetText(context, views, "widget_rate_value", "打开 App 更新")
    safeSetText(context, views, "widget_target_label", "目标")
    safeSetText(context, views, "widget_target_value", "0%")
    safeSetProgress(context, views, "widget_target_progress", 0)
    safeSetText(context, views, "widget_budget_label", "预算")
    safeSetText(context, views, "widget_budget_value", "0%")
    applyDynamicValueTextSize(context, views, layoutKind, "widget_income_value", "--", ValueTextKind.AMOUNT)
    applyDynamicValueTextSize(context, views, layoutKind, "widget_cost_value", "--", ValueTextKind.AMOUNT)
    applyDynamicValueTextSize(context, views, layoutKind, "widget_balance_value", "--", ValueTextKind.AMOUNT)
    applyDynamicValueTextSize(context, views, layoutKind, "widget_target_value", "0%", ValueTextKind.RATE)
    applyDynamicValueTextSize(context, views, layoutKind, "widget_budget_value", "0%", ValueTextKind.RATE)
    // The prompt is 9 characters, so it gets 8sp on CELL_2X1, CELL_2X2 and CELL_3X2 and 9sp on
    // CELL_4X2 and WIDE_BAR.
    applyDynamicValueTextSize(context, views, layoutKind, "widget_rate_value", "打开 App 更新", ValueTextKind.RATE)
    safeSetProgress(context, views, "widget_budget_progress", 0)
    safeSetText(context, views, "widget_updated_at", "")
    safeSetImageResource(
      context,
      views,
      "widget_logo",
      context.applicationInfo.icon
    )
    // The empty-state tap always opens a fixed page whose query marks this source, because there
    // is no payload route to use.
    safeSetOnClick(
      context,
      views,
      "widget_root",
      buildLaunchPendingIntent(context, "/pages/book/book?from=monthly-widget-empty")
    )
  }

  /**
   * Every call uses the same request code, action, data and component, so the system treats the
   * result as one PendingIntent; FLAG_UPDATE_CURRENT then swaps in the newest path extra for all
   * instances.
   */
  private fun buildLaunchPendingIntent(context: Context, route: String): PendingIntent {
    val intent = Intent(Intent.ACTION_VIEW).apply {
      // The entry activity is addressed by class name within this package, so the launch does not
      // depend on an intent filter matching the URI.
      setClassName(context, "io.dcloud.PandoraEntryActivity")
      data = Uri.parse("familybook://widget/monthly-overview")
      // NEW_TASK is required because the widget launches from outside an activity; CLEAR_TOP
      // finishes any activities stacked above an existing instance.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      putExtra("path", route)
    }
    // When targeting Android 12 or later a mutability flag must be given; IMMUTABLE stops the host
    // from filling in the intent.
    return PendingIntent.getActivity(
      context,
      62031,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun resolveLayoutId(context: Context, layoutKind: WidgetLayoutKind): Int {
    val name = when (layoutKind) {
      WidgetLayoutKind.CELL_2X1 -> "uts_widget_monthly_overview_2x1"
      WidgetLayoutKind.CELL_2X2 -> "uts_widget_monthly_overview_2x2"
      WidgetLayoutKind.CELL_3X2 -> "uts_widget_monthly_overview_3x2"
      WidgetLayoutKind.CELL_4X2 -> "uts_widget_monthly_overview_4x2"
      WidgetLayoutKind.WIDE_BAR -> "uts_widget_monthly_overview_5x1"
    }
    return resolveId(context, name, "layout")
  }

  /**
   * getIdentifier returns 0 when no resource of that name and type exists in this package; the
   * setters below rely on that 0 to skip absent views.
   */
  private fun resolveId(context: Context, name: String, type: String = "id"): Int {
    return context.resources.getIdentifier(name, type, context.packageName)
  }

  private fun safeSetText(context: Context, views: RemoteViews, name: String, text: String) {
    val resId = resolveId(context, name)
    if (resId != 0) {
      views.setTextViewText(resId, text)
    }
  }

  private fun safeSetTextColor(context: Context, views: RemoteViews, name: String, color: Int) {
    val resId = resolveId(context, name)
    if (resId != 0) {
      views.setTextColor(resId, color)
    }
  }

  /**
   * Sizes are in sp, so they also scale with the user's font-size setting.
   */
  private fun safeSetTextSize(context: Context, views: RemoteViews, name: String, sizeSp: Float) {
    val resId = resolveId(context, name)
    if (resId != 0) {
      views.setTextViewTextSize(resId, TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }
  }

  private fun safeSetOnClick(
    context: Context,
    views: RemoteViews,
    name: String,
    pendingIntent: PendingIntent
  ) {
    val resId = resolveId(context, name)
    if (resId != 0) {
      views.setOnClickPendingIntent(resId, pendingIntent)
    }
  }

  private fun safeSetImageResource(context: Context, views: RemoteViews, name: String, resId: Int) {
    val viewId = resolveId(context, name)
    if (viewId != 0 && resId != 0) {
      views.setImageViewResource(viewId, resId)
    }
  }

  /**
   * The maximum is fixed at 100 and values are clamped, e.g. 130 shows a full bar and -5 an empty
   * one; false keeps the bar determinate.
   */
  private fun safeSetProgress(context: Context, views: RemoteViews, name: String, progress: Int) {
    val resId = resolveId(context, name)
    if (resId != 0) {
      views.setProgressBar(resId, 100, progress.coerceIn(0, 100), false)
    }
  }

  private fun applyDynamicValueTextSize(
    context: Context,
    views: RemoteViews,
    layoutKind: WidgetLayoutKind,
    name: String,
    text: String,
    kind: ValueTextKind
  ) {
    safeSetTextSize(context, views, name, resolveDynamicTextSize(layoutKind, text, kind))
  }

  /**
   * Each branch checks the longest threshold first, so the first match wins; below the smallest
   * threshold, amounts get 16sp and rates 14sp. Length counts every character, including a minus
   * sign or %.
   */
  private fun resolveDynamicTextSize(
    layoutKind: WidgetLayoutKind,
    text: String,
    kind: ValueTextKind
  ): Float {
    val length = text.length
    return when (kind) {
      ValueTextKind.AMOUNT -> when (layoutKind) {
        WidgetLayoutKind.CELL_2X1 -> when {
          length >= 10 -> 8f
          length >= 9 -> 9f
          length >= 8 -> 10f
          length >= 7 -> 12f
          else -> 16f
        }
        WidgetLayoutKind.CELL_2X2 -> when {
          length >= 11 -> 8f
          length >= 10 -> 9f
          length >= 9 -> 11f
          length >= 8 -> 12f
          else -> 16f
        }
        WidgetLayoutKind.CELL_3X2 -> when {
          length >= 10 -> 9f
          length >= 9 -> 10f
          length >= 8 -> 11f
          else -> 16f
        }
        WidgetLayoutKind.CELL_4X2 -> when {
          length >= 10 -> 10f
          length >= 9 -> 11f
          length >= 8 -> 12f
          else -> 16f
        }
        WidgetLayoutKind.WIDE_BAR -> when {
          length >= 11 -> 8f
          length >= 10 -> 10f
          length >= 9 -> 11f
          length >= 8 -> 12f
          else -> 16f
        }
      }
      ValueTextKind.RATE -> when (layoutKind) {
        WidgetLayoutKind.CELL_2X1 -> when {
          length >= 8 -> 8f
          length >= 7 -> 9f
          length >= 6 -> 11f
          else -> 14f
        }
        WidgetLayoutKind.CELL_2X2 -> when {
          length >= 9 -> 8f
          length >= 8 -> 9f
          length >= 7 -> 11f
          else -> 14f
        }
        WidgetLayoutKind.CELL_3X2 -> when {
          length >= 9 -> 8f
          length >= 8 -> 9f
          length >= 7 -> 10f
          else -> 14f
        }
        WidgetLayoutKind.CELL_4X2 -> when {
          length >= 10 -> 8f
          length >= 9 -> 9f
          length >= 8 -> 11f
          else -> 14f
        }
        WidgetLayoutKind.WIDE_BAR -> when {
          length >= 10 -> 8f
          length >= 9 -> 9f
          length >= 8 -> 11f
          else -> 14f
        }
      }
    }
  }

  /**
   * Any other name, including this base class itself, falls back to CELL_3X2.
   */
  private fun defaultLayoutKind(): WidgetLayoutKind {
    return when (javaClass.simpleName) {
      "MonthlyOverviewWidget2x1Provider" -> WidgetLayoutKind.CELL_2X1
      "MonthlyOverviewWidget2x2Provider" -> WidgetLayoutKind.CELL_2X2
      "MonthlyOverviewWidget3x2Provider" -> WidgetLayoutKind.CELL_3X2
      "MonthlyOverviewWidget4x2Provider" -> WidgetLayoutKind.CELL_4X2
      "MonthlyOverviewWidget5x1Provider" -> WidgetLayoutKind.WIDE_BAR
      else -> WidgetLayoutKind.CELL_3X2
    }
  }

  /**
   * Missing or non-numeric keys take the opt* defaults; any exception, such as from malformed
   * JSON, returns null, which buildRemoteViews treats like a missing payload.
   */
  private fun parsePayload(payloadJson: String): MonthlyOverviewPayload? {
    return try {
      val json = JSONObject(payloadJson)
      val budget = json.optLong("budget", 0)
      val target = json.optLong("target", 0)
      val budgetRate = json.optDouble("budgetRate", 0.0)
      val targetRate = json.optDouble("targetRate", 0.0)
      // Budget wins when set; otherwise a set target; with neither, fall back to budget.
      val showBudget = when {
        // Example: budget 0 and target 5000 select the target rate, while budget 0 and target 0
        // still show the budget rate.
        budget > 0L -> true
        budget > 0L || target > 0L -> false
        else -> true
      }
      // Progress comes from the same rates as the text, so 130% reads "130%" yet shows a full bar;
      // route falls back to the chart home page when absent.
      MonthlyOverviewPayload(
        familyName = json.optString("familyName", ""),
        monthKey = json.optString("monthKey", ""),
        income = json.optLong("income", 0),
        cost = json.optLong("cost", 0),
        balance = json.optLong("balance", 0),
        route = json.optString("route", "/pages/chart/chart-home"),
        updatedAt = json.optLong("updatedAt", 0),
        targetRate = targetRate,
        targetProgress = normalizeProgress(targetRate),
        budgetRate = budgetRate,
        budgetProgress = normalizeProgress(budgetRate),
        rateLabel = if (showBudget) "预算使用" else "目标达成",
        rateValue = formatRate(if (showBudget) budgetRate else targetRate)
      )
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Cents become whole units by integer division, which truncates toward zero: 12345 gives "123"
   * and -199 gives "-1".
   */
  private fun formatAmount(amountInCent: Long): String {
    return (amountInCent / 100L).toString()
  }

  /**
   * NaN and infinities show as "0%"; otherwise at most one decimal digit appears, so 66.66 gives
   * "66.7%" and 50.0 gives "50%", using the default locale's decimal separator.
   */
  private fun formatRate(rate: Double): String {
    val normalized = if (rate.isNaN() || rate.isInfinite()) 0.0 else rate
    return DecimalFormat("0.#").format(normalized) + "%"
  }

  /**
   * The magnitude is rounded half to even and then clamped: -37.5 gives 38, 120.4 gives 100 and
   * NaN gives 0.
   */
  private fun normalizeProgress(rate: Double): Int {
    val normalized = if (rate.isNaN() || rate.isInfinite()) 0.0 else rate
    val value = abs(normalized)
    return Math.rint(value).toInt().coerceIn(0, 100)
  }
}
