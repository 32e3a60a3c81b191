/*
 * What the offerwall's reward request gives: the rewards the server holds for the player, or none
 * left to hand out. Each reward is the server's JSON object, handed to the game as it came.
 */
package pellevan.saykit.core

import com.google.gson.JsonObject

internal typealias OfferwallReward = JsonObject

internal sealed interface RewardsResult

internal class RewardsFound(val rewards: List<OfferwallReward>) : RewardsResult {
    override fun toString() = "RewardsFound(rewards=$rewards)"
}

internal object NoRewards : RewardsResult {
    override fun toString() = "NoRewards"
}
