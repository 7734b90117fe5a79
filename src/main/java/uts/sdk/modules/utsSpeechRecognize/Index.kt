/*
 * Speech recognition entry points for the page. The plain functions hand straight to
 * SpeechRecognizerNative, and the ...ByJs versions turn UTSCallback objects into Kotlin function
 * types before calling startSpeechRecognize. Stop and cancel act through the same
 * SpeechRecognizerNative.
 */
package uts.sdk.modules.utsSpeechRecognize

import io.dcloud.uts.UTSCallback

fun isSpeechRecognizeAvailable(): Boolean {
  return SpeechRecognizerNative.isAvailable()
}

fun canStartSpeechRecognize(): Boolean {
  return SpeechRecognizerNative.canStartRecognize()
}

fun isSpeechRecognizeUsingSystemDialog(): Boolean {
  return SpeechRecognizerNative.isUsingSystemDialog()
}

fun startSpeechRecognize(
  locale: String?,
  prompt: String?,
  success: (String) -> Unit,
  progress: ((String) -> Unit)?,
  fail: (Int, String) -> Unit
) {
  SpeechRecognizerNative.startRecognize(locale, prompt, success, progress, fail)
}

fun stopSpeechRecognize() {
  SpeechRecognizerNative.stopRecognize()
}

fun cancelSpeechRecognize() {
  SpeechRecognizerNative.cancelRecognize()
}

fun isSpeechRecognizeAvailableByJs(): Boolean {
  return isSpeechRecognizeAvailable()
}

fun canStartSpeechRecognizeByJs(): Boolean {
  return canStartSpeechRecognize()
}

fun isSpeechRecognizeUsingSystemDialogByJs(): Boolean {
  return isSpeechRecognizeUsingSystemDialog()
}

fun startSpeechRecognizeByJs(
  locale: String?,
  prompt: String?,
  success: UTSCallback,
  progress: UTSCallback?,
  fail: UTSCallback
) {
  // Callbacks without a JS function get one that forwards to the callback itself
  if (success.fnJS == null) {
    // A callback with no fnJS gets a lambda that invokes the callback itself, so the cast below
    // has a function to cast. The lambda is stored on the callback and reused if the callback is
    // passed again.
    success.fnJS = { text: String ->
      success(text)
    }
  }
  val successCallback = success.fnJS as (text: String) -> Unit
  if (progress != null && progress.fnJS == null) {
    progress.fnJS = { text: String ->
      progress(text)
    }
  }
  // A null progress callback stays null through the safe call, so startSpeechRecognize receives no
  // progress function.
  val progressCallback = progress?.fnJS as ((text: String) -> Unit)?
  if (fail.fnJS == null) {
    fail.fnJS = { code: Int, message: String ->
      fail(code, message)
    }
  }
  // fail receives a code and a message; SpeechRecognizeTest, for example, expects code 2 for
  // SpeechRecognizer.ERROR_NETWORK.
  val failCallback = fail.fnJS as (code: Int, message: String) -> Unit
  startSpeechRecognize(locale, prompt, successCallback, progressCallback, failCallback)
}

fun stopSpeechRecognizeByJs() {
  stopSpeechRecognize()
}

fun cancelSpeechRecognizeByJs() {
  cancelSpeechRecognize()
}
