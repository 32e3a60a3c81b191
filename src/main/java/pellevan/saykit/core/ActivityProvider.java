/*
 * Extends ContextProvider with access to the current Android Activity.
 */
package pellevan.saykit.core;

import android.app.Activity;

public interface ActivityProvider extends ContextProvider {
    Activity getActivity();
}
