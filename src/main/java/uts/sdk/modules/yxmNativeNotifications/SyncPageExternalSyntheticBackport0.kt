package uts.sdk.modules.yxmNativeNotifications
