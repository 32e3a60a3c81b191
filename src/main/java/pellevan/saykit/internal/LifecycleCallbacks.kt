package pellevan.saykit.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the tracker's current activity and its count of started activities. The tracker's events
 * get true when the first activity starts and false when the last one stops.
 */
class LifecycleCallbacks(
    private val tracker: ActivityTrackerImpl,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        if (tracker.count++ == 0) {
            tracker.events.tryEmit(true)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        tracker.currentActivity.value = activity
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        if (--tracker.count == 0) {
            tracker.events.tryEmit(false)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        tracker.currentActivity.compareAndSet(activity, null)
    }
}
