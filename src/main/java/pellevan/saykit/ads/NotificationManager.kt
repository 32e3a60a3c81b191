package pellevan.saykit.ads

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContracts
import java.util.UUID
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitNotificationTokenReceivedCallback

object NotificationManager {
    val eventLogger get() = ServiceLocator.analytics.value
    var token: String? = null
    var tokenCallback: SayKitNotificationTokenReceivedCallback? = null

    /**
     * Referencing the object forces ServiceLocator to initialize first.
     */
    init {
        ServiceLocator
    }

    fun registerTokenListener() {
        ServiceLocator.tokenListenerHolder.value.register(
            callback = ::onTokenReceived,
            errorCallback = ::onTokenError
        )
    }

    suspend fun requestPermission() {
        // Below API 33 there is no runtime notification permission, so registration starts
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ServiceLocator.appContext.value.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
            registerTokenListener()
            return
        }
        // The first activity must be an Activity implementing ActivityResultRegistryOwner, or the
        // casts throw.
        val activity = ServiceLocator.componentProvider.value.activities.firstValue() as Activity
        // A previous denial is treated as final. The callback still fires, receiving whatever
        // token is currently held.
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
            // A random key gives each call its own registration.
            val launcher = (activity as ActivityResultRegistryOwner).activityResultRegistry.register(
                UUID.randomUUID().toString(),
                ActivityResultContracts.RequestPermission(),
                ::onPermissionResult
            )
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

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
     * runs, and its exceptions are routed through runSafely.
     */
    fun notifyTokenCallback() {
        val token = token ?: ""
        val message = "[NotificationManager][callNotificationTokenReceivedCallback] token=$token"
        ServiceLocator.loggerProvider.value.d(message)
        ServiceLocator.scope.value.launch {
            val cb = tokenCallback ?: return@launch
            runSafely(ServiceLocator.crashReporter.value, "$message [callback]") {
                cb(token)
            }
        }
    }

    /**
     * errorType 0 means a token was received, 1 means denied or null, 2 means a listener error.
     */
    fun onTokenReceived(token: String?) {
        this.token = token
        val message = "[NotificationManager] token=$token"
        if (token == null) {
            ServiceLocator.loggerProvider.value.w(message)
            AnalyticsEvents.track(
                eventLogger,
                "notification_token",
                errorType = 1,
                label = "",
                detail = "Denied"
            )
        } else {
            ServiceLocator.loggerProvider.value.d(message)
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
     * The stored token is not cleared, so the callback receives the last known value.
     */
    fun onTokenError(error: Throwable) {
        ServiceLocator.loggerProvider.value.d("[NotificationManager]", error)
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
