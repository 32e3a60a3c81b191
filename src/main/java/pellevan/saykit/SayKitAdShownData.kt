package pellevan.saykit

/**
 * An ad that was shown (or, on the closed flows, closed): when, by which network, and its creative.
 */
data class SayKitAdShownData(
    val time: String,
    val networkName: String,
    val creativeId: String?,
)
