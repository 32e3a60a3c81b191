/*
 * Interface that exposes the core runtime services a component needs, from configuration, storage,
 * scheduling and sessions to timing, logging, coroutine scope and networking.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface CoreComponent2 {
   Config getConfig();

   Store getStore();

   TaskScheduler getTaskScheduler();

   Paths getPaths();

   Clock getClock();

   Session getSession();

   Repository getRepository();

   AppLifecycle getLifecycle();

   TimeDiffer getTimeDiffer();

   Logger getLogger();

   CoroutineScope getScope();

   Options getOptions();

   CurrentDuration getCurrentDuration();

   NetworkClient getNetworkClient();
}
