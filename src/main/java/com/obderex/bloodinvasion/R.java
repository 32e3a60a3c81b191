package com.obderex.bloodinvasion;

public final class R {
    private R() {}

    public static final class color {
        public static int staticSplashScreenBackgroundColor = 2131100591;

        private color() {}
    }

    public static final class id {
        public static int unitySurfaceView = 2131363082;

        private id() {}
    }

    public static final class mipmap {
        public static int app_icon = 2131755008;
        public static int app_icon_round = 2131755009;

        private mipmap() {}
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape = 2131951617;
        public static int FreeformWindowOrientation_portrait = 2131951618;
        public static int FreeformWindowSize_maximize = 2131951619;
        public static int FreeformWindowSize_phone = 2131951620;
        public static int FreeformWindowSize_tablet = 2131951621;
        public static int app_name = 2131951650;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951738;
        public static int fb_login_protocol_scheme = 2131951868;
        public static int game_view_content_description = 2131951870;
        public static int gcm_defaultSenderId = 2131951871;
        public static int google_api_key = 2131951872;
        public static int google_app_id = 2131951873;
        public static int google_crash_reporting_api_key = 2131951874;
        public static int google_storage_bucket = 2131951875;
        public static int project_id = 2131952074;
        public static int sk_admob_app_id = 2131952094;
        public static int sk_facebook_app_id = 2131952095;
        public static int sk_facebook_app_name = 2131952096;
        public static int sk_facebook_client_token = 2131952097;
        public static int sk_google_license_key = 2131952098;
        public static int sk_maxsdk_key = 2131952099;

        private string() {}
    }

    public static final class style {
        public static int BaseUnityTheme = 2132017442;
        public static int UnityThemeSelector = 2132018005;
        public static int UnityThemeSelector_Translucent = 2132018006;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2132148227;

        private xml() {}
    }
}
