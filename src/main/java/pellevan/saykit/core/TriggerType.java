/*
 * Names the two trigger kinds, calendar and time interval, each with a lowercase type name.
 */
package pellevan.saykit.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TriggerType {
    Calendar("calendar"),
    TimeInterval("interval");

    /**
     * Lists both constants in declaration order for Kotlin's entries API.
     */
    public static final EnumEntries entries = EnumEntriesKt.enumEntries(new TriggerType[]{TriggerType.Calendar, TriggerType.TimeInterval});

    public final String typeName;

    TriggerType(String typeName) {
        this.typeName = typeName;
    }
}
