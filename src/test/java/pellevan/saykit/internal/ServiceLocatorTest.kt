/*
 * Checks two things ServiceLocator does. First, the activity passed to attach becomes the current
 * activity. Second, values written through SharedPrefs and through storage survive a new
 * initialize over restartedApplication, which shares the test application's files. The last assert
 * reads the key straight from the default preferences file, named after the package plus
 * "_preferences", which shows the file where SharedPrefs.setInt stored it.
 */
package pellevan.saykit.internal

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServiceLocatorTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Test
    fun attachedActivityIsTheCurrentOne() {
        ServiceLocator.initialize(application)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ServiceLocator.activityTracker.attach(activity)
        assertSame(activity, ServiceLocator.activityTracker.currentActivity.value)
    }

    @Test
    fun sharedPrefsOutliveTheLocator() {
        ServiceLocator.initialize(application)
        SharedPrefs.setInt("SAYKIT_ANALYTIC_LEVEL", 7)
        // storage.level is written by another route than SharedPrefs.setInt, and both are read
        // back after the restart: 7 and 3.
        ServiceLocator.storage.level = 3
        // Another process of the same app: a new application over the same files.
        val restarted = restartedApplication()
        ServiceLocator.initialize(restarted)
        assertEquals(7, SharedPrefs.getInt("SAYKIT_ANALYTIC_LEVEL"))
        assertEquals(3, ServiceLocator.storage.level)
        assertEquals(
            7,
            restarted.getSharedPreferences(restarted.packageName + "_preferences", Context.MODE_PRIVATE)
                .getInt("SAYKIT_ANALYTIC_LEVEL", 0)
        )
    }
}
