/*
 * Enables or disables the offerwall for a placement, passing the placement id through
 * trimOrNullIfBlank before suspending on the offerwall manager.
 */
package pellevan.saykit.core

import pellevan.saykit.SayKit
import pellevan.shared.util.trimOrNullIfBlank

class OfferwallEnableAction(
    private val placementId: String?,
    private val enable: Boolean,
) {
    suspend fun run() {
        SayKit.offerwallManager.setEnabled(placementId.trimOrNullIfBlank, enable)
    }
}
