/*
 * Captures the List<Double> generic type so Gson can deserialize lists of doubles.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

internal class DoubleListTypeToken : TypeToken<List<Double>>()
