package pellevan.saykit.core

import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.util.trimOrNullIfBlank

class UpdateUserIdentityLambda(
    private val playerId: String?,
) {
    suspend operator fun invoke() {
        // Blank input becomes null. userId is refreshed after playerId changes.
        val trimOrNullIfBlank = playerId.trimOrNullIfBlank
        ServiceLocator.playerId.update(trimOrNullIfBlank)
        ServiceLocator.userId.refresh()
    }
}
