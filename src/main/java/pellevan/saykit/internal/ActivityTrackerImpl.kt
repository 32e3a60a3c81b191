package pellevan.saykit.internal

import android.app.Activity
import android.app.Application
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class ActivityTrackerImpl(
    val dependencies: ServiceLocator,
) {
    var count = 0
    /**
     * There is no replay and one spare slot. When full, the oldest event is dropped, so emitters
     * never suspend.
     */
    val events = MutableSharedFlow<Any?>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * The activity the SDK shows its screens over: the attached one, then each resumed one, until
     * it is destroyed.
     */
    val currentActivity = MutableStateFlow<Activity?>(null)

    fun getApplication(): Application = dependencies.application

    fun <T> attach(activity: T) where T : Activity, T : ActivityResultRegistryOwner, T : LifecycleOwner {
        currentActivity.value = activity
    }

    /**
     * Each call registers a new callbacks instance. The attached activity counts as started when
     * it started before the callbacks were registered.
     */
    fun registerLifecycleCallbacks() {
        LifecycleCallbacks(this).let { callbacks ->
            getApplication().registerActivityLifecycleCallbacks(callbacks)
            val activity = currentActivity.value
            if (activity is LifecycleOwner && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                callbacks.onActivityStarted(activity)
            }
        }
    }
}
