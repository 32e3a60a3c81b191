/*
 * Holds whether the player has premium. premiums is the read-only view that the facade and the ad
 * managers read; the premium jobs change it through dependencies.premiumState. It is kept in
 * memory only and starts false.
 */
package pellevan.saykit.internal

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PremiumManagerImpl(val dependencies: ServiceLocator) {
    val premiums: StateFlow<Boolean> get() = dependencies.premiumState.isPremium
}

class PremiumState {
    val isPremium = MutableStateFlow(false)

    fun setEnabled(enabled: Boolean) {
        isPremium.value = enabled
    }
}
