/*
 * Writes the APS legitimate-interest preference into the shared preferences supplied by the
 * wrapped AppComponent.
 */
package pellevan.saykit.core;

import android.content.SharedPreferences;

public final class ApsPreferencesWriter implements ApsPreferences, ApsPreferencesDependencies {

    public final ApsPreferencesDependencies delegate;

    @Override
    public SharedPreferences getSharedPreferences() {
        return delegate.getSharedPreferences();
    }

    public ApsPreferencesWriter(final AppComponent delegate) {
        this.delegate = delegate;
    }

    public final void saveLegitimateInterest() {
        // apply() changes the in-memory preferences at once and writes to disk in the background,
        // so no result or error is reported back.
        getSharedPreferences().edit().putString("aps_gdpr_pub_pref_li", "1").apply();
    }
}
