/*
 * Robolectric checks of bill import: each case starts PandoraEntryActivity with the intent that a
 * share, file viewer or shortcut would deliver, then reads the module's pending value through a
 * consume function. Most cases consume a second time to show the value is handed out once and is
 * null afterwards. Shares go through served(), which backs a content URI with fixed CSV bytes, and
 * relay(), which runs BillImportRelayActivity and returns the intent it forwards.
 */
package uts.sdk.modules.utsBillImport

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.util.Base64
import io.dcloud.PandoraEntryActivity
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillImportTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The same bytes back every served URI and are compared against both the Base64 payload and the
   * copied file.
   */
  private val bytes = "date,amount\n2026-03-01,12.50\n".toByteArray()

  private fun served(name: String): Uri {
    val uri = Uri.parse("content://bills.test/$name")
    // The supplier makes a new stream on each open, so the same URI can be read again on a
    // repeated share.
    shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    return uri
  }

  private fun startMain(intent: Intent) =
    Robolectric.buildActivity(PandoraEntryActivity::class.java, intent).setup().get()

  private fun relay(uri: Uri, type: String?): Intent? {
    val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
    // Checks that the manifest routes a share of this type to the relay before the relay is built
    // explicitly.
    assertEquals(BillImportRelayActivity::class.java.name, app.packageManager.resolveActivity(send, 0)!!.activityInfo.name)
    val activity = Robolectric.buildActivity(BillImportRelayActivity::class.java, send).setup().get()
    // The relay must finish during setup, having forwarded the share.
    assertTrue(activity.isFinishing)
    return shadowOf(activity).nextStartedActivity
  }

  private fun consumed() = consumePendingImportFileByJs() as PendingImportFileJSONObject?

  @Test
  fun shareThroughRelayIsStoredAndConsumedOnce() {
    val next = relay(served("march.csv"), "text/csv")!!
    assertEquals("io.dcloud.PandoraEntryActivity", next.component!!.className)
    startMain(next)
    val file = consumed()!!
    assertEquals("march.csv", file.fileName)
    assertEquals(Intent.ACTION_SEND, file.sourceAction)
    assertEquals("text/csv", file.mimeType)
    assertArrayEquals(bytes, Base64.decode(file.fileBase64, Base64.NO_WRAP))
    // filePath points to a copy, so reading it must give the original bytes too.
    assertArrayEquals(bytes, File(file.filePath).readBytes())
    assertNull(consumed())
  }

  @Test
  fun viewStraightToMainActivityIsCopiedOnce() {
    val source = File.createTempFile("bill", ".xlsx").apply { writeBytes(bytes) }
    startMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(source)))
    val file = consumed()!!
    assertEquals(source.name, file.fileName)
    assertTrue(file.filePath.endsWith(".xlsx"))
    assertArrayEquals(bytes, File(file.filePath).readBytes())
    assertNull(consumed())
  }

  @Test
  fun shortcutsArePublishedAndTheirPathConsumedOnce() {
    // An empty intent is enough to give the module a host before publishing.
    startMain(Intent())
    assertTrue(syncAndroidAppShortcutsByJs())
    val shortcuts = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.associateBy { it.id }
    assertEquals(setOf("bookkeeping", "chart", "family"), shortcuts.keys)
    val chart = shortcuts.getValue("chart")
    assertEquals("uts_bill_import_shortcut_chart", app.resources.getResourceEntryName(chart.icon!!.resId))
    startMain(chart.intent!!)
    assertEquals("chart", consumePendingShortcutPathByJs())
    assertNull(consumePendingShortcutPathByJs())
  }

  @Test
  fun extensionRules() {
    // These assertions cover three cases. A .txt share is not kept even with an EXTRA_STREAM, an
    // upper-case extension is stored lower-cased after an underscore prefix, and a name with no
    // extension is stored as .csv.
    startMain(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, served("notes.txt")))
    assertNull(consumed())
    startMain(Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, served("Report.XLSX")))
    assertTrue(consumed()!!.filePath.endsWith("_Report.xlsx"))
    startMain(Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, served("export")))
    assertTrue(consumed()!!.filePath.endsWith("_export.csv"))
  }

  @Test
  fun fileInsideAppDataDirIsRefused() {
    // A file under the app's own dataDir is refused, so nothing is pending.
    val own = File(app.applicationInfo.dataDir, "own.csv").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    startMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(own)))
    assertNull(consumed())
  }

  @Test
  fun repeatOfSameShareWithinWindowIsIgnored() {
    val uri = served("april.csv")
    startMain(relay(uri, "text/csv")!!)
    assertEquals("april.csv", consumed()!!.fileName)
    // A second share of the same URI straight after the first leaves nothing to consume.
    startMain(relay(uri, "text/csv")!!)
    assertNull(consumed())
  }
}
