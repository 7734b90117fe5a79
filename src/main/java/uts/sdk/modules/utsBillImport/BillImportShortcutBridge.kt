/*
 * Publishes three dynamic launcher shortcuts that open io.dcloud.PandoraEntryActivity with a
 * "path" string extra, and lets the app read that extra from the current activity.
 * syncDefaultShortcuts replaces the whole dynamic shortcut list on each call and returns false
 * below API 25 or without an activity or ShortcutManager. consumePendingShortcutPath returns a
 * non-blank path once, then swaps in a copy of the intent without the extra, so a repeat call
 * returns null.
 */
package uts.sdk.modules.utsBillImport

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import io.dcloud.uts.UTSAndroid
import kotlin.jvm.JvmStatic

object BillImportShortcutBridge {
  private const val EXTRA_PATH = "path"
  private const val DRAWABLE_TYPE = "drawable"

  @JvmStatic
  fun consumePendingShortcutPath(): String? {
    val activity = UTSAndroid.getUniActivity() ?: return null
    val intent = activity.intent ?: return null
    val path = intent.getStringExtra(EXTRA_PATH)
    if (path.isNullOrBlank()) {
      return null
    }

    // Copying keeps the intent's action, data and other extras; only the path extra is dropped.
    val clearedIntent = Intent(intent)
    clearedIntent.removeExtra(EXTRA_PATH)
    activity.setIntent(clearedIntent)
    return path
  }

  @JvmStatic
  fun syncDefaultShortcuts(): Boolean {
    // ShortcutManager exists only from API 25 (N_MR1).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
      return false
    }

    val activity = UTSAndroid.getUniActivity() ?: return false
    val shortcutManager = activity.getSystemService(ShortcutManager::class.java) ?: return false
    val shortcuts = listOf(
      buildShortcut(activity, "bookkeeping", "记一笔", "bookkeeping", "uts_bill_import_shortcut_bookkeeping"),
      buildShortcut(activity, "chart", "月度汇总", "chart", "uts_bill_import_shortcut_chart"),
      buildShortcut(activity, "family", "家庭账本", "family", "uts_bill_import_shortcut_family")
    )
    shortcutManager.dynamicShortcuts = ArrayList(shortcuts)
    return true
  }

  private fun buildShortcut(activity: Activity, id: String, title: String, path: String, iconName: String): ShortcutInfo {
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setClassName(activity, "io.dcloud.PandoraEntryActivity")
      // Unlike the relay activity, these flags omit SINGLE_TOP.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      putExtra(EXTRA_PATH, path)
    }

    val iconResId = resolveShortcutIcon(activity, iconName)
    return ShortcutInfo.Builder(activity, id)
      .setShortLabel(title)
      .setLongLabel(title)
      .setIcon(Icon.createWithResource(activity, iconResId))
      .setIntent(intent)
      .build()
  }

  private fun resolveShortcutIcon(activity: Activity, iconName: String): Int {
    val drawableId = activity.resources.getIdentifier(
      iconName,
      DRAWABLE_TYPE,
      activity.packageName
    )
    // getIdentifier returns 0 when no drawable has that name, in which case the application icon
    // is used.
    if (drawableId != 0) {
      return drawableId
    }
    return activity.applicationInfo.icon
  }
}
