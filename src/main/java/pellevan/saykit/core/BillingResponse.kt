package pellevan.saykit.core

internal data class BillingResponse(
    private val value: Any?,
) {

    /**
     * Holds either an error or a value; getValue returns null for errors.
     */
    fun getBillingError(): NamedState? = value as? NamedState
    fun getValue(): Any? = if (value is NamedState) null else value
}
