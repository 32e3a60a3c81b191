package pellevan.saykit

import com.google.gson.JsonObject

/**
 * An ad that was displayed, with its revenue; toJsonString gives it under its field names.
 */
data class SayKitAdDisplayedData(
    val revenue: Double,
    val ad_unit_id: String,
    val network_name: String,
    val creative_id: String?,
) {
    fun toJsonString(): String = JsonObject().apply {
        addProperty("revenue", revenue)
        addProperty("ad_unit_id", ad_unit_id)
        addProperty("network_name", network_name)
        addProperty("creative_id", creative_id)
    }.toString()
}
