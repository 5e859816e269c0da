package jp.obreto.cutleryapps;

public final class R {
    public static final class layout {
        public static final int copyright=0x7f020000;
    }
    public static final class id {
        public static final int webview=0x7f010000;
    }
    public static final class xml {
        public static final int device_filter=0x7f050000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
