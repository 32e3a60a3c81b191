package pellevan.saykit.core

import android.app.Application
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class LifecycleRegistrar(
    private val delegate: SayKitComponent,
) : ActivityLifecycle, ApplicationProvider by delegate {
    var count = 0
    /**
     * There is no replay and one spare slot. When full, the oldest event is dropped, so emitters
     * never suspend.
     */
    val events = MutableSharedFlow<Any?>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun getApplication(): Application = delegate.getApplication()

    /**
     * Each call registers a new callbacks instance.
     */
    fun registerLifecycleCallbacks() {
        LifecycleCallbacks(this).let { callbacks ->
            delegate.getApplication().registerActivityLifecycleCallbacks(callbacks)
        }
    }
}
