package uts.sdk.modules.yxmNativeNotifications

// 单页同步结果的内部模型。
internal data class SyncPage(
  val enabled: Boolean,
  val items: List<FeedItem>,
  val nextCursor: String?,
  val hasMore: Boolean,
  val unreadCount: Int,
  val stillUnreadActiveIds: Set<String>,
  val pendingCount: Int?,
  val latestPendingSubmittedAt: String?
)
