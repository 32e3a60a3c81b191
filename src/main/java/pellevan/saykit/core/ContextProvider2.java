/*
 * Interface that supplies shared storage together with an Android Context.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface ContextProvider2 {
    SharedStorage getSharedStorage();

    Context getContext();
}
