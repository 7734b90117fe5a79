/*
 * Static entry points that get the application context from UTSAndroid and pass availability
 * checks, cancellation and scans on to PaddleOcrEngine. Availability only shows whether the OCR
 * model and label assets are bundled. A missing context counts as unavailable for the checks and
 * makes a scan fail at once.
 */
package uts.sdk.modules.utsBillOcr

import android.content.Context
import android.util.Log

import io.dcloud.uts.UTSAndroid

object BillOcrNative {
  private const val TAG = "UtsBillOcrNativeEntry"

  @JvmStatic
  fun isAvailable(): Boolean {
    Log.i(TAG, "isAvailable called")
    // Without an application context there is nothing to check assets against, so availability is
    // false.
    val appContext = UTSAndroid.appContext ?: return false
    val available = PaddleOcrEngine.isReady(appContext)
    Log.i(TAG, "isAvailable result=$available")
    return available
  }

  @JvmStatic
  fun canScan(): Boolean {
    Log.i(TAG, "canScan called")
    return isAvailable()
  }

  @JvmStatic
  fun cancelScan() {
    Log.i(TAG, "cancelScan called")
    PaddleOcrEngine.cancelCurrentTask()
  }

  @JvmStatic
  fun scanImage(
    imagePath: String,
    locale: String?,
    success: (String) -> Unit,
    fail: (Int, String) -> Unit
  ) {
    Log.i(TAG, "scanImage called, path=$imagePath, locale=${locale ?: "zh-CN"}")
    val appContext: Context? = UTSAndroid.appContext
    if (appContext == null) {
      // Fails on the caller's thread with code -1 before any work is queued.
      fail(-1, "当前上下文不可用")
      return
    }
    PaddleOcrEngine.scanImage(appContext, imagePath, locale, success, fail)
  }
}
