/*
 * The offerwall's screen, opened by OfferwallManagerImpl.show with the placement and the no-ads
 * flag as extras. When it goes, the manager may show the offerwall again.
 */
package pellevan.saykit.feature.offerwall

import androidx.activity.ComponentActivity
import pellevan.saykit.core.OfferwallManagerImpl
import pellevan.saykit.internal.ServiceLocator

class OfferwallActivity : ComponentActivity() {
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            (ServiceLocator.offerwallManager as OfferwallManagerImpl).onClosed()
        }
    }
}
