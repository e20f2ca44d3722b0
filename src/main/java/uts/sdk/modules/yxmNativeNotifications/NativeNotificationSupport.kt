/*
 * The module's shared functions: permission and channel, API base URL and timestamp checks,
 * WorkManager scheduling, the feed client the worker pages through, session checks, and the
 * posting, badge and tap bookkeeping of the shown notifications. Callers that change session or
 * badge state hold NativeNotificationState.lock; these functions do not take it themselves, except
 * clearSessionIfCurrent.
 */
package uts.sdk.modules.yxmNativeNotifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.security.NetworkSecurityPolicy

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.net.HttpURLConnection
import java.net.URL
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Channel every module notification posts to from API 26. ensureChannel creates it only when it is
 * absent, so an existing channel keeps the name and importance it was created with.
 */
private const val CHANNEL_ID = "yxm_background_notifications"
/**
 * Unique work name that schedulePeriodic enqueues under with KEEP or REPLACE. clearSessionState
 * cancels it together with the immediate one.
 */
internal const val PERIODIC_WORK_NAME = "yxm-background-notification-periodic"
internal const val IMMEDIATE_WORK_NAME = "yxm-background-notification-immediate"
/**
 * Applied separately to the connect and the read in syncPage, so one page can wait up to about 30
 * seconds before failing.
 */
private const val TIMEOUT_MILLIS = 15_000

/**
 * Groups 1 to 6 are the date and time fields, group 7 the optional fraction digits, and group 8
 * "Z" or a signed offset with or without a colon, such as "+02:00" or "+0200". Seconds and a zone
 * are required, so a bare local time does not match.
 */
private val ISO_TIMESTAMP = Regex("""(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})""")

/** Lets one BackgroundNotificationWorker run at a time. */
internal val notificationWorkerExecutionLock = ReentrantLock()

internal fun getPermissionState(context: Context): String {
  val manager = notificationManager(context)
  // Before API 24 there is no app-wide switch to query, so notifications count as enabled.
  val enabled = Build.VERSION.SDK_INT < 24 || manager.areNotificationsEnabled()
  // "granted" needs the app-wide switch and, from API 33, the runtime POST_NOTIFICATIONS
  // permission. Before 33 the switch alone decides.
  if (enabled && (Build.VERSION.SDK_INT < 33 ||
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
  ) {
    return "granted"
  }
  // From API 33, with the PERMISSION_REQUESTED flag unset, any state short of granted is reported
  // as not_requested, even a held permission with the switch off. Before 33, or once the flag is
  // set, it is denied.
  if (Build.VERSION.SDK_INT >= 33 &&
    !NativeNotificationState.prefs(context).getBoolean(PreferenceKeys.PERMISSION_REQUESTED, false)
  ) {
    return "not_requested"
  }
  return "denied"
}

internal fun ensureChannel(context: Context) {
  // Channels exist only from API 26; postNotification uses the channel-less builder below that.
  if (Build.VERSION.SDK_INT < 26) return
  val manager = notificationManager(context)
  if (manager.getNotificationChannel(CHANNEL_ID) != null) return
  // The channel is named after the application's label, read once at creation.
  val name = context.applicationInfo.loadLabel(context.packageManager)
  manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT))
}

/** An https URL with a host, or an http one where the platform permits cleartext to that host. */
internal fun isAllowedApiBaseUrl(context: Context, url: String): Boolean {
  val uri = Uri.parse(url)
  val host = uri.host
  if (host.isNullOrBlank()) return false
  return when (uri.scheme?.lowercase()) {
    "https" -> true
    "http" -> when {
      // From API 24 the network security policy is asked about this particular host.
      Build.VERSION.SDK_INT >= 24 -> NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(host)
      // API 23 only offers the app-wide cleartext flag, so the host plays no part there.
      Build.VERSION.SDK_INT >= 23 -> NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
      else -> true
    }
    else -> false
  }
}

/** ISO-8601 with "Z" or an offset and an optional fraction, as epoch milliseconds; 0 when unparseable. */
internal fun parseIsoTimestamp(text: String): Long {
  // matchEntire on the trimmed text tolerates surrounding spaces, but any other extra character
  // gives 0.
  val parts = ISO_TIMESTAMP.matchEntire(text.trim())?.groupValues ?: return 0L
  val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
  // Non-lenient, so an out-of-range field does not roll over into the next year. Month 13 in
  // "2026-13-16T08:00:00Z" instead makes timeInMillis throw, and the catch below returns 0.
  calendar.isLenient = false
  // clear() drops the current time, including its milliseconds, which the calendar carries from
  // construction.
  calendar.clear()
  // Calendar months are zero-based, hence the -1.
  calendar.set(parts[1].toInt(), parts[2].toInt() - 1, parts[3].toInt(), parts[4].toInt(), parts[5].toInt(), parts[6].toInt())
  // The fraction is padded and cut to three digits, truncating: ".25" becomes "25000", then 250
  // ms; ".1239" gives 123 ms; an absent fraction is "" and becomes "000", so 0.
  val millis = (parts[7] + "000").take(3).toLong()
  val offset = parts[8].takeIf { it != "Z" }?.let {
    // Hours come from characters 1 and 2 and minutes from the last two, which works with or
    // without the colon: "+02:00" and "+0200" both give 120 minutes.
    val minutes = it.substring(1, 3).toLong() * 60 + it.takeLast(2).toLong()
    // The sign applies to the whole offset, so "-05:30" gives -330 minutes.
    TimeUnit.MINUTES.toMillis(if (it[0] == '-') -minutes else minutes)
  } ?: 0L
  // Local reading minus offset is UTC: "10:00:00.25+02:00" gives 08:00:00.250Z.
  return try {
    calendar.timeInMillis + millis - offset
  } catch (_: IllegalArgumentException) {
    0L
  }
}

/** A JSON array of strings as a set of trimmed, non-blank ids; empty when the text is not such an array. */
internal fun parseStringSet(json: String): Set<String> {
  // JSONArray throws on text that is not an array, such as an object, and the result is then
  // empty.
  return try {
    idSet(JSONArray(json))
  } catch (_: Exception) {
    emptySet()
  }
}

/**
 * A missing field, passed as null by syncPage, yields the empty set.
 */
private fun idSet(array: JSONArray?): Set<String> {
  if (array == null) return emptySet()
  // The safe cast skips numbers and null, and duplicates collapse after trimming. For example, ["
  // a ", "", "b", 3, null] gives {a, b}.
  return (0 until array.length()).mapNotNull { (array.opt(it) as? String)?.trim()?.takeIf(String::isNotEmpty) }.toSet()
}

/**
 * Every enqueued poll waits for a connected network before it runs.
 */
internal fun networkConstraints(): Constraints {
  return Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
}

/** Polls at the urgent interval while the urgent deadline is ahead, else at the baseline interval. */
internal fun schedulePeriodic(context: Context) {
  val prefs = NativeNotificationState.prefs(context)
  // Urgent only while the stored deadline is strictly ahead. A missing deadline reads 0 and counts
  // as passed.
  val urgent = prefs.getLong(PreferenceKeys.URGENT_UNTIL, 0L) > System.currentTimeMillis()
  // Without configured values the intervals are 15 minutes urgent and 45 minutes baseline.
  val interval = if (urgent) prefs.getLong(PreferenceKeys.URGENT_MINUTES, 15L) else prefs.getLong(PreferenceKeys.BASELINE_MINUTES, 45L)
  // KEEP when the interval equals the last scheduled one, so repeated calls do not restart the
  // running period. Any change replaces the work, as does a SCHEDULED_INTERVAL_MINUTES removed by
  // clearSessionState.
  val policy = if (prefs.getLong(PreferenceKeys.SCHEDULED_INTERVAL_MINUTES, 0L) == interval) {
    ExistingPeriodicWorkPolicy.KEEP
  } else {
    ExistingPeriodicWorkPolicy.REPLACE
  }
  val request = PeriodicWorkRequest.Builder(BackgroundNotificationWorker::class.java, interval, TimeUnit.MINUTES)
    .setConstraints(networkConstraints())
    .build()
  WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, policy, request)
  // Recorded after enqueueing so the next call can compare. apply() writes in the background, but
  // the prefs object returns the new value at once.
  prefs.edit().putLong(PreferenceKeys.SCHEDULED_INTERVAL_MINUTES, interval).apply()
}

/** Forgets the token and the session; the generation stays so the next configure still counts up. */
internal fun clearSessionState(context: Context) {
  // The token is removed through its own store, not through the prefs edit below.
  BackgroundTokenStore.clear(context)
  // Tracked notifications and GENERATION stay. clearSessionIfCurrent clears badge state before
  // calling this.
  NativeNotificationState.prefs(context).edit()
    .remove(PreferenceKeys.USER_ID)
    .remove(PreferenceKeys.API_BASE_URL)
    .remove(PreferenceKeys.CURSOR)
    .remove(PreferenceKeys.URGENT_UNTIL)
    .remove(PreferenceKeys.SCHEDULED_INTERVAL_MINUTES)
    .remove(PreferenceKeys.PENDING_OPEN_NOTIFICATION_ID)
    .remove(PreferenceKeys.PENDING_OPEN_NOTIFICATION_USER_ID)
    .remove(PreferenceKeys.PENDING_OPEN_NOTIFICATION_SNAPSHOT)
    .apply()
  // Both unique works are cancelled so no periodic or pending immediate poll runs without a
  // session.
  val workManager = WorkManager.getInstance(context)
  workManager.cancelUniqueWork(PERIODIC_WORK_NAME)
  workManager.cancelUniqueWork(IMMEDIATE_WORK_NAME)
}

internal fun normalizeFeedCursor(value: String?): String? {
  // Empty or whitespace-only cursors become null, which syncPage sends as JSON null.
  return value?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Fetches one page of the feed. 401/403 throw UnauthorizedBackgroundNotificationException, 404/410
 * InvalidBackgroundNotificationSessionException, 408/429/5xx RetryableBackgroundNotificationException;
 * a network failure stays an IOException.
 */
internal fun syncPage(
  context: Context,
  apiBaseUrl: String,
  token: String,
  cursor: String?,
  activeNotificationIds: List<String>,
  includePendingReview: Boolean
): SyncPage {
  // apiBaseUrl is joined as is; the test shows configure storing it without a trailing slash.
  val connection = URL("$apiBaseUrl/notifications/background-sync").openConnection() as HttpURLConnection
  try {
    connection.requestMethod = "POST"
    connection.connectTimeout = TIMEOUT_MILLIS
    connection.readTimeout = TIMEOUT_MILLIS
    connection.doOutput = true
    connection.setRequestProperty("Authorization", "Bearer $token")
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    connection.setRequestProperty("Accept", "application/json")
    // Example body: {"cursor":null,"activeNotificationIds":["a","b"],"includePendingReview":true}.
    val body = JSONObject()
      .put("cursor", cursor ?: JSONObject.NULL)
      .put("activeNotificationIds", JSONArray(activeNotificationIds))
      .put("includePendingReview", includePendingReview)
    // The body must be written before responseCode, which sends the request and waits for the
    // reply.
    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    // Statuses not listed fall through. A 2xx reply is parsed, while any other status of 400 or
    // more makes inputStream throw an IOException.
    when (val status = connection.responseCode) {
      401, 403 -> throw UnauthorizedBackgroundNotificationException()
      404, 410 -> throw InvalidBackgroundNotificationSessionException()
      408, 429, in 500..599 -> throw RetryableBackgroundNotificationException()
    }
    // JSONObject throws JSONException when the reply is not an object.
    val json = JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    val items = json.optJSONArray("items") ?: JSONArray()
    // A pendingReview in the reply is ignored unless it was asked for.
    val pendingReview = if (includePendingReview) json.optJSONObject("pendingReview") else null
    // "enabled" is required, and getBoolean throws when it is missing. Items with a blank or
    // missing id are dropped, and a JSON-null or blank nextCursor becomes null. pendingCount is
    // null when pendingReview or its count is absent, which updateUrgentState reads as "leave the
    // deadline alone".
    return SyncPage(
      enabled = json.getBoolean("enabled"),
      items = (0 until items.length()).map { items.getJSONObject(it) }
        .filter { it.optString("id").isNotBlank() }
        .map { FeedItem(it.getString("id"), it.optString("title"), it.optString("content"), it.optString("navigationPayload")) },
      nextCursor = if (json.isNull("nextCursor")) null else normalizeFeedCursor(json.optString("nextCursor")),
      hasMore = json.optBoolean("hasMore", false),
      unreadCount = json.optInt("unreadCount", 0),
      stillUnreadActiveIds = idSet(json.optJSONArray("stillUnreadActiveIds")),
      pendingCount = pendingReview?.takeIf { it.has("count") }?.optInt("count"),
      latestPendingSubmittedAt = pendingReview?.optString("latestSubmittedAt", "")?.takeIf { it.isNotBlank() }
    )
  } finally {
    // In finally, so the connection is released on every exit, including the status exceptions.
    connection.disconnect()
  }
}

/** Whether the session the worker read is still the stored one, with its token. */
internal fun isCurrentWorkerSession(context: Context, snapshot: WorkerSessionSnapshot): Boolean {
  val prefs = NativeNotificationState.prefs(context)
  // A different generation or user id means the session was replaced after the snapshot was taken;
  // a missing token means it was cancelled.
  return prefs.getLong(PreferenceKeys.GENERATION, 0L) == snapshot.generation &&
    prefs.getString(PreferenceKeys.USER_ID, null) == snapshot.userId &&
    BackgroundTokenStore.read(context) != null
}

internal fun clearSessionIfCurrent(context: Context, snapshot: WorkerSessionSnapshot) {
  // The check and the clearing share one hold of the lock, so a configure that lands in between
  // cannot be wiped.
  synchronized(NativeNotificationState.lock) {
    if (isCurrentWorkerSession(context, snapshot)) {
      // Badge state goes first, because clearSessionState leaves tracked notifications in the
      // shade.
      clearBadgeState(context)
      clearSessionState(context)
    }
  }
}

/** Active notifications missing from stillUnreadIds were read elsewhere: they are cancelled and dropped. */
internal fun reconcileActiveNotifications(context: Context, stillUnreadIds: Set<String>) {
  // Example: with tracked a, b, d and e and stillUnreadIds {b, d, e}, only a is cancelled. An
  // empty set, as from a reply without the field, cancels every tracked notification.
  val readElsewhere = NativeNotificationState.getActive(context).filter { it.notificationId !in stillUnreadIds }
  if (readElsewhere.isEmpty()) return
  val manager = notificationManager(context)
  readElsewhere.forEach { manager.cancel(it.androidId) }
  NativeNotificationState.removeActive(context, readElsewhere.map { it.notificationId }.toSet())
}

/** A pending review extends the urgent deadline as configureSession does; none pending ends it. */
internal fun updateUrgentState(context: Context, page: SyncPage) {
  val pendingCount = page.pendingCount ?: return
  val prefs = NativeNotificationState.prefs(context)
  if (pendingCount <= 0) {
    // Writes 0 rather than removing the key, so the deadline reads as passed but stays present.
    prefs.edit().putLong(PreferenceKeys.URGENT_UNTIL, 0L).apply()
    return
  }
  val submittedAt = parseIsoTimestamp(page.latestPendingSubmittedAt ?: "")
  // A missing or unparseable submission time leaves the deadline untouched even though reviews are
  // pending.
  if (submittedAt <= 0L) return
  val now = System.currentTimeMillis()
  val storedUrgentUntil = prefs.getLong(PreferenceKeys.URGENT_UNTIL, 0L)
  // A stored deadline already past is dropped, so only a live one can be carried forward.
  var urgentUntil = if (storedUrgentUntil > now) storedUrgentUntil else 0L
  // The window defaults to 6 hours. Example: submitted one hour ago with a stored deadline of
  // submittedAt+5h, the max gives submittedAt+6h. A submission older than the window with no live
  // deadline writes 0. schedulePeriodic reads the result when it is next called.
  val submittedWindowEnd = submittedAt + TimeUnit.HOURS.toMillis(prefs.getLong(PreferenceKeys.URGENT_WINDOW_HOURS, 6L))
  if (submittedWindowEnd > now) {
    urgentUntil = maxOf(urgentUntil, submittedWindowEnd)
  }
  prefs.edit().putLong(PreferenceKeys.URGENT_UNTIL, urgentUntil).apply()
}

/** Posts the item; a tap opens NotificationOpenActivity and a dismiss reaches NotificationDismissReceiver. */
internal fun postNotification(context: Context, item: FeedItem, unreadCount: Int, userId: String) {
  // The id's hash is both the notify id and the PendingIntent request code. A repost of the same
  // item replaces its shade entry and intents, while different items keep separate PendingIntents,
  // since intents differing only in extras would otherwise match.
  val androidId = item.id.hashCode()
  // Passed as a string extra and handed back unchanged inside the open payload.
  val snapshot = JSONObject()
    .put("id", item.id)
    .put("title", item.title)
    .put("content", item.content)
    .put("navigationPayload", item.navigationPayload)
  val openIntent = Intent(context, NotificationOpenActivity::class.java)
    .putExtra("yxm_notification_id", item.id)
    .putExtra("yxm_notification_user_id", userId)
    .putExtra("yxm_notification_snapshot", snapshot.toString())
  val dismissIntent = Intent(context, NotificationDismissReceiver::class.java)
    .putExtra("notification_id", item.id)
  // FLAG_UPDATE_CURRENT refreshes the extras on a reused request code. FLAG_IMMUTABLE exists only
  // from API 23.
  val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
  val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context)
  // The item carries unreadCount as its number. Only-alert-once keeps renumber's reposts silent,
  // and auto-cancel removes the notification on tap.
  val notification = builder
    .setSmallIcon(R.drawable.yxm_ic_notification)
    .setContentTitle(item.title)
    .setContentText(item.content)
    .setNumber(unreadCount)
    .setAutoCancel(true)
    .setOnlyAlertOnce(true)
    .setContentIntent(PendingIntent.getActivity(context, androidId, openIntent, flags))
    .setDeleteIntent(PendingIntent.getBroadcast(context, androidId, dismissIntent, flags))
    .build()
  notificationManager(context).notify(androidId, notification)
  // Any earlier record of this item is replaced, so each id is tracked once and its fresh postedAt
  // makes it the newest.
  val active = NativeNotificationState.getActive(context)
  active.removeAll { it.notificationId == item.id }
  active.add(ActiveNotification(item.id, androidId, System.currentTimeMillis()))
  NativeNotificationState.saveActive(context, active)
}

/** Stores the unread count and shows it on the newest notification, or clears the badge state at 0. */
internal fun refreshBadgeRepresentation(context: Context, unreadCount: Int) {
  // Zero or a negative count cancels the tracked notifications instead of storing a number.
  if (unreadCount <= 0) {
    clearBadgeState(context)
  } else {
    NativeNotificationState.prefs(context).edit().putInt(PreferenceKeys.LAST_UNREAD_COUNT, unreadCount).apply()
    refreshActiveBadgeCount(context, unreadCount)
  }
}

/** The launcher badge sums the notifications' numbers: the newest shown one carries the count, the others 0. */
internal fun refreshActiveBadgeCount(context: Context, unreadCount: Int) {
  val shown = shownNotifications(context)
  // Tracked entries no longer in the shade get no number; before API 23 shown is empty, so none
  // do. Ties in postedAt keep list order, and lastOrNull takes the later one. Example: a posted
  // before b with count 2 gives b 2 and a 0.
  val active = NativeNotificationState.getActive(context).filter { shown.containsKey(it.androidId) }
  val newest = active.sortedBy { it.postedAt }.lastOrNull()
  active.forEach { renumber(context, it.androidId, shown.getValue(it.androidId), if (it == newest) unreadCount else 0) }
}

internal fun resetTrackedBadgeNumbers(context: Context, notificationIds: Set<String>) {
  val shown = shownNotifications(context)
  // Only ids both tracked and still shown drop to 0. The tracked list itself is left as it is.
  NativeNotificationState.getActive(context)
    .filter { it.notificationId in notificationIds }
    .forEach { entry -> shown[entry.androidId]?.let { renumber(context, entry.androidId, it, 0) } }
}

/** Cancels every tracked notification of the module and forgets the unread count. */
internal fun clearBadgeState(context: Context) {
  val manager = notificationManager(context)
  // Only tracked Android ids are cancelled.
  NativeNotificationState.getActive(context).forEach { manager.cancel(it.androidId) }
  NativeNotificationState.saveActive(context, mutableListOf())
  NativeNotificationState.prefs(context).edit().putInt(PreferenceKeys.LAST_UNREAD_COUNT, 0).apply()
}

internal fun notificationOpenPayload(notificationId: String, userId: String, snapshot: String): String {
  // The snapshot stays a JSON string inside the payload, so a reader parses it a second time.
  return JSONObject()
    .put("notificationId", notificationId)
    .put("userId", userId)
    .put("snapshot", snapshot)
    .toString()
}

/** Keeps a tapped notification for consumeNotificationOpenId; an intent without an id is ignored. */
internal fun persistPendingNotificationOpen(context: Context, intent: Intent) {
  val notificationId = intent.getStringExtra("yxm_notification_id")?.trim() ?: ""
  if (notificationId.isEmpty()) return
  // Overwrites any earlier pending open, so only the latest tap is kept. A missing user id or
  // snapshot is stored as "".
  NativeNotificationState.prefs(context).edit()
    .putString(PreferenceKeys.PENDING_OPEN_NOTIFICATION_ID, notificationId)
    .putString(PreferenceKeys.PENDING_OPEN_NOTIFICATION_USER_ID, intent.getStringExtra("yxm_notification_user_id")?.trim() ?: "")
    .putString(PreferenceKeys.PENDING_OPEN_NOTIFICATION_SNAPSHOT, intent.getStringExtra("yxm_notification_snapshot")?.trim() ?: "")
    .apply()
}

private fun notificationManager(context: Context): NotificationManager {
  return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

/** The module's notifications still in the shade, by Android id; unknown before API 23. */
private fun shownNotifications(context: Context): Map<Int, Notification> {
  if (Build.VERSION.SDK_INT < 23) return emptyMap()
  // getActiveNotifications lists only this app's notifications, keyed here by id alone.
  return notificationManager(context).activeNotifications.associate { it.id to it.notification }
}

private fun renumber(context: Context, androidId: Int, notification: Notification, number: Int) {
  // An unchanged number skips the repost.
  if (notification.number == number) return
  // The Notification taken from the shade is mutated and reposted under the same id, which updates
  // it in place.
  notification.number = number
  notificationManager(context).notify(androidId, notification)
}
