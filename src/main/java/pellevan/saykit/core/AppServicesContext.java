/*
 * Exposes the event database sender, the Storage and an Android Context together.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface AppServicesContext {
    EventSender getDatabase();

    Storage getStorage();

    Context getContext();
}
