package pellevan.saykit.internal

import java.lang.reflect.Type

/**
 * Serializes with the SDK's one Gson.
 */
object JsonSerializer {
    fun toJson(src: Any?, type: Type): String = ServiceLocator.gson.toJson(src, type)
}
