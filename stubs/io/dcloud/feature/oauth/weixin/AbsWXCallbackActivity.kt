/*
 * Stand-in for the uni-app runtime's Weixin sign-in callback (a sign-in service, not rebuilt
 * here): it takes no callback and finishes itself at once.
 */
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

abstract class AbsWXCallbackActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    finish()
  }
}
