/*
 * Interface for anything that can supply an Android Context.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface AppContextHolder {
    Context getContext();
}
