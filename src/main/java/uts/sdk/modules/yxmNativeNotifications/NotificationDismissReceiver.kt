/*
 * Handles the broadcast Android sends when a notification is dismissed. It takes the trimmed
 * notification_id extra and removes that entry from the stored active list. It then passes the
 * last saved unread count to refreshActiveBadgeCount, but only when that count is positive and
 * permission is "granted".
 */
package uts.sdk.modules.yxmNativeNotifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Android 负责触发 dismiss，这里只做一件事：
 * 把被移除的 notificationId 从原生活动通知集合里删掉，并尝试刷新剩余 badge。
 */
class NotificationDismissReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // A null intent, a missing extra or a blank value all become "" and exit early.
    val notificationId = intent?.getStringExtra("notification_id")?.trim() ?: ""
    if (notificationId.isEmpty()) {
      return
    }

    // remove 与 badge 刷新在同一把锁内完成。
    synchronized(NativeNotificationState.lock) {
      NativeNotificationState.removeActive(context, setOf(notificationId))

      val preferences = NativeNotificationState.prefs(context)
      // Defaults to 0, so no refresh happens before a count has been saved.
      val unreadCount = preferences.getInt(PreferenceKeys.LAST_UNREAD_COUNT, 0)
      if (unreadCount > 0 && getPermissionState(context) == "granted") {
        refreshActiveBadgeCount(context, unreadCount)
      }
    }
  }
}
