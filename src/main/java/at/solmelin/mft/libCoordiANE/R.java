package at.solmelin.mft.libCoordiANE;

public final class R {
    private R() {}

    public static final class integer {
        private integer() {}
        public static final int google_play_services_version = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static final int common_google_play_services_enable_button = 0x7f080014;
        public static final int common_google_play_services_enable_text = 0x7f080015;
        public static final int common_google_play_services_enable_title = 0x7f080016;
        public static final int common_google_play_services_install_button = 0x7f080017;
        public static final int common_google_play_services_install_text = 0x7f080018;
        public static final int common_google_play_services_install_title = 0x7f080019;
        public static final int common_google_play_services_notification_channel_name = 0x7f08001a;
        public static final int common_google_play_services_notification_ticker = 0x7f08001b;
        public static final int common_google_play_services_unknown_issue = 0x7f08001c;
        public static final int common_google_play_services_unsupported_text = 0x7f08001d;
        public static final int common_google_play_services_update_button = 0x7f08001e;
        public static final int common_google_play_services_update_text = 0x7f08001f;
        public static final int common_google_play_services_update_title = 0x7f080020;
        public static final int common_google_play_services_updating_text = 0x7f080021;
        public static final int common_google_play_services_wear_update_text = 0x7f080022;
        public static final int common_open_on_phone = 0x7f080023;
        public static final int common_signin_button_text = 0x7f080024;
        public static final int common_signin_button_text_long = 0x7f080025;
        public static final int default_web_client_id = 0x7f080026;
        public static final int firebase_database_url = 0x7f08002b;
        public static final int gcm_defaultSenderId = 0x7f08002c;
        public static final int google_api_key = 0x7f08002d;
        public static final int google_app_id = 0x7f08002e;
        public static final int google_crash_reporting_api_key = 0x7f08002f;
        public static final int google_storage_bucket = 0x7f080030;
        public static final int project_id = 0x7f080032;
    }

    public static final class xml {
        private xml() {}
        public static final int device_filter = 0x7f0a0000;
    }
}
