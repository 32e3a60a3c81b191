package pellevan.saykit.internal

import kotlin.time.Duration

/**
 * Records chunk lifecycle events; the facade reaches the level's collaborators through
 * dependencies.
 */
class LevelTrackerImpl(val dependencies: ServiceLocator) {
    private class Chunk(val name: String, val index: Int, val duration: Duration)

    /**
     * Stores the chunk name, index and start time before reporting chunk_started, then notifies
     * the interstitial-lost tracker.
     */
    fun chunkStarted(name: String?, index: Int, params: String?, tag: String?) {
        val storage = dependencies.storage
        storage.chunkName = name
        storage.chunkIndex = index
        val timer = dependencies.playingTimeTracker
        val elapsed: Duration
        // update and the read of elapsed happen under the timer's lock, so the saved start time
        // matches that update.
        synchronized(timer) {
            timer.update()
            elapsed = timer.playingTime
        }
        storage.chunkStartTime = elapsed
        dependencies.eventSender.logEvent("chunk_started", int1 = index.toLong(), extra1 = name, extra2 = params, segmentName = tag)
        val lostTracker = dependencies.adInterstitialLostTracker
        lostTracker.dependencies.logger.log("[AdInterstitialLostTracker][chunkStarted]")
        lostTracker.reset()
    }

    fun chunkCompleted(params: String?, tag: String?) {
        val chunk = currentChunk()
        // Without a current chunk nothing is reported.
        if (chunk == null) {
            return
        }
        // Duration is sent in whole seconds, truncated: 90.7 seconds is reported as 90.
        dependencies.eventSender.logEvent("chunk_completed", int1 = chunk.index.toLong(), int2 = chunk.duration.inWholeSeconds, extra1 = chunk.name, extra2 = params, segmentName = tag)
        // A completed chunk is no longer current.
        dependencies.storage.chunkName = null
    }

    fun chunkFailed(params: String?, tag: String?) {
        val chunk = currentChunk()
        if (chunk == null) {
            return
        }
        dependencies.eventSender.logEvent("chunk_failed", int1 = chunk.index.toLong(), int2 = chunk.duration.inWholeSeconds, extra1 = chunk.name, extra2 = params, segmentName = tag)
        // Nor is a failed one.
        dependencies.storage.chunkName = null
    }

    /** The chunk last started and not yet completed or failed, with the playing time since its start. */
    private fun currentChunk(): Chunk? {
        val storage = dependencies.storage
        val name = storage.chunkName ?: return null
        val timer = dependencies.playingTimeTracker
        val elapsed = synchronized(timer) {
            timer.update()
            timer.playingTime
        }
        return Chunk(name, storage.chunkIndex, elapsed - storage.chunkStartTime)
    }
}
