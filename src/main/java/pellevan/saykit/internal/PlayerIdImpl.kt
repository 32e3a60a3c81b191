package pellevan.saykit.internal

/**
 * The game's own id for the player, kept across sessions.
 */
class PlayerIdImpl(val dependencies: ServiceLocator) {
    val value: String?
        get() = dependencies.storage.playerId

    fun update(value: String?) {
        dependencies.storage.playerId = value
    }
}
