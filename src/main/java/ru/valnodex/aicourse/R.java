package ru.valnodex.aicourse;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f020000;
    }

    public static final class drawable {
        public static final int ic_app = 0x7f010000;
        public static final int ic_stat = 0x7f010001;
    }
}
