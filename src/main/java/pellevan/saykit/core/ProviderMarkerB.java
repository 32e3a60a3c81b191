/*
 * Marker interface with no members, used only as a type.
 */
package pellevan.saykit.core;

public interface ProviderMarkerB {}
