package pellevan.saykit

/**
 * Given the JSON array of the offerwall rewards that the server reported.
 */
fun interface SayKitOfferwallRewardReceivedCallback {
    fun onRewardReceived(data: String)
}
