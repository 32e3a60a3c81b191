/*
 * Checks how remote config JSON is decoded and how populate patches it. The shared json holds
 * runtime fields, one setting, three ad places with the statuses off, skip and an unknown later,
 * one ad group, and game settings. The first test reads all of these from a DeepCopy. The second
 * checks that a patch merges nested objects key by key but replaces arrays whole.
 */
package pellevan.saykit.internal

import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val json = """{"runtime":{"timestamp":5,"hash":"h1"},"settings":{"ping_events":"a,b"},
        "ads_places":[{"place":"shop","status":"off"},{"place":"menu","group":"g","status":"skip"},
        {"place":"odd","status":"later"}],
        "ads_groups":[{"name":"g","skipAfterStart":30,"smartEnabled":1}],
        "game_settings":{"lives":3}}"""

    @Before
    fun setUp() {
        ServiceLocator.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun decodesPlacesGroupsAndGameSettings() {
        val config = json.toRemoteConfig().DeepCopy()
        // Status strings map to types: off gives AdsPlaceDisabled, skip gives AdsPlaceGrouped, and
        // always, in the patch test below, gives AdsPlaceEnabled.
        assertTrue(config.findAdsPlace("shop")!!.status is AdsPlaceDisabled)
        assertTrue(config.findAdsPlace("menu")!!.status is AdsPlaceGrouped)
        // An unknown status reads as none at all.
        assertNull(config.findAdsPlace("odd")!!.status)
        val group = config.findAdsGroup("g")!!
        // skipAfterStart 30 reads as 30 seconds, and smartEnabled 1 counts as enabled.
        assertEquals(30.seconds, group.skipAfterStart.value)
        assertTrue(group.smartEnabled.enabled)
        assertEquals("a,b", config.settings.ping_events)
        // game_settings is kept as its raw JSON text, not decoded into fields.
        assertEquals("""{"lives":3}""", config.gameSettingsJson)
    }

    @Test
    fun patchMergesObjectsAndReplacesArrays() {
        val config = json.toRemoteConfig()
        config.populate("""{"runtime":{"vip_expire_at":9},"ads_places":[{"place":"shop","status":"always"}]}""")
        // timestamp 5 survives even though the patch brings its own runtime object, so that object
        // is merged field by field.
        assertEquals(5, config.runtime.timestamp)
        assertEquals(9, config.runtime.vip_expire_at)
        assertTrue(config.findAdsPlace("shop")!!.status is AdsPlaceEnabled)
        // menu is gone because the patch's ads_places array replaced the old one whole, leaving
        // only shop.
        assertNull(config.findAdsPlace("menu"))
        assertEquals("a,b", config.settings.ping_events)
    }
}
