/*
 * Interface for components that need an Android Context and an activity provider together with
 * logging and event tracking.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface ContextComponent {
    ActivityProvider getActivityProvider();

    Logger getLogger();

    EventTracker getTracker();

    Context getContext();
}
