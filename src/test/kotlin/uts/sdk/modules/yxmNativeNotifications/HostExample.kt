/*
 * Runs the module end to end under Robolectric as a demo. A local feed server serves the file
 * named by the feed system property, a key store provider is installed, the host launcher activity
 * is set up, and the JS-facing functions are then called in the order a page would call them.
 * After configure, a permission request and a grant, a manual poll runs the worker in the
 * background. The demo waits for that run, prints each posted notification and replays a tap on
 * the first one to print the open payload. It prints to standard out and asserts nothing.
 */
package uts.sdk.modules.yxmNativeNotifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import io.dcloud.uts.HostLauncherActivity
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.AndroidKeyStoreProvider
import stubs.feed.FeedServer

/**
 * The start: does the host's part, then calls the module as the page's script would.
 * Run with `mvn test -Dtest=HostExample -Dfeed=stubs/sample-feed.json`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    // Fails with this message when no feed property is given.
    val feed = File(requireNotNull(System.getProperty("feed")) { "Give the feed file with -Dfeed=<feed json>" })
    val server = FeedServer(feed).start()
    // Installed before configure stores the token.
    AndroidKeyStoreProvider.install()
    Robolectric.buildActivity(HostLauncherActivity::class.java).setup()
    val application = RuntimeEnvironment.getApplication()

    // The token comes from the feed file, so the server accepts the session.
    val configuration = JSONObject().put("userId", "demo-user").put("token", JSONObject(feed.readText()).getString("token"))
      .put("apiBaseUrl", server.baseUrl)
    println("configure: " + configureNativeNotificationSessionByJs(configuration.toString()))
    println("request permission: " + requestNativeNotificationPermissionByJs())
    // The grant is made through the Robolectric shadow, as a user accepting the dialog would.
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    println("permission once the user grants it: " + getNativeNotificationPermissionStateByJs())
    pollNativeNotificationsNowByJs("manual")

    val prefs = NativeNotificationState.prefs(application)
    // Waits up to 20 seconds, stopping once a cursor is stored and no worker holds the execution
    // lock, that is, once the poll has finished.
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline &&
      (prefs.getString(PreferenceKeys.CURSOR, "").isNullOrEmpty() || notificationWorkerExecutionLock.isLocked)) {
      Thread.sleep(50)
    }
    // Shade entries by id, joined to the tracked list, so only the module's tracked notifications
    // are printed.
    val shade = application.getSystemService(NotificationManager::class.java).activeNotifications.associateBy { it.id }
    val posted = NativeNotificationState.getActive(application).mapNotNull { shade[it.androidId]?.notification }
    for (notification in posted) {
      val extras = notification.extras
      println("posted: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)} | number ${notification.number}")
    }
    posted.firstOrNull()?.let { first ->
      Robolectric.buildActivity(NotificationOpenActivity::class.java, shadowOf(first.contentIntent).savedIntent).create()
      println("tapped: " + consumeNativeNotificationOpenIdByJs())
    }
    server.stop()
  }
}
