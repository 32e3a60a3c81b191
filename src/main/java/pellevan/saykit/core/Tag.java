/*
 * Empty interface that declares no methods and serves only as a type.
 */
package pellevan.saykit.core;

public interface Tag {
}
