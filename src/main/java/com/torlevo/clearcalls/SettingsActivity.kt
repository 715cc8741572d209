/*
 * Builds the settings screen from the settings XML resource; the framework saves the values it
 * shows to the default shared preferences.
 */
package com.torlevo.clearcalls

import android.os.Bundle
import android.preference.PreferenceActivity

/**
 * The settings screen: the password-security switch (settings_Password) in the default
 * SharedPreferences that MainActivity reads.
 */
class SettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings)
    }
}
