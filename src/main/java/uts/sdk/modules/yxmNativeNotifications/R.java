package uts.sdk.modules.yxmNativeNotifications;

public final class R {
    private R() {}

    public static final class drawable {
        public static int yxm_ic_notification = 0x7f07010c;

        private drawable() {}
    }
}
