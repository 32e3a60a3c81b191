/*
 * Gson adapter that converts DurationValue objects to and from a single JSON number. Reading wraps
 * a new kotlin Duration in a fresh DurationValue; writing unwraps the stored duration.
 */
package pellevan.saykit.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

// Durations are stored in JSON as whole seconds.
public final class DurationAdapter implements JsonDeserializer, JsonSerializer {
    @Override
    public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        Object defaultValue = DurationValue.DEFAULT;
        Duration.Companion companion = Duration.Companion;
        // A JSON value of 90 becomes a 90-second duration. Null, objects and non-numeric strings
        // make getAsJsonPrimitive or getAsLong throw instead of returning.
        long duration = DurationKt.toDuration(jsonElement.getAsJsonPrimitive().getAsLong(), DurationUnit.SECONDS);
        return new DurationValue(duration);
    }

    @Override
    public final JsonElement serialize(Object obj, Type type, JsonSerializationContext jsonSerializationContext) {
        DurationValue durationValue = (DurationValue) obj;
        // inWholeSeconds truncates toward zero, so 1.9 seconds is written as 1 and reads back as
        // exactly 1 second.
        return new JsonPrimitive(Long.valueOf(Duration.getInWholeSeconds_impl(durationValue.value)));
    }
}
