package com.welrarel.androiddialer;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The advanced audio settings. Mic gain and amplifier are stored as floats; the check boxes store
 * their own values. The account screen's Save hands them to the engine.
 */
public class AccountPreferenceAdvance extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    public static float getFloatPref(Context context, int prefId, float defVal) {
        return AccountPreference.getFloatPref(context, prefId, defVal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.account_preference_advance);
        for (int id : new int[]{R.string.mic_gain_key, R.string.amplifier_key}) {
            EditTextPreference pref = (EditTextPreference) findPreference(getString(id));
            String value = String.valueOf(getFloatPref(this, id, 1.0f));
            pref.setText(value);
            pref.setSummary(value);
            pref.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        float value;
        try {
            value = Float.parseFloat(newValue.toString());
        } catch (NumberFormatException e) {
            return false;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat(preference.getKey(), value).commit();
        preference.setSummary(String.valueOf(value));
        return true;
    }
}
