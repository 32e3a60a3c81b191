/*
 * The push notification token: asks for the notification permission where the system has one,
 * then fetches the token, keeps it and hands it to the game's callback.
 */
package pellevan.saykit.internal

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContracts
import java.util.UUID
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitNotificationTokenReceivedCallback

object NotificationTokenStore {
    /**
     * A getter, so ServiceLocator.eventSender is looked up on each use.
     */
    val eventLogger get() = ServiceLocator.eventSender
    /**
     * The last value given to onTokenReceived, including null. onTokenError leaves it unchanged.
     */
    var token: String? = null
    /**
     * When this is null as a notification coroutine runs, that notification is dropped. A callback
     * set later gets nothing until notifyTokenCallback runs again.
     */
    var callback: SayKitNotificationTokenReceivedCallback? = null

    /** The notification_token event: errorType 0, 1 or 2 (below), the token, and the outcome. */
    private object AnalyticsEvents {
        /**
         * errorType is sent as int1, the label as extra1 and the detail as extra2.
         */
        fun track(sender: EventSenderImpl, event: String, errorType: Int, label: String?, detail: String) =
            sender.logEvent(event, int1 = errorType.toLong(), extra1 = label, extra2 = detail)
    }

    init {
        // Referencing the object forces ServiceLocator to initialize before any member here uses
        // it.
        ServiceLocator
    }

    fun registerTokenListener() {
        // Both outcomes end in notifyTokenCallback: onTokenReceived on success and onTokenError on
        // failure.
        ServiceLocator.notificationTokenProvider.fetchToken(::onTokenReceived, ::onTokenError)
    }

    /**
     * Below API 33 no runtime permission exists, so the token is fetched at once, as it is when
     * the permission is already granted. Otherwise this suspends until some activity is current.
     */
    suspend fun requestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ServiceLocator.application.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
            registerTokenListener()
            return
        }
        // The permission is asked from the current activity, which must implement
        // ActivityResultRegistryOwner, or the cast below throws.
        val activity: Activity = ServiceLocator.activityTracker.currentActivity.filterNotNull().first()
        // When a rationale is due, no dialog is shown. Denied is reported and the callback gets
        // whatever token is already held, or "".
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            AnalyticsEvents.track(
                eventLogger,
                "notification_token",
                errorType = 1,
                label = "",
                detail = "Denied"
            )
            notifyTokenCallback()
        } else {
            // A random key gives each call its own registration, which its result ends.
            withContext(ServiceLocator.coroutineContexts.main) {
                // lateinit lets the result lambda refer to the launcher before register has
                // returned it.
                lateinit var launcher: ActivityResultLauncher<String>
                launcher = (activity as ActivityResultRegistryOwner).activityResultRegistry.register(
                    UUID.randomUUID().toString(),
                    ActivityResultContracts.RequestPermission(),
                ) { isGranted ->
                    launcher.unregister()
                    onPermissionResult(isGranted)
                }
                // Returns right after launching. The user's answer arrives later through the
                // lambda, on its own.
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * A grant starts the token fetch. A refusal reports errorType 1 and hands over the current
     * token or "".
     */
    fun onPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            registerTokenListener()
        } else {
            AnalyticsEvents.track(
                eventLogger,
                "notification_token",
                errorType = 1,
                label = "",
                detail = "Denied"
            )
            notifyTokenCallback()
        }
    }

    /**
     * A null token is passed to the callback as "". The callback is looked up when the coroutine
     * runs; its exceptions are logged, tracked and recorded.
     */
    fun notifyTokenCallback() {
        // Copied into a local here so the coroutine delivers the token as it was at this call,
        // even if the field changes before it runs.
        val token = token ?: ""
        val message = "[NotificationManager][callNotificationTokenReceivedCallback] token=$token"
        ServiceLocator.logger.debug(message)
        // Fire-and-forget: notifyTokenCallback returns before the callback runs.
        ServiceLocator.coroutineScopeLogic.launch {
            val cb = callback ?: return@launch
            try {
                cb(token)
            } catch (e: Throwable) {
                ServiceLocator.logger.exception("$message [callback]", e)
                eventLogger.logEvent("sk_exception", extra1 = "$message [callback]", extra2 = e.message)
                ServiceLocator.crashlytics.crashlytics.recordException(e)
            }
        }
    }

    /**
     * Overwrites any earlier token, even with null. A null is reported as a denial with errorType
     * 1, and a real token with errorType 0 and the token as label.
     */
    fun onTokenReceived(token: String?) {
        this.token = token
        val message = "[NotificationManager] token=$token"
        if (token == null) {
            ServiceLocator.logger.warn(message)
            AnalyticsEvents.track(
                eventLogger,
                "notification_token",
                errorType = 1,
                label = "",
                detail = "Denied"
            )
        } else {
            ServiceLocator.logger.debug(message)
            AnalyticsEvents.track(
                eventLogger,
                "notification_token",
                errorType = 0,
                label = token,
                detail = "Authorized"
            )
        }
        notifyTokenCallback()
    }

    /**
     * The stored token is left as is, so the callback receives the previous token, or "" if there
     * is none.
     */
    fun onTokenError(error: Throwable) {
        ServiceLocator.logger.exception("[NotificationManager]", error)
        AnalyticsEvents.track(
            eventLogger,
            "notification_token",
            errorType = 2,
            label = "",
            detail = "Denied"
        )
        notifyTokenCallback()
    }

}
