/*
 * The device, app and platform jobs that the facade launches on the logic scope.
 */
package pellevan.saykit

import pellevan.saykit.core.DebugFlags
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.SharedPrefs
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Stores the choice, so the next start reads it back, and applies it to the logger at once. The
 * logger is active only when logging is both allowed and enabled.
 */
internal suspend fun setLogsEnabledJob(enabled: Boolean) {
    SharedPrefs.setInt(DebugFlags.DEBUG_FLAG_KEY, if (enabled) 1 else 0)
    DebugFlags.sayKitDebug = enabled
    ServiceLocator.logger.enabled = DebugFlags.debugEnabled && DebugFlags.sayKitDebug
}

/**
 * A blank or null id is ignored, so the id set before stays.
 */
internal suspend fun experimentDeviceIdJob(value: String?) {
    value.trimOrNullIfBlank?.let { ServiceLocator.experimentDeviceId.update(it) }
}

/**
 * Keeps the Firebase user id for the support page; a blank or null id is ignored.
 */
internal suspend fun firebaseUidJob(value: String?) {
    val firebaseUid = value.trimOrNullIfBlank ?: return
    ServiceLocator.storage.firebaseUserId = firebaseUid
    ServiceLocator.firebaseUserState.logFirebaseUid("set", firebaseUid)
}
