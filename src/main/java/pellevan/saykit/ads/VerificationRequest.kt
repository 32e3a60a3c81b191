package pellevan.saykit.ads

/**
 * A purchase to check: the fields read from it, and the game's JSON as it is posted.
 */
internal data class VerificationRequest(val dto: VerifyRequestDto, val json: String)

/**
 * The server's answer to a verified purchase, as it is handed to the game.
 */
internal data class VerificationResult(val responseJson: String)
