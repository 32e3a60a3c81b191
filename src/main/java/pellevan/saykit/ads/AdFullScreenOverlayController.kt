/*
 * Puts a dark, touch-absorbing view over a full-screen activity, with its top kept below the
 * system bars. awaitActivity and showOverlayOnActivity both wait for the current full-screen
 * activity from activityHolder and then switch to the main dispatcher. showOverlay does its view
 * work inside a coroutine launched on scope.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Controller for managing full-screen overlays over the top activity
 */
internal class AdFullScreenOverlayController(
    deps: Dependencies,
) : OverlayController, FullScreenContext by deps {

    /**
     * Awaits the current top full-screen activity and checks on the main thread that it is still alive
     */
    suspend fun awaitActivity() {
        val activity = activityHolder.activity.awaitFullScreen()
        withContext(coroutineContexts.Main) {
            // If the activity is finishing or destroyed, the continuation is cancelled. The caller
            // then gets a CancellationException instead of a normal return.
            suspendCancellableCoroutine<Unit> { continuation ->
                if (activity.isFinishing || activity.isDestroyed) {
                    continuation.cancel(Exception("Activity is finished"))
                } else {
                    continuation.resume(Unit)
                }
            }
        }
    }

    /**
     * Shows a semi-transparent overlay on the top full-screen activity
     */
    suspend fun showOverlayOnActivity() {
        val activity = activityHolder.activity.awaitFullScreen()
        withContext(coroutineContexts.Main) {
            showOverlay(activity, 0, 0)
        }
    }

    /**
     * Shows a semi-transparent overlay on the given activity
     */
    fun showOverlay(
        activity: Activity,
        heightPixels: Int,
        topInsetPixels: Int,
    ) {
        try {
            // Returns without waiting. The overlay is added later by the launched coroutine, which
            // first skips activities that are already finishing or destroyed.
            scope.launch {
                if (activity.isFinishing || activity.isDestroyed) {
                    return@launch
                }

                // Create the overlay view
                val overlayView = createOverlayView(activity)

                // Get the root view where we'll add our overlay
                val decorView = activity.window.decorView as ViewGroup

                // Add the overlay to the view hierarchy
                decorView.addView(overlayView)

                // Handle window insets to position the overlay correctly
                applyInsetsListener(decorView) { topInset, _ ->
                    val params = overlayView.layoutParams as FrameLayout.LayoutParams
                    // Moves the overlay's top edge below the system bars. For example, a 72 px
                    // system-bar top inset gives a 72 px top margin, and requestLayout applies it.
                    params.topMargin = topInset
                    overlayView.layoutParams = params
                    overlayView.requestLayout()
                }
            }
        } catch (t: Throwable) {
            logger.error("[AdFullScreenOverlayController] Error showing overlay: ${t.message}")
        }
    }

    private fun createOverlayView(activity: Activity): View {
        return View(activity).apply {
            setBackgroundColor(Color.parseColor("#E6000000")) // 90% opaque black
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // Being clickable makes the view consume touches, so views under the overlay do not
            // receive them. The tag lets the view be found in the hierarchy.
            isClickable = true
            tag = "AdFullScreenOverlay"
        }
    }

    private fun applyInsetsListener(
        decorView: ViewGroup,
        onInsetsChanged: (topInset: Int, bottomInset: Int) -> Unit,
    ) {
        // On each dispatch, the listener reports the system-bar top and bottom insets and returns
        // the insets as it received them.
        ViewCompat
            .setOnApplyWindowInsetsListener(decorView) { _, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                onInsetsChanged.invoke(systemBars.top, systemBars.bottom)
                insets
            }
    }
}
