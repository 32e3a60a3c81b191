/*
 * Text helpers of the shared module.
 */
package pellevan.shared.util

const val emptyString = ""

val String?.orEmpty: String
    get() = this ?: emptyString

/**
 * The text without leading and trailing white space, or null when nothing is left.
 */
val String?.trimOrNullIfBlank: String?
    get() = this?.trim()?.takeIf { it.isNotEmpty() }

fun String?.trimOrNullIfBlank(): String? = trimOrNullIfBlank

val String.isEmpty: Boolean
    get() = length == 0
