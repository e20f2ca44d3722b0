/*
 * Names the keys under which this module keeps stored values. Renaming a value leaves earlier data
 * behind under the old key.
 */
package uts.sdk.modules.yxmNativeNotifications

internal object PreferenceKeys {
  // 会话与同步进度。
  const val USER_ID = "user_id"
  const val TOKEN = "token"
  const val API_BASE_URL = "api_base_url"
  const val TOKEN_PLAIN = "token_plain"
  const val TOKEN_IV = "token_iv"
  const val CURSOR = "cursor"
  const val LAST_FOREGROUND_AT = "last_foreground_at"
  const val GENERATION = "generation"
  const val PERMISSION_REQUESTED = "permission_requested"
  /**
   * Holds a JSON array of objects with notificationId, androidId and postedAt, which saveActive
   * rewrites in full.
   */
  const val ACTIVE_NOTIFICATIONS = "active_notifications"
  /**
   * Read as an Int with default 0; the dismiss receiver refreshes the badge only when this is
   * above 0.
   */
  const val LAST_UNREAD_COUNT = "last_unread_count"

  // 调度参数。
  const val BASELINE_MINUTES = "baseline_minutes"
  const val URGENT_MINUTES = "urgent_minutes"
  const val URGENT_WINDOW_HOURS = "urgent_window_hours"
  const val URGENT_UNTIL = "urgent_until"
  const val SCHEDULED_INTERVAL_MINUTES = "scheduled_interval_minutes"
  const val INACTIVITY_DAYS = "inactivity_days"

  // 待处理的原生通知点击参数。
  const val PENDING_OPEN_NOTIFICATION_USER_ID = "pending_open_notification_user_id"
  const val PENDING_OPEN_NOTIFICATION_ID = "pending_open_notification_id"
  const val PENDING_OPEN_NOTIFICATION_SNAPSHOT = "pending_open_notification_snapshot"
}
