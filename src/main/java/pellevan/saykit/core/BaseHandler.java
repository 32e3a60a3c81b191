/*
 * Abstract base class with no members or behavior.
 */
package pellevan.saykit.core;

public abstract class BaseHandler {
}
