package pellevan.saykit

/**
 * The install's attribution as the game sees it: Ready once an attribution is kept, with its
 * campaign and creative (empty when Adjust named none), InProgress before that.
 */
class SayKitAttributionData(val status: SayKitAttributionStatus, val campaign: String, val creative: String)

enum class SayKitAttributionStatus(val text: String) {
    Ready("ready"),
    InProgress("in_progress"),
}
