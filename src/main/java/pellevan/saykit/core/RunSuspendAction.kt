/*
 * Wraps a SuspendTask so that calling run invokes its suspend block.
 */
package pellevan.saykit.core

internal class RunSuspendAction(private val task: SuspendTask) {

    suspend fun run() {
        task.block()
    }
}
