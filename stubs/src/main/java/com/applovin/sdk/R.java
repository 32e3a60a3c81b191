/*
 * Stands in for the AppLovin MAX SDK's resource ids that the banner's native loader names: its two
 * native ad templates and the views in them. MaxNativeAdView builds both templates as one
 * placeholder row in code, so nothing is inflated from these ids.
 */
package com.applovin.sdk;

public final class R {
    public static final class layout {
        public static final int max_native_ad_banner_view = 1;
        public static final int max_native_ad_leader_view = 2;
    }

    public static final class id {
        public static final int applovin_native_advertiser_text_view = 1;
        public static final int applovin_native_body_text_view = 2;
        public static final int applovin_native_cta_button = 3;
        public static final int applovin_native_icon_image_view = 4;
        public static final int applovin_native_media_content_view = 5;
        public static final int applovin_native_options_view = 6;
        public static final int applovin_native_star_rating_view = 7;
        public static final int applovin_native_title_text_view = 8;
    }
}
