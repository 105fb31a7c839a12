/*
 * Wraps the default SharedPreferences of the given context; callers read and edit the public field
 * directly.
 */
package com.brileria.ppa.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default preferences, e.g. "use_imperial_units" (false unless set).
 */
public class SettingsHelper {
    /**
     * Public so that callers such as the consent and track listeners can edit it without another
     * accessor.
     */
    public SharedPreferences preferences;

    public SettingsHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
