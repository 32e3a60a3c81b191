/*
 * Starts the Adjust SDK in production mode with a given app token. First it initializes the
 * Facebook SDK while holding the FacebookSdkInitializer's lock and sets that holder's flow to
 * true. It then gives Adjust the Facebook application id, the device id fixed by DeviceIdProvider,
 * cost-data attribution and verbose logging. Deferred deep links from Adjust go to the
 * DeepLinkHandler, tagged as Deferred.
 */
package pellevan.saykit.core;

import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.facebook.FacebookSdk;

public final class AdjustInitializer implements AdjustService, AdjustDependencies {
    public final AdjustDependencies delegate;

    @Override
    public final FacebookSdkInitializer getFacebookSdkInitializer() {
        final FacebookSdkInitializer initializer = this.delegate.getFacebookSdkInitializer();
        return initializer;
    }

    @Override
    public final DeepLinkHandler getDeepLinkHandler() {
        final DeepLinkHandler handler = this.delegate.getDeepLinkHandler();
        return handler;
    }

    @Override
    public final Context getContext() {
        final Context context = this.delegate.getContext();
        return context;
    }

    @Override
    public final DeviceIdSource getDeviceIdSource() {
        final DeviceIdSource source = this.delegate.getDeviceIdSource();
        return source;
    }

    public static final boolean onDeferredDeeplink(final AdjustInitializer initializer, final Uri uri) {
        final DeepLinkHandler handler = initializer.delegate.getDeepLinkHandler();
        final DeepLinkSource source = DeepLinkSource.Deferred;
        ((DeepLinkHandlerImpl) handler).handle(uri, source, false);
        // Returning false tells Adjust not to open the link itself, since the handler has already
        // received it.
        return false;
    }

    public final void initAdjust(final String token) {
        final AdjustConfig config = new AdjustConfig(this.delegate.getContext(), token, "production");
        // The casts require this initializer to be a ContextFlowHolder and the device id source to
        // be a DeviceIdProvider. Any other implementation throws ClassCastException.
        final ContextFlowHolder holder = (ContextFlowHolder) this.delegate.getFacebookSdkInitializer();
        synchronized (holder) {
            FacebookSdk.sdkInitialize(holder.dependencies.getContext());
            holder.flow.setValue(Boolean.TRUE);
        }

        // This is read after sdkInitialize above, so the Facebook SDK has already loaded its
        // application id.
        config.setFbAppId(FacebookSdk.getApplicationId());
        config.setExternalDeviceId(((DeviceIdProvider) this.delegate.getDeviceIdSource()).deviceId);
        config.enableCostDataInAttribution();
        config.setLogLevel(LogLevel.VERBOSE);
        config.setOnDeferredDeeplinkResponseListener(uri -> onDeferredDeeplink(this, uri));
        Adjust.initSdk(config);
    }

    public AdjustInitializer(final ServiceContainer delegate) {
        super();
        this.delegate = delegate;
    }
}
