/*
 * The remote config as the config server sends it and RemoteConfigStore keeps it. It is read and
 * written with the SDK's one Gson (ServiceLocator.gson), whose adapters turn a place status into
 * "always"/"off"/"skip", a skip duration into whole seconds and a Flag into 0/1. Every property has
 * a default, so a key missing from the JSON keeps it. Game data travels in game_settings.
 * In-play ads are on when ads_settings.in_play_ad_unit_id names their MAX ad unit.
 * runtime.catalogue_url is the address of the catalogue page; empty, the game has no catalogue.
 * The banner's native ad units (native_ad_unit_ids, refreshed every native_refresh_timeout seconds)
 * and its Amazon slots (amazon_banner_slot_id on phones, amazon_leader_slot_id on tablets) are
 * named here, as no other file names them.
 */
package pellevan.saykit.internal

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import kotlin.time.Duration
import pellevan.saykit.core.AnrConfig
import pellevan.saykit.core.Flag

class RemoteConfig {
    var runtime = RuntimeConfig()
    var settings = AnrConfig()
    var ads_settings = AdsSettings()
    var ads_places: List<AdsPlace> = emptyList()
    var ads_groups: List<AdsGroup> = emptyList()
    var game_settings: JsonElement? = null
    var gdpr = GdprConfig()

    /** The game_settings section as JSON text, empty when the config has none. */
    val gameSettingsJson: String get() = game_settings?.toString() ?: ""

    fun findAdsPlace(place: String?): AdsPlace? = ads_places.firstOrNull { it.place == place }

    fun findAdsGroup(name: String?): AdsGroup? = ads_groups.firstOrNull { it.name == name }

    fun DeepCopy(): RemoteConfig = toJson().toRemoteConfig()

    fun toJson(): String = ServiceLocator.gson.toJson(this)

    /**
     * Merges a JSON patch into this config: objects merge key by key, any other value (arrays
     * included) replaces the old one.
     */
    fun populate(json: String) {
        val tree = ServiceLocator.gson.toJsonTree(this).asJsonObject
        merge(tree, JsonParser.parseString(json).asJsonObject)
        val merged = ServiceLocator.gson.fromJson(tree, RemoteConfig::class.java)
        runtime = merged.runtime
        settings = merged.settings
        ads_settings = merged.ads_settings
        ads_places = merged.ads_places
        ads_groups = merged.ads_groups
        game_settings = merged.game_settings
        gdpr = merged.gdpr
    }

    private fun merge(target: JsonObject, patch: JsonObject) {
        for ((key, value) in patch.entrySet()) {
            val old = target.get(key)
            if (old is JsonObject && value is JsonObject) merge(old, value) else target.add(key, value)
        }
    }
}

/** Throws on text that holds no config, empty text included. */
fun String.toRemoteConfig(): RemoteConfig =
    checkNotNull(ServiceLocator.gson.fromJson(this, RemoteConfig::class.java)) { "empty config" }

class RuntimeConfig {
    var timestamp = 0
    var vip_expire_at = 0
    var hash = ""
    var request_config_timeout = 0
    var applied_experiments = ""
    var debug = 0
    var debugMode = false
    var segment = 0
    var config_version = ""
    var disable_fb_purchase_manager = 0
    var fb_purchase_iap_revenue = 0
    var fb_purchase_ads_revenue = 0
    var fb_purchase_ads_revenue_session = 0
    var offerwall_ping_time = 0
    var ofw_type = 0
    var catalogue_url = ""
    var disable_imp_manager = 0
    var analytics_timer_interval = 0
    var analytics_events_trigger_count = 0
    var analytics_batch_size = 0
    var analytics_batch_delay = 0f
    var showAppUpdatePopup = false
    var minimize_events_enabled = 0
    var disable_sound_manager = 0
    var disable_smart = 0
    var disable_no_fill_events = 0
    var disable_ad_overlap_check = 0
    var disable_firebase_ad_impression = 0
    var firebase_ad_impression_full_data = 0
    var ads_free_memory_check_enabled = 0
    var ads_free_memory_count = 0
    var consent_request_timeout = 0
    var gdpr_privacy_url = ""
    var device_power_manager_disabled = 0
}

class AdsSettings {
    var banner_bg_padding = 0
    var banner_bg_color = ""
    var banner_floor_type = 0
    var banner_floor_coef = 0f
    var banner_disabled = 0
    var banner_refresh_timeout = 0
    var native_refresh_timeout = 0
    var banner_ad_unit_ids = emptyList<String>()
    var native_ad_unit_ids = emptyList<String>()
    var amazon_banner_slot_id: String? = null
    var amazon_leader_slot_id: String? = null
    var banner_floor: List<Float>? = null
    var native_floor: List<Float>? = null
    var post_bidding_fetch = 0
    var pre_bidding_await = 0
    var pre_bidding_iir_disabled = 0
    var interstitial_reward_enabled = 0
    var interstitial_reward_times = 0
    var interstitial_reward_timeout = 0
    var cross_ad_unit_ad_enabled = 0
    var smart_interstitial_delay = 0
    var smart_interstitial_max_sessions = 0
    var interstitial_ad_unit_id = ""
    var rewarded_ad_unit_id = ""
    var in_play_ad_unit_id = ""
}

/** The GDPR text in force: published, when (unix seconds), and whether Google's consent form asks. */
class GdprConfig {
    var applicable = 0
    @SerializedName("published")
    var published_flag = 0
    var timestamp = 0
    var google_consent = 0

    val published: Boolean get() = published_flag == 1
    val gdprTimestamp: Int get() = timestamp
    val googleConsentEnabled: Boolean get() = google_consent == 1
}

/** A placement and what the config says about it; a grouped place follows its group's rules. */
class AdsPlace(val place: String? = null, val group: String? = null, val status: AdsPlaceStatus? = null)

sealed class AdsPlaceStatus
class AdsPlaceEnabled : AdsPlaceStatus()
class AdsPlaceDisabled : AdsPlaceStatus()
class AdsPlaceGrouped : AdsPlaceStatus()

data class AdsGroup(
    val name: String? = null,
    val skipAfterStart: DurationValue = DurationValue.DEFAULT,
    val skipAfterInterstitial: DurationValue = DurationValue.DEFAULT,
    val skipAfterRewarded: DurationValue = DurationValue.DEFAULT,
    val skipAfterFirstAppStart: DurationValue = DurationValue.DEFAULT,
    val smartEnabled: Flag = Flag.DISABLED,
)

class DurationValue(val value: Duration) {
    companion object {
        val DEFAULT = DurationValue(Duration.ZERO)
    }
}
