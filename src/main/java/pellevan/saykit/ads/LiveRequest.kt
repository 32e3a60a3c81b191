/*
 * One queued live request, and the pace at which LiveRequestsManager sends its batches.
 */
package pellevan.saykit.ads

import com.google.gson.JsonElement
import kotlin.time.Duration.Companion.seconds
import pellevan.saykit.SayKitRequestLiveServerCallback

class LiveRequest(val request: String?, val data: JsonElement?, val callback: SayKitRequestLiveServerCallback?)

object LiveTiming {
    /** The least time between the starts of two batches. */
    val minRequestInterval = 1.seconds
}
