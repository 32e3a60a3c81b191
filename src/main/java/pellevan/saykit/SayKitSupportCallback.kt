package pellevan.saykit

/**
 * Told whether the support page opened.
 */
fun interface SayKitSupportCallback {
    fun onSupportResult(success: Boolean)
}
