/*
 * Checks what a posted notification shows and how taps, dismissals, forgetting and badge refreshes
 * move the unread count. Setup grants the permission, configures u1 and runs the worker once, so
 * the shade holds a and b, both unread, with b posted last.
 */
package uts.sdk.modules.yxmNativeNotifications

import android.app.Notification
import android.os.Looper
import io.dcloud.uts.HostLauncherActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTapBadgeTest : NotificationHostTestBase() {
  @Before
  fun postTwo() {
    grant()
    configure()
    runWorker()
  }

  @Test
  fun postedNotificationShowsTheItemAndTheNewestCarriesTheCount() {
    val newest = shown().getValue("b")
    assertEquals("Title b", newest.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Content b", newest.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(R.drawable.yxm_ic_notification, newest.smallIcon.resId)
    // b, the newest, carries both unread items and a carries 0, so the launcher's sum is 2.
    assertEquals(2, newest.number)
    assertEquals(0, shown().getValue("a").number)
  }

  @Test
  fun tapOpensTheAppAndItsIdIsConsumedOnce() {
    val tap = shadowOf(shown().getValue("b").contentIntent).savedIntent
    // The saved intent recreates the tap on the trampoline activity.
    val trampoline = Robolectric.buildActivity(NotificationOpenActivity::class.java, tap).create().get()

    // The trampoline starts the host launcher and finishes itself.
    assertEquals(HostLauncherActivity::class.java.name, shadowOf(trampoline).nextStartedActivity.component?.className)
    assertTrue(trampoline.isFinishing)
    // The first consume returns the payload, with the snapshot nested as a string.
    val payload = JSONObject(consumeNativeNotificationOpenIdByJs())
    assertEquals("b", payload.getString("notificationId"))
    assertEquals("u1", payload.getString("userId"))
    assertEquals("Title b", JSONObject(payload.getString("snapshot")).getString("title"))
    // The pending open was consumed, so a second call returns an empty id.
    assertEquals("", JSONObject(consumeNativeNotificationOpenIdByJs()).getString("notificationId"))
  }

  @Test
  fun dismissingTheNewestMovesTheCountToTheNext() {
    // The delete intent is a broadcast, and idling the main looper delivers it to the dismiss
    // receiver.
    shown().getValue("b").deleteIntent.send()
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(listOf("a"), NativeNotificationState.getActive(context).map { it.notificationId })
    // With b gone, a becomes the newest and takes over the unchanged count of 2.
    assertEquals(2, shown().getValue("a").number)
  }

  @Test
  fun forgettingLowersTheUnreadCountAndInvalidJsonChangesNothing() {
    // Forgetting a lowers the stored count from 2 to 1, and b now shows 1.
    forgetNativeNotificationsByJs("[\"a\"]")
    assertEquals(1, prefs().getInt(PreferenceKeys.LAST_UNREAD_COUNT, 0))
    assertEquals(1, shown().getValue("b").number)

    // Invalid JSON parses to an empty set, so nothing changes.
    forgetNativeNotificationsByJs("not json")
    assertEquals(1, prefs().getInt(PreferenceKeys.LAST_UNREAD_COUNT, 0))
  }

  @Test
  fun refreshingTheBadgeMovesTheCountAndZeroOrClearCancels() {
    // The newest, b, takes the new count of 5.
    refreshNativeNotificationBadgeCountByJs(5)
    assertEquals(5, shown().getValue("b").number)
    // A count of 0 cancels every tracked notification.
    refreshNativeNotificationBadgeCountByJs(0)
    assertTrue(shown().isEmpty())

    // Resetting the cursor makes the worker fetch from the start, and with the tracked list
    // emptied both items post again.
    prefs().edit().putString(PreferenceKeys.CURSOR, "").apply()
    runWorker()
    assertEquals(2, shown().size)
    clearNativeNotificationBadgeStateByJs()
    assertTrue(shown().isEmpty())
  }
}
