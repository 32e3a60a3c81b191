/*
 * Empty interface with no methods; it only tags implementing types.
 */
package pellevan.saykit.core;

public interface Marker {
}
