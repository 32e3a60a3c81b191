package pellevan.saykit

/**
 * Told when the rewarded ad that was asked for has closed, and whether the reward was earned.
 */
fun interface SayKitRewardedClosedCallback {
    fun invoke(rewarded: Boolean)
}
