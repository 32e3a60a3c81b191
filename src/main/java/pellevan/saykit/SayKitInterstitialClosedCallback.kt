package pellevan.saykit

/**
 * Told when the interstitial that was asked for has closed.
 */
fun interface SayKitInterstitialClosedCallback {
    fun invoke()
}
