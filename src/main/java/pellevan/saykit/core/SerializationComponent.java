/*
 * Interface that supplies what event storage and upload code needs: logger, analytics,
 * dispatchers, event storage, queue, factory, batcher and uploader, file storage, Gson, a duration
 * clock and the application coroutine scope.
 */
package pellevan.saykit.core;

import com.google.gson.Gson;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.platform.CurrentDuration;

public interface SerializationComponent {
    Logger getLogger();

    EventSender getAnalytics();

    DispatcherProvider getDispatchers();

    EventStorage getEventStorage();

    CurrentDuration getCurrentDuration();

    EventQueue getEventQueue();

    FileStorage getFileStorage();

    EventFactory getEventFactory();

    Gson getGson();

    EventUploader getEventUploader();

    EventBatcher getEventBatcher();

    CoroutineScope getAppScope();
}
