/*
 * Checks that the install referrer set on InstallReferrerClient reaches the config request
 * trimmed, and that the request leaves the key out when there is none. tearDown clears that static
 * referrer so later tests start without it.
 */
package pellevan.saykit.ads

import com.android.installreferrer.api.InstallReferrerClient
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import stubs.server.LocalServer

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        ServiceLocator.initialize(RuntimeEnvironment.getApplication())
        server = LocalServer.start()
    }

    @After
    fun tearDown() {
        InstallReferrerClient.playStoreReferrer = null
        server.stop()
    }

    private fun configRequest() = JsonParser.parseString(server.received.last { it.path.startsWith("config/") }.body).asJsonObject

    @Test
    fun firstStartConfigRequestCarriesTheReferrer() = runBlocking {
        // The surrounding spaces are trimmed before the value is sent.
        InstallReferrerClient.playStoreReferrer = " utm_source=promo&utm_campaign=spring "
        ServiceLocator.installReferrer.fetch()
        RemoteConfigStore.updateConfig()
        assertEquals("utm_source=promo&utm_campaign=spring", configRequest()["install_referrer"].asString)
    }

    @Test
    fun withoutThePlayStoreThereIsNoReferrer() = runBlocking {
        // With no referrer set, the fetch reports the service as unavailable, and the config
        // request then carries no install_referrer key.
        assertEquals(ReferrerResult.SERVICE_UNAVAILABLE, ServiceLocator.installReferrer.fetchReferrer())
        ServiceLocator.installReferrer.fetch()
        RemoteConfigStore.updateConfig()
        assertFalse(configRequest().has("install_referrer"))
    }
}
