package pellevan.saykit

/**
 * Given each deep link the app is opened with.
 */
fun interface SayKitDeepLinkReceivedCallback {
    fun onDeepLinkReceived(link: String)
}
