/*
 * Provides the purchase feature's dependencies by forwarding each getter to one SayKitComponent:
 * config, network, app and session info, country, date-time and formatter, locale, advertising,
 * user, request context, purchase, device, connectivity and level info. Nothing is cached, and
 * every call reads the delegate again. Values therefore follow whatever the delegate returns at
 * that moment, and any getter fails exactly when the delegate's getter fails.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.common.DateTimeFormatter;

public final class DelegatingPurchaseProvider implements PurchaseDependencies, ClockComponent {
    /**
     * Held as ClockComponent, which means the SayKitComponent passed to the constructor must
     * implement ClockComponent for the assignment to compile.
     */
    public final ClockComponent delegate;

    public DelegatingPurchaseProvider(SayKitComponent delegate) {
        this.delegate = delegate;
    }

    @Override
    public final SdkConfig getConfig() {
        return this.delegate.getConfig();
    }

    @Override
    public final NetworkInfo getNetwork() {
        return this.delegate.getNetwork();
    }

    @Override
    public final AppInfo getAppInfo() {
        return this.delegate.getAppInfo();
    }

    @Override
    public final CountryCode getCountryCode() {
        return this.delegate.getCountryCode();
    }

    @Override
    public final CurrentDateTime getCurrentDateTime() {
        return this.delegate.getCurrentDateTime();
    }

    @Override
    public final DateTimeFormatter getDateTimeFormatter() {
        return this.delegate.getDateTimeFormatter();
    }

    @Override
    public final AppSessionInfo getAppSessionInfo() {
        return this.delegate.getAppSessionInfo();
    }

    @Override
    public final LocaleInfo getLocaleInfo() {
        return this.delegate.getLocaleInfo();
    }

    @Override
    public final AdvertisingInfo getAdvertisingInfo() {
        return this.delegate.getAdvertisingInfo();
    }

    @Override
    public final UserInfo getUserInfo() {
        return this.delegate.getUserInfo();
    }

    @Override
    public final RequestContext getRequestContext() {
        return this.delegate.getRequestContext();
    }

    @Override
    public final PurchaseInfo getPurchaseInfo() {
        return this.delegate.getPurchaseInfo();
    }

    @Override
    public final DeviceInfoSource getDeviceInfo() {
        return this.delegate.getDeviceInfo();
    }

    @Override
    public final ConnectivityInfo getConnectivityInfo() {
        return this.delegate.getConnectivityInfo();
    }

    @Override
    public final LevelInfo getLevelInfo() {
        return this.delegate.getLevelInfo();
    }
}
