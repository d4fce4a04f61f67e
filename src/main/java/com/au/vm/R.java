package com.au.vm;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131689512;

        private string() {
        }
    }

    public static final class anim {
        public static final int fade_in;
        public static final int fade_out;

        static {
            fade_in = 2130771990;
            fade_out = 2130771991;
        }

        private anim() {
        }
    }
}
