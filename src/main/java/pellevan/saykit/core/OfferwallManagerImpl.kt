/*
 * Runs the offerwall only when the remote config's ofw_type is positive. initOfferwall sets up the
 * loader, waits five seconds, then launches reward reloading in the loader's own scope. show opens
 * OfferwallActivity over the current activity, passing placement and the no-ads flag as extras,
 * and notifyRewardReceived forwards reward JSON to deliverRewardReceived on a new coroutine.
 */
package pellevan.saykit.core

import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.time.Duration.Companion.seconds

import pellevan.saykit.SayKitOfferwallRewardReceivedCallback
import pellevan.saykit.feature.offerwall.OfferwallActivity
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator

class OfferwallManagerImpl(
    val dependencies: ServiceLocator
) {
    private val logger get() = dependencies.logger
    private val context get() = dependencies.application
    private val rewardLoader get() = dependencies.rewardLoader

    /**
     * Set after the activity is started; while true, show returns without opening another
     * offerwall.
     */
    private var offerwallShown = false

    fun isShown(): Boolean {
        return offerwallShown
    }

    suspend fun initOfferwall() {
        val config = RemoteConfigStore.config
        if (config.runtime.ofw_type <= 0) return

        logger.log("[OfferwallManager][init]")

        runCoroutineSafely {
            initOfferwallLoader(this)
        }

        // initOfferwall stays suspended for these five seconds before the reload is launched.
        delay(5.seconds)
        rewardLoader.scope.launch { launchRewardReload(rewardLoader) }
    }

    suspend fun show(placement: String?, noAds: Boolean) {
        logger.log("[OfferwallManager][show] placement=$placement, noAds=$noAds")

        if (RemoteConfigStore.config.runtime.ofw_type <= 0 || offerwallShown) return

        val activity = dependencies.activityTracker.currentActivity.filterNotNull().first()
        val intent = Intent(context, OfferwallActivity::class.java)
        intent.putExtra("no_ads", noAds)
        intent.putExtra("placement", placement)

        activity.startActivity(intent)
        offerwallShown = true
    }

    var rewardReceivedCallback: SayKitOfferwallRewardReceivedCallback? = null

    fun notifyRewardReceived(json: String) {
        val logMessage =
            "[OfferwallManager][callRewardReceivedCallback] json=$json"
        logger.log(logMessage)
        // Delivery is launched so the caller returns at once; the same log text is passed along.
        dependencies.coroutineScope.launch {
            deliverRewardReceived(json, logMessage)
        }
    }

    /**
     * Called by OfferwallActivity when it goes, so that the offerwall can be shown again; the
     * rewards earned in it are asked for again.
     */
    fun onClosed() {
        offerwallShown = false
        rewardLoader.scope.launch { launchRewardReload(rewardLoader) }
    }

    /** Hands each list of rewards that the loader finds on to the game as JSON. */
    private fun initOfferwallLoader(scope: CoroutineScope) {
        scope.launch {
            dependencies.rewardLoader.rewardsFlow.collect { rewards ->
                notifyRewardReceived(dependencies.gson.toJson(rewards))
            }
        }
    }

    private suspend fun launchRewardReload(loader: OfferwallRewardLoader) {
        loader.loadRewards()
    }

    private suspend fun deliverRewardReceived(json: String, logMessage: String) {
        withContext(dependencies.coroutineContexts.main) {
            try {
                rewardReceivedCallback?.onRewardReceived(json)
            } catch (e: Throwable) {
                dependencies.logger.exception(logMessage, e)
                dependencies.eventSender.logEvent("sk_exception", extra1 = logMessage, extra2 = e.message)
            }
        }
    }

    private fun runCoroutineSafely(block: suspend CoroutineScope.() -> Unit) {
        dependencies.coroutineScope.launch {
            try {
                block()
            } catch (e: Throwable) {
                dependencies.logger.exception("[OfferwallManager][runCoroutineSafely]", e)
            }
        }
    }
}
