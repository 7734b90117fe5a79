// Stand-in for the host runtime's UTSAndroid (the cross-platform app runtime that loads these
// modules is on no registry): only the members the modules call. The host's main activity,
// io.dcloud.PandoraEntryActivity, registers itself here when it is created or gets a new intent.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
  private var uniActivity: Activity? = null

  // The modules read the app context both as a property and through getAppContext().
  @get:JvmName("appContextProperty")
  var appContext: Context? = null
    private set

  fun getUniActivity(): Activity? = uniActivity

  fun getAppContext(): Context? = appContext

  internal fun attachActivity(activity: Activity) {
    uniActivity = activity
    appContext = activity.applicationContext
  }
}
