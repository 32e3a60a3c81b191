/*
 * Captures the config source's value once at construction, initializing the lazy source. Later
 * changes to that field are not seen here.
 */
package pellevan.saykit.core;

public final class ConfigValueHolder implements ConfigValueHolderApi {
    public final String configValue;

    public ConfigValueHolder(DependencyContainer cp) {
        this.configValue = ((ConfigSourceImpl) cp.lazyConfigSource.getValue()).value;
    }
}
