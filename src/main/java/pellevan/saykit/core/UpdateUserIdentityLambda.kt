/*
 * Stores the player id, trimmed or null when blank, then refreshes the user id, in that order.
 */
package pellevan.saykit.core

import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.util.trimOrNullIfBlank

class UpdateUserIdentityLambda(
    private val playerId: String?,
) {
    suspend operator fun invoke() {
        ServiceLocator.playerId.update(playerId.trimOrNullIfBlank)
        ServiceLocator.userId.refresh()
    }
}
