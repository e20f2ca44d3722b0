/*
 * Exposes the native notification bridge to the script layer as function-typed values plus ByJs
 * functions, each forwarding straight to the matching NativeNotificationBridge method. Strings
 * pass through unchanged, including JSON payloads and the status strings the bridge returns, while
 * the badge count arrives as a Number. The wrappers add no logic, so threading, locking and call
 * order all live in the bridge. Polling, foreground scheduling and urgent polling only take effect
 * after configureNativeNotificationSession has stored a token and permission is granted.
 */
package uts.sdk.modules.yxmNativeNotifications

val configureNativeNotificationSession: (String) -> String = {
	configurationJson -> NativeNotificationBridge.configureSession(configurationJson)
};

val requestNativeNotificationPermission: () -> String = {
	NativeNotificationBridge.requestNotificationPermission()
};

val getNativeNotificationPermissionState: () -> String = {
	NativeNotificationBridge.getPermissionState()
};

val openNativeNotificationSettings: () -> Unit = {
	NativeNotificationBridge.openNotificationSettings()
};

val markNativeNotificationForeground: () -> Unit = {
	NativeNotificationBridge.markForeground()
};

val markNativeNotificationBackground: () -> Unit = {
	NativeNotificationBridge.markBackground()
};

val pollNativeNotificationsNow: (String) -> Unit = {
	reason -> NativeNotificationBridge.pollNow(reason)
};

/**
 * toInt truncates, so 3.7 is forwarded as 3; negative values are clamped to zero by the bridge.
 */
val refreshNativeNotificationBadgeCount: (Number) -> Unit = {
	unreadCount -> NativeNotificationBridge.refreshBadgeCount(unreadCount.toInt())
};

val startNativeNotificationUrgentPolling: (String) -> Unit = {
	submittedAt -> NativeNotificationBridge.startUrgentPolling(submittedAt)
};

val cancelNativeNotificationSession: () -> Unit = {
	NativeNotificationBridge.cancelSession()
};

val forgetNativeNotifications: (String) -> Unit = {
	notificationIdsJson -> NativeNotificationBridge.forgetNotifications(notificationIdsJson)
};

val clearNativeNotificationBadgeState: () -> Unit = {
	NativeNotificationBridge.clearBadgeState()
};

val consumeNativeNotificationOpenId: () -> String = {
	NativeNotificationBridge.consumeNotificationOpenId()
};

/**
 * Each ByJs function just invokes the function value of the same name and returns its result.
 */
fun configureNativeNotificationSessionByJs(configurationJson: String): String {
	return configureNativeNotificationSession(configurationJson);
}

fun requestNativeNotificationPermissionByJs(): String {
	return requestNativeNotificationPermission();
}

fun getNativeNotificationPermissionStateByJs(): String {
	return getNativeNotificationPermissionState();
}

fun openNativeNotificationSettingsByJs(): Unit {
	openNativeNotificationSettings();
}

fun markNativeNotificationForegroundByJs(): Unit {
	markNativeNotificationForeground();
}

fun markNativeNotificationBackgroundByJs(): Unit {
	markNativeNotificationBackground();
}

fun pollNativeNotificationsNowByJs(reason: String): Unit {
	pollNativeNotificationsNow(reason);
}

fun refreshNativeNotificationBadgeCountByJs(unreadCount: Number): Unit {
	refreshNativeNotificationBadgeCount(unreadCount);
}

fun startNativeNotificationUrgentPollingByJs(submittedAt: String): Unit {
	startNativeNotificationUrgentPolling(submittedAt);
}

fun cancelNativeNotificationSessionByJs(): Unit {
	cancelNativeNotificationSession();
}

fun forgetNativeNotificationsByJs(notificationIdsJson: String): Unit {
	forgetNativeNotifications(notificationIdsJson);
}

fun clearNativeNotificationBadgeStateByJs(): Unit {
	clearNativeNotificationBadgeState();
}

fun consumeNativeNotificationOpenIdByJs(): String {
	return consumeNativeNotificationOpenId();
}
