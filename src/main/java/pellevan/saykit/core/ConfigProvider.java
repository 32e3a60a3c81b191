/*
 * Interface that gives access to the logger and the session storage.
 */
package pellevan.saykit.core;

public interface ConfigProvider {
    Logger getLogger();

    SessionStorage getSession();
}
