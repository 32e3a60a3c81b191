/*
 * Interface that supplies a Logger to whatever component implements it.
 */
package pellevan.saykit.core;

public interface LoggerProvider3 {
    Logger getLogger();
}
