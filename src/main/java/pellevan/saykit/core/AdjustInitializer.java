/*
 * Starts the Adjust SDK in production mode with a given app token. First it initializes the
 * Facebook SDK while holding the FacebookSdkInitializer's lock and sets that holder's flow to
 * true. It then gives Adjust the Facebook application id, the device id fixed by DeviceIdImpl,
 * cost-data attribution and verbose logging. Deferred deep links from Adjust go to the
 * DeepLinkHandler, tagged as Deferred.
 */
package pellevan.saykit.core;

import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.facebook.FacebookSdk;

import pellevan.saykit.internal.DeepLinkHandlerImpl;
import pellevan.saykit.internal.DeviceIdImpl;
import pellevan.saykit.internal.ServiceLocator;

public final class AdjustInitializer {
    public final ServiceLocator dependencies;
    /** Set before initAdjust, it hears each change of the attribution. */
    public OnAttributionChangedListener attributionChangedListener;

    public final FacebookSdkInitializer getFacebookSdkInitializer() {
        return this.dependencies.getFacebookManager();
    }

    public final DeepLinkHandlerImpl getDeepLinkHandler() {
        return this.dependencies.getDeepLinkHandler();
    }

    public final Context getContext() {
        return this.dependencies.getApplication();
    }

    public final DeviceIdImpl getDeviceIdSource() {
        return this.dependencies.getDeviceId();
    }

    public static final boolean onDeferredDeeplink(final AdjustInitializer initializer, final Uri uri) {
        final DeepLinkHandlerImpl handler = initializer.getDeepLinkHandler();
        handler.handle(uri, DispatchMode.Deferred, false);
        // Returning false tells Adjust not to open the link itself, since the handler has already
        // received it.
        return false;
    }

    public final void initAdjust(final String token) {
        final AdjustConfig config = new AdjustConfig(this.getContext(), token, "production");
        final FacebookSdkInitializer holder = this.getFacebookSdkInitializer();
        synchronized (holder) {
            FacebookSdk.sdkInitialize(holder.getContext());
            holder.initialized.setValue(Boolean.TRUE);
        }

        // This is read after sdkInitialize above, so the Facebook SDK has already loaded its
        // application id.
        config.setFbAppId(FacebookSdk.getApplicationId());
        config.setExternalDeviceId(this.getDeviceIdSource().value);
        config.enableCostDataInAttribution();
        config.setLogLevel(LogLevel.VERBOSE);
        config.setOnAttributionChangedListener(this.attributionChangedListener);
        config.setOnDeferredDeeplinkResponseListener(uri -> onDeferredDeeplink(this, uri));
        Adjust.initSdk(config);
    }

    public AdjustInitializer(final ServiceLocator dependencies) {
        super();
        this.dependencies = dependencies;
    }
}
