/*
 * Runs BackgroundNotificationWorker directly against the local feed server, whose feed file tests
 * rewrite between runs. Setup writes five items with c already read, grants the permission and
 * configures user u1. Each test then calls runWorker and checks the shade, the tracked list and
 * the stored prefs. Between them the tests cover paging, cancellation of items read elsewhere, the
 * ways a session is cleared, a retry on an unusable reply, the urgent deadline and a session swap
 * during a fetch.
 */
package uts.sdk.modules.yxmNativeNotifications

import androidx.work.Worker
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class BackgroundSyncTest : NotificationHostTestBase() {
  @Before
  fun configureSession() {
    // c counts as read, so four of the five items should be posted.
    writeFeed(listOf("a", "b", "c", "d", "e"), read = listOf("c"))
    grant()
    configure()
  }

  @Test
  fun pollPostsEachUnreadItemAcrossPagesOnce() {
    // A single run pages to the end: unread a, b, d and e are posted, c is not.
    assertSame(Worker.Result.success(), runWorker())
    assertEquals(setOf("a", "b", "d", "e"), shown().keys)
    // After paging through the five-item feed the stored cursor is expected to be "5".
    assertEquals("5", prefs().getString(PreferenceKeys.CURSOR, null))

    // A second run over the same feed leaves the tracked list equal, postedAt included, so nothing
    // was reposted.
    val active = NativeNotificationState.getActive(context)
    runWorker()
    assertEquals(active, NativeNotificationState.getActive(context))
  }

  @Test
  fun itemsReadElsewhereAreCancelled() {
    runWorker()
    // a is now read elsewhere as well.
    writeFeed(listOf("a", "b", "c", "d", "e"), read = listOf("a", "c"))

    runWorker()

    // a is cancelled, and the remaining tracked entries keep their order.
    assertEquals(setOf("b", "d", "e"), shown().keys)
    assertEquals(listOf("b", "d", "e"), NativeNotificationState.getActive(context).map { it.notificationId })
  }

  @Test
  fun refusedTokenDisabledFeedOrGoneSessionClearsTheSession() {
    // Each change should end the session: the server refuses the rotated token, the feed reports
    // disabled, or the base URL points at a gone path. The worker still reports success rather
    // than retry.
    for (change in listOf(
      { writeFeed(listOf("a"), token = "rotated") },
      { writeFeed(listOf("a"), enabled = false) },
      { configure(apiBaseUrl = server.baseUrl + "/gone") }
    )) {
      // Reconfigured each round, since the previous round cleared the session.
      configure()
      change()
      assertSame(Worker.Result.success(), runWorker())
      assertNull(BackgroundTokenStore.read(context))
      assertNull(prefs().getString(PreferenceKeys.USER_ID, null))
    }
  }

  @Test
  fun serverErrorMakesTheWorkerRetry() {
    // The feed file no longer holds a usable feed, so the worker asks for a retry and keeps the
    // session.
    feedFile.writeText("not json")

    assertSame(Worker.Result.retry(), runWorker())
    assertEquals("u1", prefs().getString(PreferenceKeys.USER_ID, null))
  }

  @Test
  fun pendingReviewKeepsOrEndsTheUrgentDeadline() {
    val hour = TimeUnit.HOURS.toMillis(1)
    val submittedAt = System.currentTimeMillis() - hour
    val review = { count: Int -> JSONObject().put("count", count).put("latestSubmittedAt", Instant.ofEpochMilli(submittedAt).toString()) }
    // configure starts with a review submitted two hours ago, giving a deadline of submittedAt+5h
    // by the rule updateUrgentState shares.
    configure(extra = JSONObject().put("pendingReview", review(1).put("latestSubmittedAt", Instant.ofEpochMilli(submittedAt - hour).toString())))

    writeFeed(listOf("a"), pendingReview = review(1))
    runWorker()
    // The page's review gives max(submittedAt+5h, submittedAt+6h), that is submittedAt+6h, and
    // polling moves to the 15-minute urgent interval.
    assertEquals(submittedAt + 6 * hour, prefs().getLong(PreferenceKeys.URGENT_UNTIL, 0L))
    assertEquals(15L, prefs().getLong(PreferenceKeys.SCHEDULED_INTERVAL_MINUTES, 0L))

    writeFeed(listOf("a"), pendingReview = review(0))
    runWorker()
    // A count of 0 writes 0 (the -1 default shows the key is present) and returns polling to 45
    // minutes.
    assertEquals(0L, prefs().getLong(PreferenceKeys.URGENT_UNTIL, -1L))
    assertEquals(45L, prefs().getLong(PreferenceKeys.SCHEDULED_INTERVAL_MINUTES, 0L))
  }

  @Test
  fun sessionChangedDuringTheFetchAppliesNothing() {
    // A separate server serves one unread item x with a cursor, but its handler configures user u2
    // before answering.
    val page = """{"enabled":true,"items":[{"id":"x","title":"t","content":"c"}],"nextCursor":"1","unreadCount":1}"""
    val switching = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    switching.createContext("/") { exchange ->
      configure("u2")
      // page.length equals the byte count because the page is ASCII.
      exchange.sendResponseHeaders(200, page.length.toLong())
      exchange.responseBody.use { it.write(page.toByteArray()) }
    }
    switching.start()
    try {
      configure(apiBaseUrl = "http://127.0.0.1:${switching.address.port}")
      runWorker()
    } finally {
      switching.stop(0)
    }
    // Nothing from the stale fetch is applied: no post, and the cursor keeps the "" that u2's
    // configure left instead of "1".
    assertTrue(shown().isEmpty())
    assertEquals("", prefs().getString(PreferenceKeys.CURSOR, null))
  }
}
