/*
 * The SDK's log sink: debug, warn and error lines, and an error with its throwable.
 */
package pellevan.saykit.core;

public interface Logger {
    void debug(String message);

    void exception(String message, Throwable throwable);

    void error(String message);

    void warn(String message);
}
