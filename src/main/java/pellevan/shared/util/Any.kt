/*
 * Any value as text, for query parameters and JSON fields; null stays null.
 */
package pellevan.shared.util

val Any?.asString: String?
    get() = this?.toString()

@JvmName("toAsString")
fun Any?.getAsString(): String? = asString
