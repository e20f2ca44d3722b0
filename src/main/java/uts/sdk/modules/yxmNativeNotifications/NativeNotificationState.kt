/*
 * Keeps the notifications currently shown in the shade as one JSON array string in a private
 * SharedPreferences file, always read and written as a whole. getActive parses the array,
 * saveActive overwrites it, and removeActive chains the two as read, filter, write. That chain is
 * not atomic on its own, so callers such as the dismiss receiver hold `lock` around it to keep
 * concurrent removals from losing each other's writes.
 */
package uts.sdk.modules.yxmNativeNotifications

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * 原生通知持久化状态。
 *
 * 保存通知栏当前活动通知的最小必要信息（notificationId、androidId、postedAt），
 * 关闭通知时据此从活动快照中移除对应条目。
 */
internal object NativeNotificationState {
  /**
   * Shared monitor with no state of its own; it only excludes others when every caller
   * synchronizes on it.
   */
  val lock = Object()

  fun prefs(context: Context): SharedPreferences {
    return context.getSharedPreferences("yxm_native_notifications", Context.MODE_PRIVATE)
  }

  fun getActive(context: Context): MutableList<ActiveNotification> {
    // A missing key yields "[]", so first use returns an empty list.
    val raw = prefs(context).getString(PreferenceKeys.ACTIVE_NOTIFICATIONS, "[]") ?: "[]"

    // Any bad entry, such as one without notificationId or androidId, throws, and the whole list
    // comes back empty rather than partially parsed.
    try {
      val array = JSONArray(raw)
      return MutableList(array.length()) { i ->
        val item = array.getJSONObject(i)
        ActiveNotification(
          notificationId = item.getString("notificationId"),
          androidId = item.getInt("androidId"),
          // 缺少保存时间时按 0 处理。
          postedAt = item.optLong("postedAt", 0)
        )
      }
    } catch (_: Exception) {
      return mutableListOf()
    }
  }

  fun saveActive(context: Context, active: MutableList<ActiveNotification>) {
    val array = JSONArray()
    for (item in active) {
      val value = JSONObject()
      value.put("notificationId", item.notificationId)
      value.put("androidId", item.androidId)
      value.put("postedAt", item.postedAt)
      array.put(value)
    }
    // 每次都覆盖保存完整数组。
    prefs(context).edit().putString(PreferenceKeys.ACTIVE_NOTIFICATIONS, array.toString()).apply()
  }

  fun removeActive(context: Context, notificationIds: Set<String>) {
    // An empty set returns before any read or write happens.
    if (notificationIds.isEmpty()) {
      return
    }

    val active = getActive(context)
    // Every stored entry whose id is in the set is dropped, duplicates included.
    val next = active.filter { item -> !notificationIds.contains(item.notificationId) }.toMutableList()
    saveActive(context, next)
  }
}
