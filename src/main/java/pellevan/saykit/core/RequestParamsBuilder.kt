/*
 * Builds the JSON parameter body sent with requests. buildJson reads the first-start flag once
 * from storage, then fillPayload writes device, app, session and timing fields into a fresh
 * JsonObject and nests the caller's string map under "hash". Every value comes from the service
 * locator. Optional string fields are written only when non-null, so a missing value drops the
 * key instead of sending JSON null.
 */
package pellevan.saykit.core

import com.google.gson.JsonObject
import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.util.asString

class RequestParamsBuilder(val delegate: ServiceLocator) {
    /**
     * Returns the filled payload as a compact JSON string; with an empty or all-null hash map no
     * "hash" key appears.
     */
    fun buildJson(hash: Map<String, String?>): String {
        val firstStart = delegate.storage.isFirstStart
        val payload = JsonObject()
        fillPayload(this, firstStart, hash, payload)
        return payload.toString()
    }

    companion object {
        // Copies the entries with a non-null value into the given object.
        fun addHashEntries(hash: Map<String, String?>, json: JsonObject) {
            // An empty map adds nothing.
            for ((key, value) in hash) {
                if (value == null) {
                    continue
                }
                json.addProperty(key, value)
            }
        }

        /**
         * Fills json in place from the builder's sources; firstStart is passed in by buildJson so the
         * flag is read only once per payload.
         */
        fun fillPayload(builder: RequestParamsBuilder, firstStart: Boolean, hash: Map<String, String?>, json: JsonObject) {
            builder.delegate.currentDateTime.valueWithTimezone?.let { clientTime ->
                json.addProperty("client_time", clientTime)
            }
            json.addProperty("device_id", builder.delegate.deviceId.value)
            json.addProperty("device_name", builder.delegate.deviceInfo.model)
            json.addProperty("device_os", builder.delegate.deviceInfo.os)
            builder.delegate.experimentDeviceId.deviceId?.let { edid ->
                json.addProperty("edid", edid)
            }
            // first_start and v are always present; graphics_memory is always written as 0.
            json.addProperty("first_start", firstStart)
            json.addProperty("graphics_memory", 0)
            json.addProperty("idfa", builder.delegate.advertisingId.value)
            json.addProperty("lng", builder.delegate.languageManager.currentLanguage.code)
            // Total RAM in bytes divided by 2^20 gives whole MiB, truncated and cast to int; e.g.
            // 4294967296 bytes gives 4096.
            json.addProperty("memory", (builder.delegate.systemInfo.calculateRam().total / 1048576).toInt())
            val timer = builder.delegate.playingTimeTracker
            // The timer is locked so that update() and the read of playtime happen together, giving
            // the play time as of this call.
            val playtime = synchronized(timer) {
                timer.update()
                timer.playingTime
            }
            // Sent in whole seconds, with any fraction dropped.
            json.addProperty("ptime", playtime.inWholeSeconds)
            builder.delegate.sdkInfo.code.asString?.let { sdkVersion ->
                json.addProperty("saykit", sdkVersion)
            }
            json.addProperty("session_id", builder.delegate.sessionId.get())
            json.addProperty("v", 1)
            json.addProperty("version", builder.delegate.appInfo.version.name)
            // install_referrer is sent only on the first start, and only when a referrer is known.
            if (firstStart) {
                builder.delegate.installReferrer.installReferrer?.let { referrer ->
                    json.addProperty("install_referrer", referrer)
                }
            }
            val hashJson = JsonObject()
            addHashEntries(hash, hashJson)
            // The nested object is added only if at least one entry was copied; e.g. a map of {"a":
            // null} yields no "hash" key.
            if (hashJson.size() != 0) {
                json.add("hash", hashJson)
            }
        }
    }
}
