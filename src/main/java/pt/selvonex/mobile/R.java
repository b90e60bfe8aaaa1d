package pt.selvonex.mobile;

public final class R {
    private R() { }
    public static final class drawable {
        public static int selvonex_logo = 2131034156;
        public static int tab_fuel = 2131034157;
        public static int tab_home = 2131034158;
        public static int tab_list = 2131034159;
        public static int tab_menu = 2131034160;
        public static int tab_store = 2131034161;
        private drawable() { }
    }
    public static final class style {
        public static int SelvonexTheme = 2131361792;
        private style() { }
    }
}
