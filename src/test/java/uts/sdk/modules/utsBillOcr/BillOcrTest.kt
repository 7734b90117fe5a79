/*
 * Runs the OCR module against images shipped as test resources. A running host is created before
 * each test, scan() starts scanBillImageByJs with only an image path and blocks for the first
 * callback, and scanned() parses a success answer as JSON. Success and fail callbacks feed one
 * queue as "tag:first argument", so each test compares a single string.
 */
package uts.sdk.modules.utsBillOcr

import io.dcloud.PandoraEntryActivity
import io.dcloud.uts.UTSCallback
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillOcrTest {
  @get:Rule
  val tmp = TemporaryFolder()
  private val answers = LinkedBlockingQueue<String>()

  private inner class Callback(private val tag: String) : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? {
      // Only the first argument is kept: the JSON text for success or the message for fail.
      answers.put("$tag:${args[0]}")
      return null
    }
  }

  @Before
  fun startHost() {
    Robolectric.buildActivity(PandoraEntryActivity::class.java).setup()
  }

  private fun resource(name: String): String {
    val file = tmp.newFile(name)
    // The module needs a file path, so each classpath resource is copied into the temporary
    // folder; a missing resource fails on !!.
    javaClass.getResourceAsStream("/$name")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    return file.path
  }

  private fun scan(path: String, cancel: Boolean = false): String {
    val options = BillOcrScanOptionsJSONObject().apply { imagePath = path }
    scanBillImageByJs(options, Callback("success"), Callback("fail"))
    if (cancel) {
      cancelBillOcrScanByJs()
    }
    // !! turns a timeout after 120 seconds into a NullPointerException that fails the test.
    return answers.poll(120, TimeUnit.SECONDS)!!
  }

  private fun scanned(path: String): JSONObject {
    val answer = scan(path)
    assertTrue(answer, answer.startsWith("success:"))
    return JSONObject(answer.removePrefix("success:"))
  }

  @Test
  fun availableWithPackedAssets() {
    assertTrue(isBillOcrAvailableByJs())
    assertTrue(canScanBillImageByJs())
  }

  @Test
  fun scanReadsBothLinesWithCorners() {
    val result = scanned(resource("receipt.png"))
    val rawText = result.getString("rawText")
    assertTrue(rawText, rawText.contains("COFFEE 12.50") && rawText.contains("TOTAL 42.00"))
    assertEquals(2, result.getJSONArray("lines").length())
    // Index 1 is the second block; it must have four corner points and a confidence above 0.5.
    val block = result.getJSONArray("blocks").getJSONObject(1)
    assertEquals(4, block.getJSONArray("cornerPoints").length())
    assertTrue(block.getDouble("confidence") > 0.5)
    // No locale is set in the options, so zh-CN is what the module reports by default.
    assertEquals("zh-CN", result.getString("locale"))
  }

  @Test
  fun cancelRightAfterStartFails() {
    assertEquals("fail:已取消本次图片识别", scan(resource("receipt.png"), cancel = true))
  }

  @Test
  fun badPathsFail() {
    assertEquals("fail:缺少待识别图片路径", scan(""))
    assertEquals("fail:待识别图片不存在", scan(tmp.root.path + "/missing.png"))
    // An empty path, a missing file and a file that is not an image each fail with a message of
    // their own.
    assertEquals("fail:无法读取待识别图片", scan(tmp.newFile("note.png").apply { writeText("not an image") }.path))
  }

  @Test
  fun exifOrientationIsAppliedBeforeReading() {
    val rawText = scanned(resource("receipt-exif6.jpg")).getString("rawText")
    assertTrue(rawText, rawText.contains("TOTAL 42.00"))
  }
}
