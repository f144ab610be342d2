package io.github.valvovel.escargot;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 2130903044;

        private color() {}
    }

    public static final class drawable {
        public static int splash = 2131034131;
        public static int splash_land = 2131034132;
        public static int splash_port = 2131034133;
        public static int splashscreen = 2131034134;
        public static int splashscreen_land = 2131034135;
        public static int splashscreen_port = 2131034136;

        private drawable() {}
    }

    public static final class mipmap {
        public static int icon = 2131296256;
        public static int icon_fg = 2131296257;
        public static int icon_round = 2131296258;

        private mipmap() {}
    }

    public static final class string {
        public static int system_libs_prefix = 2131361803;

        public static int fatal_error_msg = 2131361801;

        public static int bundle_local_qt_libs = 2131361793;

        public static int use_local_qt_libs = 2131361804;

        private string() {}
    }

    public static final class style {
        public static int splashScreenTheme = 2131427335;

        private style() {}
    }

    public static final class array {
        public static int bundled_in_assets = 2130771968;
        public static int load_local_libs = 2130771971;
        public static int bundled_in_lib = 2130771969;
        public static int bundled_libs = 2130771970;
        public static int qt_libs = 2130771972;
        public static int qt_sources = 2130771973;

        private array() {}
    }

    public static final class xml {
        public static int qtprovider_paths = 2131558400;

        private xml() {}
    }
}
