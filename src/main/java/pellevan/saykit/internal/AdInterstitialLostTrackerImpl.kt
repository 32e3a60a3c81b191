package pellevan.saykit.internal

/**
 * The interstitials the player was due but did not see since the last start of a level, stage,
 * extra or chunk; each of those starts resets the count.
 */
class AdInterstitialLostTrackerImpl(val dependencies: ServiceLocator) {
    @Volatile
    var lost = 0

    fun reset() {
        lost = 0
    }
}
