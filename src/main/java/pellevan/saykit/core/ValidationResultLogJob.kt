/*
 * Logs a validation result at info level under the PlatformBillingValidator tag, using the given
 * tag as the label.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope

class ValidationResultLogJob(
    private val owner: PlatformBillingValidator,
    private val tag: String,
    private val result: ValidationResult
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.component.getLogger().i("PlatformBillingValidator", tag, "result : $result")
    }
}
