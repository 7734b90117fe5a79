/*
 * Copies a bill file (csv, xls or xlsx) shared into the app through a VIEW, SEND or SEND_MULTIPLE
 * intent into cache/bill-import, and returns it as a PendingImportFileJSONObject. The object holds
 * the cached path, the display name, the Base64 content, the MIME type, the action and a
 * timestamp. There are two entry points. persistPendingImportFile(context, intent) saves that
 * object in the bill_import_receiver SharedPreferences. consumePendingImportFile() first takes and
 * deletes that saved record; if there is none, it reads the current activity's intent directly and
 * then blanks that intent. Both entry points write the last URI, action and time to the same
 * prefs, so a second delivery within 1.5 s is ignored.
 */
package uts.sdk.modules.utsBillImport

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.JvmStatic

object BillImportReceiver {
  private const val PREF_NAME = "bill_import_receiver"
  private const val KEY_PENDING_PATH = "pendingFilePath"
  private const val KEY_PENDING_NAME = "pendingFileName"
  private const val KEY_PENDING_BASE64 = "pendingFileBase64"
  private const val KEY_PENDING_MIME = "pendingMimeType"
  private const val KEY_PENDING_ACTION = "pendingSourceAction"
  private const val KEY_PENDING_RECEIVED_AT = "pendingReceivedAt"
  private const val KEY_LAST_URI = "lastUri"
  private const val KEY_LAST_ACTION = "lastAction"
  private const val KEY_LAST_TIME = "lastTime"
  /**
   * Holds lowercase extensions only; the extension taken from the file name or from the MIME type
   * must fall in this set.
   */
  private val supportedExts: Set<String> = setOf("csv", "xls", "xlsx")

  @JvmStatic
  fun consumePendingImportFile(): UTSJSONObject? {
    val activity = UTSAndroid.getUniActivity() ?: return null
    // A record saved by the relay path wins over the live intent, and reading it deletes it, so
    // the next call falls through to the intent.
    val stored = consumeStoredPendingImportFile(activity)
    if (stored != null) {
      return stored
    }
    val intent = activity.intent ?: return null
    val action = intent.action ?: return null
    if (!isSupportedAction(action)) {
      return null
    }

    val sharedUri = extractFirstUri(intent, action) ?: return null
    if (!isReadableSourceUri(activity, sharedUri)) {
      // Blanking the intent stops a later call from inspecting the same rejected source again.
      clearHandledIntent(activity)
      return null
    }
    val uriString = sharedUri.toString()
    if (isDuplicateIntent(activity, uriString, action)) {
      clearHandledIntent(activity)
      return null
    }

    // The name comes from the provider's display name first, then the URI's last path segment,
    // then a fixed fallback; a file URI ending in /exports/May.csv yields "May.csv".
    val originalName = queryDisplayName(activity, sharedUri)
      ?: sharedUri.lastPathSegment
      ?: "bill-import"
    val mimeType = intent.type
    // For example, "Report.XLSX" gives "xlsx", and the fallback name with MIME text/csv gives
    // "csv" through MimeTypeMap.
    val ext = normalizeExt(originalName, mimeType) ?: return null
    val cacheDir = File(activity.cacheDir, "bill-import")
    if (!cacheDir.exists()) {
      // The mkdirs result is not checked; a missing directory surfaces as an exception when the
      // copy opens its output stream.
      cacheDir.mkdirs()
    }

    // The millisecond prefix gives distinct cache names to copies of the same file made at
    // different times.
    val targetFile = File(cacheDir, buildSafeFileName(originalName, ext))
    // A copy failure throws out of this method before the intent is marked or cleared.
    copyUriToFile(activity, sharedUri, targetFile)
    markIntentHandled(activity, uriString, action)
    clearHandledIntent(activity)

    // The whole copied file is read back into memory here to build the Base64 field.
    return buildPendingImportFile(targetFile, originalName, mimeType, action)
  }

  @JvmStatic
  fun persistPendingImportFile(context: Context, intent: Intent?): Boolean {
    if (intent == null) {
      return false
    }

    val action = intent.action ?: return false
    if (!isSupportedAction(action)) {
      return false
    }

    val sharedUri = extractFirstUri(intent, action) ?: return false
    if (!isReadableSourceUri(context, sharedUri)) {
      return false
    }
    val uriString = sharedUri.toString()
    if (isDuplicateIntent(context, uriString, action)) {
      return false
    }

    val originalName = queryDisplayName(context, sharedUri)
      ?: sharedUri.lastPathSegment
      ?: "bill-import"
    val mimeType = intent.type
    val ext = normalizeExt(originalName, mimeType) ?: return false
    val cacheDir = File(context.cacheDir, "bill-import")
    if (!cacheDir.exists()) {
      cacheDir.mkdirs()
    }

    val targetFile = File(cacheDir, buildSafeFileName(originalName, ext))
    copyUriToFile(context, sharedUri, targetFile)
    // Uses the same keys every time, so an unconsumed earlier record is overwritten.
    persistPendingImportFile(
      context,
      buildPendingImportFile(targetFile, originalName, mimeType, action)
    )
    markIntentHandled(context, uriString, action)
    return true
  }

  private fun isSupportedAction(action: String): Boolean {
    return action == Intent.ACTION_VIEW
      || action == Intent.ACTION_SEND
      || action == Intent.ACTION_SEND_MULTIPLE
  }

  // The same URI and action seen again within 1.5 s counts as a repeated delivery
  private fun isDuplicateIntent(context: Context, uriString: String, action: String): Boolean {
    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val lastUri = prefs.getString(KEY_LAST_URI, null)
    val lastAction = prefs.getString(KEY_LAST_ACTION, null)
    val lastTime = prefs.getLong(KEY_LAST_TIME, 0L)
    val now = System.currentTimeMillis()
    // lastTime defaults to 0, so the first delivery is never a repeat; the same URI and action at
    // 1000 ms and again at 2200 ms gives 1200 < 1500, a repeat, while 2600 ms gives 1600, not a
    // repeat.
    return lastUri == uriString && lastAction == action && (now - lastTime) < 1500
  }

  private fun markIntentHandled(context: Context, uriString: String, action: String) {
    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_LAST_URI, uriString)
      .putString(KEY_LAST_ACTION, action)
      .putLong(KEY_LAST_TIME, System.currentTimeMillis())
      .apply()
  }

  private fun clearHandledIntent(activity: Activity) {
    // Swapping in an empty Intent makes later calls see a null action and return early.
    activity.setIntent(Intent())
  }

  /**
   * VIEW reads only the intent data. Other actions try a single EXTRA_STREAM, then the list form,
   * then the first clip item, and last the intent data. Only the first URI is used.
   */
  private fun extractFirstUri(intent: Intent, action: String): Uri? {
    if (action == Intent.ACTION_VIEW) {
      return intent.data
    }

    val singleUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    if (singleUri != null) {
      return singleUri
    }

    val multiUris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
    if (multiUris != null && multiUris.isNotEmpty()) {
      return multiUris.first()
    }

    val clipData = intent.clipData
    if (clipData != null && clipData.itemCount > 0) {
      // A first clip item without a URI yields null here, without falling back to the intent data.
      return clipData.getItemAt(0)?.uri
    }

    return intent.data
  }

  // Shared content is read through a content provider; plain file URIs must not point into this app's own data directory
  private fun isReadableSourceUri(context: Context, uri: Uri): Boolean {
    return when (uri.scheme?.lowercase()) {
      "content" -> true
      "file" -> {
        val path = uri.path ?: return false
        runCatching {
          // Canonical paths resolve ".." and symlinks before the prefix test. The added separator
          // lets a sibling such as /data/user/0/pkg2 pass when dataDir is /data/user/0/pkg; any
          // I/O error counts as unreadable.
          val target = File(path).canonicalFile
          val dataDir = File(context.applicationInfo.dataDir).canonicalFile
          target != dataDir && !target.path.startsWith(dataDir.path + File.separator)
        }.getOrDefault(false)
      }
      else -> false
    }
  }

  private fun copyUriToFile(context: Context, uri: Uri, targetFile: File) {
    // A null stream is turned into an IllegalArgumentException. The data is copied in 8 KB chunks
    // until read returns -1, and an existing target file is truncated.
    context.contentResolver.openInputStream(uri).use { input ->
      if (input == null) {
        throw IllegalArgumentException("无法读取分享文件")
      }
      FileOutputStream(targetFile).use { output ->
        val buffer = ByteArray(8192)
        while (true) {
          val count = input.read(buffer)
          if (count <= 0) {
            break
          }
          output.write(buffer, 0, count)
        }
        output.flush()
      }
    }
  }

  private fun queryDisplayName(context: Context, uri: Uri): String? {
    // File URIs get no provider query, so their name comes from the last path segment.
    if (uri.scheme != "content") {
      return null
    }
    val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
      ?: return null
    cursor.use {
      // Only the first row is read; an empty cursor or a missing column gives null.
      if (it.moveToFirst()) {
        val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (columnIndex >= 0) {
          return it.getString(columnIndex)
        }
      }
    }
    return null
  }

  private fun normalizeExt(fileName: String, mimeType: String?): String? {
    // A name without a dot yields "", which is never supported; "a.tar.csv" yields "csv".
    val nameExt = fileName.substringAfterLast('.', "").lowercase()
    if (supportedExts.contains(nameExt)) {
      return nameExt
    }

    // When there is no usable MIME type, or it maps to no extension, mimeExt is null and the
    // membership test fails.
    val mimeExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.lowercase()
    if (mimeExt in supportedExts) {
      return mimeExt
    }

    return null
  }

  private fun buildSafeFileName(rawName: String, ext: String): String {
    val base = rawName.substringBeforeLast('.')
    // Every character outside ASCII letters, digits, '.', '_' and '-' becomes '_', so "My bill
    // (1).CSV" becomes "My_bill__1_". The fallback applies only when the base is empty, as with
    // ".csv", because spaces are already replaced.
    val safeBase = base.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "bill_import" }
    return "${System.currentTimeMillis()}_${safeBase}.${ext}"
  }

  private fun encodeFileBase64(file: File): String {
    val bytes = file.readBytes()
    // NO_WRAP emits a single line without line breaks.
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
  }

  private fun buildPendingImportFile(
    targetFile: File,
    fileName: String,
    mimeType: String?,
    action: String
  ): PendingImportFileJSONObject {
    val pendingFile = PendingImportFileJSONObject()
    pendingFile.filePath = targetFile.absolutePath
    pendingFile.fileName = fileName
    pendingFile.fileBase64 = encodeFileBase64(targetFile)
    pendingFile.mimeType = mimeType
    pendingFile.sourceAction = action
    // Holds the time this object was built, which comes after the copy finished.
    pendingFile.receivedAt = System.currentTimeMillis()
    return pendingFile
  }

  private fun persistPendingImportFile(context: Context, pendingFile: PendingImportFileJSONObject) {
    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_PENDING_PATH, pendingFile.filePath)
      .putString(KEY_PENDING_NAME, pendingFile.fileName)
      .putString(KEY_PENDING_BASE64, pendingFile.fileBase64)
      .putString(KEY_PENDING_MIME, pendingFile.mimeType)
      .putString(KEY_PENDING_ACTION, pendingFile.sourceAction)
      .putLong(KEY_PENDING_RECEIVED_AT, pendingFile.receivedAt)
      .apply()
  }

  private fun consumeStoredPendingImportFile(context: Context): PendingImportFileJSONObject? {
    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    // A record needs both path and name; if either is absent, null is returned and the other keys
    // are left in place.
    val filePath = prefs.getString(KEY_PENDING_PATH, null) ?: return null
    val fileName = prefs.getString(KEY_PENDING_NAME, null) ?: return null
    val pendingFile = PendingImportFileJSONObject()
    pendingFile.filePath = filePath
    pendingFile.fileName = fileName
    pendingFile.fileBase64 = prefs.getString(KEY_PENDING_BASE64, null)
    pendingFile.mimeType = prefs.getString(KEY_PENDING_MIME, null)
    pendingFile.sourceAction = prefs.getString(KEY_PENDING_ACTION, null)
    pendingFile.receivedAt = prefs.getLong(KEY_PENDING_RECEIVED_AT, 0L)
    // All six keys are removed before returning, so a saved record is handed out once.
    prefs.edit()
      .remove(KEY_PENDING_PATH)
      .remove(KEY_PENDING_NAME)
      .remove(KEY_PENDING_BASE64)
      .remove(KEY_PENDING_MIME)
      .remove(KEY_PENDING_ACTION)
      .remove(KEY_PENDING_RECEIVED_AT)
      .apply()
    return pendingFile
  }
}
