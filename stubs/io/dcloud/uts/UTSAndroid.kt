/*
 * Stand-in for the uni-app runtime's UTSAndroid (a host program, not rebuilt here). It answers the
 * application context and the runtime's current activity, which HostLauncherActivity hands in
 * when it is created.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
  @Volatile
  private var uniActivity: Activity? = null

  internal fun attach(activity: Activity) {
    uniActivity = activity
  }

  fun getAppContext(): Context? = uniActivity?.applicationContext

  fun getUniActivity(): Activity? = uniActivity
}
