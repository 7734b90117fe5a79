/*
 * Drives the app's modules from the command line under Robolectric: run() reads the job, args and
 * cancel system properties and hands off to one scenario method. Most scenarios first launch
 * PandoraEntryActivity through startMain so the modules have a running host, then call their
 * ...ByJs functions and print each return value. The device side is played through shadows:
 * content URIs backed by local files, package manager entries for a recognition service and speech
 * dialog, the latest SpeechRecognizer, and placed app widgets. Callback answers go into a
 * LinkedBlockingQueue, which the scenario drains or polls once the device has answered.
 */
package example

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.TextView
import io.dcloud.PandoraEntryActivity
import io.dcloud.uts.UTSCallback
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import uts.sdk.modules.utsBillImport.BillImportRelayActivity
import uts.sdk.modules.utsBillImport.PendingImportFileJSONObject
import uts.sdk.modules.utsBillImport.consumePendingImportFileByJs
import uts.sdk.modules.utsBillImport.consumePendingShortcutPathByJs
import uts.sdk.modules.utsBillImport.syncAndroidAppShortcutsByJs
import uts.sdk.modules.utsBillOcr.BillOcrScanOptionsJSONObject
import uts.sdk.modules.utsBillOcr.canScanBillImageByJs
import uts.sdk.modules.utsBillOcr.cancelBillOcrScanByJs
import uts.sdk.modules.utsBillOcr.isBillOcrAvailableByJs
import uts.sdk.modules.utsBillOcr.scanBillImageByJs
import uts.sdk.modules.utsHarmonyNotificationClear.clearHarmonyNotificationsByJs
import uts.sdk.modules.utsSpeechRecognize.SpeechRecognizerCaptureActivity
import uts.sdk.modules.utsSpeechRecognize.canStartSpeechRecognizeByJs
import uts.sdk.modules.utsSpeechRecognize.cancelSpeechRecognizeByJs
import uts.sdk.modules.utsSpeechRecognize.isSpeechRecognizeAvailableByJs
import uts.sdk.modules.utsSpeechRecognize.isSpeechRecognizeUsingSystemDialogByJs
import uts.sdk.modules.utsSpeechRecognize.startSpeechRecognizeByJs
import uts.sdk.modules.utsWidgetBridge.MonthlyOverviewWidgetProvider
import uts.sdk.modules.utsWidgetBridge.clearMonthlyOverviewWidgetPayloadByJs
import uts.sdk.modules.utsWidgetBridge.syncMonthlyOverviewWidgetPayloadByJs

/**
 * The host's part, run under Robolectric: mvn -q -Pexample test -Djob=NAME -Dargs="..."
 * It starts activities, calls the modules' ...ByJs functions as the JavaScript page would, plays
 * the device through Robolectric's shadows, and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Each job reads this differently: share splits it on runs of whitespace, scan and widget cut it
   * at the first space, and open, shortcuts and speak take it whole. An unset property becomes an
   * empty string.
   */
  private val args = System.getProperty("args").orEmpty().trim()
  /**
   * Only the exact text "true" turns this on; scan and speak then cancel right after starting
   * instead of letting the work finish.
   */
  private val cancel = System.getProperty("cancel") == "true"

  @Test
  fun run() {
    // An unset job is null and lands in the else branch. For scan, "bill.jpg en-US" gives image
    // "bill.jpg" and locale "en-US", while "bill.jpg" alone gives locale null because the empty
    // remainder is blank. For widget, "3x2 clear" gives size "3x2" and json "clear", and any
    // spaces in the JSON after the first one survive.
    when (val job = System.getProperty("job")) {
      "harmony" -> {
        clearHarmonyNotificationsByJs()
        println("clearHarmonyNotificationsByJs() returned")
      }
      "share" -> share(args.split(Regex("\\s+")).map { File(it) })
      "open" -> open(File(args))
      "shortcuts" -> shortcuts(args)
      "scan" -> scan(args.substringBefore(' '), args.substringAfter(' ', "").ifBlank { null })
      "speak" -> speak(args, "com.example.asr")
      "speak-dialog" -> speak(args, "com.baidu.speech")
      "widget" -> widget(args.substringBefore(' '), args.substringAfter(' ', ""))
      else -> println("unknown job: $job (harmony, share, open, shortcuts, scan, speak, speak-dialog, widget)")
    }
  }

  /**
   * setup() takes the activity through create, start and resume, so by the time it returns the
   * host has handled the intent, which the module calls that follow rely on.
   */
  private fun startMain(intent: Intent): Activity =
    Robolectric.buildActivity(PandoraEntryActivity::class.java, intent).setup().get()

  /**
   * Lower-casing lets "Report.XLSX" find the same type as "report.xlsx"; an unknown or missing
   * extension gives null.
   */
  private fun mimeOf(file: File) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())

  private fun printPendingImportFile(source: File?) {
    // Calling twice shows whether a pending file is handed out once and then cleared, in which
    // case the second call prints null.
    repeat(2) { call ->
      val file = consumePendingImportFileByJs() as PendingImportFileJSONObject?
      if (file == null) {
        println("consumePendingImportFileByJs() #${call + 1}: null")
        // Leaves only this pass of repeat, so the second call still runs after a null first one.
        return@repeat
      }
      val bytes = Base64.decode(file.fileBase64, Base64.NO_WRAP)
      println("consumePendingImportFileByJs() #${call + 1}:")
      println("  filePath=${file.filePath}\n  fileName=${file.fileName}\n  mimeType=${file.mimeType}")
      println("  sourceAction=${file.sourceAction}\n  receivedAt=${file.receivedAt}")
      // With no source file the comparison prints null instead of true or false.
      println("  fileBase64: ${bytes.size} bytes, same as the shared file: ${source?.readBytes()?.contentEquals(bytes)}")
    }
  }

  // As Android does for a share from another app: each file behind a content:// URI, sent to the
  // relay activity, which then opens the host's main activity.
  private fun share(files: List<File>) {
    val uris = files.map { file ->
      val uri = Uri.parse("content://example.files/${file.name}")
      shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(file.readBytes()) }
      uri
    }
    val types = files.map { mimeOf(it) ?: "application/octet-stream" }.distinct()
    val send = if (uris.size == 1) {
      Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
    } else {
      Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    }.setType(types.singleOrNull() ?: "*/*")
    // This is resolved before setClass, so the print shows which activity the manifest's filters
    // would pick for this type when another app shares it; it is null if none matches.
    println("share target for ${send.type}: ${app.packageManager.resolveActivity(send, 0)?.activityInfo?.name}")
    // The explicit class makes the relay start even when the resolution above found nothing.
    send.setClass(app, BillImportRelayActivity::class.java)
    val relay = Robolectric.buildActivity(BillImportRelayActivity::class.java, send).setup().get()
    // The intent the relay started, which is then given to the main activity as the system would
    // deliver it.
    val next = shadowOf(relay).nextStartedActivity
    println("relay finished: ${relay.isFinishing}, started: ${next.component?.className}")
    startMain(next)
    // Only the first shared file is compared with the consumed bytes.
    printPendingImportFile(files[0])
  }

  // As a file manager does: ACTION_VIEW with the file:// URI straight to the main activity.
  private fun open(file: File) {
    startMain(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file.absoluteFile), mimeOf(file)))
    printPendingImportFile(file)
  }

  private fun shortcuts(id: String) {
    startMain(Intent(Intent.ACTION_MAIN))
    // Publishing needs the host started first, hence startMain before this call.
    println("syncAndroidAppShortcutsByJs(): ${syncAndroidAppShortcutsByJs()}")
    // Sorting by id keeps the printed list in a fixed order; the icon lookup below assumes each
    // shortcut has a resource icon.
    val shortcuts = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.sortedBy { it.id }
    for (shortcut in shortcuts) {
      println(
        "  ${shortcut.id}: label=${shortcut.shortLabel}, intent=${shortcut.intent?.component?.className}, " +
          "path=${shortcut.intent?.getStringExtra("path")}, icon=${app.resources.getResourceEntryName(shortcut.icon!!.resId)}"
      )
    }
    // return println(...) prints and leaves the method in one step when no shortcut has the
    // requested id.
    val chosen = shortcuts.firstOrNull { it.id == id } ?: return println("no shortcut $id")
    // Launching the shortcut's own intent plays a tap on the launcher; the two consume calls then
    // show the path once and null after.
    startMain(chosen.intent!!)
    repeat(2) { println("consumePendingShortcutPathByJs() #${it + 1}: ${consumePendingShortcutPathByJs()}") }
  }

  /**
   * Stands in for a JavaScript callback: each invoke queues one line made of the callback's name
   * and all its arguments joined by commas, and returns nothing to the caller.
   */
  private class Callback(private val name: String, private val answers: LinkedBlockingQueue<String>) : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? {
      answers.put("$name: ${args.joinToString(", ")}")
      return null
    }
  }

  private fun scan(image: String, locale: String?) {
    startMain(Intent(Intent.ACTION_MAIN))
    println("isBillOcrAvailableByJs(): ${isBillOcrAvailableByJs()}")
    println("canScanBillImageByJs(): ${canScanBillImageByJs()}")
    val answers = LinkedBlockingQueue<String>()
    val options = BillOcrScanOptionsJSONObject().apply {
      imagePath = image
      this.locale = locale
    }
    // Success and fail share one queue, so whichever answers first is the one printed below.
    scanBillImageByJs(options, Callback("success", answers), Callback("fail", answers))
    // Cancelling straight after the start shows what the module reports for a scan stopped before
    // it completes.
    if (cancel) {
      cancelBillOcrScanByJs()
      println("cancelBillOcrScanByJs() called")
    }
    // Waits up to 120 seconds for the first answer only; any later answer stays in the queue
    // unprinted.
    println(answers.poll(120, TimeUnit.SECONDS) ?: "no answer within 120 s")
  }

  // The device's recognition service and speech dialog, as its package manager lists them.
  private fun installRecognitionService(servicePackage: String) {
    val packageManager = shadowOf(app.packageManager)
    val service = ComponentName(servicePackage, "$servicePackage.RecognitionService")
    packageManager.addServiceIfNotPresent(service)
    packageManager.addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    val dialog = ComponentName(servicePackage, "$servicePackage.SpeechDialog")
    packageManager.addActivityIfNotPresent(dialog)
    // The DEFAULT category is what lets this activity match an implicit ACTION_RECOGNIZE_SPEECH
    // intent such as the one the capture activity sends.
    packageManager.addIntentFilterForActivity(
      dialog,
      IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) }
    )
  }

  private fun speak(text: String, servicePackage: String) {
    // The service must be in place before the host starts and before the availability checks,
    // which look it up through the package manager.
    installRecognitionService(servicePackage)
    val main = startMain(Intent(Intent.ACTION_MAIN))
    println("recognition service: $servicePackage")
    println("isSpeechRecognizeAvailableByJs(): ${isSpeechRecognizeAvailableByJs()}")
    println("canStartSpeechRecognizeByJs(): ${canStartSpeechRecognizeByJs()}")
    // The job's package decides the path: "com.example.asr" drives SpeechRecognizer directly, and
    // the speak-dialog package goes through the system dialog, as SpeechRecognizeTest checks.
    println("isSpeechRecognizeUsingSystemDialogByJs(): ${isSpeechRecognizeUsingSystemDialogByJs()}")
    val answers = LinkedBlockingQueue<String>()
    startSpeechRecognizeByJs(
      "zh-CN",
      "请说出这笔账",
      Callback("success", answers),
      Callback("progress", answers),
      Callback("fail", answers)
    )
    // On the dialog path the module starts SpeechRecognizerCaptureActivity from the main activity.
    // On the direct path nothing is started, so started is null and the else branch runs.
    val started = shadowOf(main).nextStartedActivity
    if (started?.component?.className == SpeechRecognizerCaptureActivity::class.java.name) {
      println("started ${started.component?.className}")
      val capture = Robolectric.buildActivity(SpeechRecognizerCaptureActivity::class.java, started).setup().get()
      // The capture activity's request for the system speech dialog, answered below as the dialog
      // would answer it.
      val dialog = shadowOf(capture).nextStartedActivityForResult
      println("speech dialog: ${dialog.intent.action}, language=${dialog.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)}")
      // An empty text plays the user dismissing the dialog with RESULT_CANCELED and no results.
      if (text.isEmpty()) {
        shadowOf(capture).receiveResult(dialog.intent, Activity.RESULT_CANCELED, Intent())
      } else {
        val results = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))
        shadowOf(capture).receiveResult(dialog.intent, Activity.RESULT_OK, results)
      }
      println("capture activity finished: ${capture.isFinishing}")
    } else {
      // The recognizer the module created most recently, whose listener the triggers below call.
      val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
      val results = { said: String ->
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(said)) }
      }
      // The first word serves as a partial result: "lunch 30 yuan" gives "lunch", and a text
      // without spaces is sent whole.
      recognizer.triggerOnPartialResults(results(text.substringBefore(' ')))
      // With cancel set the final result is never delivered, so the queue shows what cancelling
      // after a partial result produces.
      if (cancel) {
        cancelSpeechRecognizeByJs()
        println("cancelSpeechRecognizeByJs() called")
      } else {
        recognizer.triggerOnResults(results(text))
      }
    }
    // Prints only the answers already queued, without waiting for more.
    while (answers.isNotEmpty()) {
      println(answers.take())
    }
  }

  private fun printWidgetViews(view: View) {
    // Walks the tree depth first; groups print nothing themselves, only their leaves do.
    if (view is ViewGroup) {
      (0 until view.childCount).forEach { printWidgetViews(view.getChildAt(it)) }
      return
    }
    // The return inside the if skips leaves without an id. A leaf that has an id but is neither a
    // TextView nor a ProgressBar also prints nothing.
    val name = if (view.id == View.NO_ID) return else app.resources.getResourceEntryName(view.id)
    when (view) {
      is TextView -> {
        // Only the balance value gets its colour, with the alpha byte masked off: 0xFF1A9C4A
        // prints as #1A9C4A.
        val colour = if (name == "widget_balance_value") ", colour #%06X".format(view.currentTextColor and 0xFFFFFF) else ""
        // textSize is in pixels, and dividing by scaledDensity gives sp, so a 9sp label prints 9.0
        // at any density.
        val size = view.textSize / app.resources.displayMetrics.scaledDensity
        println("  $name = \"${view.text}\" (${size}sp$colour)")
      }
      is ProgressBar -> println("  $name = ${view.progress}/${view.max}")
    }
  }

  private fun widget(size: String, json: String) {
    // Size "3x2" names MonthlyOverviewWidget3x2Provider. An unknown size throws
    // ClassNotFoundException, and a class outside the provider hierarchy fails in asSubclass.
    val provider = Class.forName("uts.sdk.modules.utsWidgetBridge.MonthlyOverviewWidget${size}Provider")
      .asSubclass(MonthlyOverviewWidgetProvider::class.java)
    // Robolectric hands an explicit broadcast to every receiver whose filter has its action
    // (robolectric#3084), Android only to the named one: keep only the placed size's receiver.
    shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
      .filter { it is MonthlyOverviewWidgetProvider && it.javaClass != provider }
      .forEach { app.unregisterReceiver(it) }
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    // The layout resource is picked by the same size text, so "3x2" gives
    // uts_widget_monthly_overview_3x2.
    val id = widgets.createWidget(provider, app.resources.getIdentifier("uts_widget_monthly_overview_$size", "layout", app.packageName))
    startMain(Intent(Intent.ACTION_MAIN))
    // The word "clear" clears the stored payload; any other text is passed on as the payload JSON.
    if (json == "clear") {
      println("clearMonthlyOverviewWidgetPayloadByJs(): ${clearMonthlyOverviewWidgetPayloadByJs()}")
    } else {
      println("syncMonthlyOverviewWidgetPayloadByJs(): ${syncMonthlyOverviewWidgetPayloadByJs(json)}")
    }
    // Runs the main-looper work queued by the sync or clear, so the widget views below show the
    // new state.
    shadowOf(Looper.getMainLooper()).idle()
    println("widget $size:")
    val view = widgets.getViewFor(id)
    printWidgetViews(view)
    // Clicks the root as a user tapping the widget would; the next started intent is the one its
    // click action launches.
    view.findViewById<View>(app.resources.getIdentifier("widget_root", "id", app.packageName))!!.performClick()
    val launch = shadowOf(app).nextStartedActivity
    println("tap opens ${launch.component?.className}")
    // Handing that intent to the main activity and then consuming the shortcut path shows which
    // route the tap carries.
    startMain(launch)
    println("consumePendingShortcutPathByJs(): ${consumePendingShortcutPathByJs()}")
  }
}
