/*
 * Exposes the settings store and the resource loader together.
 */
package pellevan.saykit.core;

public interface ResourceProvider {
    SettingsStore getSettings();

    ResourceLoader getResourceLoader();
}
