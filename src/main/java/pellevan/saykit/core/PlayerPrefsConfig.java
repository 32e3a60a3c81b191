/*
 * Builds the preference file names from the package name of the locator's AppInfo. For
 * example, package com.example.game gives "com.example.game_preferences" and
 * "com.example.game.v2.playerprefs"; the tag is fixed.
 */
package pellevan.saykit.core;

import pellevan.saykit.internal.ServiceLocator;
import pellevan.shared.common.AppInfo;

public final class PlayerPrefsConfig {
    public final String preferencesName;
    public final String tag;
    public final String playerPrefsFileName;

    public PlayerPrefsConfig(ServiceLocator component) {
        AppInfo appInfo = component.getAppInfo();
        this.preferencesName = appInfo.getPackageName() + "_preferences";
        this.tag = "SayKit";
        this.playerPrefsFileName = appInfo.getPackageName() + ".v2.playerprefs";
    }
}
