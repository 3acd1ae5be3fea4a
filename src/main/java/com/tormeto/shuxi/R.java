package com.tormeto.shuxi;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0c0004;

        private string() {}
    }

    public static final class drawable {
        public static int brand_mark = 0x7f050001;
        public static int ic_nav_account = 0x7f050059;
        public static int ic_nav_history = 0x7f05005a;
        public static int ic_nav_parse = 0x7f05005b;
        public static int ic_nav_platforms = 0x7f05005c;
        public static int ic_nav_tools = 0x7f05005d;
        public static int ic_stat_download = 0x7f05005e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;

        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f03000b;

        private color() {}
    }

    public static final class style {
        public static int Theme_Shuxi = 0x7f0d002f;

        private style() {}
    }
}
