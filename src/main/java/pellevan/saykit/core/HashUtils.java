/*
 * Combines a string's hash with a seed and multiplier; e.g. "a", 1, 31 gives 3038.
 */
package pellevan.saykit.core;

public abstract class HashUtils {
    public static int hashCombine(String value, int seed, int multiplier) {
        return (value.hashCode() + seed) * multiplier;
    }
}
