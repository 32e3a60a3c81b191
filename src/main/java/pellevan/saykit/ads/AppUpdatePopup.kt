/*
 * The app update popup over the current activity: a title, the text and a button that opens the
 * app's page in the store. showPopup emits Success once the page is opened (Error when it cannot
 * be) and Cancelled when the player closes the popup, then completes.
 */
package pellevan.saykit.ads

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.min
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import pellevan.saykit.R
import pellevan.saykit.internal.ServiceLocator

class AppUpdatePopup(val dependencies: ServiceLocator) {
    sealed class Result {
        object Success : Result()
        class Error(val error: Throwable) : Result()
        object Cancelled : Result()
    }

    fun showPopup(header: String, message: String, proceedButton: String): Flow<Result> = callbackFlow {
        val activity = dependencies.activityTracker.currentActivity.filterNotNull().first()
        val dialog = Dialog(activity, R.style.sk_app_update)
        dialog.setContentView(R.layout.sk_app_update)
        dialog.findViewById<TextView>(R.id.sk_app_update_title)!!.text = header
        dialog.findViewById<TextView>(R.id.sk_app_update_description)!!.text = message
        dialog.findViewById<TextView>(R.id.sk_app_update_button)!!.text = proceedButton
        dialog.findViewById<View>(R.id.sk_app_update_button)!!.setOnClickListener {
            val page = Uri.parse("market://details?id=" + dependencies.appInfo.packageName)
            trySend(runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, page)) }
                .fold({ Result.Success }, { Result.Error(it) }))
            channel.close()
        }
        dialog.setOnCancelListener {
            trySend(Result.Cancelled)
            channel.close()
        }
        dialog.show()
        val widthMax = activity.resources.getDimensionPixelSize(R.dimen.sk_app_update_width_max)
        dialog.window?.setLayout(min(activity.resources.displayMetrics.widthPixels, widthMax), ViewGroup.LayoutParams.WRAP_CONTENT)

        awaitClose { dialog.dismiss() }
    }.flowOn(dependencies.coroutineContexts.main)
}
