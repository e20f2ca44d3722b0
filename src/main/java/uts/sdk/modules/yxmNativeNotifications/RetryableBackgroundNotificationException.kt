package uts.sdk.modules.yxmNativeNotifications

import java.io.IOException

// 可重试的后台通知错误。
internal class RetryableBackgroundNotificationException : IOException()
