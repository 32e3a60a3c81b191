/*
 * Declares a single accessor that supplies callers with the shared AppInfo.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;

public interface AppInfoProvider {
    AppInfo getAppInfo();
}
