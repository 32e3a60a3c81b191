/*
 * Bundles the Logger and the Storage that a component needs.
 */
package pellevan.saykit.core;

public interface AppDeps {
    Logger getLogger();

    Storage getStorage();
}
