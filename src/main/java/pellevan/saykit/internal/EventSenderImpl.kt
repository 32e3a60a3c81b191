package pellevan.saykit.internal

import pellevan.saykit.core.EventSender

/**
 * Sends the SDK's analytics events. logEvent takes Kotlin named arguments; send is the same call
 * with every argument in place, for the Java helpers in core/EventSender.java.
 */
class EventSenderImpl(val dependencies: ServiceLocator) : EventSender {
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
