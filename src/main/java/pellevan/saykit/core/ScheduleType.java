package pellevan.saykit.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScheduleType {
    Calendar("calendar"),
    TimeInterval("interval");

    public static final EnumEntries entries = EnumEntriesKt.enumEntries(new ScheduleType[]{ScheduleType.Calendar, ScheduleType.TimeInterval});

    /**
     * String name for each type. It differs from the constant name, so TimeInterval maps to
     * "interval".
     */
    public final String typeName;

    ScheduleType(String typeName) {
        this.typeName = typeName;
    }
}
