/*
 * Interface supplying purchase info, logger and app info.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;

public interface AppInfoProvider2 {
    PurchaseInfo getPurchaseInfo();

    Logger getLogger();

    AppInfo getAppInfo();
}
