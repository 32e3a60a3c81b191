package pellevan.saykit

/**
 * Receives the live server's answer to one request: its response as JSON, or null when the server
 * gave none.
 */
fun interface SayKitRequestLiveServerCallback {
    fun invoke(json: String?)

    fun onSaySuccess(json: String) = invoke(json)

    fun onSayError() = invoke(null)
}
