/*
 * Interface for objects that hand out a Logger.
 */
package pellevan.saykit.core;

public interface LoggerHolder {
    Logger getLogger();
}
