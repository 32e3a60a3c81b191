/*
 * The in-play ad slot: a frame in the game's screen that shows an ad while visible. No in-play ad
 * source is joined, so it holds no ads and stays disabled; setFrame keeps the frame the game asks
 * for and accepts only a non-empty one.
 */
package pellevan.saykit.internal

import android.graphics.Rect
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InPlayController(val dependencies: ServiceLocator) {
    val ads: StateFlow<List<Any>> = MutableStateFlow(emptyList())
    val enabled: Boolean = false
    val visible = MutableStateFlow(false)
    var frame = Rect()
        private set

    fun setFrame(x: Int, y: Int, width: Int, height: Int): Boolean {
        frame = Rect(x, y, x + width, y + height)
        return width > 0 && height > 0
    }
}
