/*
 * The SDK's own values that outlive the process. Each is kept in memory and written through to the
 * preferences when set; a flush request makes the pending writes reach the disk.
 */
package pellevan.saykit.internal

import kotlin.time.Duration
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import pellevan.saykit.core.DurationPreference
import pellevan.saykit.core.IntPreference
import pellevan.saykit.core.PreferenceString

/**
 * Each property below forwards to one preference wrapper, so its behaviour on a missing or unset
 * key is the wrapper's.
 */
class StorageImpl(val dependencies: ServiceLocator) {
    /**
     * The same SharedPreferences instance as ServiceLocator.preferences, which SharedPrefs also
     * writes through, so the commit in flush also covers SharedPrefs' pending applies.
     */
    private val preferences = dependencies.preferences
    /**
     * Each wrapper is bound to one key; renaming a key leaves the value stored under the old name
     * unread.
     */
    private val levelPreference = IntPreference(preferences, "SAYKIT_LEVEL")
    private val levelStartedAtPreference = DurationPreference(preferences, "SAYKIT_LEVEL_STARTED_AT")
    private val levelExtraTagPreference = PreferenceString(preferences, "SAYKIT_LEVEL_EXTRA_TAG")
    private val levelExtraStartedAtPreference = DurationPreference(preferences, "SAYKIT_LEVEL_EXTRA_STARTED_AT")
    private val levelStageNumberPreference = IntPreference(preferences, "SAYKIT_LEVEL_STAGE_NUMBER")
    private val levelStageStartedAtPreference = DurationPreference(preferences, "SAYKIT_LEVEL_STAGE_STARTED_AT")
    private val sessionCountPreference = IntPreference(preferences, "SAYKIT_SESSION_COUNT")
    private val deviceIdPreference = PreferenceString(preferences, "SAYKIT_DEVICE_ID")
    private val experimentDeviceIdPreference = PreferenceString(preferences, "SAYKIT_EXPERIMENT_DEVICE_ID")
    private val firebaseUserIdPreference = PreferenceString(preferences, "SAYKIT_FIREBASE_USER_ID")
    private val advertisingIdPreference = PreferenceString(preferences, "SAYKIT_ADVERTISING_ID")
    private val rateAppShownPreference = IntPreference(preferences, "SAYKIT_RATE_APP_SHOWN")
    private val playingTimePreference = DurationPreference(preferences, "SAYKIT_PLAYING_TIME")
    private val chunkNamePreference = PreferenceString(preferences, "SAYKIT_CHUNK_NAME")
    private val chunkIndexPreference = IntPreference(preferences, "SAYKIT_CHUNK_INDEX")
    private val chunkStartTimePreference = DurationPreference(preferences, "SAYKIT_CHUNK_START_TIME")
    private val playerIdPreference = PreferenceString(preferences, "SAYKIT_PLAYER_ID")
    private val overriddenLanguagePreference = PreferenceString(preferences, "SAYKIT_OVERRIDDEN_LANGUAGE")
    private val consentGivenPreference = IntPreference(preferences, "SAYKIT_CONSENT_GIVEN")
    private val consentTimePreference = IntPreference(preferences, "SAYKIT_CONSENT_TIME")
    private val attributionDataPreference = PreferenceString(preferences, "SAYKIT_ATTRIBUTION_DATA")
    private val smartUserPreference = IntPreference(preferences, "SAYKIT_SMART_USER")

    var level: Int
        get() = levelPreference.value
        set(value) = levelPreference.setValue(value)
    var levelStartedAt: Duration
        get() = levelStartedAtPreference.value
        set(value) = levelStartedAtPreference.setValue(value)
    var levelExtraTag: String?
        get() = levelExtraTagPreference.value
        set(value) = levelExtraTagPreference.setValue(value)
    var levelExtraStartedAt: Duration
        get() = levelExtraStartedAtPreference.value
        set(value) = levelExtraStartedAtPreference.setValue(value)
    var levelStageNumber: Int
        get() = levelStageNumberPreference.value
        set(value) = levelStageNumberPreference.setValue(value)
    var levelStageStartedAt: Duration
        get() = levelStageStartedAtPreference.value
        set(value) = levelStageStartedAtPreference.setValue(value)
    /**
     * isFirstStart below reads this once, while the constructor runs. With a stored 0 it stays
     * true for this whole instance even after the count becomes 1.
     */
    var sessionCount: Int
        get() = sessionCountPreference.value
        set(value) = sessionCountPreference.setValue(value)
    /** Whether this launch is the first: taken as the launch begins, before the start counts it. */
    val isFirstStart = sessionCount == 0
    var deviceId: String?
        get() = deviceIdPreference.value
        set(value) = deviceIdPreference.setValue(value)
    var experimentDeviceId: String?
        get() = experimentDeviceIdPreference.value
        set(value) = experimentDeviceIdPreference.setValue(value)
    var firebaseUserId: String?
        get() = firebaseUserIdPreference.value
        set(value) = firebaseUserIdPreference.setValue(value)
    var advertisingId: String?
        get() = advertisingIdPreference.value
        set(value) = advertisingIdPreference.setValue(value)
    /**
     * Stored as an int: any non-zero value reads true, so a stored 2 reads true, and writes store
     * only 1 or 0. rateAppShown and isSmartUser follow the same rule.
     */
    var consentGiven: Boolean
        get() = consentGivenPreference.value != 0
        set(value) = consentGivenPreference.setValue(if (value) 1 else 0)
    var consentTime: Int
        get() = consentTimePreference.value
        set(value) = consentTimePreference.setValue(value)
    var rateAppShown: Boolean
        get() = rateAppShownPreference.value != 0
        set(value) = rateAppShownPreference.setValue(if (value) 1 else 0)
    var playingTime: Duration
        get() = playingTimePreference.value
        set(value) = playingTimePreference.setValue(value)
    var chunkName: String?
        get() = chunkNamePreference.value
        set(value) = chunkNamePreference.setValue(value)
    var chunkIndex: Int
        get() = chunkIndexPreference.value
        set(value) = chunkIndexPreference.setValue(value)
    var chunkStartTime: Duration
        get() = chunkStartTimePreference.value
        set(value) = chunkStartTimePreference.setValue(value)
    var playerId: String?
        get() = playerIdPreference.value
        set(value) = playerIdPreference.setValue(value)
    var overriddenLanguage: String?
        get() = overriddenLanguagePreference.value
        set(value) = overriddenLanguagePreference.setValue(value)
    var attributionData: String?
        get() = attributionDataPreference.value
        set(value) = attributionDataPreference.setValue(value)
    /**
     * SmartInterstitialsManager.isNewUser reads and writes this same flag.
     */
    var isSmartUser: Boolean
        get() = smartUserPreference.value != 0
        set(value) = smartUserPreference.setValue(if (value) 1 else 0)

    /**
     * The collector runs in the logic scope, and onSubscription calls flush once as soon as it
     * subscribes. The shared flow has no replay, so a request emitted before anyone collected was
     * dropped. Its pending flag is still true, though, and this first flush serves it.
     */
    init {
        dependencies.coroutineScopeLogic.launch {
            // With one buffer slot and DROP_OLDEST, an emit never waits, and a burst of requests
            // can shrink to one. That is enough, since a single commit covers every write made
            // before it.
            StorageFlushSignal.requests.onSubscription { flush() }.collect { flush() }
        }
    }

    /**
     * Called from the collector's coroutine, so commit blocks whatever thread that coroutine runs
     * on until the write is on disk.
     */
    private fun flush() {
        // The flag is checked and cleared under the same lock requesters take to set it, so of
        // concurrent flushes only the one that sees true commits.
        synchronized(StorageFlushSignal.lock) {
            if (!StorageFlushSignal.pending) {
                // Nothing was requested, for example on the onSubscription call when no request
                // came first, so no disk write is made.
                return
            }
            // Cleared before the commit, which runs outside the lock. A request that arrives while
            // commit runs sets pending again and gets its own flush.
            StorageFlushSignal.pending = false
        }
        // commit waits until this and every earlier apply are on disk.
        preferences.edit().commit()
    }
}
