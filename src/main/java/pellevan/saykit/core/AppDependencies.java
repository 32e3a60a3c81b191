/*
 * Bundles a component's needs: logger, event database, coroutine scope, duration clock, time
 * differ, notifier, preferences and core service.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface AppDependencies {
    Logger getLogger();

    EventSender getDatabase();

    CoroutineScope getScope();

    CurrentDuration getCurrentDuration();

    TimeDiffer getTimeDiffer();

    Notifier getNotifier();

    Preferences getPreferences();

    CoreService getCoreService();
}
