/*
 * Suspending predicate that returns true only for a null value.
 */
package pellevan.saykit.core

internal class NullCheckJob : suspend (Any?) -> Boolean {
    override suspend fun invoke(value: Any?): Boolean {
        return value == null
    }
}
