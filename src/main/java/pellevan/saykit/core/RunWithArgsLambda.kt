/*
 * Wraps an event and forwards its stored name, type and data to EventTracker.handle when invoked.
 */
package pellevan.saykit.core

class RunWithArgsLambda(
    val owner: EventTracker,
    val eventName: String,
    val eventType: String,
    val eventData: String,
) {
    suspend operator fun invoke() = execute()

    private suspend fun execute() {
        EventTracker.handle(owner, eventName, eventType, eventData)
    }
}
