/*
 * Interface that gives its users the settings and storage services.
 */
package pellevan.saykit.core;

public interface ComponentProvider {
    SettingsService getSettings();

    StorageService getStorage();
}
