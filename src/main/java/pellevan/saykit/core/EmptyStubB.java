/*
 * Empty class that declares no fields, methods or constructors.
 */
package pellevan.saykit.core;

public final class EmptyStubB {
}
