/*
 * A screen-less trampoline that handles taps on notifications. It saves the tapped notification's
 * data from the intent, starts the host app's launch intent, and then finishes itself. Both
 * onCreate and onNewIntent run the same routine, so each tap is saved even when this activity
 * instance is reused.
 */
package uts.sdk.modules.yxmNativeNotifications

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * 用户从 Android 通知栏点击通知时落到这里。
 * 这里把点击结果交给 persistPendingNotificationOpen 保存，然后
 * 把控制权交还给宿主应用的 launcher activity。
 */
class NotificationOpenActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    persistAndOpenApplication(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Makes later getIntent() calls return this new tap rather than the first one.
    setIntent(intent)
    persistAndOpenApplication(intent)
  }

  private fun persistAndOpenApplication(sourceIntent: Intent) {
    persistPendingNotificationOpen(this, sourceIntent)

    // 这个页面只负责把用户“带回”宿主应用主界面。
    // 追加 CLEAR_TOP 与 SINGLE_TOP，复用已有的宿主实例。
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    // If the package has no launch intent, nothing is started, but the activity still finishes.
    launchIntent?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)?.let { startActivity(it) }
    finish()
  }
}
