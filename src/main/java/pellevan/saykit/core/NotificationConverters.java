package pellevan.saykit.core;

/**
 * Stores a TriggerType as its type name ("interval", "calendar") and reads it back.
 */
public final class NotificationConverters {
    public static TriggerType toTriggerType(String typeName) {
        for (TriggerType type : TriggerType.values()) {
            if (type.typeName.equals(typeName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown trigger type: " + typeName);
    }

    public static String fromTriggerType(TriggerType type) {
        return type.typeName;
    }
}
