package com.branoza.coincall;

/**
 * R class: holds IDs for all resources in the project.
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_coin        = 0x7f040008;
        public static int cat_coin_tails = 0x7f040001;
        public static int cat_coin_heads = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}

        public static int icon_background = 0x7f020004;
    }

    public static final class style {
        private style() {}

        public static int Theme_CoinCall = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}

        public static int update_paths            = 0x7f0c0001;
        public static int update_network_security = 0x7f0c0000;
    }
}
