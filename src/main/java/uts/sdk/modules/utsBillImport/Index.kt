/*
 * Exposes the three module operations both as lambda values and as plain functions with a ByJs
 * suffix; each one only forwards to BillImportReceiver or BillImportShortcutBridge.
 */
package uts.sdk.modules.utsBillImport

import io.dcloud.uts.UTSJSONObject

val consumePendingImportFile: () -> UTSJSONObject? = {
  BillImportReceiver.consumePendingImportFile()
}

val consumePendingShortcutPath: () -> String? = {
  BillImportShortcutBridge.consumePendingShortcutPath()
}

val syncAndroidAppShortcuts: () -> Boolean = {
  BillImportShortcutBridge.syncDefaultShortcuts()
}

fun consumePendingImportFileByJs(): UTSJSONObject? {
  return consumePendingImportFile()
}

fun consumePendingShortcutPathByJs(): String? {
  return consumePendingShortcutPath()
}

fun syncAndroidAppShortcutsByJs(): Boolean {
  return syncAndroidAppShortcuts()
}
