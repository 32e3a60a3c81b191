/*
 * Runs the offerwall only when the remote config's ofw_type is positive. initOfferwall sets up the
 * loader, waits five seconds, then launches reward reloading in the loader's own scope. show opens
 * OfferwallActivity over the current activity, passing placement and the no-ads flag as extras,
 * and notifyRewardReceived forwards reward JSON to deliverRewardReceived on a new coroutine.
 */
package pellevan.saykit.ads

import android.content.Intent

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.time.Duration.Companion.seconds

import pellevan.saykit.SayKitOfferwallRewardReceivedCallback
import pellevan.saykit.feature.offerwall.OfferwallActivity

internal class OfferwallManager(
    appComponent: AppComponent
) : OfferwallManagerComponent,
    OfferwallDependencies by appComponent {
    /**
     * Set after the activity is started; while true, show returns without opening another
     * offerwall.
     */
    private var offerwallShown = false

    fun isShown(): Boolean {
        return offerwallShown
    }

    suspend fun initOfferwall() {
        val config = RemoteConfigManager.config
        if (config.runtime.ofw_type <= 0) return

        logger.log("[OfferwallManager][init]")

        runCoroutineSafely {
            initOfferwallLoader(this)
        }

        // initOfferwall stays suspended for these five seconds before the reload is launched.
        delay(5.seconds)
        val loader = rewardLoader as OfferwallRewardLoader
        loader.scope.launch { launchRewardReload(loader) }
    }

    suspend fun show(placement: String, noAds: Boolean) {
        logger.log("[OfferwallManager][show] placement=$placement, noAds=$noAds")

        if (RemoteConfigManager.config.runtime.ofw_type <= 0 || offerwallShown) return

        val activity = (componentProvider as DispatcherProvider).awaitActivity()
        val intent = Intent(context, OfferwallActivity::class.java)
        intent.putExtra("no_ads", noAds)
        intent.putExtra("placement", placement)

        activity.startActivity(intent)
        offerwallShown = true
    }

    var rewardCallback: SayKitOfferwallRewardReceivedCallback? = null

    fun notifyRewardReceived(json: String) {
        val logMessage =
            "[OfferwallManager][callRewardReceivedCallback] json=$json"
        logger.log(logMessage)
        // Delivery is launched so the caller returns at once; the same log text is passed along.
        scope.launch {
            deliverRewardReceived(json, logMessage)
        }
    }
}
