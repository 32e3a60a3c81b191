/*
 * Wakes the app when the next scheduled notification is due: one alarm on the wall clock, which
 * NotificationAlarmReceiver receives. Each reschedule pass prepares, sets the alarm if one is
 * due, and commits; a commit with nothing armed cancels the alarm.
 */
package pellevan.saykit.core

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import pellevan.saykit.internal.ServiceLocator

class SchedulerImpl(val dependencies: ServiceLocator) {
    private val alarmManager: AlarmManager
        get() = dependencies.application.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private val alarmIntent: PendingIntent
        get() = PendingIntent.getBroadcast(
            dependencies.application,
            0,
            Intent(dependencies.application, NotificationAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    fun prepare() {
        dependencies.logger.log("[NotificationScheduler][prepare]")
    }

    fun setAlarm(timeMs: Long) {
        dependencies.logger.log("[NotificationScheduler][setAlarm] time=$timeMs")
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, alarmIntent)
    }

    fun commit(armed: Boolean) {
        dependencies.logger.log("[NotificationScheduler][commit] armed=$armed")
        if (!armed) {
            alarmManager.cancel(alarmIntent)
        }
    }
}
