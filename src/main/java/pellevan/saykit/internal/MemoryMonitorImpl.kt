package pellevan.saykit.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration

/**
 * Counts the times the system has reported memory running low in this process since the SDK
 * started.
 */
class MemoryMonitorImpl(val dependencies: ServiceLocator) : ComponentCallbacks2 {
    @Volatile
    private var lowMemory = 0

    init {
        dependencies.application.registerComponentCallbacks(this)
    }

    fun lowMemoryCount(): Int = lowMemory

    override fun onTrimMemory(level: Int) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            lowMemory++
        }
    }

    override fun onLowMemory() {
        lowMemory++
    }

    override fun onConfigurationChanged(newConfig: Configuration) = Unit
}
