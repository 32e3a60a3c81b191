/*
 * Reads a static String field by reflection and returns the empty fallback whenever the field is
 * missing, unreadable or null. Every reflective step catches Throwable on its own, so a failure
 * never propagates to the caller.
 */
package pellevan.saykit.core;

import java.lang.reflect.Field;

public abstract class ReflectionUtils {
    public static final String readStaticStringField(Class cls, String name) {
        String value = null;
        Field field = null;
        try {
            field = cls.getDeclaredField(name);
        } catch (Throwable e) {
            // a missing field yields the empty string
        }
        String fallback = "";
        if (field == null) {
            return "";
        }
        // A field that is already accessible is read directly, with no change to its
        // accessibility.
        if (field.isAccessible()) {
            try {
                value = (String) field.get(null);
            } catch (Throwable e) {
                // unreadable value yields the fallback
            }
            return value != null ? value : fallback;
        }
        try {
            field.setAccessible(true);
        } catch (Throwable e) {
            // the read below is attempted anyway
        }
        try {
            // A non-String value, or an instance field read with a null target, throws here and
            // leaves the fallback in place.
            value = (String) field.get(null);
        } catch (Throwable e) {
            // unreadable value yields the fallback
        }
        try {
            // Accessibility is turned off again after the read, even when the read failed.
            field.setAccessible(false);
        } catch (Throwable e) {
            // restoring accessibility is best effort
        }
        return value != null ? value : fallback;
    }
}
