/*
 * One feed entry the worker posts as a notification, deduplicated by id.
 */
package uts.sdk.modules.yxmNativeNotifications

internal data class FeedItem(
  val id: String,
  val title: String,
  val content: String,
  val navigationPayload: String
)
