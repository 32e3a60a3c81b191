package pellevan.saykit.core

import pellevan.saykit.SayKit
import pellevan.shared.util.trimOrNullIfBlank

class UpdateUserIdentityLambda(
    private val playerId: String,
) {
    suspend operator fun invoke() {
        // Blank input becomes null. userId is refreshed after playerId changes.
        val trimOrNullIfBlank = playerId.trimOrNullIfBlank
        SayKit.playerId.update(trimOrNullIfBlank)
        SayKit.userId.refresh()
    }
}
