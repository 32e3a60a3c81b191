/*
 * Empty marker interface that declares no members or behavior.
 */
package pellevan.saykit.core;

public interface MarkerInterface22 {
}
