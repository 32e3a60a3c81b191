/*
 * The SDK's own GDPR consent dialog over the current activity: a title, the text, a "use data"
 * check the player can switch, an OK button and a privacy footer. show emits the check's state as
 * shown (unticked), then the player's choice each time it changes, and completes when OK closes the
 * dialog; while it is open, each tap on the footer goes to PrivacyClickCollector.
 */
package pellevan.saykit.ads

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.min
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import pellevan.saykit.R
import pellevan.saykit.core.PrivacyClickCollector
import pellevan.saykit.internal.ServiceLocator

class ConsentDialog(val dependencies: ServiceLocator) {
    val privacyClicks = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun show(title: String, message: String, usedata_button: String, nodata_button: String, footer: String): Flow<Boolean> = callbackFlow {
        val activity = dependencies.activityTracker.currentActivity.filterNotNull().first()
        val dialog = Dialog(activity, R.style.sk_consent_unity)
        dialog.setContentView(R.layout.sk_consent_unity)
        dialog.setCancelable(false)
        dialog.findViewById<TextView>(R.id.sk_consent_unity_title)!!.text = title
        dialog.findViewById<TextView>(R.id.sk_consent_unity_description)!!.text = message
        dialog.findViewById<TextView>(R.id.sk_consent_unity_button_accept)!!.text = usedata_button
        dialog.findViewById<TextView>(R.id.sk_consent_unity_button_ok)!!.text = nodata_button
        dialog.findViewById<TextView>(R.id.sk_consent_unity_privacy)!!.text = footer

        val check = dialog.findViewById<View>(R.id.sk_consent_unity_icon_accept)!!
        trySend(check.isSelected)
        dialog.findViewById<View>(R.id.sk_consent_unity_button_accept)!!.setOnClickListener {
            check.isSelected = !check.isSelected
            trySend(check.isSelected)
        }
        dialog.findViewById<View>(R.id.sk_consent_unity_button_ok)!!.setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.sk_consent_unity_privacy)!!.setOnClickListener {
            privacyClicks.tryEmit(Unit)
        }
        launch { privacyClicks.collect(PrivacyClickCollector(dependencies.unityConsentController)) }
        dialog.setOnDismissListener { channel.close() }
        dialog.show()
        val widthMax = activity.resources.getDimensionPixelSize(R.dimen.sk_consent_unity_width_max)
        dialog.window?.setLayout(min(activity.resources.displayMetrics.widthPixels, widthMax), ViewGroup.LayoutParams.WRAP_CONTENT)

        awaitClose { dialog.dismiss() }
    }.flowOn(dependencies.coroutineContexts.main)
}
