/*
 * The id of this session: generated once when the service is created, so it stays the same until
 * the process (or a new application) builds a new service graph.
 */
package pellevan.saykit.internal

class SessionIdImpl(val dependencies: ServiceLocator) {
    private val value = dependencies.idGenerator.generate()

    fun get(): String = value
}
