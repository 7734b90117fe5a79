// Stand-in for the host runtime's main activity. The modules start it by class name; when it is
// created or gets a new intent it becomes the runtime's current activity (UTSAndroid).
package io.dcloud

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uts.UTSAndroid

open class PandoraEntryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    UTSAndroid.attachActivity(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    UTSAndroid.attachActivity(this)
  }
}
