/*
 * The analytics jobs that the facade launches on the logic scope.
 */
package pellevan.saykit

import pellevan.saykit.core.UpdateUserIdentityLambda
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.SharedPrefs

internal suspend fun playerIdJob(value: String?) {
    UpdateUserIdentityLambda(value)()
}

/**
 * Makes the level that the following events carry the given one, as a level start would, but
 * without a level event.
 */
internal suspend fun overrideTrackLevelJob(level: Int) {
    ServiceLocator.storage.level = level
    SharedPrefs.setInt("SAYKIT_ANALYTIC_LEVEL", level)
}

/**
 * Sends the device's free and total memory in MiB.
 */
internal suspend fun availableMemoryJob() {
    val memoryInfo = ServiceLocator.memoryInfo
    val total = memoryInfo.dependencies.systemInfo.calculateRam().total / 1048576
    ServiceLocator.eventSender.logEvent("available_memory", int1 = memoryInfo.freeMemory().toLong(), int2 = total)
}
