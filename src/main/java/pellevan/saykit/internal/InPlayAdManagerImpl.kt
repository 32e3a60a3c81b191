package pellevan.saykit.internal

/**
 * The facade's entry to in-play ads: it reaches the premium state and, through mediation, the
 * in-play controller.
 */
class InPlayAdManagerImpl(val dependencies: ServiceLocator)
