/*
 * Pairs a notification's string id with its integer Android id and a posted timestamp.
 */
package uts.sdk.modules.yxmNativeNotifications

internal data class ActiveNotification(
  val notificationId: String,
  val androidId: Int,
  val postedAt: Long
)
