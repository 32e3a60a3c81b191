/*
 * Whether the attribution found this user new (organic without a Facebook referrer, or an
 * untrusted device), kept in storage; newUserEvents tells listeners the moment it is found.
 */
package pellevan.saykit.internal

import kotlinx.coroutines.flow.MutableSharedFlow

internal object SmartInterstitialsManager {
    var isNewUser: Boolean
        get() = ServiceLocator.storage.isSmartUser
        set(value) {
            ServiceLocator.storage.isSmartUser = value
        }

    val newUserEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
