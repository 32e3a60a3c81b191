/*
 * The in-play ad slot: a frame in the game's screen that shows an ad while visible. ads holds the
 * in-play ad view while mediation has an ad loaded in it; in-play is enabled when the remote
 * config names an in-play ad unit. setFrame keeps the frame the game asks for and accepts only a
 * non-empty one. While visible, the ad sits at that frame over the current activity, in the layout
 * sk_ad_in_play_view; otherwise it is off the screen.
 */
package pellevan.saykit.internal

import android.app.Activity
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.R

class InPlayController(val dependencies: ServiceLocator) {
    val ads = MutableStateFlow<List<MaxAdView>>(emptyList())
    val enabled: Boolean get() = RemoteConfigStore.config.ads_settings.in_play_ad_unit_id.isNotEmpty()
    val visible = MutableStateFlow(false)
    private val frame = MutableStateFlow(Rect())
    private var layout: View? = null

    init {
        dependencies.coroutineScopeLogic.launch {
            combine(visible, frame, ads, dependencies.activityTracker.currentActivity) { visible, frame, ads, activity ->
                Triple(ads.firstOrNull(), frame, if (visible) activity else null)
            }.collect { (ad, frame, activity) ->
                withContext(dependencies.coroutineContexts.main) { render(ad, frame, activity) }
            }
        }
    }

    fun setFrame(x: Int, y: Int, width: Int, height: Int): Boolean {
        if (width <= 0 || height <= 0) return false
        frame.value = Rect(x, y, x + width, y + height)
        return true
    }

    // The ad leaves the screen, then comes back at the frame on the activity, if one is given.
    private fun render(ad: MaxAdView?, frame: Rect, activity: Activity?) {
        layout?.let { (it.parent as? ViewGroup)?.removeView(it) }
        ad?.let { (it.parent as? ViewGroup)?.removeView(it) }
        layout = null
        if (ad == null || activity == null) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val view = LayoutInflater.from(activity).inflate(R.layout.sk_ad_in_play_view, content, false) as ViewGroup
        view.addView(ad, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        content.addView(view, FrameLayout.LayoutParams(frame.width(), frame.height()).apply {
            leftMargin = frame.left
            topMargin = frame.top
        })
        layout = view
        dependencies.logger.log("[InPlayController][render] frame=$frame")
    }
}
