/*
 * Watches the music stream volume. It registers a VolumeChangedReceiver for volume change
 * broadcasts and exposes volumeLevel, a debounced state that starts at the current volume.
 */
package pellevan.saykit.core

import android.content.IntentFilter
import android.media.AudioManager
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

class VolumeMonitor(
    component: SayKitComponent,
) : VolumeObserver {
    val audioManager = component.context.value.getSystemService("audio") as AudioManager

    /**
     * Replay 1 with DROP_OLDEST keeps only the latest value, so emitting never suspends.
     */
    val volumeChanges = MutableSharedFlow<Int>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * A value passes only after 500 ms with no newer one, and repeats are dropped. Eager sharing
     * in the component scope starts collecting at once.
     */
    val volumeLevel = volumeChanges
        .debounce(500.milliseconds)
        .distinctUntilChanged()
        .stateIn(
            component.scope.value,
            SharingStarted.Eagerly,
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        )

    /**
     * Runs after the property initializers, so both flows exist before the receiver gets this.
     */
    init {
        val receiver = VolumeChangedReceiver(this)
        val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        component.context.value.registerReceiver(receiver, filter)
    }
}
