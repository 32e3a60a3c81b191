/*
 * Keeps the stored notifications and the scheduler's alarm in step with the clock. runTask takes
 * the mutex and reads the time once on the io dispatcher. It then shows and clears due rows
 * through deliver, and calls reschedule with that same time. reschedule recomputes each stored
 * notification's next trigger, removes or rewrites rows in the store, and sets the alarm at the
 * earliest kept trigger. The mutex stops two passes, such as an app-state pass and a named run,
 * from interleaving their reads and writes; reschedule itself does not take it.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.notification.model.Notification
import pellevan.saykit.internal.ServiceLocator

/**
 * Shows the notifications that are due and sets the alarm for the next one, in a pass that runs
 * on each later app state change and can be run by name.
 */
internal class NotificationCenter(
    val dependencies: ServiceLocator
) {
    internal val mutex = Mutex()
    private val nextTrigger = MutableStateFlow<Long?>(null)

    init {
        // The tracker's events are the app's moves to the foreground and back, each a change.
        dependencies.activityTracker.events.onEach {
            // Each event starts a full pass, and a pass for a later event waits on the mutex until
            // the running one finishes.
            runTask("app state")
        }.launchIn(dependencies.coroutineScopeLogic)
    }

    suspend fun runTask(name: String) {
        mutex.withLock {
            withContext(dependencies.dispatchers.io) {
                // One timestamp serves both steps, so a row shown as due here is judged against
                // the same instant when it is rescheduled.
                val currentTime = System.currentTimeMillis()
                Log.log(dependencies.logger, "NotificationCenter", "runTask", "name = $name")
                deliver(currentTime)
                reschedule(currentTime = currentTime)
            }
        }
    }

    /**
     * Shows the notifications that are due. A recurring one stays, to be rescheduled from now;
     * any other is removed.
     */
    private suspend fun deliver(currentTime: Long) {
        val due = dependencies.notificationDao.queryWithNextTriggerTime(currentTime)
        due.forEach {
            // A null message is shown as empty text.
            dependencies.notificationPresenter.showNotification(it.id, it.title, it.message.orEmpty(), it.icon, it.deeplink)
        }
        val (recurring, once) = due.partition { it.recurring }
        if (recurring.isNotEmpty()) {
            dependencies.notificationDao.updateTriggerTime(recurring.map { it.id }, currentTime, null)
        }
        if (once.isNotEmpty()) {
            dependencies.notificationDao.delete(once.map { it.id })
        }
    }

    suspend fun reschedule(currentTime: Long) {
        Log.log(dependencies.logger, "NotificationCenter", "reschedule", "currentTime = ${currentTime}")

        // The scheduler is prepared before any work, and both branches at the end call commit,
        // passing true only when an alarm was set.
        dependencies.scheduler.prepare()

        val notifications = with(dependencies.store) {
            withContext(this.dependencies.dispatchers.io) { loadNotifications() }
        }

        val toKeep = mutableListOf<Notification>()
        val toDrop = mutableListOf<String>()
        val toUpdate = mutableListOf<Notification>()

        // Notifications whose next trigger time can't be computed or doesn't advance are removed
        notifications.forEach { notification ->
            val trigger = notification.lastTriggerTime ?: notification.createdTime
            // The trigger column holds JSON whose shape depends on the trigger type.
            val triggerData = when (notification.triggerType) {
                TriggerType.TimeInterval -> dependencies.gson.fromJson(notification.trigger, IntervalState::class.java)
                TriggerType.Calendar -> dependencies.gson.fromJson(notification.trigger, CalendarState::class.java)
            }
            val result = dependencies.triggerCalculator.calculate(trigger, triggerData)
            val nextTrigger = result.getOrNull()

            // For example, with trigger 1000 and a computed next trigger of 5000, the row is kept;
            // it is written back only if its stored next trigger time is not already 5000. A
            // computed value of 1000, or of null, drops the row.
            if (result.isFailure) {
                Log.log(
                    dependencies.logger,
                    "NotificationCenter",
                    "reschedule",
                    "Can't calculate next trigger time",
                    result.exceptionOrNull()!!
                )
                toDrop += notification.id
            } else if (nextTrigger != null && nextTrigger > trigger) {
                if (nextTrigger == notification.nextTriggerTime) {
                    toKeep += notification
                } else {
                    Notification.withTrigger(notification, nextTrigger).apply {
                        toKeep += this
                        toUpdate += this
                    }
                }
            } else {
                toDrop += notification.id
            }
        }

        // Removals go to the store before updates, and each is called only when its list is
        // non-empty.
        if (toDrop.isNotEmpty()) {
            with(dependencies.store) {
                withContext(this.dependencies.dispatchers.io) { removeNotifications(toDrop) }
            }
        }
        if (toUpdate.isNotEmpty()) {
            with(dependencies.store) {
                withContext(this.dependencies.dispatchers.io) { updateNotifications(toUpdate) }
            }
        }

        // A null next trigger time would count as 0, which falls below any real current time and
        // so sets no alarm. For example, kept triggers 5000 and 9000 at time 3000 set the alarm to
        // 5000.
        val alarm = toKeep.minOfOrNull { it.nextTriggerTime ?: 0L }
        // If the earliest kept trigger is already past, for example 2000 at time 3000, no alarm is
        // set and commit receives false.
        if (alarm != null && alarm >= currentTime) {
            with(dependencies.scheduler) {
                withContext(this.dependencies.dispatchers.io) { setAlarm(alarm) }
            }
            dependencies.scheduler.commit(true)
        } else {
            dependencies.scheduler.commit(false)
        }
    }
}
