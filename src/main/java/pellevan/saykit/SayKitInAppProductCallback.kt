package pellevan.saykit

/**
 * Given the purchase check server's answer, or an empty text when the purchase was not verified.
 */
fun interface SayKitInAppProductCallback {
    fun invoke(json: String)
}
