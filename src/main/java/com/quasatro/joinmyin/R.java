package com.quasatro.joinmyin;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_fg = 0x7f090001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040006;
        public static int logo = 0x7f040007;
    }

    public static final class color {
        private color() {}
        public static int paper = 0x7f020006;
        public static int teal = 0x7f020007;
    }

    public static final class style {
        private style() {}
        public static int Theme_JoinMyIn = 0x7f0b0008;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }

    /**
     * Nunito font family.
     */
    public static final class font {
        private font() {}
        public static int nunito_black      = 0x7f050000;
        public static int nunito_bold       = 0x7f050001;
        public static int nunito_extrabold  = 0x7f050002;
        public static int nunito_regular    = 0x7f050003;
        public static int nunito_semibold   = 0x7f050004;
    }
}
