/*
 * Checks that the power tracker's thermal state follows the device. The tracker is started first,
 * then the shadow PowerManager is set to a severe thermal status, and after the main looper has
 * run its queued work the tracker is expected to report the text "severe".
 */
package pellevan.saykit.internal

import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerTrackerTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Test
    fun thermalStateFollowsTheDevice() {
        ServiceLocator.initialize(application)
        val powerManager = shadowOf(application.getSystemService(Context.POWER_SERVICE) as PowerManager)
        ServiceLocator.powerTracker.start()
        powerManager.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // Runs whatever the status change left queued on Robolectric's paused main looper before
        // the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("severe", ServiceLocator.powerTracker.thermalState)
    }
}
