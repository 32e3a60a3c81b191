package pellevan.saykit.internal

/**
 * The id that events name the user by: the player id the game set, or else the device id;
 * refresh takes the player id anew.
 */
class UserIdImpl(val dependencies: ServiceLocator) {
    @Volatile
    var value: String = dependencies.playerId.value ?: dependencies.deviceId.value
        private set

    fun refresh() {
        value = dependencies.playerId.value ?: dependencies.deviceId.value
    }
}
