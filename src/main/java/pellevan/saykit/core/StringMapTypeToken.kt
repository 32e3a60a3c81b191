/*
 * Captures the generic type Map<String, String> for Gson deserialization at runtime.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

class StringMapTypeToken : TypeToken<Map<String, String>>()
