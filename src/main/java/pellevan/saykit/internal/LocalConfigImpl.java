/*
 * Holds a mutable, publicly writable SayKitConfig that starts from fixed default constructor
 * arguments.
 */
package pellevan.saykit.internal;

import pellevan.saykit.SayKitConfig;

public final class LocalConfigImpl {
   public SayKitConfig config = new SayKitConfig();
}
