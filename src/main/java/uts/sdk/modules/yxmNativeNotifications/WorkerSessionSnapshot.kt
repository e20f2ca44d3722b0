package uts.sdk.modules.yxmNativeNotifications

// Worker 读取到的会话快照。
internal data class WorkerSessionSnapshot(
  val generation: Long,
  val userId: String,
  val token: String,
  val apiBaseUrl: String,
  val cursor: String?,
  val activeNotificationIds: List<String>,
  val includePendingReview: Boolean
)
