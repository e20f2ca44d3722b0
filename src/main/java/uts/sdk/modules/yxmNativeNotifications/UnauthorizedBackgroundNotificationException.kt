package uts.sdk.modules.yxmNativeNotifications

// 后台通知会话未授权。
internal class UnauthorizedBackgroundNotificationException : Exception()
