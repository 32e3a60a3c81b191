package pellevan.saykit.internal

class AdvertisingIdImpl(val dependencies: ServiceLocator) {

    /**
     * Seeded from storage, so reads before loading return the stored value, or an empty string.
     */
    private var advertisingId = dependencies.storage.advertisingId ?: ""

    val value: String
        get() = advertisingId

    suspend fun loadAdvertisingId() {
        val value = dependencies.advertisingIdManager.getOrLoad()
        dependencies.logger.log("[AdvertisingId] value=$value")
        dependencies.storage.advertisingId = value
        advertisingId = value
    }
}
