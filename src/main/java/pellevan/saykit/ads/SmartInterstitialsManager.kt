package pellevan.saykit.ads

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Whether attribution found this user new (organic, or an untrusted device); only for such users
 * does smart skip hold interstitials back early in a session. newUserEvents tells when the flag
 * turns true.
 */
object SmartInterstitialsManager {
    @Volatile
    var isNewUser = false
    val newUserEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
