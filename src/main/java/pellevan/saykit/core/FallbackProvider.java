/*
 * Stateless ProviderBase whose one shared object is the static instance.
 */
package pellevan.saykit.core;

public final class FallbackProvider implements ProviderBase {
    public static final FallbackProvider instance = new FallbackProvider();
}
