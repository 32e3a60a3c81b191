/*
 * Receives the notification alarm (and the device's start, which clears alarms) and lets the
 * notification center show what is due and set the next alarm. The process may have been started
 * for this broadcast alone, so the service graph is set up here.
 */
package pellevan.saykit.core

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import pellevan.saykit.internal.ServiceLocator

class NotificationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val result = goAsync()
        ServiceLocator.initialize(context.applicationContext as Application)
        ServiceLocator.coroutineScopeLogic.launch {
            try {
                ServiceLocator.notificationCenter.runTask("alarm")
            } finally {
                result.finish()
            }
        }
    }
}
