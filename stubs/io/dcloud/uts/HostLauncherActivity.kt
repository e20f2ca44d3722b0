/*
 * Stand-in for the uni-app runtime's launcher activity (a host program, not rebuilt here). It is
 * the app's MAIN/LAUNCHER entry, and once created it is the activity UTSAndroid answers.
 */
package io.dcloud.uts

import android.app.Activity
import android.os.Bundle

class HostLauncherActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    UTSAndroid.attach(this)
  }
}
