/*
 * Empty abstract base class; subclasses inherit no fields or behavior from it.
 */
package pellevan.saykit.core;

public abstract class BaseEventSink {
}
