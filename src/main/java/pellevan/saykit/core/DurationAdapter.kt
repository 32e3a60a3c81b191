/*
 * Gson adapter that converts DurationValue objects to and from a single JSON number. Reading wraps
 * a new kotlin Duration in a fresh DurationValue; writing unwraps the stored duration.
 */
package pellevan.saykit.core

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import pellevan.saykit.internal.DurationValue

// Durations are stored in JSON as whole seconds.
class DurationAdapter : JsonDeserializer<DurationValue>, JsonSerializer<DurationValue> {
    override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): DurationValue {
        // A JSON value of 90 becomes a 90-second duration. Null, objects and non-numeric strings
        // make getAsJsonPrimitive or getAsLong throw instead of returning.
        val duration = jsonElement.getAsJsonPrimitive().getAsLong().toDuration(DurationUnit.SECONDS)
        return DurationValue(duration)
    }

    override fun serialize(durationValue: DurationValue, type: Type, jsonSerializationContext: JsonSerializationContext): JsonElement {
        // inWholeSeconds truncates toward zero, so 1.9 seconds is written as 1 and reads back as
        // exactly 1 second.
        return JsonPrimitive(durationValue.value.inWholeSeconds)
    }
}
