/*
 * Builds app store links for an app id and forwards app info lookups to the dependency container.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;

public final class StoreLinkProvider implements StoreLinkProviderApi, AppInfoProvider {
    public final AppInfoProvider delegate;

    public StoreLinkProvider(DependencyContainer component) {
        delegate = component;
    }

    @Override
    public AppInfo getAppInfo() {
        return delegate.getAppInfo();
    }

    public StoreLinks buildStoreLinks(String appId) {
        // The id is appended unencoded to both the market-scheme link and the web store link. A
        // null appId yields the text null in each.
        return new StoreLinks("market://details?id=" + appId, "https://play.google.com/store/apps/details?id=" + appId);
    }
}
