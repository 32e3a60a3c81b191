/*
 * Lists the ad kinds, and asText gives each one's lowercase text form, such as "rewarded" for
 * Rewarded.
 */
package pellevan.saykit.core;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdType {
    Interstitial,
    None,
    Rewarded;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AdType> getEntries() {
        return ENTRIES;
    }

    public final String asText() {
        switch (this) {
            case Interstitial:
                return "interstitial";
            case Rewarded:
                return "rewarded";
            case None:
                return "none";
            default:
                // Unreachable for the three declared constants; it only completes the switch.
                throw new NoWhenBranchMatchedException();
        }
    }
}
