/*
 * A loader over the current activity while Google's consent form is requested from the settings;
 * disposing the handle takes it away.
 */
package pellevan.saykit.ads

import android.app.Dialog
import kotlinx.coroutines.DisposableHandle
import pellevan.saykit.R
import pellevan.saykit.internal.ServiceLocator

class ConsentLoader(val dependencies: ServiceLocator) {
    fun handle(): DisposableHandle? {
        val activity = dependencies.activityTracker.currentActivity.value ?: return null
        var dialog: Dialog? = null
        activity.runOnUiThread {
            dialog = Dialog(activity, R.style.sk_loader).apply {
                setContentView(R.layout.sk_loader)
                setCancelable(false)
                show()
            }
        }
        return DisposableHandle { activity.runOnUiThread { dialog?.dismiss() } }
    }
}
