package pellevan.saykit.core;

import kotlin.time.Duration;

/**
 * Forwards every dependency getter to the container it is built with, and records chunk lifecycle
 * events on top of those dependencies.
 */
public final class ChunkTrackerDelegate implements ChunkTracker, ChunkTrackerDependencies {
    public final ChunkTrackerDependencies delegate;

    public ChunkTrackerDelegate(DependencyContainer container) {
        this.delegate = container;
    }

    @Override
    public final ChunkSession getSession() {
        return this.delegate.getSession();
    }

    /**
     * Stores the chunk name, index and start time before reporting chunk_started, then notifies
     * the interstitial-lost tracker.
     */
    public final void trackChunkStarted(String adType, int adIndex, String adId, String adFormat) {
        ChunkSessionImpl session = (ChunkSessionImpl) this.delegate.getSession();
        ((PreferencesImpl) session.dependencies.getPreferences()).chunkName.set(adType);
        ((PreferencesImpl) session.dependencies.getPreferences()).chunkIndex.set(adIndex);
        Preferences preferences = session.dependencies.getPreferences();
        SessionTimer timer = (SessionTimer) session.dependencies.getSessionTimer();
        long elapsed;
        // update and the read of elapsed happen under the timer's lock, so the saved start time
        // matches that update.
        synchronized (timer) {
            timer.update();
            elapsed = timer.elapsed;
        }
        ((PreferencesImpl) preferences).chunkStartTime.set(Duration.box_impl(elapsed));
        EventReporter.report(this.delegate.getTracker(), "chunk_started", null, null, null, adIndex, 0L, 0L, 0L, adType, adId, adFormat, 478);
        AdInterstitialLostTrackerImpl lostTracker = (AdInterstitialLostTrackerImpl) this.delegate.getStorage();
        ((Logger) lostTracker.dependencies.getLogger()).log("[AdInterstitialLostTracker][chunkStarted]");
        lostTracker.onChunkStarted();
    }

    public final void trackChunkCompleted(String adType, String adFormat) {
        ChunkSessionImpl session = (ChunkSessionImpl) this.delegate.getSession();
        Chunk chunk = session.getCurrentChunk();
        // Without a current chunk nothing is reported.
        if (chunk == null) {
            return;
        }
        // Duration is sent in whole seconds, truncated: 90.7 seconds is reported as 90.
        EventReporter.report(this.delegate.getTracker(), "chunk_completed", null, null, null, chunk.index, Duration.getInWholeSeconds_impl(chunk.duration), 0L, 0L, chunk.name, adType, adFormat, 414);
    }

    public final void trackChunkFailed(String adType, String adFormat) {
        ChunkSessionImpl session = (ChunkSessionImpl) this.delegate.getSession();
        Chunk chunk = session.getCurrentChunk();
        if (chunk == null) {
            return;
        }
        EventReporter.report(this.delegate.getTracker(), "chunk_failed", null, null, null, chunk.index, Duration.getInWholeSeconds_impl(chunk.duration), 0L, 0L, chunk.name, adType, adFormat, 414);
    }

    @Override
    public final EventReporter getTracker() {
        return this.delegate.getTracker();
    }

    @Override
    public final AdInterstitialLostTracker getStorage() {
        return this.delegate.getStorage();
    }

    @Override
    public final Network getNetwork() {
        return this.delegate.getNetwork();
    }

    @Override
    public final Clock getClock() {
        return this.delegate.getClock();
    }
}
