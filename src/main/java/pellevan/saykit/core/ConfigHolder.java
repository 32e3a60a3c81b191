/*
 * Holds a mutable, publicly writable SayKitConfig that starts from fixed default constructor
 * arguments.
 */
package pellevan.saykit.core;

import pellevan.saykit.SayKitConfig;

public final class ConfigHolder implements ConfigSource {
   public SayKitConfig config = new SayKitConfig(false, false, false, false, false, false, false, false, false, 0, 1023, null);
}
