/*
 * Declares no members; implementing it only adds this type.
 */
package pellevan.saykit.core;

public interface Marker3 {
}
