/*
 * Checks that openSupport opens the support page on the attached activity and reports true to its
 * callback. The page URL carries the request as a token query parameter holding URL-safe Base64 of
 * a JSON object. The test decodes it to check the request id, the extra, the app name, the device
 * id, the session id and the Firebase user id, and that edid is absent. openSupport runs in a
 * coroutine while pumpUntil idles the main looper until the job completes.
 */
package pellevan.saykit.internal

import android.app.Application
import android.util.Base64
import androidx.activity.ComponentActivity
import com.google.gson.JsonParser
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportManagerTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Test
    fun supportPageOpensWithTheRequestAsTokenAndTellsTheCallback() {
        ServiceLocator.initialize(application)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ServiceLocator.activityTracker.attach(activity)
        // Set before the call, so the token is expected to carry it as firebaseUserId.
        ServiceLocator.storage.firebaseUserId = "uid-1"
        var opened: Boolean? = null
        val job = ServiceLocator.coroutineScope.launch {
            ServiceLocator.supportManager.openSupport({ opened = it }, "request-1", "settings")
        }
        pumpUntil { job.isCompleted }
        assertEquals(true, opened)
        val page = shadowOf(activity).nextStartedActivity.data!!
        // Clearing the query leaves just the page address, so the token can be checked on its own
        // below.
        assertEquals("https://support.example/gamesupport", page.buildUpon().clearQuery().build().toString())
        val request = JsonParser.parseString(String(Base64.decode(page.getQueryParameter("token"), Base64.URL_SAFE))).asJsonObject
        assertEquals("request-1", request["requestId"].asString)
        assertEquals("settings", request["extra"].asString)
        assertEquals("example", request["app"].asString)
        assertEquals(ServiceLocator.deviceId.value, request["device_id"].asString)
        assertEquals(ServiceLocator.sessionId.get(), request["session"].asString)
        assertEquals("uid-1", request["firebaseUserId"].asString)
        assertEquals(false, request.has("edid"))
    }
}
