/*
 * Dependency contract supplying a Context, a logger, the current duration and a time differ.
 */
package pellevan.saykit.core;

import android.content.Context;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface ContextProvider3 {
    Context getContext();
    Logger getLogger();
    CurrentDuration getCurrentDuration();
    TimeDiffer getTimeDiffer();
}
