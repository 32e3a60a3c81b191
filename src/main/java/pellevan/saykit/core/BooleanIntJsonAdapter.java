/*
 * Gson adapter that writes a Flag as the number 1 when enabled and 0 otherwise, and reads that
 * number back into a Flag.
 */
package pellevan.saykit.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class BooleanIntJsonAdapter implements JsonDeserializer<Flag>, JsonSerializer<Flag> {
    @Override
    public final JsonElement serialize(final Flag src, final Type typeOfSrc, final JsonSerializationContext context) {
        JsonElement it;
        if (src.enabled) {
            it = new JsonPrimitive(1);
        } else {
            it = new JsonPrimitive(0);
        }

        return it;
    }

    @Override
    public final Flag deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        // Only exactly 1 maps to ENABLED, while 0, 2 and -1 all give DISABLED. An element that is
        // not a primitive throws in getAsJsonPrimitive, and a non-numeric string throws in
        // getAsInt.
        final boolean enabled = json.getAsJsonPrimitive().getAsInt() == 1;
        return enabled ? Flag.ENABLED : Flag.DISABLED;
    }
}
