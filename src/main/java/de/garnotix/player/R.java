package de.garnotix.player;

/**
 * This class was automatically generated from the
 * resource data.  It should not be modified by hand.
 */

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int tv_banner = 2131230910;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int error_no_internet = 2131755044;
        public static int loading = 2131755097;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820549;
        public static int PlayerTheme = 2131820748;
    }
}
