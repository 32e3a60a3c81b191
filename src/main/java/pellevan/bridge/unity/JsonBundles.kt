package pellevan.bridge.unity

import android.os.Bundle
import org.json.JSONObject

/**
 * The object's top-level values as event parameters: strings, whole numbers (as Long), other
 * numbers (as Double) and booleans keep their type; anything else goes as its JSON text.
 */
internal fun JSONObject.toBundle(): Bundle = Bundle().also { bundle ->
    for (key in keys()) {
        when (val value = get(key)) {
            is String -> bundle.putString(key, value)
            is Int, is Long -> bundle.putLong(key, (value as Number).toLong())
            is Number -> bundle.putDouble(key, value.toDouble())
            is Boolean -> bundle.putBoolean(key, value)
            else -> bundle.putString(key, value.toString())
        }
    }
}
