package fr.valmeza.mobile;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131492892;
        private string() {}
    }

    public static final class style {
        public static int Theme_ValmeZa = 2131558670;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131689472;
        private xml() {}
    }

    public static final class drawable {
        public static int valmeza_app_icon = 2131165263;
        public static int ic_container = 2131165299;
        public static int ic_location = 2131165300;
        public static int ic_search = 2131165301;
        private drawable() {}
    }
}
