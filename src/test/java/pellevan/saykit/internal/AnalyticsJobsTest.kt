/*
 * Drives each analytics job through its entry point and checks, field by field, the JSON event
 * that reaches the local server. Every test begins with startAnalytics, which leaves the server's
 * record empty and the timer uploading every second, so awaitEvent finds each new event within its
 * five seconds. Durations come from Robolectric's shadow clock, moved with advanceBy, and playing
 * time grows only while an activity is in the foreground. Work that listens on the logic thread
 * gets its turn through an empty withContext on that context.
 */
package pellevan.saykit.internal

import android.app.ActivityManager
import android.content.Context
import androidx.activity.ComponentActivity
import com.google.gson.reflect.TypeToken
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.SayKit
import pellevan.saykit.availableMemoryJob
import pellevan.saykit.overrideTrackLevelJob
import pellevan.saykit.playerIdJob

/**
 * Each analytics job as the facade drives it, up to the event it sends.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {
    @After
    fun stop() = stopAnalytics()

    /** The start has registered the lifecycle callbacks. */
    private fun foreground() = Robolectric.buildActivity(ComponentActivity::class.java).also {
        // setup takes the activity through create, start and resume; the returned controller can
        // pause and stop it later.
        it.setup()
    }

    /**
     * Locking the tracker keeps the update and the read of playingTime together, against other
     * code that synchronizes on the same object.
     */
    private fun playingTime() = ServiceLocator.playingTimeTracker.let { tracker ->
        synchronized(tracker) {
            tracker.update()
            tracker.playingTime
        }
    }

    @Test
    fun trackEvent() {
        startAnalytics()
        ServiceLocator.eventSender.logEvent(
            eventName = "custom", int1 = 1, int2 = 2, int3 = 3, int4 = 4, extra1 = "a", extra2 = "b", segmentName = "s",
        )
        val event = awaitEvent("custom")
        // The server took it, so it left the store.
        await { storedCount() == 0 }
        // Numbers come back as longs, and segmentName arrives under the key segment.
        assertEquals(listOf(1L, 2L, 3L, 4L), listOf("int1", "int2", "int3", "int4").map { event.long(it) })
        assertEquals(listOf("a", "b", "s"), listOf("extra1", "extra2", "segment").map { event.text(it) })
    }

    @Test
    fun levelDurationsCountFromTheStartOfTheSameLevelStageOrExtra() {
        startAnalytics()
        foreground()
        val tracker = ServiceLocator.levelTracker
        val timer = tracker.dependencies.levelTimer
        val storage = timer.dependencies.storage
        storage.level = 3
        // Level, stage and extra all start at the current playing time, so after 42,900 ms each
        // lasts 42 whole seconds, with the fraction truncated.
        storage.levelStartedAt = playingTime()
        storage.levelStageNumber = 2
        storage.levelStageStartedAt = playingTime()
        storage.levelExtraTag = "bonus"
        storage.levelExtraStartedAt = playingTime()
        ShadowSystemClock.advanceBy(Duration.ofMillis(42_900))

        assertEquals(42, timer.levelDuration(3).inWholeSeconds)
        assertEquals(42, timer.stageDuration(2).inWholeSeconds)
        assertEquals(42, timer.extraDuration("bonus").inWholeSeconds)
        // A level, stage or tag other than the stored one reads as zero, not as an error.
        assertEquals(0, timer.levelDuration(4).inWholeSeconds)
        assertEquals(0, timer.stageDuration(1).inWholeSeconds)
        assertEquals(0, timer.extraDuration(null).inWholeSeconds)

        tracker.dependencies.eventSender.logEvent(
            "level_completed", int1 = timer.levelDuration(3).inWholeSeconds, int2 = 100, int3 = 1, segmentName = "t",
        )
        val event = awaitEvent("level_completed")
        // The level field, 3, comes from the stored level, not from the call's arguments.
        assertEquals(listOf(42L, 100L, 1L, 3L), listOf("int1", "int2", "int3", "level").map { event.long(it) })
    }

    @Test
    fun chunksReportTheirIndexNameAndDuration() {
        startAnalytics()
        foreground()
        val tracker = ServiceLocator.levelTracker
        // No chunk started yet: nothing to report.
        tracker.chunkFailed(null, null)
        // The started event carries the name, params and segment as extra1, extra2 and segment;
        // the index 2 shows up later in the completed event.
        tracker.chunkStarted("boss", 2, """{"hp":3}""", "t")
        assertEquals(listOf("boss", """{"hp":3}""", "t"), awaitEvent("chunk_started").let { e ->
            listOf("extra1", "extra2", "segment").map { e.text(it) }
        })
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        val params = ServiceLocator.jsonConverter.dependencies.gson.toJson(
            mapOf("won" to true), object : TypeToken<Map<String, Any?>>() {}.type
        )
        tracker.chunkCompleted(params, null)
        val completed = awaitEvent("chunk_completed")
        // 30 s on the clock since the start gives int2 30, beside the index 2 in int1.
        assertEquals(listOf(2L, 30L), listOf(completed.long("int1"), completed.long("int2")))
        assertEquals(listOf("boss", """{"won":true}"""), listOf(completed.text("extra1"), completed.text("extra2")))
        // Completed, the chunk is no longer current: the level's failure reports no chunk.
        SayKit.trackLevelFailed(1)
        // The marker event is awaited so that the earlier events have had time to be sent before
        // they are counted.
        ServiceLocator.eventSender.logEvent("after")
        awaitEvent("after")
        // Only the start and the completion are sent: neither the early chunkFailed nor the level
        // failure adds a chunk event.
        assertEquals(
            listOf("chunk_started", "chunk_completed"),
            sentBatches().flatten().mapNotNull { it.text("event") }.filter { it.startsWith("chunk_") },
        )
    }

    @Test
    fun itemsAndScreens() {
        startAnalytics()
        SayTracker.track("item", 5, 2, name = "sword", params = "")
        // The map form of the item calls sends its params as JSON.
        val params = JsonSerializer.toJson(mapOf("why" to "sold"), object : TypeToken<Map<String, Any?>>() {}.type)
        // item_loss carries the JSON params in extra2, and a screen carries its name in extra1.
        SayTracker.track("item_loss", 4, 1, name = "sword", params = params)
        SayTracker.track("screen", name = "shop")
        val item = awaitEvent("item")
        assertEquals(listOf(5L, 2L), listOf(item.long("int1"), item.long("int2")))
        assertEquals("""{"why":"sold"}""", awaitEvent("item_loss").text("extra2"))
        assertEquals("shop", awaitEvent("screen").text("extra1"))
    }

    @Test
    fun clickNamesTheScreenAndElement() {
        startAnalytics()
        InteractionTracker.trackClick("shop", "buy")
        InteractionTracker.trackClick(null, "close")
        InteractionTracker.trackClick("shop", null)
        await { sentBatches().flatten().size == 3 }
        // extra1 joins screen and element with a colon; a null screen drops the colon, while a
        // null element keeps it.
        assertEquals(listOf("shop:buy", "close", "shop:"), sentBatches().flatten().map { it.text("extra1") })
    }

    @Test
    fun tutorialStepsAndTheCompletionOnlyOnce() {
        startAnalytics()
        SayTracker.trackTutorialStep("intro", "2")
        assertEquals(listOf("intro", "2"), awaitEvent("tutorial_step").let { listOf(it.text("extra1"), it.text("extra2")) })
        // A level completed after a level start completes the tutorial; the game's own report
        // then sends nothing more.
        TutorialEvents.onLevelStarted()
        // The level start must come first; the level number 1 then goes into int1 and into the
        // stored completion key.
        TutorialEvents.onLevelCompleted(1)
        assertEquals(1L, awaitEvent("tutorial_completed").long("int1"))
        // With enabled false afterwards, later reports send nothing again.
        assertTrue(!TutorialEvents.enabled)
        assertEquals(1, SharedPrefs.getInt(TutorialEvents.completedKey))
    }

    @Test
    fun currencyMoves() {
        startAnalytics()
        val currency = ServiceLocator.currencyTracker
        currency.trackSoftIncome(10, 110, "shop", null)
        currency.trackSoftOutcome(5, 105, null, "x")
        currency.trackHardIncome(1, 2, null, null)
        currency.trackHardOutcome(2, 0, "offer", null)
        // In each call the two numbers go to int1 and int2, the first text to extra1 and the
        // second to extra2.
        assertEquals(listOf(10L, 110L), awaitEvent("soft_income").let { listOf(it.long("int1"), it.long("int2")) })
        assertEquals("x", awaitEvent("soft_outcome").text("extra2"))
        assertEquals(2L, awaitEvent("hard_income").long("int2"))
        assertEquals("offer", awaitEvent("hard_outcome").text("extra1"))
    }

    @Test
    fun applicationLoadedSendsTheLoadTimeAndSessionCount() {
        startAnalytics()
        val appLoadTimer = ServiceLocator.appLoadTimer
        ServiceLocator.storage.sessionCount = 4
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        // The exact 1500 ms holds because the clock moves here only through advanceBy.
        SayTracker.track(
            "app_loaded",
            appLoadTimer.dependencies.timeDiffer.getDiff(appLoadTimer.startedAt).inWholeMilliseconds.toInt(),
            ServiceLocator.storage.sessionCount,
        )
        assertEquals(listOf(1500L, 4L), awaitEvent("app_loaded").let { listOf(it.long("int1"), it.long("int2")) })
    }

    @Test
    fun availableMemoryInMebibytes() {
        startAnalytics()
        val activityManager = ServiceLocator.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // Byte values of 300 and 2048 times 1,048,576 come out as 300 and 2048 after division
            // by that factor.
            availMem = 300L * 1048576
            totalMem = 2048L * 1048576
        })
        assertEquals(300, ServiceLocator.memoryInfo.freeMemory())
        runBlocking { availableMemoryJob() }
        assertEquals(listOf(300L, 2048L), awaitEvent("available_memory").let { listOf(it.long("int1"), it.long("int2")) })
    }

    @Test
    fun playingTimeCountsOnlyTheForeground() {
        startAnalytics()
        val activity = foreground()
        playingTime()
        // The tracker listens from the logic thread, once that thread comes to it.
        runBlocking { withContext(ServiceLocator.coroutineContexts.logic.value) {} }
        ShadowSystemClock.advanceBy(Duration.ofMillis(90_900))
        // 90,900 ms in the foreground counts as 90 whole seconds.
        assertEquals(90, playingTime().inWholeSeconds)
        activity.pause().stop()
        // The tracker hears of the stop on the logic thread.
        runBlocking { withContext(ServiceLocator.coroutineContexts.logic.value) {} }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        // After the stop, the further 60 s add nothing, and the stored playing time matches the
        // tracker's.
        assertEquals(90, playingTime().inWholeSeconds)
        assertEquals(90, ServiceLocator.storage.playingTime.inWholeSeconds)
    }

    @Test
    fun playerIdNamesTheUserOfLaterEvents() {
        startAnalytics()
        // Surrounding spaces are trimmed, so user_id is p1.
        runBlocking { playerIdJob(" p1 ") }
        ServiceLocator.eventSender.logEvent("after")
        assertEquals("p1", awaitEvent("after").text("user_id"))
        // Without a player id the device id names the user.
        runBlocking { playerIdJob(" ") }
        // A blank id clears the stored one, and the user id falls back to the device id.
        assertNull(ServiceLocator.storage.playerId)
        assertEquals(ServiceLocator.deviceId.value, ServiceLocator.userId.value)
    }

    @Test
    fun gameContextAndOverriddenLevelGoWithEveryEvent() {
        startAnalytics()
        ServiceLocator.gameContext.set("shop")
        runBlocking { overrideTrackLevelJob(12) }
        ServiceLocator.eventSender.logEvent("any")
        val event = awaitEvent("any")
        assertEquals("shop", event.text("context"))
        // The overridden level is also kept in SharedPrefs under SAYKIT_ANALYTIC_LEVEL.
        assertEquals(12L, event.long("level"))
        assertEquals(12, SharedPrefs.getInt("SAYKIT_ANALYTIC_LEVEL"))
    }
}
