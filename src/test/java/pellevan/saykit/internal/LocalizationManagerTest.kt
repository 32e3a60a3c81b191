/*
 * Checks the localization manager against a LocalServer that is started before each test, with
 * ServiceLocator initialized after it. The stored helper writes localization_<language>.json to
 * filesDir as an earlier launch would, holding a version, a language and its translations. The
 * tests refresh and look up translations, read the requests the server received, and follow the
 * prioritized languages and the published paths flow. They cover overrides through languageManager
 * and through SayKitBridge, a language shipped as an asset, and an app that has no localization at
 * all.
 */
package pellevan.saykit.internal

import android.app.Application
import android.content.res.AssetManager
import android.content.res.Resources
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitLocalization
import stubs.server.LocalServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS")
class LocalizationManagerTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalServer

    @Before
    fun startServer() {
        server = LocalServer.start()
        ServiceLocator.initialize(application)
    }

    @After
    fun stopServer() = server.stop()

    /** A localization an earlier launch stored. */
    private fun stored(language: String, version: String, vararg translations: Pair<String, String>): File =
        File(application.filesDir, "localization_$language.json").apply {
            // The file holds LocalizationData serialized with the shared gson instance.
            writeText(ServiceLocator.gson.toJson(LocalizationData(version, language, mapOf(*translations))))
        }

    private val manager get() = ServiceLocator.localizationManager

    @Test
    fun fetchedTranslationsAreStoredLookedUpAndPublished() = runBlocking {
        // The stored English version 20260101 is sent as hash.en; the refresh then replaces the
        // file with version 20261201 and translations from the server.
        val file = stored("en", "20260101", "play" to "Play (old)")
        manager.refreshLocalizations()

        val request = server.received.single()
        assertEquals("localization/${ServiceLocator.appKey.value}", request.path)
        assertEquals("20260101", JsonParser.parseString(request.body).asJsonObject["hash"].asJsonObject["en"].asString)
        // get fills the translation with its five arguments, so "Ann", "2", "3", "40" and "5" give
        // "Ann: 2 of 3 stars, 40 coins, rank 5".
        assertEquals(
            SayKitLocalization.Translated("score", "Ann: 2 of 3 stars, 40 coins, rank 5"),
            manager.get("score", "Ann", "2", "3", "40", "5"),
        )
        // The fetched "Play" has replaced the stored "Play (old)".
        assertEquals(SayKitLocalization.Translated("play", "Play"), manager.get("play", null, null, null, null, null))
        assertEquals(SayKitLocalization.NotFound("missing"), manager.get("missing", null, null, null, null, null))
        assertEquals("20261201", ServiceLocator.gson.fromJson(file.readText(), LocalizationData::class.java).version)
        // localizationPaths publishes the set of stored file paths, and the first value is awaited
        // for up to 5 s.
        assertEquals(setOf(file.path), withTimeout(5000) { manager.localizationPaths.first() })

        // Up to date: the server answers that nothing changed, and the lookups stay.
        manager.refreshLocalizations()
        // The second refresh sends the version the first refresh stored.
        assertEquals("20261201", JsonParser.parseString(server.received.last().body).asJsonObject["hash"].asJsonObject["en"].asString)
        assertEquals(SayKitLocalization.Translated("play", "Play"), manager.get("play", null, null, null, null, null))
    }

    @Test
    fun overrideLoadsTheLanguageThatThenComesFirst() = runBlocking {
        stored("en", "20261201", "play" to "Play", "settings" to "Settings")
        assertTrue(ServiceLocator.languageManager.override("de"))
        // The override comes first in the order and the system language en second.
        assertEquals(setOf("de", "en"), manager.prioritizedLanguages)
        // The override has the localizations fetched for German and the paths published again.
        val paths = withTimeout(5000) { manager.localizationPaths.first() }
        assertEquals(setOf("de", "en").map { File(application.filesDir, "localization_$it.json").path }.toSet(), paths)

        assertEquals(SayKitLocalization.Translated("play", "Spielen"), manager.get("play", null, null, null, null, null))
        // German has no settings: the system language answers.
        assertEquals(SayKitLocalization.Translated("settings", "Settings"), manager.get("settings", null, null, null, null, null))
        assertTrue(manager.secondaryDictionary!!.entries().containsKey("play"))
    }

    @Test
    @Config(qualifiers = "es-rES")
    fun shippedLanguageIsCopiedAndDefaultLanguageAnswersLast() = runBlocking {
        stored("en", "20261201", "play" to "Play", "settings" to "Settings")
        manager.refreshLocalizations()

        // The game ships Spanish as an asset: it is copied to storage on the first load.
        val spanish = File(application.filesDir, "localization_es.json")
        assertEquals("20260601", ServiceLocator.gson.fromJson(spanish.readText(), LocalizationData::class.java).version)
        assertEquals(SayKitLocalization.Translated("play", "Jugar"), manager.get("play", null, null, null, null, null))
        // The result is Default rather than Translated, because the key was answered by en, the
        // last language, when the Spanish primary dictionary lacks it.
        assertEquals(SayKitLocalization.Default("settings", "Settings"), manager.get("settings", null, null, null, null, null))
        assertFalse(manager.primaryDictionary!!.entries().containsKey("settings"))
        assertEquals(setOf("es", "en"), manager.prioritizedLanguages)
        assertEquals(
            setOf(spanish.path, File(application.filesDir, "localization_en.json").path),
            withTimeout(5000) { manager.localizationPaths.first() },
        )
    }

    @Test
    @Config(qualifiers = "es-rES")
    fun overrideBackToTheSystemLanguageDropsTheEarlierOne() = runBlocking {
        stored("en", "20261201", "play" to "Play")
        fun paths(vararg languages: String) = languages.map { File(application.filesDir, "localization_$it.json").path }.toSet()
        // Overriding to fr through the bridge gives the order fr, then the system language es,
        // then en, and first waits until exactly those paths are published.
        assertTrue(SayKitBridge.overrideSystemLanguage("fr"))
        withTimeout(5000) { manager.localizationPaths.first { it == paths("fr", "es", "en") } }
        assertEquals(SayKitLocalization.Translated("play", "Jouer"), SayKit.getLocalization("play"))

        // Overriding back to the system language removes fr from the published paths, leaving es
        // and en.
        assertTrue(SayKitBridge.overrideSystemLanguage("es"))
        withTimeout(5000) { manager.localizationPaths.first { it == paths("es", "en") } }
        assertEquals(SayKitLocalization.Translated("play", "Jugar"), SayKit.getLocalization("play"))
    }

    @Test
    fun nothingStoredNorShippedFailsBeforeAnyRequest() {
        // A game that ships no localization: its assets are the system's alone.
        ServiceLocator.initialize(object : Application() {
            init {
                attachBaseContext(application.baseContext)
            }
            override fun getAssets(): AssetManager = Resources.getSystem().assets
        })
        val error = runCatching { runBlocking { manager.refreshLocalizations() } }.exceptionOrNull()
        assertEquals("Localizations is empty", error?.message)
        assertTrue(server.received.isEmpty())
    }
}
