/*
 * Builds the preference file names from the package name of the lazily supplied AppInfo. For
 * example, package com.example.game gives "com.example.game_preferences" and
 * "com.example.game.v2.playerprefs"; the tag is fixed.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;

public final class PlayerPrefsConfig implements PreferencesNames {
    public final String preferencesName;
    public final String tag;
    public final String playerPrefsFileName;

    public PlayerPrefsConfig(SayKitComponent component) {
        kotlin.Lazy lazy = component.appInfo;
        this.preferencesName = ((AppInfo) lazy.getValue()).getPackageName() + "_preferences";
        this.tag = "SayKit";
        this.playerPrefsFileName = ((AppInfo) lazy.getValue()).getPackageName() + ".v2.playerprefs";
    }
}
