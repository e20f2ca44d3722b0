/*
 * Exercises the JS-facing session and scheduling entry points with the host in place. The tests
 * cover configure storing a session and an encrypted token or refusing bad input, switching users,
 * the permission request flow, the settings shortcut, the foreground and urgent polling intervals,
 * an immediate poll gated by the permission, and cancel. Where configure or scheduling can start
 * WorkManager runs, the test holds notificationWorkerExecutionLock so those runs cannot change
 * state during the assertions.
 */
package uts.sdk.modules.yxmNativeNotifications

import android.Manifest
import android.provider.Settings
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SessionJobsTest : NotificationHostTestBase() {
  @Test
  fun configureStoresSessionAndEncryptedToken() {
    // The trailing slash should be stripped before the URL is stored.
    val json = JSONObject().put("userId", "u1").put("token", TOKEN).put("apiBaseUrl", server.baseUrl + "/")

    // The permission was never requested, so configure reports not_requested.
    assertEquals("not_requested", configureNativeNotificationSessionByJs(json.toString()))
    assertEquals("u1", prefs().getString(PreferenceKeys.USER_ID, null))
    assertEquals(server.baseUrl, prefs().getString(PreferenceKeys.API_BASE_URL, null))
    assertEquals(TOKEN, BackgroundTokenStore.read(context))
    // The raw token never sits in prefs under TOKEN.
    assertNotEquals(TOKEN, prefs().getString(PreferenceKeys.TOKEN, null))
  }

  @Test
  fun configureRefusesMissingTokenOrUnsupportedUrl() {
    val missingToken = JSONObject().put("userId", "u1").put("apiBaseUrl", server.baseUrl)
    val ftp = JSONObject().put("userId", "u1").put("token", TOKEN).put("apiBaseUrl", "ftp://x")

    // Either fault yields "invalid_configuration", and no user id is stored.
    assertEquals("invalid_configuration", configureNativeNotificationSessionByJs(missingToken.toString()))
    assertEquals("invalid_configuration", configureNativeNotificationSessionByJs(ftp.toString()))
    assertNull(prefs().getString(PreferenceKeys.USER_ID, null))
  }

  @Test
  fun configuringAnotherUserClearsTheFirstSessionAndBadge() {
    grant()
    configure("u1")
    runWorker()
    assertEquals(2, shown().size)

    notificationWorkerExecutionLock.withLock {
      // Configuring u2 with an initial cursor of "1" cancels u1's notifications, zeroes the stored
      // count and stores u2 with that cursor.
      assertEquals("granted", configure("u2", JSONObject().put("initialCursor", "1")))
      assertTrue(shown().isEmpty())
      assertEquals(0, prefs().getInt(PreferenceKeys.LAST_UNREAD_COUNT, -1))
      assertEquals("1", prefs().getString(PreferenceKeys.CURSOR, null))
      assertEquals("u2", prefs().getString(PreferenceKeys.USER_ID, null))
    }
  }

  @Test
  fun permissionIsRequestedThenGranted() {
    assertEquals("not_requested", getNativeNotificationPermissionStateByJs())

    // The request goes to the launcher for POST_NOTIFICATIONS. Afterwards the state is denied,
    // because the request is recorded but nothing was granted.
    assertEquals("requested", requestNativeNotificationPermissionByJs())
    assertArrayEquals(
      arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      shadowOf(launcher).lastRequestedPermission.requestedPermissions
    )
    assertEquals("denied", getNativeNotificationPermissionStateByJs())

    grant()
    assertEquals("granted", getNativeNotificationPermissionStateByJs())
  }

  @Test
  fun settingsOpenTheAppsNotificationSettings() {
    openNativeNotificationSettingsByJs()

    val intent = shadowOf(context).nextStartedActivity
    // Opens this package's notification settings screen.
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
    assertEquals(context.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun foregroundSchedulesBaselineAndUrgentPollingSwitchesInterval() {
    configure()
    grant()
    notificationWorkerExecutionLock.withLock {
      // Foreground polling is scheduled at the 45-minute baseline.
      markNativeNotificationForegroundByJs()
      assertEquals(45L, prefs().getLong(PreferenceKeys.SCHEDULED_INTERVAL_MINUTES, 0L))

      val submittedAt = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)
      // A review submitted one hour ago sets the deadline to submittedAt+6h under the default
      // window and switches to the 15-minute interval.
      startNativeNotificationUrgentPollingByJs(Instant.ofEpochMilli(submittedAt).toString())
      assertEquals(submittedAt + TimeUnit.HOURS.toMillis(6), prefs().getLong(PreferenceKeys.URGENT_UNTIL, 0L))
      assertEquals(15L, prefs().getLong(PreferenceKeys.SCHEDULED_INTERVAL_MINUTES, 0L))
    }
  }

  @Test
  fun pollNowRunsTheWorkerOnlyWithPermission() {
    configure()
    // Without the permission the poll fetches nothing. The pause leaves time for any run, and the
    // cursor stays "".
    pollNativeNotificationsNowByJs("manual")
    Thread.sleep(300)
    assertEquals("", prefs().getString(PreferenceKeys.CURSOR, null))

    grant()
    pollNativeNotificationsNowByJs("manual")
    // With the permission granted, the poll posts a and b.
    awaitTrue { shown().size == 2 }
  }

  @Test
  fun cancelForgetsTokenAndSession() {
    grant()
    configure()
    runWorker()

    cancelNativeNotificationSessionByJs()

    assertNull(BackgroundTokenStore.read(context))
    for (key in listOf(PreferenceKeys.TOKEN, PreferenceKeys.USER_ID, PreferenceKeys.API_BASE_URL, PreferenceKeys.CURSOR,
      PreferenceKeys.SCHEDULED_INTERVAL_MINUTES)) {
      // Each session key is removed, not merely emptied.
      assertTrue(key, !prefs().contains(key))
    }
    assertTrue(shown().isEmpty())
    // The generation stays at 1 from the single configure, so the next configure still counts up
    // from it.
    assertEquals(1L, prefs().getLong(PreferenceKeys.GENERATION, 0L))
  }
}
