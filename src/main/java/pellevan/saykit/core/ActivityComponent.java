/*
 * Interface that supplies context, ad unit configuration, app scope, logger, ad info store and ad
 * event bus.
 */
package pellevan.saykit.core;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;

public interface ActivityComponent {
    Context getContext();

    AdUnitConfig getAdUnitConfig();

    CoroutineScope getAppScope();

    Logger getLogger();

    AdInfoStore getAdInfoStore();

    AdEventBus getAdEventBus();
}
