/*
 * Runs the remote config jobs against LocalServer on a fresh graph and checks RemoteConfigStore's
 * held config, the saved file the game reads, the requests the server got and how often the
 * updated callback ran. setUp resets the held config and counts callbacks in updates before each
 * test. The jobs are called straight inside runBlocking, so each assert runs after its job has
 * returned.
 */
package pellevan.saykit

import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.core.DebugFlags
import pellevan.saykit.internal.AdsPlaceDisabled
import pellevan.saykit.internal.RemoteConfig
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.toRemoteConfig
import stubs.server.LocalServer

@RunWith(RobolectricTestRunner::class)
class ConfigJobsTest {
    private lateinit var server: LocalServer
    private val updates = AtomicInteger()

    @Before
    fun setUp() {
        ServiceLocator.initialize(RuntimeEnvironment.getApplication())
        RemoteConfigStore.config = RemoteConfig()
        RemoteConfigStore.updatedCallback = SayKitRemoteConfigUpdatedCallback { updates.incrementAndGet() }
        server = LocalServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
        // A config without debug turns the SDK's logs off for the tests that follow.
        DebugFlags.debugEnabled = true
    }

    /**
     * The saved config's file: the remote config directory plus a name built from the app key and
     * the version name.
     */
    private fun remoteConfigPath() = File(
        ServiceLocator.remoteConfigDirectory.directory.value,
        RemoteConfigStore.configFileName(ServiceLocator.appKey.value, ServiceLocator.appInfo.version.name),
    )

    @Test
    fun updateStoresTheServersConfigAndCallsBack() = runBlocking {
        remoteConfigJob()
        val config = RemoteConfigStore.config
        assertEquals(1700000000, config.runtime.timestamp)
        assertEquals(1800000000, config.runtime.vip_expire_at)
        assertEquals("""{"coins_per_level":10,"daily_bonus":true}""", config.gameSettingsJson)
        assertTrue(config.findAdsPlace("shop_bonus")!!.status is AdsPlaceDisabled)
        // The game reads the same config from the file at remoteConfigPath.
        assertEquals("example-1", remoteConfigPath().readText().toRemoteConfig().runtime.hash)
        assertEquals(1, updates.get())
        // single() shows the job sent exactly one request; its JSON body names the language en and
        // this graph's session id.
        val request = JsonParser.parseString(server.received.single().body).asJsonObject
        assertEquals("en", request.get("lng").asString)
        assertEquals(ServiceLocator.sessionId.get(), request.get("session_id").asString)
    }

    @Test
    fun compressedPatchChangesTheHeldConfig() = runBlocking {
        remoteConfigJob()
        // The second fetch gets this patch, which names only timestamp and coins_per_level.
        server.configPatch = """{"runtime":{"timestamp":5},"game_settings":{"coins_per_level":20}}"""
        remoteConfigJob()
        val config = RemoteConfigStore.config
        assertEquals(5, config.runtime.timestamp)
        // Fields the patch left out keep their values: vip_expire_at, and daily_bonus inside
        // game_settings.
        assertEquals(1800000000, config.runtime.vip_expire_at)
        assertEquals("""{"coins_per_level":20,"daily_bonus":true}""", config.gameSettingsJson)
        assertEquals(5, remoteConfigPath().readText().toRemoteConfig().runtime.timestamp)
    }

    @Test
    fun failedFetchKeepsTheConfigAndStillCallsBack() = runBlocking {
        server.config = "not a config"
        remoteConfigJob()
        // The unparseable body leaves timestamp at 0 from the config reset in setUp, yet the
        // callback below still counts one.
        assertEquals(0, RemoteConfigStore.config.runtime.timestamp)
        assertEquals(1, updates.get())
    }

    @Test
    fun throwingCallbackDoesNotFailTheUpdate() = runBlocking {
        RemoteConfigStore.updatedCallback = SayKitRemoteConfigUpdatedCallback { error("game failed") }
        remoteConfigJob()
        // The game's exception is kept from the job, and the fetched config is still stored.
        assertEquals(1700000000, RemoteConfigStore.config.runtime.timestamp)
    }

    @Test
    fun migrationReloadsWhenTheServerSaysSo() = runBlocking {
        configMigrationJob("1.2")
        // With version 1.2 the migrate request is followed by a config fetch, and the fetched
        // config calls back once.
        assertEquals(listOf("live/migrate", "config/example"), server.received.map { it.path })
        assertEquals("example-1", RemoteConfigStore.config.runtime.hash)
        assertEquals(1, updates.get())

        server.received.clear()
        // With null only the migrate request is sent, so nothing is reloaded and the count stays
        // at 1.
        configMigrationJob(null)
        assertEquals(listOf("live/migrate"), server.received.map { it.path })
        assertEquals(1, updates.get())
    }
}
