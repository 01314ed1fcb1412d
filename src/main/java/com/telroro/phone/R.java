package com.telroro.phone;

public final class R {
    private R() {}

    public static final class color {
        public static int tfn888_blue = 2130837519;
        public static int tfn888_cyan = 2130837520;
        public static int tfn888_orange = 2130837521;

        private color() {}
    }

    public static final class drawable {
        public static int login_call_center = 2130968597;
        public static int tfn888_logo = 2130968610;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361792;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {}
    }
}
