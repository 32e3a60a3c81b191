/*
 * Hands out the one Activity given at construction; the reference is fixed and never replaced.
 */
package pellevan.saykit.core;

import android.app.Activity;

public final class ActivityHolder2 implements ActivityProvider {
   public final Activity activity;

   public ActivityHolder2(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final Activity getActivity() {
      return this.activity;
   }
}
