package pellevan.saykit.internal

/**
 * Where in the game the player is, as the game last set it; every event carries it.
 */
class GameContextImpl(val dependencies: ServiceLocator) {
    @Volatile
    var value: String? = null
        private set

    fun set(context: String) {
        value = context
    }
}
