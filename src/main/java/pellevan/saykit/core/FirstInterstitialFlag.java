/*
 * Remembers whether the first interstitial has been shown, keeping the flag in memory and storing
 * it in SharedPreferences as 0 or 1.
 */
package pellevan.saykit.core;

import android.content.SharedPreferences;

public final class FirstInterstitialFlag {
    public final SharedPreferences preferences;
    public boolean firstInterstitialShown;

    public FirstInterstitialFlag(SharedPreferences preferences) {
        this.preferences = preferences;
        // Any stored non-zero value counts as shown; a missing key reads as 0, which means false.
        this.firstInterstitialShown = preferences.getInt("SAYKIT_ANALYTIC_FIRST_INTERSTITIAL_SHOWN", 0) != 0;
    }

    public final void setFirstInterstitialShown(Object obj) {
        boolean shown = (Boolean) obj;
        // The field is updated before the asynchronous apply, so reads through this object see the
        // new value at once.
        this.firstInterstitialShown = shown;
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putInt("SAYKIT_ANALYTIC_FIRST_INTERSTITIAL_SHOWN", shown ? 1 : 0);
        edit.apply();
    }
}
