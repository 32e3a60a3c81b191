/*
 * Checks how initConfig picks a config for an app and version. A config file already stored in the
 * remote config directory wins over the embedded asset. Without a stored file, the asset is loaded
 * and its text written to that file. With neither, the store stays uninitialized with an empty
 * hash. setUp resets the store's static config and initialized flag, because both outlive each
 * test, and builds file from the name configFileName gives for example 2.0.
 */
package pellevan.saykit.internal

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.core.DebugFlags

@RunWith(RobolectricTestRunner::class)
class RemoteConfigStoreTest {
    private lateinit var file: File

    @Before
    fun setUp() {
        ServiceLocator.initialize(RuntimeEnvironment.getApplication())
        RemoteConfigStore.config = RemoteConfig()
        RemoteConfigStore.initialized = false
        file = File(
            ServiceLocator.remoteConfigDirectory.directory.value,
            RemoteConfigStore.configFileName("example", "2.0"),
        )
    }

    @After
    fun tearDown() {
        // A config without debug turns the SDK's logs off for the tests that follow.
        DebugFlags.debugEnabled = true
    }

    @Test
    fun startLoadsTheAssetAndKeepsItsText() = runBlocking {
        RemoteConfigStore.initConfig("example", "2.0")
        assertTrue(RemoteConfigStore.initialized)
        assertEquals("embedded", RemoteConfigStore.config.runtime.hash)
        // Reading the written file back yields the asset's game settings as raw text, here
        // {"source":"asset"}.
        assertEquals("""{"source":"asset"}""", file.readText().toRemoteConfig().gameSettingsJson)
    }

    @Test
    fun startPrefersTheStoredConfig() = runBlocking {
        // The file is written before initConfig, so the stored hash "cached" must beat the asset's
        // "embedded".
        file.writeText("""{"runtime":{"hash":"cached"}}""")
        RemoteConfigStore.initConfig("example", "2.0")
        assertEquals("cached", RemoteConfigStore.config.runtime.hash)
    }

    @Test
    fun startWithoutStoredOrEmbeddedConfigLeavesItUninitialized() = runBlocking {
        // Version 3.0 has no stored file (setUp's file is for 2.0), and the test expects no
        // embedded asset for it either.
        RemoteConfigStore.initConfig("example", "3.0")
        assertFalse(RemoteConfigStore.initialized)
        assertEquals("", RemoteConfigStore.config.runtime.hash)
    }
}
