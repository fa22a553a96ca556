/*
 * Groups integer resource ids by kind: colors, drawables, launcher mipmaps, strings, a style and
 * xml files. The layout of nested classes matches the one Android uses for generated R classes.
 * The outer class and each nested class have private constructors, so they act only as namespaces
 * for static fields.
 */
package com.zalrezo;

public final class Resources2 {
    private Resources2() {
    }

    public static final class color {
        /**
         * The fields are static but not final, so they are not compile-time constants and cannot
         * be used as switch case labels. Code reads their value at run time.
         */
        public static int note = 2131099733;
        public static int splash_bg = 2131099750;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_stat_farm = 2131230851;
        public static int launch_badge = 2131230852;
        public static int launch_screen = 2131230853;
        public static int splash_brand = 2131230870;
        public static int splash_icon = 2131230871;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;

        private mipmap() {
        }
    }

    public static final class string {
        /**
         * These ids refer to string resources; the text itself lives in the app's resources, not
         * in this class.
         */
        public static int app_name = 2131689502;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689510;
        public static int com_google_firebase_crashlytics_version_control_info = 2131689511;
        public static int default_web_client_id = 2131689533;
        public static int gcm_defaultSenderId = 2131689546;
        public static int google_api_key = 2131689550;
        public static int google_app_id = 2131689551;
        public static int google_crash_reporting_api_key = 2131689552;
        public static int google_storage_bucket = 2131689553;
        public static int project_id = 2131689568;

        private string() {
        }
    }

    public static final class style {
        public static int GdxTheme = 2131755169;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886082;

        private xml() {
        }
    }
}
