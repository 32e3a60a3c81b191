/*
 * Declares a single accessor that supplies callers with an Android Context.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
