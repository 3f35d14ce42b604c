package com.calrirex.app;

/**
 * 资源 ID 常量。
 */
public final class R {

    private R() {}

    public static final class layout {
        public static int activity_scanner = 0x7f0b001c;

        private layout() {}
    }

    public static final class id {
        public static int barcode_view = 0x7f08003e;
        public static int overlay = 0x7f080074;
        public static int btn_back = 0x7f080043;
        public static int btn_torch = 0x7f080044;
        public static int btn_album = 0x7f080042;
        public static int tv_flash = 0x7f0800b1;
        public static int tv_count = 0x7f0800b0;
        public static int torch_icon = 0x7f0800ae;
        public static int torch_text = 0x7f0800af;

        private id() {}
    }

    public static final class drawable {
        public static int ic_scan_back = 0x7f070057;
        public static int ic_scan_flash = 0x7f070058;
        public static int splash_default = 0x7f070067;
        public static int push = 0x7f070065;
        public static int push_small = 0x7f070066;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050036;
        public static int colorPrimaryDark = 0x7f05002b;
        public static int colorPrimary = 0x7f05002a;
        public static int colorAccent = 0x7f050029;
        public static int splashBg = 0x7f050053;
        public static int white = 0x7f05005c;

        private color() {}
    }

    public static final class style {
        public static int MCM_Scanner = 0x7f0f00a2;
        public static int AppTheme_Fullscreen = 0x7f0f0005;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f110000;
        public static int xprinter_usb_device_filter = 0x7f110001;

        private xml() {}
    }
}
