/*
 * Holds either a result or a BillingError; each getter returns null for the other case.
 */
package pellevan.saykit.core

internal data class BillingResponse(
    private val value: Any?,
) {

    fun getBillingError(): BillingError? = value as? BillingError
    fun getValue(): Any? = if (value is BillingError) null else value
}
