/*
 * The Adjust side of the attribution: the app token from the game's attribution settings, the
 * listener that hands each attribution change to AttributionStore, the start of the Adjust SDK, and
 * the attribution that Adjust holds.
 */
package pellevan.saykit.internal

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.OnAttributionChangedListener
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AttributionRepository(val dependencies: ServiceLocator) {
    private var token = ""

    fun setToken(token: String) {
        this.token = token
    }

    /** From the start on, Adjust hands each change of the attribution to AttributionStore. */
    fun setUpDelegate() {
        dependencies.adjustInitializer.attributionChangedListener = OnAttributionChangedListener { attribution ->
            dependencies.coroutineScopeLogic.launch {
                AttributionStore.onAdjustAttributionChanged(attribution)
            }
        }
    }

    fun start() {
        dependencies.adjustInitializer.initAdjust(token)
    }

    /** Null until Adjust holds an attribution. */
    suspend fun fetch(): AdjustAttribution? = suspendCancellableCoroutine { continuation ->
        Adjust.getAttribution { continuation.resume(it) }
    }
}
