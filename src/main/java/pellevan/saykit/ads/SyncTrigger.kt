package pellevan.saykit.ads

/**
 * What asks AnalyticsEventsHandler for an upload. NewEvent and BatchSent (ordinals 1 and 4) wait
 * until analytics_events_trigger_count events have come; the others upload at once.
 */
internal enum class SyncTrigger {
    Init,
    NewEvent,
    NewPriorityEvent,
    Timer,
    BatchSent,
    NextBatch,
}
