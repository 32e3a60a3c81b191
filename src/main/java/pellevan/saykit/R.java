package pellevan.saykit;

public final class R {
    private R() {}

    public static final class color {
        public static int sk_00A84F = 2131100574;
        public static int sk_1C1B1F = 2131100575;
        public static int sk_1F1F20 = 2131100576;
        public static int sk_49454F = 2131100577;
        public static int sk_accent = 2131100578;
        public static int sk_black = 2131100579;
        public static int sk_transparent = 2131100580;
        public static int sk_white = 2131100581;

        private color() {}
    }

    public static final class dimen {
        public static int sk_ad_counter_top_padding = 2131166106;
        public static int sk_ad_in_play_button_height = 2131166107;
        public static int sk_ad_in_play_view_size = 2131166108;
        public static int sk_app_update_description_line_space = 2131166109;
        public static int sk_app_update_description_size = 2131166110;
        public static int sk_app_update_title_size = 2131166111;
        public static int sk_app_update_width_max = 2131166112;
        public static int sk_consent_unity_width_max = 2131166113;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_icon = 2131231519;
        public static int sk_ad_counter_bg = 2131231533;
        public static int sk_app_update_background = 2131231534;
        public static int sk_app_update_button = 2131231535;
        public static int sk_consent_unity_background = 2131231536;
        public static int sk_consent_unity_button_accept = 2131231537;
        public static int sk_consent_unity_button_ok = 2131231538;
        public static int sk_consent_unity_check_off = 2131231539;
        public static int sk_consent_unity_check_on = 2131231540;
        public static int sk_consent_unity_icon_accept = 2131231541;
        public static int sk_loader_background = 2131231542;

        private drawable() {}
    }

    public static final class id {
        public static int adCounter = 2131361870;
        public static int root = 2131362867;
        public static int sk_advertiser_badge_view = 2131362913;
        public static int sk_advertiser_text = 2131362914;
        public static int sk_app_update_button = 2131362915;
        public static int sk_app_update_description = 2131362916;
        public static int sk_app_update_title = 2131362917;
        public static int sk_back_button = 2131362918;
        public static int sk_body_text = 2131362919;
        public static int sk_close_button = 2131362920;
        public static int sk_consent_unity_button_accept = 2131362921;
        public static int sk_consent_unity_button_ok = 2131362922;
        public static int sk_consent_unity_description = 2131362923;
        public static int sk_consent_unity_icon_accept = 2131362924;
        public static int sk_consent_unity_privacy = 2131362925;
        public static int sk_consent_unity_title = 2131362926;
        public static int sk_cta_button = 2131362927;
        public static int sk_cutout = 2131362928;
        public static int sk_error_container = 2131362929;
        public static int sk_error_group = 2131362930;
        public static int sk_error_icon = 2131362931;
        public static int sk_error_message = 2131362932;
        public static int sk_icon_image = 2131362933;
        public static int sk_options_view = 2131362934;
        public static int sk_progress = 2131362935;
        public static int sk_reload_button = 2131362936;
        public static int sk_retry_button = 2131362937;
        public static int sk_title_text = 2131362938;
        public static int sk_tool_bar = 2131362939;
        public static int sk_web_container = 2131362940;
        public static int sk_web_view = 2131362941;

        private id() {}
    }

    public static final class layout {
        public static int sk_activity_say_pay_purchase = 2131558825;
        public static int sk_ad_counter = 2131558826;
        public static int sk_ad_in_play_view = 2131558827;
        public static int sk_app_update = 2131558828;
        public static int sk_consent_unity = 2131558829;
        public static int sk_loader = 2131558830;
        public static int sk_offerwall = 2131558831;
        public static int sk_support_page = 2131558832;

        private layout() {}
    }

    public static final class string {
        public static int sk_admob_app_id = 2131952094;
        public static int sk_facebook_app_id = 2131952095;
        public static int sk_facebook_app_name = 2131952096;
        public static int sk_facebook_client_token = 2131952097;
        public static int sk_google_license_key = 2131952098;
        public static int sk_payments_purchase_already_bought_message = 2131952100;
        public static int sk_payments_purchase_already_bought_title = 2131952101;
        public static int sk_payments_purchase_failed_action = 2131952102;
        public static int sk_payments_purchase_failed_message = 2131952103;
        public static int sk_payments_purchase_failed_title = 2131952104;
        public static int sk_payments_purchase_interrupted_message = 2131952105;
        public static int sk_payments_purchase_interrupted_title = 2131952106;
        public static int sk_payments_purchase_pending_action = 2131952107;
        public static int sk_payments_purchase_pending_message = 2131952108;
        public static int sk_payments_purchase_pending_title = 2131952109;
        public static int sk_payments_purchase_success_action = 2131952110;
        public static int sk_payments_purchase_success_message = 2131952111;
        public static int sk_payments_purchase_success_title = 2131952112;
        public static int sk_payments_purchase_verification_failed_message = 2131952113;
        public static int sk_payments_purchase_verification_failed_title = 2131952114;
        public static int sk_payments_restore_failed_title = 2131952115;
        public static int sk_payments_restore_success_has_purchase_message = 2131952116;
        public static int sk_payments_restore_success_no_purchases_message = 2131952117;
        public static int sk_payments_restore_success_title = 2131952118;

        private string() {}
    }

    public static final class style {
        public static int Theme_Black_NoTitleBar_Fullscreen_SkOptOutEdgeToEdgeEnforcement = 2132017798;
        public static int Theme_NoTitleBar_SkOptOutEdgeToEdgeEnforcement = 2132017885;
        public static int Theme_SkOptOutEdgeToEdgeEnforcement = 2132017887;
        public static int Theme_Translucent_NoTitleBar_Fullscreen_SkOptOutEdgeToEdgeEnforcement = 2132017888;
        public static int Theme_Translucent_SkOptOutEdgeToEdgeEnforcement = 2132017889;
        public static int sk_app_update = 2132018450;
        public static int sk_base = 2132018451;
        public static int sk_base_fullscreen = 2132018452;
        public static int sk_base_popup = 2132018453;
        public static int sk_consent_unity = 2132018454;
        public static int sk_loader = 2132018455;
        public static int sk_offerwall = 2132018456;
        public static int sk_say_pay_purchase_activity = 2132018457;
        public static int sk_support_page_activity = 2132018458;

        private style() {}
    }

    public static final class xml {
        public static int sk_ad_services_config = 2132148228;
        public static int sk_network_security_config = 2132148229;

        private xml() {}
    }
}
