/*
 * Exposes the module as top-level functions. The typed variants forward to BillOcrNative, and the
 * ByJs variants convert JSON options and UTSCallback objects before calling the typed ones. A scan
 * delivers its result to success as a JSON string. Errors reach fail as a message only, because
 * the numeric code is dropped.
 */
package uts.sdk.modules.utsBillOcr

import io.dcloud.uts.UTSCallback

fun isBillOcrAvailable(): Boolean {
  return BillOcrNative.isAvailable()
}

fun canScanBillImage(): Boolean {
  return BillOcrNative.canScan()
}

fun scanBillImage(
  options: BillOcrScanOptions?,
  success: (String) -> Unit,
  fail: (String) -> Unit
) {
  val imagePath = options?.imagePath
  // Null options or an empty path fail here without reaching the engine. A path of only spaces
  // passes this check, but PaddleOcrEngine rejects it after trimming.
  if (imagePath == null || imagePath.isEmpty()) {
    fail("缺少待识别图片路径")
    return
  }
  BillOcrNative.scanImage(
    imagePath = imagePath,
    locale = options?.locale,
    success = success,
    fail = { _, message ->
      fail(message)
    }
  )
}

fun cancelBillOcrScan() {
  BillOcrNative.cancelScan()
}

fun isBillOcrAvailableByJs(): Boolean {
  return isBillOcrAvailable()
}

fun canScanBillImageByJs(): Boolean {
  return canScanBillImage()
}

fun scanBillImageByJs(
  options: BillOcrScanOptionsJSONObject?,
  success: UTSCallback,
  fail: UTSCallback
) {
  val parsedOptions = if (options != null) {
    BillOcrScanOptions(
      imagePath = options.imagePath,
      locale = options.locale
    )
  } else {
    null
  }
  // Callbacks without a JS function get one that forwards to the callback itself
  if (success.fnJS == null) {
    success.fnJS = { payloadJson: String ->
      success(payloadJson)
    }
  }
  val successCallback = success.fnJS as (payloadJson: String) -> Unit
  if (fail.fnJS == null) {
    fail.fnJS = { message: String ->
      fail(message)
    }
  }
  val failCallback = fail.fnJS as (message: String) -> Unit
  scanBillImage(parsedOptions, successCallback, failCallback)
}

fun cancelBillOcrScanByJs() {
  cancelBillOcrScan()
}
