/*
 * Uploads stored analytics events in batches in response to triggers: counted new events, a
 * repeating timer, initialization and the end of each sent batch. handleEvents counts new-event
 * triggers and passes them to syncEvents. syncEvents checks initialization, the sending flag,
 * connectivity and a non-waiting mutex, then loads a batch, sends it and hands the result to
 * processEventsBatch or handleFailure. A successful batch queues its follow-up trigger through
 * runInContext, so the follow-up starts only after the current sync releases the mutex. init must
 * run before any sync or timer can start.
 */
package pellevan.saykit.ads

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import pellevan.saykit.core.TimerStopCollector
import pellevan.saykit.feature.analytics.database.EventEntity
import pellevan.saykit.internal.EventSenderImpl
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.SdkLoggerImpl
import pellevan.saykit.internal.ServiceLocator

/**
 * Uploads the stored events in batches: on new events once enough have come, on a timer, and
 * again after a full batch, while the device is online. Sent batches leave the store.
 */
internal class AnalyticsEventsHandler(
    val dependencies: ServiceLocator
) {
    private val scope get() = dependencies.coroutineScopeLogic
    private val remoteConfig get() = RemoteConfigStore
    private val logger get() = dependencies.logger
    private val storage get() = dependencies.analyticsStorage
    private val eventSender get() = dependencies.eventSender
    private val analyticsDatabase get() = dependencies.analyticsDatabase
    private val timeDiffer get() = dependencies.timeDiffer
    private val connectivity get() = dependencies.connectivity
    private val currentDuration get() = dependencies.currentDuration
    private val uploader get() = dependencies.analyticsUploader
    private val errorLogger get() = dependencies.crashlytics.crashlytics
    private fun SdkLoggerImpl.info(message: String) = log(message)
    private fun SdkLoggerImpl.warning(message: String) = warn(message)
    private fun SdkLoggerImpl.error(message: String, throwable: Throwable) = exception(message, throwable)
    /**
     * Logs the message first so it is attached to the recorded exception as context.
     */
    private fun FirebaseCrashlytics.recordException(message: String, throwable: Throwable) {
        log(message)
        recordException(throwable)
    }

    private object AnalyticsEvents {
        /**
         * The count goes out as int1 and the error text as extra1.
         */
        fun track(eventSender: EventSenderImpl, eventName: String, events_count: Int = 0, error: String? = null) =
            eventSender.logEvent(eventName, int1 = events_count.toLong(), extra1 = error)
    }

    /**
     * Null means no timer loop is running; startTimer relies on this to avoid launching a second
     * loop.
     */
    internal var timerJob: Job? = null
    private val isInitialized = AtomicBoolean(false)
    private val isSendingEnabled = AtomicBoolean(true)
    /**
     * Counts NewEvent and NewPriorityEvent triggers since the last sync that took the lock.
     */
    private val eventCount = AtomicInteger(0)

    private val syncMutex = Mutex()
    /**
     * Ids of sent batches whose removal was incomplete; passed to storage.load with every batch
     * and cleared only by resetStorage.
     */
    private val pendingEventIds = LinkedHashSet<Int>()

    init {
        scope.launch {
            initialSync()
        }
    }

    internal fun startTimer() {
        // Calls made before init() or after shutdown return without starting anything.
        if (!isInitialized.get() || !isSendingEnabled.get()) {
            return
        }

        if (timerJob != null) {
            return
        }

        // Seconds from remote config, so 30 gives a 30000 ms wait per loop; zero or a negative
        // value disables the timer.
        val timeInSeconds = remoteConfig.config.runtime.analytics_timer_interval
        if (timeInSeconds <= 0) {
            logger.warning("[AnalyticsEventsHandler][startTimer] invalid timer interval=${timeInSeconds}")
            return
        }

        logger.info("[AnalyticsEventsHandler][startTimer] interval=${timeInSeconds}")

        timerJob = scope.launch {
            timerLoop(timeInSeconds)
        }
    }

    private suspend fun shutdownSender() {
        val eventsCount = storage.flushEvents()
        logger.info("[AnalyticsEventsHandler][shutdownSender] eventsCount=${eventsCount}")
        AnalyticsEvents.track(
            eventSender = eventSender,
            eventName = "sk_analytics_off",
            events_count = eventsCount,
        )
        // init sets this flag back to true only on its first call, so once shut down, syncs and
        // timer starts keep returning early.
        isSendingEnabled.set(false)
        stopTimer()
    }

    private fun stopTimer() {
        logger.info("[AnalyticsEventsHandler][stopTimer]")
        // Reset to null so a later startTimer can launch a fresh loop.
        timerJob?.cancel()
        timerJob = null
    }

    private fun resetStorage() {
        // Drops every stored event, not only the pending ones; the message records the pending
        // count before the set is cleared.
        analyticsDatabase.clearAllTables()
        val message = "[AnalyticsEventsHandler][resetStorage] not removed events count=${pendingEventIds.size}"
        logger.info(message)
        AnalyticsEvents.track(
            eventSender = eventSender,
            eventName = "sk_exception",
            error = message,
        )
        pendingEventIds.clear()
    }

    suspend fun handleEvents(
        trigger: SyncTrigger,
    ) {
        logger.info("[AnalyticsEventsHandler][handleEvents] Received trigger: $trigger, current event count: ${eventCount.get()}")
        when (trigger) {
            // Priority events are counted too, but they fall into the else branch below and sync
            // at once.
            SyncTrigger.NewEvent, SyncTrigger.NewPriorityEvent -> eventCount.incrementAndGet()
            else -> {}
        }
        // These triggers only sync once enough events have been counted
        when (trigger.ordinal) {
            // With a trigger count of 10, the ninth NewEvent does nothing and the tenth syncs;
            // Init, Timer, NextBatch and NewPriorityEvent sync regardless.
            SyncTrigger.NewEvent.ordinal, SyncTrigger.BatchSent.ordinal -> {
                if (eventCount.get() >= remoteConfig.config.runtime.analytics_events_trigger_count) {
                    syncEvents(trigger)
                }
            }
            else -> syncEvents(trigger)
        }
    }

    internal suspend fun processEventsBatch(
        result: SendSuccess,
        events: List<EventEntity>,
        requestTimeMono: Duration,
    ) {
        val allRemoved = storage.persistEvents(events)
        if (!allRemoved) {
            // Every id in the batch is added, not only those that failed to be removed.
            pendingEventIds.addAll(events.map { it.id })
        }

        val runtimeConfig = remoteConfig.config.runtime
        // For a batch size of 100, reset happens at 300 pending ids; for a batch size of 5000, the
        // cap of 10000 applies.
        if (pendingEventIds.size >= min(runtimeConfig.analytics_batch_size * 3, 10_000)) {
            resetStorage()
        }

        // A final success ends sending, and no follow-up batch is queued.
        if (result is SendSuccessFinal) {
            shutdownSender()
            return
        }
        // A full batch suggests more events are waiting, so NextBatch syncs without the count
        // threshold; a shorter batch sends BatchSent, which waits for it.
        val isFullBatch = events.size == remoteConfig.config.runtime.analytics_batch_size
        if (isFullBatch) {
            // Keep at least the configured batch delay between full-batch requests
            val requestDuration = timeDiffer.getDiff(requestTimeMono).inWholeMilliseconds
            // With a delay of 1.5 s (1500 ms) and a request that took 400 ms, the code waits 1100
            // ms; after 2000 ms it waits none.
            val delayTime = (remoteConfig.config.runtime.analytics_batch_delay * 1000).roundToInt()
            val additionalDelay = (delayTime - requestDuration).coerceAtLeast(0)
            if (additionalDelay > 0) {
                delay(additionalDelay)
            }
        }
        runInContext {
            delayedSend(isFullBatch)
        }
    }

    internal suspend fun handleFailure(
        result: SendFailure,
    ) {
        // Nothing is queued after a failure; the events stay stored for the next timer or event
        // trigger.
        val throwable = result.cause
        logger.error("[AnalyticsEventsHandler][handleFailure]", throwable)
        if (throwable !is UnknownHostException &&
            throwable !is SocketTimeoutException
        ) {
            // Host-lookup failures and timeouts reach only the SDK logger; all other causes also
            // go to Crashlytics.
            errorLogger.recordException("[AnalyticsEventsHandler][handleFailure]", throwable)
        }
    }

    private suspend fun syncEvents(trigger: SyncTrigger) {
        logger.info("[AnalyticsEventsHandler][syncEvents] trigger=$trigger")

        if (!isInitialized.get()) {
            logger.info("[AnalyticsEventsHandler][syncEvents] Can't perform request before initialization")
            return
        }

        if (!isSendingEnabled.get()) {
            logger.info("[AnalyticsEventsHandler][syncEvents] Analytics sending was turned off")
            return
        }

        if (!connectivity.isConnected.value) {
            logger.info("[AnalyticsEventsHandler][syncEvents] Connection is not available")
            return
        }

        // tryLock does not wait, so a trigger that arrives during a sync is dropped rather than
        // queued.
        val syncWithLock = syncMutex.tryLock()
        if (!syncWithLock) {
            logger.info("[AnalyticsEventsHandler][syncEvents] Previous sync in progress")
            return
        }

        try {
            // Reset before loading, so events counted during this sync count toward the next
            // threshold.
            eventCount.set(0)

            val events = storage.load(
                remoteConfig.config.runtime.analytics_batch_size,
                pendingEventIds,
            )

            if (events.isEmpty()) {
                logger.info("[AnalyticsEventsHandler][syncEvents] Events not found")
                // The finally block still releases the lock on this early return.
                return
            }

            // Taken before the upload, so processEventsBatch measures the whole request.
            val requestTimeMono = currentDuration.value

            val result = uploader.send(events)
            logger.info("[AnalyticsEventsHandler][syncEvents] result=$result")

            when (result) {
                is SendSuccess -> processEventsBatch(result, events, requestTimeMono)
                is SendFailure -> handleFailure(result)
            }
        } finally {
            // Released in finally so that an exception from load or send cannot leave later syncs
            // locked out.
            syncMutex.unlock()
        }
    }

    suspend fun init() {
        logger.info("[AnalyticsEventsHandler][init]")

        // getAndSet makes repeated calls return here, so initialization runs only once.
        if (isInitialized.getAndSet(true)) {
            return
        }

        isSendingEnabled.set(true)

        // Queued rather than called, so it waits for any running sync; startTimer runs right away
        // because isInitialized is already set.
        runInContext { initLaunch() }
        startTimer()
    }

    /**
     * Follows the connection for as long as the handler lives: the timer runs only while online.
     */
    private suspend fun initialSync() {
        connectivity.isConnected.collect(TimerStopCollector(this))
    }

    private suspend fun timerLoop(timeInSeconds: Int) {
        // Runs until stopTimer cancels the job, which interrupts the delay.
        while (true) {
            delay(timeInSeconds * 1000L)
            handleEvents(SyncTrigger.Timer)
        }
    }

    /**
     * Runs block as a new coroutine on the scope, so that a sync can start the next one; the next
     * waits for the current to release the lock, which tryLock would otherwise refuse.
     */
    private fun runInContext(block: suspend () -> Unit) {
        scope.launch {
            syncMutex.lock()
            // The lock is released before the block runs, so the block's own tryLock can succeed;
            // if another trigger takes the lock in between, that tryLock fails and the follow-up
            // is skipped.
            syncMutex.unlock()
            block()
        }
    }

    private suspend fun initLaunch() {
        handleEvents(SyncTrigger.Init)
    }

    private suspend fun delayedSend(isFullBatch: Boolean) {
        // NextBatch syncs immediately, while BatchSent syncs only once enough new events have been
        // counted.
        handleEvents(if (isFullBatch) SyncTrigger.NextBatch else SyncTrigger.BatchSent)
    }
}
