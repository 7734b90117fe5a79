/*
 * Receives shared-file intents and passes each one to BillImportReceiver.persistPendingImportFile
 * to copy and store. It then starts io.dcloud.PandoraEntryActivity and finishes, whether storing
 * succeeded, returned false or threw.
 */
package uts.sdk.modules.utsBillImport

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class BillImportRelayActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    handleIncomingIntent(intent)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Updating the intent keeps this activity's intent in step with the newest delivery.
    setIntent(intent)
    handleIncomingIntent(intent)
  }

  private fun handleIncomingIntent(intent: Intent?) {
    try {
      BillImportReceiver.persistPendingImportFile(this, intent)
    } catch (e: Throwable) {
      e.printStackTrace()
    } finally {
      launchMainActivity()
      finish()
    }
  }

  private fun launchMainActivity() {
    val launchIntent = Intent(Intent.ACTION_VIEW).apply {
      setClassName(
        this@BillImportRelayActivity,
        "io.dcloud.PandoraEntryActivity"
      )
      // CLEAR_TOP with SINGLE_TOP brings an existing entry activity to the front instead of
      // stacking a new one.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    startActivity(launchIntent)
  }
}
