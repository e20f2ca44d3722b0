/*
 * Runs a background sync that pages through a notification feed and posts new items. doWork allows
 * only one run at a time through a shared lock. doSerializedWork then reads the session under
 * NativeNotificationState.lock into a snapshot, fetches pages outside that lock, and takes the
 * lock again to apply the results only if the session is still current. Inactivity or missing
 * permission cancels the periodic work. Auth or session errors clear the session, and an
 * IOException makes WorkManager retry.
 */
package uts.sdk.modules.yxmNativeNotifications

import android.content.Context
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit

class BackgroundNotificationWorker(appContext: Context, workerParams: WorkerParameters) :
  Worker(appContext, workerParams) {

  override fun doWork(): Result {
    // Only one run at a time; a concurrent run is retried later.
    if (!notificationWorkerExecutionLock.tryLock()) {
      return Result.retry()
    }
    try {
      return doSerializedWork()
    } finally {
      notificationWorkerExecutionLock.unlock()
    }
  }

  private fun doSerializedWork(): Result {
    if (isStopped) return Result.success()
    val context = applicationContext
    val prefs = NativeNotificationState.prefs(context)
    // A missing user id, token or base URL ends the run as success, so WorkManager does not retry
    // a session that no longer exists.
    val snapshot = synchronized(NativeNotificationState.lock) {
      val userId = prefs.getString(PreferenceKeys.USER_ID, null) ?: return Result.success()
      val token = BackgroundTokenStore.read(context) ?: return Result.success()
      val apiBaseUrl = prefs.getString(PreferenceKeys.API_BASE_URL, null) ?: return Result.success()
      val lastForegroundAt = prefs.getLong(PreferenceKeys.LAST_FOREGROUND_AT, 0L)
      val inactivityDays = prefs.getLong(PreferenceKeys.INACTIVITY_DAYS, 30L)
      // A foreground time of zero, or one older than inactivity_days, stops the periodic work.
      // With the default of 30, a last foreground 31 days ago exceeds TimeUnit.DAYS.toMillis(30)
      // and cancels it.
      if (lastForegroundAt <= 0L ||
        System.currentTimeMillis() - lastForegroundAt > TimeUnit.DAYS.toMillis(inactivityDays)
      ) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
        return Result.success()
      }
      if (getPermissionState(context) != "granted") {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
        return Result.success()
      }
      val generation = prefs.getLong(PreferenceKeys.GENERATION, 0L)
      val cursor = normalizeFeedCursor(prefs.getString(PreferenceKeys.CURSOR, null))
      // The network loop below reads only these frozen values, never live prefs, so a concurrent
      // logout cannot mix two sessions in one run.
      WorkerSessionSnapshot(
        generation = generation,
        userId = userId,
        token = token,
        apiBaseUrl = apiBaseUrl,
        cursor = cursor,
        activeNotificationIds = NativeNotificationState.getActive(context).map { it.notificationId },
        includePendingReview = prefs.getLong(PreferenceKeys.URGENT_UNTIL, 0L) > System.currentTimeMillis()
      )
    }

    // The cursor advances page by page and items accumulate across all fetched pages.
    var cursor = snapshot.cursor
    var result: SyncPage? = null
    var pages = 0
    val items = mutableListOf<FeedItem>()

    return try {
      while (!isStopped) {
        val page = syncPage(
          context,
          snapshot.apiBaseUrl,
          snapshot.token,
          cursor,
          snapshot.activeNotificationIds,
          snapshot.includePendingReview
        )
        if (!page.enabled) {
          clearSessionIfCurrent(context, snapshot)
          return Result.success()
        }
        result = page
        items += page.items
        cursor = page.nextCursor
        pages += 1
        // A run fetches at most ten pages. If the tenth page still reports hasMore, a continuation
        // poll follows below.
        if (!page.hasMore || pages >= 10) break
      }

      // result is null only when the worker was stopped before the first page.
      val finalResult = result ?: return Result.success()
      if (isStopped) return Result.success()
      synchronized(NativeNotificationState.lock) {
        // The session may have changed during the network calls. Stale results are dropped without
        // touching any state.
        if (isStopped || !isCurrentWorkerSession(context, snapshot)) {
          return Result.success()
        }
        reconcileActiveNotifications(context, finalResult.stillUnreadActiveIds)
        updateUrgentState(context, finalResult)
        // Items from every page are deduplicated by id and posted only when the final page reports
        // unread items.
        if (finalResult.unreadCount > 0) {
          items
            .distinctBy { it.id }
            .forEach { item ->
              postNotification(context, item, finalResult.unreadCount, snapshot.userId)
            }
        }
        // A null final cursor is stored as an empty string.
        prefs.edit().putString(PreferenceKeys.CURSOR, cursor ?: "").apply()
        refreshBadgeRepresentation(context, finalResult.unreadCount)
        schedulePeriodic(context)
      }
      // pollNow runs after the state lock is released.
      if (finalResult.hasMore) {
        NativeNotificationBridge.pollNow("continuation")
      }
      Result.success()
    } catch (e: UnauthorizedBackgroundNotificationException) {
      clearSessionIfCurrent(context, snapshot)
      Result.success()
    } catch (e: InvalidBackgroundNotificationSessionException) {
      clearSessionIfCurrent(context, snapshot)
      Result.success()
    } catch (e: IOException) {
      Result.retry()
    } catch (e: Exception) {
      Result.success()
    }
  }
}
