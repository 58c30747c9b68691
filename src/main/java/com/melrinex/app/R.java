package com.melrinex.app;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int activityBackground = 0x7f06001b;
        public static int colorPrimary = 0x7f060033;
        public static int iconBackground = 0x7f060076;
        public static int splashscreen_background = 0x7f0603c1;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 0x7f0800fd;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080192;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080193;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080194;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080195;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080196;
        public static int rn_edit_text_material = 0x7f0801a8;
        public static int splashscreen_logo = 0x7f0801b0;
        public static int src_assets_brand_markdark = 0x7f0801b1;
        public static int src_assets_brand_marklight = 0x7f0801b2;
    }

    public static final class integer {

        private integer() {
        }

        public static int react_native_dev_server_port = 0x7f0b004a;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_background = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
        public static int ic_launcher_monochrome = 0x7f0f0003;
        public static int ic_launcher_round = 0x7f0f0004;
    }

    public static final class raw {

        private raw() {
        }

        public static int assets_wake = 0x7f110000;
        public static int keep = 0x7f110002;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110003;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f12001d;
        public static int expo_splash_screen_resize_mode = 0x7f1200ba;
        public static int gcm_defaultSenderId = 0x7f1200cb;
        public static int google_api_key = 0x7f1200cf;
        public static int google_app_id = 0x7f1200d0;
        public static int google_crash_reporting_api_key = 0x7f1200d1;
        public static int google_storage_bucket = 0x7f1200d2;
        public static int project_id = 0x7f120196;
        public static int react_native_dev_server_ip = 0x7f12019a;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 0x7f13000d;
        public static int Theme_App_SplashScreen = 0x7f13028b;
    }
}
