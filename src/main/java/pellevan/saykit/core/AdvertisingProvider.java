/*
 * Dependency contract supplying the advertising ID manager, a logger and network info.
 */
package pellevan.saykit.core;

import pellevan.shared.manager.AdvertisingIdManager;

public interface AdvertisingProvider {
    AdvertisingIdManager getAdvertisingIdManager();

    Logger getLogger();

    NetworkInfo getNetwork();
}
