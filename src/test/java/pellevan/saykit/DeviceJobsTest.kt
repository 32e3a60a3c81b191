/*
 * Tests three device jobs against the real service graph under Robolectric. The logs switch stores
 * its choice in shared preferences, and it turns the logger on only while DebugFlags allows
 * debugging. The experiment device id and Firebase uid jobs keep the last non-blank value they
 * were given. Each test initializes ServiceLocator first, because the jobs take their services
 * from it.
 */
package pellevan.saykit

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.core.DebugFlags
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.SharedPrefs
import pellevan.saykit.internal.awaitStart

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Test
    fun setLogsEnabledStoresTheChoiceAndHonoursTheAllowedFlag() = runBlocking {
        ServiceLocator.initialize(application)
        // The start sets the logger from the stored choice first.
        awaitStart()
        setLogsEnabledJob(true)
        assertTrue(ServiceLocator.logger.enabled)
        assertEquals(1, SharedPrefs.getInt(DebugFlags.DEBUG_FLAG_KEY))
        // With debugging disallowed, asking for logs still leaves the logger off. The finally puts
        // the flag back, so later tests run with debugging allowed.
        DebugFlags.debugEnabled = false
        try {
            setLogsEnabledJob(true)
            assertFalse(ServiceLocator.logger.enabled)
        } finally {
            DebugFlags.debugEnabled = true
        }
        setLogsEnabledJob(false)
        assertFalse(ServiceLocator.logger.enabled)
        assertEquals(0, SharedPrefs.getInt(DebugFlags.DEBUG_FLAG_KEY))
    }

    @Test
    fun experimentDeviceIdIsTrimmedKeptAndBlankIgnored() = runBlocking {
        ServiceLocator.initialize(application)
        experimentDeviceIdJob(" edid-1 ")
        // The blank and null calls that follow must not overwrite "edid-1", either in memory or in
        // storage.
        experimentDeviceIdJob(" ")
        experimentDeviceIdJob(null)
        assertEquals("edid-1", ServiceLocator.experimentDeviceId.deviceId)
        assertEquals("edid-1", ServiceLocator.storage.experimentDeviceId)
    }

    @Test
    fun firebaseUidIsStoredAndBlankIgnored() = runBlocking {
        ServiceLocator.initialize(application)
        firebaseUidJob("uid-7")
        firebaseUidJob("")
        assertEquals("uid-7", ServiceLocator.storage.firebaseUserId)
    }
}
