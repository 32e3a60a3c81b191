/*
 * The user's GDPR consent as the SDK keeps it: whether it was given and when, in unix seconds.
 * The consent counts while no newer GDPR text (the config's timestamp) has been published.
 */
package pellevan.saykit.internal

class ConsentStorageImpl(val dependencies: ServiceLocator) {
    val accepted: Boolean get() = dependencies.storage.consentGiven
    val acceptedAt: Int get() = dependencies.storage.consentTime
    val isSaved get() = accepted
    val timestamp get() = acceptedAt

    fun setConsentGiven(given: Boolean) {
        dependencies.storage.consentGiven = given
    }

    fun setConsentTime(time: Int) {
        dependencies.storage.consentTime = time
    }

    /** The consent given now. */
    fun save() {
        dependencies.logger.log("[ConsentStorage][save]")
        setConsentGiven(true)
        setConsentTime((System.currentTimeMillis() / 1000).toInt())
    }
}
