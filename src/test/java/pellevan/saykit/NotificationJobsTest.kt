/*
 * Tests the notification jobs on Robolectric. They cover asking for a push token, storing
 * scheduled notifications in the notification DAO with an alarm set from the stored rows, showing
 * them when the alarm fires, removing scheduled and delivered ones, and handing deep links from
 * intents to the game. start() prepares the app with notification permission and a launcher
 * activity, then opens the database. fireAlarm() sends the alarm broadcast and waits until a
 * notification is shown and the center's pass has finished. Tests then check the stored rows
 * against the shadow AlarmManager and NotificationManager.
 */
package pellevan.saykit

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.core.NotificationAlarmReceiver
import pellevan.saykit.internal.NotificationTokenStore
import pellevan.saykit.internal.ServiceLocator

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use reads the shadow of the current system service.
     */
    private val alarms get() = shadowOf(application.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun start() {
        ServiceLocator.initialize(application)
        // The permission and a MAIN/LAUNCHER activity are in place before any job runs.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val launcher = ComponentName(application, ComponentActivity::class.java)
        shadowOf(application.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(application.packageManager).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        // Opens the database, so that a notification due in a second is scheduled before it is due.
        runBlocking { ServiceLocator.notificationDao.queryAll() }
    }

    private fun request(id: String, trigger: String, recurring: Boolean = false) =
        """{"id":"$id","title":"Title $id","message":"Come back","deeplink":"game://$id","recurring":$recurring,$trigger}"""

    private fun fireAlarm() {
        // Sends the broadcast straight to NotificationAlarmReceiver instead of waiting for the
        // shadow alarm.
        application.sendBroadcast(Intent(application, NotificationAlarmReceiver::class.java))
        val end = System.currentTimeMillis() + 10000
        // Idles the main looper in 20 ms steps until a notification appears or ten seconds pass. A
        // timeout does not fail here; the caller's asserts report it.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < end)
        // The pass that showed it ends before the center can be taken again.
        runBlocking { ServiceLocator.notificationCenter.mutex.withLock { } }
    }

    @Test
    fun tokenAskedForByTheGameReachesItsCallbackEmptyWithoutFirebase() {
        start()
        val tokens = mutableListOf<String>()
        NotificationTokenStore.callback = SayKitNotificationTokenReceivedCallback { tokens += it }
        try {
            // Without customNotificationRequest, the job never reaches FirebaseMessaging, as the
            // empty log for that tag shows.
            runBlocking { notificationTokenJob() }
            assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").isEmpty())

            ServiceLocator.localConfig.config = SayKitConfig(customNotificationRequest = true)
            runBlocking { notificationTokenJob() }
            // The token comes asynchronously, so the test polls for it. It reaches the callback as
            // an empty string, but NotificationTokenStore.token stays null.
            runBlocking { withTimeout(5000) { while (tokens.isEmpty()) delay(10) } }
            assertEquals(listOf(""), tokens)
            assertEquals(listOf("getToken"), ShadowLog.getLogsForTag("FirebaseMessaging").map { it.msg })
            assertNull(NotificationTokenStore.token)
        } finally {
            NotificationTokenStore.callback = null
        }
    }

    @Test
    fun scheduledNotificationIsShownWhenDueThenRemoved() = runBlocking {
        start()
        scheduleNotificationJob(request("n1", """"trigger_type":"interval","trigger":{"intervalSeconds":1}"""))

        val stored = ServiceLocator.notificationDao.query("n1")!!
        // A one-second interval puts the next trigger 1000 ms after addedAt, and the alarm is set
        // for that same time.
        assertEquals(stored.addedAt + 1000, stored.nextTriggerTime)
        assertEquals(stored.nextTriggerTime, alarms.nextScheduledAlarm?.triggerAtTime)

        // Sleeps past the one-second trigger, so the row is due when the receiver runs.
        Thread.sleep(1100)
        fireAlarm()
        val shown = notifications.allNotifications.single()
        assertEquals("Title n1", shadowOf(shown).contentTitle)
        val tap = shadowOf(shown.contentIntent).savedIntent
        // The tap intent carries the saykit.notification flag and the deep link, the same extras
        // handleIntentJob reads.
        assertTrue(tap.getBooleanExtra("saykit.notification", false))
        assertEquals("game://n1", tap.getStringExtra("saykit.notification_deeplink"))
        // A non-recurring row is deleted once it is shown, and with no rows left no alarm remains.
        assertNull(ServiceLocator.notificationDao.query("n1"))
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun eachShownNotificationKeepsItsOwnTap() = runBlocking {
        start()
        for (id in listOf("n1", "n2")) {
            scheduleNotificationJob(request(id, """"trigger_type":"interval","trigger":{"intervalSeconds":1}"""))
        }
        Thread.sleep(1100)
        fireAlarm()
        val taps = notifications.allNotifications.map { shadowOf(it.contentIntent) }
        // Neither tap PendingIntent is cancelled, and each carries its own deep link, so showing
        // one did not replace the other's intent.
        assertEquals(listOf(false, false), taps.map { it.isCanceled })
        assertEquals(setOf("game://n1", "game://n2"), taps.map { it.savedIntent.getStringExtra("saykit.notification_deeplink") }.toSet())
    }

    @Test
    fun intentHandsItsDeepLinkToTheGame() {
        start()
        val links = mutableListOf<String>()
        ServiceLocator.deepLinkHandler.deepLinkReceivedCallback = SayKitDeepLinkReceivedCallback { links += it }
        val tap = Intent().putExtra("saykit.notification", true).putExtra("saykit.notification_deeplink", "game://tap")
        runBlocking {
            // A tap intent gives its deeplink extra and a VIEW intent gives its data URI. An empty
            // intent and null give nothing.
            handleIntentJob(tap, true)
            handleIntentJob(Intent(Intent.ACTION_VIEW, Uri.parse("game://data")), false)
            handleIntentJob(Intent(), false)
            handleIntentJob(null, false)
        }
        // Idled so that anything the jobs posted to the main looper has run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("game://tap", "game://data"), links)
    }

    @Test
    fun recurringNotificationStaysAndIsRescheduledFromItsLastShow() = runBlocking {
        start()
        scheduleNotificationJob(request("r1", """"trigger_type":"interval","trigger":{"intervalSeconds":1}""", recurring = true))
        Thread.sleep(1100)
        fireAlarm()

        val stored = ServiceLocator.notificationDao.query("r1")!!
        // A recurring row stays, and its next trigger counts from lastTriggerTime, the time it was
        // last shown, not from addedAt. For example, shown at t, it next triggers at t + 1000.
        assertEquals(stored.lastTriggerTime!! + 1000, stored.nextTriggerTime)
        assertEquals(stored.nextTriggerTime, alarms.nextScheduledAlarm?.triggerAtTime)

        // Removes the shown notification from the notification manager.
        removeDeliveredJob("r1")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun removingScheduledNotificationsMovesOrCancelsTheAlarm() = runBlocking {
        start()
        scheduleNotificationJob(request("a", """"trigger_type":"interval","trigger":{"intervalSeconds":60}"""))
        scheduleNotificationJob(request("b", """"trigger_type":"calendar","trigger":{"hour":20,"minute":0,"second":0}"""))
        // b's trigger time is read before any removal, so the test can check that the alarm moves
        // to it once a is gone.
        val b = ServiceLocator.notificationDao.query("b")!!.nextTriggerTime!!

        removeScheduledJob("a")
        assertEquals(b, alarms.nextScheduledAlarm?.triggerAtTime)
        removeAllScheduledJob()
        assertTrue(ServiceLocator.notificationDao.queryAll().isEmpty())
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun requestWithoutTitleOrKnownTriggerIsDropped() = runBlocking {
        start()
        // The first request has no title, the second names an unknown trigger type and the third
        // is null. None of them is stored.
        scheduleNotificationJob("""{"id":"x","trigger_type":"interval","trigger":{"intervalSeconds":60}}""")
        scheduleNotificationJob(request("y", """"trigger_type":"weekly","trigger":{}"""))
        scheduleNotificationJob(null)
        assertTrue(ServiceLocator.notificationDao.queryAll().isEmpty())
    }
}
