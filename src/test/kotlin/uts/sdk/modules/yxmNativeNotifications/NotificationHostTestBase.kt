/*
 * Base for host-level tests. Before each test the key store provider is installed, the host
 * launcher activity is created, a feed file with items a and b is written and a local feed server
 * starts serving it. After each test the session is cancelled and the server stopped. The helpers
 * rewrite the feed, configure through the JS-facing entry, grant the permission, run the worker
 * synchronously under its lock and read the shade keyed by item id.
 */
package uts.sdk.modules.yxmNativeNotifications

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.SharedPreferences
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.dcloud.uts.HostLauncherActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.AndroidKeyStoreProvider
import stubs.feed.FeedServer

/** Does the host's part: the key store, the runtime's launcher activity and the feed server. */
@RunWith(RobolectricTestRunner::class)
abstract class NotificationHostTestBase {
  /**
   * A fresh temporary folder for each test holds the feed file.
   */
  @get:Rule
  val folder = TemporaryFolder()

  lateinit var context: Application
  lateinit var launcher: HostLauncherActivity
  lateinit var feedFile: File
  lateinit var server: FeedServer

  @Before
  fun startHost() {
    // Installed before anything stores a token.
    AndroidKeyStoreProvider.install()
    context = RuntimeEnvironment.getApplication()
    // Kept so tests can inspect the permission request made through it.
    launcher = Robolectric.buildActivity(HostLauncherActivity::class.java).setup().get()
    feedFile = folder.newFile("feed.json")
    // Written before the server starts, so its first request finds a valid feed.
    writeFeed(listOf("a", "b"))
    server = FeedServer(feedFile).start()
  }

  @After
  fun stopHost() {
    // Cancelling clears the token, the session prefs and the unique work, so no test inherits a
    // session.
    cancelNativeNotificationSessionByJs()
    server.stop()
  }

  /**
   * read lists the ids the feed marks as read, token is the one the server accepts, and putOpt
   * omits pendingReview when it is null.
   */
  fun writeFeed(
    ids: List<String>,
    read: List<String> = emptyList(),
    token: String = TOKEN,
    enabled: Boolean = true,
    pendingReview: JSONObject? = null
  ) {
    val items = JSONArray(ids.map { JSONObject().put("id", it).put("title", "Title $it").put("content", "Content $it") })
    val feed = JSONObject().put("token", token).put("enabled", enabled).put("items", items).put("read", JSONArray(read))
    feedFile.writeText(feed.putOpt("pendingReview", pendingReview).toString())
  }

  /**
   * put mutates extra, so callers pass a fresh object. The result is configure's string, such as a
   * permission state or "invalid_configuration".
   */
  fun configure(userId: String = "u1", extra: JSONObject = JSONObject(), apiBaseUrl: String = server.baseUrl): String {
    return configureNativeNotificationSessionByJs(
      extra.put("userId", userId).put("token", TOKEN).put("apiBaseUrl", apiBaseUrl).toString()
    )
  }

  fun grant() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

  /** Runs the worker on this thread; WorkManager's own runs retry while this holds the lock. */
  fun runWorker(): Worker.Result {
    notificationWorkerExecutionLock.lock()
    try {
      return BackgroundNotificationWorker(context, WorkerParameters()).doWork()
    } finally {
      notificationWorkerExecutionLock.unlock()
    }
  }

  fun prefs(): SharedPreferences = NativeNotificationState.prefs(context)

  /** The notifications in the shade, by the item id in their title ("Title a" is item a). */
  fun shown(): Map<String, Notification> {
    return context.getSystemService(NotificationManager::class.java).activeNotifications.associate {
      // Strips the "Title " prefix that writeFeed gives every title. Two notifications with the
      // same title would collapse into one key.
      it.notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().removePrefix("Title ") to it.notification
    }
  }

  fun awaitTrue(condition: () -> Boolean) {
    // Polls every 20 ms for up to 10 seconds; check throws IllegalStateException "Timed out" when
    // time runs out.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out" }
      Thread.sleep(20)
    }
  }

  companion object {
    /**
     * Both written into the feed and sent by configure, so the server accepts the session until a
     * test writes another token.
     */
    const val TOKEN = "secret-token"
  }
}
