/*
 * Tests the monthly overview widget. place() puts one provider's widget on the shadow
 * AppWidgetManager, and sync() hands a JSON payload to syncMonthlyOverviewWidgetPayloadByJs and
 * idles the main looper so the update is applied. view() and text() read the widget's views by
 * resource id name. A host activity is started before each test, and the cases cover a full
 * payload, clearing, refreshes through widget broadcasts, the rate label and bad payloads.
 */
package uts.sdk.modules.utsWidgetBridge

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import io.dcloud.PandoraEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetBridgeTest {
  private val app = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))
  /**
   * The tests expect amounts to be shown divided by 100: income 1234500 as 12345, cost -99 as 0
   * and balance -12345678900 as -123456789.
   */
  private val payload =
    """{"familyName":"小王家","income":1234500,"cost":-99,"balance":-12345678900,"budget":500000,"budgetRate":62.5,"targetRate":130,"route":"/pages/chart/month"}"""

  @Before
  fun startHost() {
    Robolectric.buildActivity(PandoraEntryActivity::class.java).setup()
  }

  // Robolectric hands an explicit broadcast to every receiver whose filter has its action
  // (robolectric#3084), Android only to the named one: keep only the placed size's receiver.
  private fun place(provider: Class<out MonthlyOverviewWidgetProvider>, size: String): Int {
    shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
      .filter { it is MonthlyOverviewWidgetProvider && it.javaClass != provider }
      .forEach { app.unregisterReceiver(it) }
    // The layout is found by size, for example uts_widget_monthly_overview_3x2; createWidget
    // returns the new widget's id.
    return widgets.createWidget(provider, app.resources.getIdentifier("uts_widget_monthly_overview_$size", "layout", app.packageName))
  }

  /**
   * Idling afterwards runs the work the sync posted to the main looper before the views are read.
   */
  private fun sync(json: String): Boolean =
    syncMonthlyOverviewWidgetPayloadByJs(json).also { shadowOf(Looper.getMainLooper()).idle() }

  private fun <T : View> view(widgetId: Int, name: String): T =
    widgets.getViewFor(widgetId).findViewById<T>(app.resources.getIdentifier(name, "id", app.packageName))!!

  private fun text(widgetId: Int, name: String) = view<TextView>(widgetId, name).text.toString()

  @Test
  fun syncedPayloadShowsInPlacedWidget() {
    val id = place(MonthlyOverviewWidget3x2Provider::class.java, "3x2")
    assertTrue(sync(payload))
    assertEquals("小王家", text(id, "widget_family_name"))
    assertEquals("12345", text(id, "widget_income_value"))
    assertEquals("0", text(id, "widget_cost_value"))
    assertEquals("-123456789", text(id, "widget_balance_value"))
    // This colour is expected for the negative balance, while the broadcast test below expects a
    // different one for a positive balance.
    assertEquals(Color.parseColor("#1A9C4A"), view<TextView>(id, "widget_balance_value").currentTextColor)
    // textSize is in pixels; the test expects 9 under Robolectric's display.
    assertEquals(9f, view<TextView>(id, "widget_balance_value").textSize, 0.01f)
    assertEquals("预算使用", text(id, "widget_rate_label"))
    assertEquals("62.5%", text(id, "widget_rate_value"))
    assertEquals("130%", text(id, "widget_target_value"))
    // A targetRate of 130 fills the bar only to 100, and a budgetRate of 62.5 gives 62.
    assertEquals(100, view<ProgressBar>(id, "widget_target_progress").progress)
    assertEquals(62, view<ProgressBar>(id, "widget_budget_progress").progress)
    // Tapping the root must open the main activity with the payload's route as the path extra.
    view<View>(id, "widget_root").performClick()
    val launch = shadowOf(app).nextStartedActivity
    assertEquals("io.dcloud.PandoraEntryActivity", launch.component!!.className)
    assertEquals("/pages/chart/month", launch.getStringExtra("path"))
  }

  @Test
  fun clearingShowsTheEmptyState() {
    val id = place(MonthlyOverviewWidget2x2Provider::class.java, "2x2")
    sync(payload)
    assertTrue(clearMonthlyOverviewWidgetPayloadByJs())
    // As with sync, the clear is followed by an idle before the views are read.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("--", text(id, "widget_balance_value"))
    assertEquals("等待同步", text(id, "widget_rate_label"))
    assertEquals("打开 App 更新", text(id, "widget_rate_value"))
  }

  @Test
  fun receiverBroadcastsRefreshPlacedWidgets() {
    val id = place(MonthlyOverviewWidget5x1Provider::class.java, "5x1")
    val broadcasts = listOf(
      Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE),
      Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle()),
      Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
    )
    for ((index, broadcast) in broadcasts.withIndex()) {
      // The payload is written straight to the module's preferences, so each broadcast must reread
      // them. Pass 0 stores {"balance":100} and expects "1", and pass 1 stores 200 and expects
      // "2".
      val stored = """{"balance":${index + 1}00}"""
      app.getSharedPreferences("uts_widget_bridge", 0).edit().putString("monthly_overview_payload", stored).commit()
      // setClass addresses the broadcast to the 5x1 provider, the only one that place() left
      // registered.
      app.sendBroadcast(broadcast.setClass(app, MonthlyOverviewWidget5x1Provider::class.java))
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals("${index + 1}", text(id, "widget_balance_value"))
    }
    assertEquals(Color.parseColor("#FF6A00"), view<TextView>(id, "widget_balance_value").currentTextColor)
  }

  @Test
  fun rateLabelFollowsBudgetThenTarget() {
    val id = place(MonthlyOverviewWidget2x2Provider::class.java, "2x2")
    // With target present, the label switches to the target wording and shows targetRate, even
    // when negative. Without it, the label shows the budget rate to one decimal, so 12.34 becomes
    // 12.3%.
    sync("""{"target":100,"targetRate":-37.6,"budgetRate":12.34}""")
    assertEquals("目标达成", text(id, "widget_rate_label"))
    assertEquals("-37.6%", text(id, "widget_rate_value"))
    sync("""{"budgetRate":12.34}""")
    assertEquals("预算使用", text(id, "widget_rate_label"))
    assertEquals("12.3%", text(id, "widget_rate_value"))
  }

  @Test
  fun badPayloads() {
    val id = place(MonthlyOverviewWidget2x1Provider::class.java, "2x1")
    // A blank payload is refused with false. Malformed JSON is accepted with true, and the widget
    // shows its defaults.
    assertFalse(sync("  "))
    assertTrue(sync("{not json"))
    assertEquals("当前结余", text(id, "widget_family_name"))
    assertEquals("--", text(id, "widget_balance_value"))
  }
}
