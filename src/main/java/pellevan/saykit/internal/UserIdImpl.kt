package pellevan.saykit.internal

/**
 * The id that events name the user by: the player id the game set; refresh takes a new one.
 */
class UserIdImpl(val dependencies: ServiceLocator) {
    @Volatile
    var value: String? = dependencies.playerId.value
        private set

    fun refresh() {
        value = dependencies.playerId.value
    }
}
