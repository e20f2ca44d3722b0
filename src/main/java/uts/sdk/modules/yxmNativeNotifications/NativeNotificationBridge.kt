/*
 * Implements the Android side of background notifications: it stores a user session and polling
 * policy in shared preferences, schedules WorkManager jobs, and keeps badge and
 * active-notification bookkeeping. Every entry point first fetches the app context from UTSAndroid
 * and, when it is missing, returns quietly, returns "unavailable", or returns an empty string.
 * Methods that change session or badge state hold NativeNotificationState.lock so configuration,
 * cancellation and badge updates do not interleave. configureSession must succeed first: it saves
 * the token that pollNow and markForeground require and writes the urgent window that
 * startUrgentPolling reads.
 */
package uts.sdk.modules.yxmNativeNotifications

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import io.dcloud.uts.UTSAndroid

import java.util.concurrent.TimeUnit

import org.json.JSONObject

object NativeNotificationBridge {
	@JvmStatic
	fun configureSession(configurationJson: String): String {
		// With no context this returns before taking the lock; every later failure becomes a
		// status string rather than an exception.
		val context = UTSAndroid.getAppContext() ?: return "unavailable"
		synchronized(NativeNotificationState.lock) {
			try {
				ensureChannel(context)
				val configuration = JSONObject(configurationJson)
				// getString throws on a missing key, which the catch below turns into
				// "invalid_configuration".
				val userId = configuration.getString("userId")
				val token = configuration.getString("token")
				val apiBaseUrl = configuration.getString("apiBaseUrl").trimEnd('/')
				if (!isAllowedApiBaseUrl(context, apiBaseUrl) || userId.isBlank() || token.isBlank()) {
					return "invalid_configuration"
				}
				val preferences = NativeNotificationState.prefs(context)
				val previousUserId = preferences.getString(PreferenceKeys.USER_ID, null)
				// Switching to a different user wipes the old badge and session state before the
				// new token is saved; a first configure, with no stored user, skips this.
				if (previousUserId != null && previousUserId != userId) {
					clearBadgeState(context)
					clearSessionState(context)
				}
				if (!BackgroundTokenStore.save(context, token)) return "token_storage_failed"

				val policy = configuration.optJSONObject("policy") ?: JSONObject()
				// Every successful configure bumps the generation by one, for example 4 to 5.
				val nextGeneration = preferences.getLong(PreferenceKeys.GENERATION, 0L) + 1L
				// Policy values get defaults and floors: a baselineIntervalMinutes of 10 becomes
				// 15 and a missing one becomes 45. Fifteen minutes is also WorkManager's minimum
				// periodic interval.
				val baseline = policy.optLong("baselineIntervalMinutes", 45L).coerceAtLeast(15L)
				val urgent = policy.optLong("urgentIntervalMinutes", 15L).coerceAtLeast(15L)
				val urgentWindowHours = policy.optLong("urgentWindowHours", 6L).coerceAtLeast(1L)
				val inactivityDays = policy.optLong("inactivityStopDays", 30L).coerceAtLeast(1L)
				val editor = preferences.edit()
					.putString(PreferenceKeys.USER_ID, userId)
					.putString(PreferenceKeys.API_BASE_URL, apiBaseUrl)
					.putLong(PreferenceKeys.GENERATION, nextGeneration)
					.putLong(PreferenceKeys.LAST_FOREGROUND_AT, System.currentTimeMillis())
					.putLong(PreferenceKeys.BASELINE_MINUTES, baseline)
					.putLong(PreferenceKeys.URGENT_MINUTES, urgent)
					.putLong(PreferenceKeys.URGENT_WINDOW_HOURS, urgentWindowHours)
					.putLong(PreferenceKeys.INACTIVITY_DAYS, inactivityDays)
				// An existing cursor is kept across reconfigures; only when none is stored is
				// initialCursor used, with a JSON null stored as an empty string.
				if (!preferences.contains(PreferenceKeys.CURSOR)) {
					editor.putString(PreferenceKeys.CURSOR, if (configuration.isNull("initialCursor")) "" else configuration.optString("initialCursor", ""))
				}
				val pendingReview = configuration.optJSONObject("pendingReview")
				val latestSubmittedAt = pendingReview?.optString("latestSubmittedAt", "") ?: ""
				val pendingCount = pendingReview?.optInt("count", 0) ?: 0
				val now = System.currentTimeMillis()
				val storedUrgentUntil = preferences.getLong(PreferenceKeys.URGENT_UNTIL, 0L)
				// An expired urgent deadline is dropped. A pending review extends it: if the
				// review was submitted 1h ago with a 6h window, urgentUntil becomes submission
				// plus 6h, which is 5h from now, unless the stored value is later.
				var urgentUntil = if (storedUrgentUntil > now) storedUrgentUntil else 0L
				if (pendingCount > 0 && latestSubmittedAt.isNotBlank()) {
					val submittedAt = parseIsoTimestamp(latestSubmittedAt)
					val submittedWindowEnd = submittedAt + TimeUnit.HOURS.toMillis(urgentWindowHours)
					if (submittedWindowEnd > now) {
						urgentUntil = maxOf(urgentUntil, submittedWindowEnd)
					}
				}
				editor.putLong(PreferenceKeys.URGENT_UNTIL, urgentUntil)
				editor.apply()

				// Settings are applied before this point, so scheduling sees the new values.
				// Without permission, any periodic job is cancelled and its recorded interval
				// forgotten.
				if (getPermissionState(context) == "granted") {
					schedulePeriodic(context)
				} else {
					WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
					preferences.edit().remove(PreferenceKeys.SCHEDULED_INTERVAL_MINUTES).apply()
				}
				return getPermissionState(context)
			} catch (_: Exception) {
				return "invalid_configuration"
			}
		}
	}

	@JvmStatic
	fun requestNotificationPermission(): String {
		val context = UTSAndroid.getAppContext() ?: return "unavailable"
		val state = getPermissionState(context)
		// Below API 33 no runtime request exists, so the current state is returned unchanged; an
		// already-decided state is also returned as is.
		if (state != "not_requested" || Build.VERSION.SDK_INT < 33) return state
		val activity = UTSAndroid.getUniActivity() ?: return state
		ensureChannel(context)
		NativeNotificationState.prefs(context).edit()
			.putBoolean(PreferenceKeys.PERMISSION_REQUESTED, true)
			.apply()
		// The dialog result is not awaited, so callers get "requested" and must query the state
		// again later.
		activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9134)
		return "requested"
	}

	@JvmStatic
	fun getPermissionState(): String {
		val context = UTSAndroid.getAppContext() ?: return "unavailable"
		return getPermissionState(context)
	}

	@JvmStatic
	fun openNotificationSettings() {
		val context = UTSAndroid.getAppContext() ?: return
		val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		context.startActivity(intent)
	}

	@JvmStatic
	fun markForeground() {
		val context = UTSAndroid.getAppContext() ?: return
		NativeNotificationState.prefs(context).edit()
			.putLong(PreferenceKeys.LAST_FOREGROUND_AT, System.currentTimeMillis())
			.apply()
		if (BackgroundTokenStore.read(context) != null && getPermissionState(context) == "granted") {
			schedulePeriodic(context)
		}
	}

	@JvmStatic
	fun markBackground() {
		if (UTSAndroid.getAppContext() == null) return
		// pollNow repeats the token and permission checks, so this only enqueues work for a
		// configured, permitted session.
		pollNow("app-background")
	}

	@JvmStatic
	fun pollNow(reason: String) {
		val context = UTSAndroid.getAppContext() ?: return
		// No work is enqueued without a stored token and granted permission.
		if (BackgroundTokenStore.read(context) == null || getPermissionState(context) != "granted") return
		val request = OneTimeWorkRequest.Builder(BackgroundNotificationWorker::class.java)
			.setConstraints(networkConstraints())
			.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
			.addTag("yxm-notification-$reason")
			.build()
		// All immediate polls share one unique name. KEEP drops a new request while one is
		// pending, while "continuation" chains after the current work instead.
		val policy = if (reason == "continuation") ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP
		WorkManager.getInstance(context).enqueueUniqueWork(
			IMMEDIATE_WORK_NAME,
			policy,
			request
		)
	}

	@JvmStatic
	fun startUrgentPolling(submittedAt: String) {
		val context = UTSAndroid.getAppContext() ?: return
		// A non-positive parse result starts the window now. The window length falls back to 6
		// hours if no session ever stored one.
		val submittedTime = parseIsoTimestamp(submittedAt)
		val now = System.currentTimeMillis()
		val windowStart = if (submittedTime > 0) submittedTime else now
		val preferences = NativeNotificationState.prefs(context)
		val windowHours = preferences.getLong(PreferenceKeys.URGENT_WINDOW_HOURS, 6L)
		preferences.edit()
			.putLong(PreferenceKeys.URGENT_UNTIL, windowStart + TimeUnit.HOURS.toMillis(windowHours))
			.apply()
		schedulePeriodic(context)
		pollNow("urgent-submission")
	}

	@JvmStatic
	fun cancelSession() {
		val context = UTSAndroid.getAppContext() ?: return
		synchronized(NativeNotificationState.lock) {
			clearBadgeState(context)
			clearSessionState(context)
		}
	}

	@JvmStatic
	fun forgetNotifications(notificationIdsJson: String) {
		val context = UTSAndroid.getAppContext() ?: return
		val notificationIds = parseStringSet(notificationIdsJson)
		if (notificationIds.isEmpty()) return
		synchronized(NativeNotificationState.lock) {
			val removedCount = NativeNotificationState.getActive(context)
				.count { activeNotification -> notificationIds.contains(activeNotification.notificationId) }
			resetTrackedBadgeNumbers(context, notificationIds)
			NativeNotificationState.removeActive(context, notificationIds)
			// Tracked badge numbers and active entries are still cleared even when none matched
			// the unread count.
			if (removedCount <= 0) return
			val preferences = NativeNotificationState.prefs(context)
			// The unread count drops by the number of matched entries, floored at zero: 5 with 2
			// removed gives 3, and 1 with 3 removed gives 0.
			val next = (preferences.getInt(PreferenceKeys.LAST_UNREAD_COUNT, 0) - removedCount).coerceAtLeast(0)
			if (getPermissionState(context) == "granted") {
				refreshBadgeRepresentation(context, next)
			} else {
				preferences.edit().putInt(PreferenceKeys.LAST_UNREAD_COUNT, next).apply()
			}
		}
	}

	@JvmStatic
	fun clearBadgeState() {
		val context = UTSAndroid.getAppContext() ?: return
		synchronized(NativeNotificationState.lock) {
			clearBadgeState(context)
		}
	}

	@JvmStatic
	fun refreshBadgeCount(unreadCount: Int) {
		val context = UTSAndroid.getAppContext() ?: return
		synchronized(NativeNotificationState.lock) {
			val normalized = unreadCount.coerceAtLeast(0)
			// Zero or negative clears badge state. A positive count without permission changes
			// nothing.
			if (normalized <= 0) {
				clearBadgeState(context)
			} else if (getPermissionState(context) == "granted") {
				refreshBadgeRepresentation(context, normalized)
			}
		}
	}

	@JvmStatic
	fun consumeNotificationOpenId(): String {
		val context = UTSAndroid.getAppContext() ?: return ""
		val preferences = NativeNotificationState.prefs(context)
		// A pending open stored in preferences takes precedence over launch-intent extras and is
		// removed once read, so it is returned only once.
		val pendingOpenId = (preferences.getString(PreferenceKeys.PENDING_OPEN_NOTIFICATION_ID, "") ?: "").trim()
		val pendingUserId = (preferences.getString(PreferenceKeys.PENDING_OPEN_NOTIFICATION_USER_ID, "") ?: "").trim()
		val pendingSnapshot = (preferences.getString(PreferenceKeys.PENDING_OPEN_NOTIFICATION_SNAPSHOT, "") ?: "").trim()
		if (pendingOpenId.isNotEmpty()) {
			preferences.edit()
				.remove(PreferenceKeys.PENDING_OPEN_NOTIFICATION_ID)
				.remove(PreferenceKeys.PENDING_OPEN_NOTIFICATION_USER_ID)
				.remove(PreferenceKeys.PENDING_OPEN_NOTIFICATION_SNAPSHOT)
				.apply()
			return notificationOpenPayload(pendingOpenId, pendingUserId, pendingSnapshot)
		}

		// Fall back to the extras of the intent that launched the activity
		val activity = UTSAndroid.getUniActivity() ?: return ""
		val intentOpenId = activity.intent?.getStringExtra("yxm_notification_id")?.trim() ?: ""
		val intentUserId = activity.intent?.getStringExtra("yxm_notification_user_id")?.trim() ?: ""
		val intentSnapshot = activity.intent?.getStringExtra("yxm_notification_snapshot")?.trim() ?: ""
		// Extras are removed only when an id was present, so a repeated call yields the empty-id
		// payload.
		if (intentOpenId.isNotEmpty()) {
			activity.intent?.removeExtra("yxm_notification_id")
			activity.intent?.removeExtra("yxm_notification_user_id")
			activity.intent?.removeExtra("yxm_notification_snapshot")
		}
		return notificationOpenPayload(intentOpenId, intentUserId, intentSnapshot)
	}
}
