/*
 * Holds a price as a numeric amount, a currency and localized display text.
 */
package pellevan.saykit.core

data class Price(
    val amount: Float,
    val currency: String,
    val localized: String,
)
