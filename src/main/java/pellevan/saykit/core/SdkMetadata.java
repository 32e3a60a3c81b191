/*
 * Marker interface with no members; SdkMetadataReader is one implementation.
 */
package pellevan.saykit.core;

public interface SdkMetadata {
}
