/*
 * ConfigSource implementation that declares no members of its own.
 */
package pellevan.saykit.core;

public final class EmptyConfig implements ConfigSource {
}
