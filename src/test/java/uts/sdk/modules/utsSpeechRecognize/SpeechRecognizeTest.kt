/*
 * Tests both recognition paths of the speech module. device() registers a recognition service and
 * speech dialog under a package and starts the host, and start() calls startSpeechRecognizeByJs.
 * On the direct path the test then answers through the latest ShadowSpeechRecognizer; on the
 * dialog path it follows the main activity into SpeechRecognizerCaptureActivity and answers its
 * dialog request. Every callback appends to answers in order, so each test ends by comparing the
 * whole list.
 */
package uts.sdk.modules.utsSpeechRecognize

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import io.dcloud.PandoraEntryActivity
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SpeechRecognizeTest {
  /**
   * Shared by all callbacks; the order of entries is the order in which the module called them.
   */
  private val answers = ArrayList<String>()

  private inner class Callback(private val tag: String) : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? {
      // All arguments are joined, so fail(2, message) is recorded as "fail:2,message".
      answers.add("$tag:${args.joinToString(",")}")
      return null
    }
  }

  // Plays the device: its recognition service (and speech dialog), then the host's main activity.
  private fun device(servicePackage: String?): PandoraEntryActivity {
    // Null registers nothing, which leaves recognition unavailable.
    if (servicePackage != null) {
      val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
      val service = ComponentName(servicePackage, "$servicePackage.RecognitionService")
      packageManager.addServiceIfNotPresent(service)
      packageManager.addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
      val dialog = ComponentName(servicePackage, "$servicePackage.SpeechDialog")
      packageManager.addActivityIfNotPresent(dialog)
      packageManager.addIntentFilterForActivity(
        dialog,
        IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) }
      )
    }
    // Each call builds a new main activity, so a test may call device twice.
    return Robolectric.buildActivity(PandoraEntryActivity::class.java).setup().get()
  }

  private fun start() =
    startSpeechRecognizeByJs("zh-CN", "说出这笔账", Callback("success"), Callback("progress"), Callback("fail"))

  private fun recognizer() = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

  private fun results(text: String) =
    Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

  // Follows the module to its capture activity and lets the speech dialog answer.
  private fun dialogAnswers(main: Activity, resultCode: Int, data: Intent) {
    // The capture activity is built from the next intent the main activity started.
    val capture = Robolectric.buildActivity(
      SpeechRecognizerCaptureActivity::class.java,
      shadowOf(main).nextStartedActivity
    ).setup().get()
    val dialog = shadowOf(capture).nextStartedActivityForResult
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, dialog.intent.action)
    assertEquals("zh-CN", dialog.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    shadowOf(capture).receiveResult(dialog.intent, resultCode, data)
    // The capture activity must finish once it has handed over the dialog's answer.
    assertTrue(capture.isFinishing)
  }

  @Test
  fun availabilityFollowsTheRecognitionService() {
    device(null)
    assertFalse(isSpeechRecognizeAvailableByJs())
    assertFalse(canStartSpeechRecognizeByJs())
    device("com.example.asr")
    assertTrue(isSpeechRecognizeAvailableByJs())
    assertTrue(canStartSpeechRecognizeByJs())
    // With "com.example.asr" registered, recognition is available and goes through
    // SpeechRecognizer directly, not the dialog.
    assertFalse(isSpeechRecognizeUsingSystemDialogByJs())
  }

  @Test
  fun directPathGivesProgressThenSuccess() {
    device("com.example.asr")
    start()
    recognizer().triggerOnPartialResults(results("午饭"))
    recognizer().triggerOnResults(results("午饭 三十元"))
    assertEquals(listOf("progress:午饭", "success:午饭 三十元"), answers)
  }

  @Test
  fun capturePathGivesSuccessFromTheDialog() {
    val main = device("com.baidu.speech")
    // The other package used here makes the module go through the system dialog.
    assertTrue(isSpeechRecognizeUsingSystemDialogByJs())
    start()
    dialogAnswers(
      main,
      Activity.RESULT_OK,
      Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("打车 二十"))
    )
    assertEquals(listOf("success:打车 二十"), answers)
  }

  @Test
  fun directPathFailures() {
    device("com.example.asr")
    start()
    // ERROR_NETWORK (2) is passed through as the fail code; a final result of only spaces fails
    // with -3.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
    start()
    recognizer().triggerOnResults(results("  "))
    assertEquals(listOf("fail:2,语音识别网络超时，请重试", "fail:-3,未识别到有效内容"), answers)
  }

  @Test
  fun capturePathFailures() {
    val main = device("com.baidu.speech")
    start()
    // Cancelling before the dialog answers fails with code 200001.
    cancelSpeechRecognizeByJs()
    start()
    // Drops the capture intent left by the cancelled start, so dialogAnswers follows the second
    // start.
    shadowOf(main).nextStartedActivity
    // A cancelled dialog carrying an error extra reports that error instead of the cancel code: 6
    // for ERROR_SPEECH_TIMEOUT.
    dialogAnswers(main, Activity.RESULT_CANCELED, Intent().putExtra("error", SpeechRecognizer.ERROR_SPEECH_TIMEOUT))
    start()
    // A blank result from the dialog fails with -3, as on the direct path.
    dialogAnswers(main, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" ")))
    assertEquals(
      listOf("fail:200001,用户取消语音识别", "fail:6,未检测到说话内容", "fail:-3,未识别到有效内容"),
      answers
    )
  }
}
