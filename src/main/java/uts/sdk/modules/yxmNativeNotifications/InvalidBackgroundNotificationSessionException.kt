/*
 * Exception type with no message or fields, visible only inside this module.
 */
package uts.sdk.modules.yxmNativeNotifications

internal class InvalidBackgroundNotificationSessionException : Exception();
