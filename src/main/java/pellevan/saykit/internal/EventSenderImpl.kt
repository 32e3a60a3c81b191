package pellevan.saykit.internal

import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pellevan.saykit.ads.SyncTrigger
import pellevan.saykit.core.EventSender

/**
 * Sends the SDK's analytics events. logEvent takes Kotlin named arguments; send is the same call
 * with every argument in place, for the Java helpers in core/EventSender.java. Each event is
 * written as JSON with the player's level, game context and user id, then stored, and the
 * handler uploads the stored events; an important event asks for an upload at once.
 */
class EventSenderImpl(val dependencies: ServiceLocator) : EventSender {
    /** Taken in turn by the events, so that they are stored in the order they were sent. */
    private val storeLock = Mutex()

    fun logEvent(
        eventName: String?,
        important: Boolean = false,
        placement: String? = null,
        reward: String? = null,
        productsIds: String? = null,
        int1: Long = 0,
        int2: Long = 0,
        int3: Long = 0,
        int4: Long = 0,
        extra1: String? = null,
        extra2: String? = null,
        segmentName: String? = null,
    ) {
        dependencies.logger.log(
            "[EventSender] $eventName important=$important placement=$placement reward=$reward " +
                "productsIds=$productsIds int=$int1,$int2,$int3,$int4 extra=$extra1,$extra2 segment=$segmentName"
        )
        val event = JsonObject().apply {
            addProperty("event", eventName)
            addProperty("placement", placement)
            addProperty("reward", reward)
            addProperty("products_ids", productsIds)
            addProperty("int1", int1)
            addProperty("int2", int2)
            addProperty("int3", int3)
            addProperty("int4", int4)
            addProperty("extra1", extra1)
            addProperty("extra2", extra2)
            addProperty("segment", segmentName)
            addProperty("level", dependencies.storage.level)
            addProperty("context", dependencies.gameContext.value)
            addProperty("user_id", dependencies.userId.value)
            addProperty("time", dependencies.currentDateTime.valueWithTimezone)
        }
        val json = dependencies.gson.toJson(event)
        dependencies.coroutineScopeLogic.launch {
            storeLock.withLock { dependencies.analyticsStorage.addEvent(json) }
            dependencies.analyticsHandler.handleEvents(if (important) SyncTrigger.NewPriorityEvent else SyncTrigger.NewEvent)
        }
    }

    fun send(
        eventName: String?,
        important: Boolean,
        placement: String?,
        reward: String?,
        productsIds: String?,
        int1: Long,
        int2: Long,
        int3: Long,
        int4: Long,
        extra1: String?,
        extra2: String?,
        segmentName: String?,
    ) = logEvent(eventName, important, placement, reward, productsIds, int1, int2, int3, int4, extra1, extra2, segmentName)
}
