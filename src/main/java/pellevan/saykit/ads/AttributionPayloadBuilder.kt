/*
 * Builds the attribution report sent as a JSON string: app, device, config and timing fields from
 * the delegated providers, plus a nested attributionData object made from an Adjust attribution.
 * Timestamps are converted to whole seconds, and optional top-level values are added only when
 * present. The Adjust ad id is fetched through a callback, so building the payload suspends until
 * Adjust answers.
 */
package pellevan.saykit.ads

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.google.gson.JsonObject
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.util.getAsString

internal class AttributionPayloadBuilder(val dependencies: ServiceLocator) {

    suspend fun buildPayload(attribution: AdjustAttribution, attempt: Int): String {
        val payload = JsonObject()

        payload.addProperty("appKey", dependencies.appKey.value)
        payload.addProperty("attempt", attempt)
        payload.addProperty("config_version", RemoteConfigStore.config.runtime.config_version)
        payload.addProperty("first_start", dependencies.storage.isFirstStart)
        payload.addProperty("idfa", dependencies.advertisingId.value)
        payload.addProperty("idfv", dependencies.deviceId.value)
        // Whole seconds, truncated, so an install time of 1500 ms is sent as 1.
        payload.addProperty("installTs", dependencies.application.packageManager.getPackageInfo(dependencies.appInfo.packageName, 0).firstInstallTime / 1000)
        payload.addProperty("saykit", dependencies.sdkInfo.code.getAsString())
        payload.addProperty("segment", RemoteConfigStore.config.runtime.segment)
        payload.addProperty("ts", dependencies.currentDuration.value.inWholeSeconds)
        payload.addProperty("version", dependencies.appInfo.version.name)

        val clientTime = dependencies.currentDateTime.valueWithTimezone
        // Nullable values are skipped rather than added, since Gson's addProperty would otherwise
        // store the key with a JSON null.
        if (clientTime != null) payload.addProperty("client_time", clientTime)

        val edid = dependencies.experimentDeviceId.deviceId
        if (edid != null) payload.addProperty("edid", edid)

        val referrer = dependencies.installReferrer.installReferrer
        if (referrer != null) payload.addProperty("install_referrer", referrer)

        val attributionData = attribution.buildAttributionData()
        payload.add("attributionData", attributionData)

        return payload.toString()
    }

    suspend fun AdjustAttribution.toJsonString(): String = buildAttributionData().toString()

    suspend fun AdjustAttribution.buildAttributionData(): JsonObject {
        val data = JsonObject()

        // Unlike the top-level payload, null attribution fields here are written as JSON null
        // instead of being omitted.
        data.addProperty("adgroup", adgroup)
        // The callback-style Adjust.getAdid is wrapped so the coroutine suspends until the
        // listener resumes it; the result is nullable and is stored as JSON null when absent.
        data.addProperty("adid", suspendCancellableCoroutine<String?> { continuation ->
            Adjust.getAdid { continuation.resume(it) }
        })
        data.addProperty("campaign", campaign)
        data.addProperty("clickLabel", clickLabel)
        // Missing or NaN cost amounts are sent as 0.0
        val costAmountValue = costAmount
        val costAmountDouble: Double = if (costAmountValue == null || costAmountValue.isNaN()) 0.0 else costAmountValue
        data.addProperty("costAmount", costAmountDouble)
        data.addProperty("costCurrency", costCurrency)
        data.addProperty("costType", costType)
        data.addProperty("creative", creative)
        data.addProperty("fbInstallReferrer", fbInstallReferrer)
        data.addProperty("network", network)
        data.addProperty("trackerName", trackerName)
        data.addProperty("trackerToken", trackerToken)

        return data
    }
}
