/*
 * Posts, replaces and cancels the app's local notifications through the system notification
 * manager, tagging each with the caller's notification id. showNotification checks that
 * notifications are enabled and the post permission is granted, makes sure the channel exists, and
 * builds a launch intent carrying a notification marker and an optional deeplink. It then resolves
 * the small icon and posts; each failure path logs and returns false instead of throwing. The
 * channel is also created in the background at construction. The private extensions adapt the
 * shared logger and event sender to the tag and method message format used here.
 */
package pellevan.saykit.core

import android.Manifest
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.launch
import pellevan.saykit.R
import pellevan.saykit.internal.EventSenderImpl
import pellevan.saykit.internal.SdkLoggerImpl
import pellevan.saykit.internal.ServiceLocator

/**
 * Posts at most one notification per notification id, since each uses that id as tag with a
 * fixed numeric id.
 */
internal class NotificationPresenter (
    parent: ServiceLocator,
) : NotificationController {
    private val context = parent.application
    private val logger = parent.logger
    private val analytics = parent.eventSender
    private val permissionManager = parent.permissionManager
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Formats messages as "[tag][method] message", e.g. "[NotificationPresenter][show]
     * Notifications are disabled".
     */
    private fun SdkLoggerImpl.i(tag: String, method: String, message: String) = log("[$tag][$method] $message")
    private fun SdkLoggerImpl.e(tag: String, method: String, message: String, throwable: Throwable? = null) =
        if (throwable == null) error("[$tag][$method] $message") else exception("[$tag][$method] $message", throwable)
    private fun SdkLoggerImpl.e(message: String, throwable: Throwable) = exception(message, throwable)
    /**
     * Reports errors as an sk_exception event, with the message and the throwable's message as the
     * two extras.
     */
    private fun EventSenderImpl.error(message: String, throwable: Throwable? = null) =
        logEvent("sk_exception", extra1 = message, extra2 = throwable?.message)

    override fun showNotification(
        notificationId: String,
        title: String,
        message: String,
        smallIcon: String?,
        deeplink: String?,
    ): Boolean {
        if (!notificationManager.areNotificationsEnabled()) {
            logger.i(TAG, "show", "Notifications are disabled")
            return false
        }

        // Checked after the system-wide switch; without the permission nothing is posted.
        if (!permissionManager.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            logger.i(TAG, "show", "Notifications permission is not granted")
            return false
        }

        // Uses the existence check, so a channel already registered, for example by the init
        // block, is left as it is.
        createNotificationChannel(true)

        // Null when the package has no launch activity. SINGLE_TOP lets an activity already on top
        // receive the intent instead of starting a new instance.
        val activityIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP
                    or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            putExtra("saykit.notification", true)

            if (deeplink != null) {
                putExtra(
                    "saykit.notification_deeplink",
                    deeplink
                )
            }
        }?.let {
            // A request code per notification id keeps each shown notification's own pending
            // intent; FLAG_CANCEL_CURRENT replaces only this notification's earlier one, so the
            // newest deeplink extra is delivered.
            PendingIntent.getActivity(
                context,
                notificationId.hashCode(),
                it,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // Covers a missing launch activity; no notification is posted.
        if (activityIntent == null) {
            logger.e(TAG, "show", "Can't create activity intent")
            analytics.error("cant create activity intent")
            return false
        }
        // A null name, or a name with no matching drawable, falls back to the bundled icon.
        val smallIconId = if (smallIcon == null) {
            R.drawable.notification_icon
        } else {
            getResId(smallIcon) ?: R.drawable.notification_icon
        }

        val notification: Notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(smallIconId)
                .setContentIntent(activityIntent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .build()
        return try {
            // Same tag and id as an earlier notification with this id replaces it instead of
            // adding another.
            notificationManager.notify(
                notificationId,
                NOTIFICATION_ID,
                notification
            )
            logger.i(TAG, "show", "Notification has been shown")
            true
        } catch (e: Throwable) {
            // A failing notify call is logged and reported, and false is returned instead of the
            // exception propagating.
            logger.e("Can't show a notification", e)
            analytics.error("cant show a notification", e)
            false
        }
    }

    override fun cancelNotification(notificationId: String) {
        notificationManager.cancel(notificationId, NOTIFICATION_ID)
    }

    /** Cancels every notification this presenter posted, and no other of the app's. */
    override fun cancelAll() {
        notificationManager.activeNotifications
            .filter { it.id == NOTIFICATION_ID }
            .forEach { notificationManager.cancel(it.tag, it.id) }
    }

    private fun getResId(resName: String?): Int? {
        return try {
            val res = context.resources?.getIdentifier(
                resName, "drawable",
                context.packageName
            )
            // getIdentifier returns 0 when no drawable has that name; null makes the caller use
            // the default icon.
            if (res == 0) {
                return null
            }
            return res
        } catch (e: Throwable) {
            logger.e(TAG, "show", "Can't find drawable resource $resName", e)
            null
        }
    }

    // When checkExisting is set, an already registered channel is left untouched.
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(checkExisting: Boolean) {
        if (checkExisting
            && notificationManager.getNotificationChannel(CHANNEL_ID) != null
        ) return
        try {
            // Uses the app label when it is a string resource. A labelRes of 0 gives "Default".
            val name = context.applicationInfo.labelRes.let {
                if (it == 0) "Default" else {
                    context.getString(it) ?: "Default"
                }
            }
            // Android fixes a channel's importance when it is first created, so changing these
            // settings reaches only devices where the channel does not exist yet.
            val channel = NotificationChannel(
                CHANNEL_ID,
                name,  // Notification channel name (displayed to user)
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.setShowBadge(true)
            notificationManager.createNotificationChannel(channel)

        } catch (e: Throwable) {
            logger.e(TAG, "createNotificationChannel", "Can't create a notification channel", e)
            analytics.error("cant create a notification channel", e)
        }
    }

    companion object {
        private const val TAG = "NotificationPresenter"
        private const val CHANNEL_ID = "default"
        /**
         * Shared numeric id for every notification posted here, so the tags tell them apart;
         * cancelAll relies on this id to find them.
         */
        private const val NOTIFICATION_ID = 1000667
    }

    init {
        // Runs without the existence check. Registering an existing channel again only updates
        // details such as its name.
        parent.coroutineScopeLogic.launch {
            createNotificationChannel(false)
        }
    }
}
