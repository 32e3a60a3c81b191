package pellevan.saykit.ads

internal class AdvertisingIdProvider(appComponent: AppComponent) : AdvertisingIdHolder,
    ServiceProvider by appComponent {

    /**
     * Seeded from storage, so reads before loading return the stored value, or an empty string.
     */
    private var advertisingId = advertisingIdStorage.value ?: ""

    fun getAdvertisingId(): String {
        return advertisingId
    }

    suspend fun loadAdvertisingId() {
        val value = advertisingIdManager.getOrLoad()
        logger.log("[AdvertisingId] value=$value")
        advertisingIdStorage.value = value
        advertisingId = value
    }
}
