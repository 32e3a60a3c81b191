/*
 * Contract that supplies an Android Context together with a Logger.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface ContextHolder2 {
    Context getContext();

    Logger getLogger();
}
