/*
 * Groups getters for logging, event sending, coroutine scope, elapsed-time sources, config,
 * session tracking and network access behind one interface.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface TimingComponent {
    Logger getLogger();

    EventSender getEventLogger();

    CoroutineScope getScope();

    CurrentDuration getCurrentDuration();

    TimeDiffer getTimeDiffer();

    Config getConfig();

    SessionTracker getSessionTracker();

    NetworkClient getNetworkClient();
}
