/*
 * Abstract base with no members of its own; subclasses inherit everything from AbstractSettings.
 */
package pellevan.saykit.core;

public abstract class BaseSettings extends AbstractSettings {}
