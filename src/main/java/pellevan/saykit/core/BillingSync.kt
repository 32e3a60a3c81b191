/*
 * Runs the billing sync task held in the manager's dependencies.
 */
package pellevan.saykit.core

internal class BillingSync(
    private val app: BillingManager
) {
    suspend fun run() = app.dependencies.billingSyncTask.sync()
}
