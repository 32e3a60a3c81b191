/*
 * Interface that supplies an Android Context to its users.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface ContextHolder3 {
    Context getContext();
}
