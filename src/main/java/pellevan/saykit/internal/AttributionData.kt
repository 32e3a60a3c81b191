/*
 * The attribution models: the snapshot of an Adjust attribution that AttributionStore keeps in
 * storage, the game's attribution settings asset, and the attribution server's answer.
 */
package pellevan.saykit.internal

class AttributionData(
    val network: String,
    val campaign: String,
    val adgroup: String,
    val creative: String,
    val clickLabel: String,
    val trackerToken: String,
    val trackerName: String,
    val fbInstallReferrer: String,
)

/** saykit_attribution_settings.json: the provider ("adjust") and its app token. */
class AttributionResponseData(val attribution: String, val attributionToken: String)

/** retry: seconds to wait before the next fetch (0: done); reloadConfig: 1 to fetch the config again. */
class AttributionResponse(val retry: Int = 0, val reloadConfig: Int = 0, val success: Int = 0, val error: String? = null)
