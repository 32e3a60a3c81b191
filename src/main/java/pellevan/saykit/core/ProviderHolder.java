/*
 * Interface that gives callers access to the Initializer.
 */
package pellevan.saykit.core;

public interface ProviderHolder {
    Initializer getInitializer();
}
