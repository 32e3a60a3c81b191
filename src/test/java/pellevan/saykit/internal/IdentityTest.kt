/*
 * Checks the identity values that ServiceLocator.initialize builds from an Application: the device
 * model and OS from Build, the app key and SDK version from the manifest, and the app version from
 * the package info. A device id and an advertising id persist through restartedApplication, which
 * is a new application over the same files, so any value that survives it was read back from
 * storage. The session id is fixed within one initialize and changes with the next.
 */
package pellevan.saykit.internal

import android.app.Activity
import android.app.Application
import android.os.Build
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import pellevan.shared.util.initSharedModule
import pellevan.shared.util.sharedContext

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Test
    fun deviceModelAndOs() {
        // The model is the manufacturer and model joined by a space, so "Acme" and "X1" become
        // "Acme X1".
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("X1")
        ServiceLocator.initialize(application)
        assertEquals("Acme X1", ServiceLocator.deviceInfo.model)
        assertEquals("Android ${Build.VERSION.RELEASE}", ServiceLocator.deviceInfo.os)
    }

    @Test
    fun deviceIdIsSavedAndWinsOnTheNextStart() {
        ServiceLocator.initialize(application)
        val first = ServiceLocator.deviceId.value
        // The id generated on the first initialize is the same one that deviceIdManager holds.
        assertEquals(first, ServiceLocator.deviceIdManager.value)
        ServiceLocator.initialize(restartedApplication())
        assertEquals(first, ServiceLocator.deviceId.value)
        assertEquals(first, ServiceLocator.deviceIdManager.value)
    }

    @Test
    fun advertisingIdIsLoadedSavedAndSeedsTheNextStart() {
        ServiceLocator.initialize(application)
        assertEquals("", ServiceLocator.advertisingId.value)
        // The loaded id is saved, so the next initialize starts with it before any load.
        runBlocking { ServiceLocator.advertisingId.loadAdvertisingId() }
        assertEquals("00000000-0000-0000-0000-000000000000", ServiceLocator.advertisingId.value)
        ServiceLocator.initialize(restartedApplication())
        assertEquals("00000000-0000-0000-0000-000000000000", ServiceLocator.advertisingId.value)
    }

    @Test
    fun sdkVersionAndAppKeyFromTheManifest() {
        ServiceLocator.initialize(application)
        assertEquals(1, ServiceLocator.sdkInfo.code)
        assertEquals("1.0.0", ServiceLocator.sdkInfo.name)
        assertEquals("example", ServiceLocator.appKey.value)
    }

    @Test(expected = IllegalArgumentException::class)
    fun sdkInfoFailsWithoutAnAppKey() {
        // Removes the appKey meta-data; the test passes only if an IllegalArgumentException
        // escapes by the time sdkInfo is read.
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName)
            .applicationInfo!!.metaData.remove("pellevan.saykit.appKey")
        ServiceLocator.initialize(application)
        ServiceLocator.sdkInfo
    }

    @Test
    fun appVersionFromThePackage() {
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).apply {
            versionName = "2.4"
            // The code is read back from longVersionCode, so 24 becomes version.code 24.
            longVersionCode = 24
        }
        ServiceLocator.initialize(application)
        assertEquals("2.4", ServiceLocator.appInfo.version.name)
        assertEquals(24, ServiceLocator.appInfo.version.code)
    }

    @Test
    fun sharedModuleTakesTheApplicationContext() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        activity.initSharedModule()
        // initSharedModule stores the activity's application context, not the activity itself.
        assertSame(activity.applicationContext, sharedContext)
    }

    @Test
    fun sessionIdLastsOneGraph() {
        ServiceLocator.initialize(application)
        val session = ServiceLocator.sessionId.get()
        assertEquals(session, ServiceLocator.sessionId.get())
        ServiceLocator.initialize(restartedApplication())
        // Repeated reads of the session id within one graph give the same value, and a new
        // initialize gives a different one.
        assertNotEquals(session, ServiceLocator.sessionId.get())
    }
}
