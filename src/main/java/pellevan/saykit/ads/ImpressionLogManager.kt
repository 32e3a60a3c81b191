/*
 * Keeps a JSON log of ad impressions on disk. It records each impression's earnings during the
 * first seven days after first start, and turns the log into milestone event names. Names that
 * appear in the remote ping list are sent once each. All methods share the mutable `data` store,
 * and writeData persists it. load replaces `data` with what readData returns, so it should run
 * before recordEarnings or analyzeEvents, whose changes it would otherwise discard. Reading and
 * writing both suspend on the init gate first.
 */
package pellevan.saykit.ads

import android.os.Bundle
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlin.io.readText
import kotlin.text.Charsets

internal object ImpressionLogManager {
    /**
     * Resolved once, when the object is first touched, inside the storage root directory.
     */
    val file = File(ServiceLocator.storageRoot.value.dir.value, "impressions.json")
    /**
     * Stays an empty default store until load runs. Every method reads and mutates this same
     * instance.
     */
    var data = ImpressionStore()

    suspend fun load() {
        data = readData()
    }

    /**
     * Returns the parsed file when it can. In the other three cases (file missing, unreadable or
     * unparsable) it stamps firstStartTimestamp on the current `data`, writes it back and returns
     * it. A missing file takes the stamp from elapsed time, while the two failure cases take it
     * from the stored duration.
     */
    suspend fun readData(): ImpressionStore {
        ServiceLocator.initGate.value.await()
        if (!file.exists()) {
            data.firstStartTimestamp = ServiceLocator.elapsedTime.value.value.inWholeSeconds.toInt()
            writeData(data)
            return data
        }
        val payload: String? = try {
            if (file.exists()) file.readText(Charsets.UTF_8) else null
        } catch (e: Throwable) {
            ServiceLocator.loggerProvider.value.d("[ImpressionLogManager][readFile]", e)
            AnalyticsEvents.track(
                ServiceLocator.analytics.value,
                "sk_exception",
                label = "[ImpressionLogManager][readFile]",
                detail = e.message
            )
            ServiceLocator.crashReporter.value.crashlytics.recordException(e)
            null
        }
        if (payload == null) {
            data.firstStartTimestamp = ServiceLocator.storageValue.value.readDuration().inWholeSeconds.toInt()
            writeData(data)
            return data
        }
        val parsed: ImpressionStore? = runCatching<ImpressionStore?> {
            ServiceLocator.jsonProvider.value.provider.gson().fromJson(
                payload,
                object : TypeToken<ImpressionStore>() {}.type
            )
        }.getOrElse {
            ServiceLocator.loggerProvider.value.d("[ImpressionLogManager][deserializeData]", it)
            AnalyticsEvents.track(
                ServiceLocator.analytics.value,
                "sk_exception",
                label = "[ImpressionLogManager][deserializeData]",
                detail = it.message
            )
            ServiceLocator.crashReporter.value.crashlytics.recordException(it)
            null
        }
        // A successful parse returns without writing, so the file is left exactly as read.
        if (parsed != null) {
            return parsed
        }
        data.firstStartTimestamp = ServiceLocator.storageValue.value.readDuration().inWholeSeconds.toInt()
        writeData(data)
        return data
    }

    @Suppress("CyclomaticComplexMethod")
    fun buildEventNames(): ArrayList<String> {
        val list = ArrayList<String>()
        var maxTs = 0
        // Zero means unset, so the first timestamp seen always replaces it.
        var minTs = 0
        var imps = 0
        var ltvCents = 0f
        for (el in data.data) {
            if (el.type == "r") {
                imps += 2
            } else {
                imps += 1
            }
            ltvCents += el.CPM
            if (maxTs < el.timestamp) {
                maxTs = el.timestamp
            }
            if (minTs > el.timestamp || minTs == 0) {
                minTs = el.timestamp
            }
        }
        // Mutates the shared store. With no first start known, the oldest impression minus one
        // second becomes it, which makes D at least 1 for a non-empty log.
        if (data.firstStartTimestamp == 0) {
            data.firstStartTimestamp = minTs - 1
        }

        // For example, 90000 s after first start gives 1.04, which rounds up to D=2. Exactly 86400
        // s stays at 1.
        var days = (maxTs - data.firstStartTimestamp).toFloat() / (60 * 60) / 24
        if (days - days.toInt() > 0) { //Round
            days++
        }

        for (i in 1..imps) {
            list.add("imp_d" + days.toInt() + "_" + i)
        }
        // The CPM sum is scaled by 100 and truncated. A sum of 0.035 gives 3.5, so
        // ltv_dD_1..ltv_dD_3. An empty log yields no names at all.
        for (i in 1..(ltvCents * 100).toInt()) {
            list.add("ltv_d" + days.toInt() + "_" + i)
        }
        return list
    }

    suspend fun analyzeEvents() {
        try {
            val pingStr = RemoteConfigManager.config.ads_settings.ping_events
            if (pingStr.isNotEmpty()) {
                // Entries are not trimmed, so a name matches only if it is written exactly,
                // without spaces.
                val pingEvents = pingStr.split(',')
                val eventNames = buildEventNames()
                for (event in eventNames) {
                    if (pingEvents.contains(event)) {
                        // Names already in analyzedEvents are skipped, so each milestone is
                        // reported and sent at most once across calls.
                        if (!data.analyzedEvents.contains(event)) {
                            AdsTracker.markAnalyzed(event)
                            AdsTracker.report(event)
                            EventSender.send(event)
                            data.analyzedEvents.add(event)
                        }
                    }
                }
                // The store is written even when nothing new was added.
                writeData(data)
            } else {
                AdsLog.logger().d("ImpressionLogManager. Server events not found")
            }
        } catch (t: Throwable) {
            AdsLog.logger().d(t.message ?: "")
        }
    }

    /**
     * Earnings are reported only for a positive cpm. The entry itself is still stored for zero or
     * negative cpm, keeping its existing CPM.
     */
    suspend fun recordEarnings(adImpression: ImpressionEntry, cpm: Float) {
        try {
            if (cpm > 0) {
                adImpression.CPM = cpm
                val bundle = Bundle()
                bundle.putFloat("value", cpm)
                if ("ads_earnings" == "ads_earnings") {
                    bundle.putString("currency", "USD")
                }
                ServiceLocator.firebaseAnalytics.value.analytics.logEvent("ads_earnings", bundle)
                val extraBundle = Bundle()
                extraBundle.putString("extra", "ads_earnings")
                extraBundle.putFloat("ads_earnings", cpm)
                AdsTracker.reportWithValue("Donate", cpm, extraBundle)
            }
            val nowSeconds = ServiceLocator.elapsedTime.value.value.inWholeSeconds.toInt()
            val days = (nowSeconds - data.firstStartTimestamp).toFloat() / (60 * 60) / 24
            // Seven whole days is 604800 s. From then on, impressions are no longer stored or
            // analyzed, though the earnings above are still reported.
            if (days.toInt() >= 7) {
                return
            }
            data.data.add(adImpression)
            writeData(data)
            analyzeEvents()
        } catch (t: Throwable) {
            AdsLog.logger().d(t.message ?: "")
        }
    }

    /**
     * A serialization failure is tracked and nothing is written. A write failure is tracked and
     * swallowed, so callers never see either one.
     */
    suspend fun writeData(model: ImpressionStore) {
        ServiceLocator.initGate.value.await()
        val payload = runCatching<String?> {
            ServiceLocator.jsonProvider.value.provider.gson().toJson(
                model,
                object : TypeToken<ImpressionStore>() {}.type
            )
        }.getOrElse {
            ServiceLocator.loggerProvider.value.d("[ImpressionLogManager][serializeData]", it)
            AnalyticsEvents.track(
                ServiceLocator.analytics.value,
                "sk_exception",
                label = "[ImpressionLogManager][serializeData]",
                detail = it.message
            )
            ServiceLocator.crashReporter.value.crashlytics.recordException(it)
            null
        } ?: return
        try {
            ServiceLocator.fileStore.value.writeText(file, payload)
        } catch (e: Throwable) {
            ServiceLocator.loggerProvider.value.d("[ImpressionLogManager][writeFile]", e)
            AnalyticsEvents.track(
                ServiceLocator.analytics.value,
                "sk_exception",
                label = "[ImpressionLogManager][writeFile]",
                detail = e.message
            )
            ServiceLocator.crashReporter.value.crashlytics.recordException(e)
        }
    }
}
