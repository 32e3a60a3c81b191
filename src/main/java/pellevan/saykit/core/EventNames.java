/*
 * Holds constant string arrays only: two name prefixes and twelve event names listed in
 * alphabetical order.
 */
package pellevan.saykit.core;

public abstract class EventNames {
    public static final String[] prefixes = {"imp_", "ltv_"};

    public static final String[] eventNames = {"app_start", "bonus_level_completed", "bonus_level_failed", "bonus_level_started", "crash_report", "iap_android", "interstitial_imp", "level_completed", "level_failed", "level_started", "rewarded_imp", "unity_engine"};
}
