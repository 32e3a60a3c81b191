/*
 * Holds one Activity, fixed at construction, and returns it to anything that asks through
 * ActivityProvider.
 */
package pellevan.saykit.core;

import android.app.Activity;

public final class ActivityHolder implements ActivityProvider {
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final Activity getActivity() {
        return this.activity;
    }
}
