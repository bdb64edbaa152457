package com.landerix.agent;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f030000;
    }

    public static final class id {
        private id() {}
        public static int webView = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 0x7f010000;
        public static int ic_launcher_fg = 0x7f010001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f050000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f060000;
    }
}
