/*
 * Robolectric tests for the account settings screens, driven through the default shared
 * preferences. Each case seeds or edits values, drives AccountPreference and
 * AccountPreferenceAdvance as a user would, then checks the summaries, the save button, the result
 * handed back and what reaches AppSettings. open seeds the preferences and starts the screen, edit
 * passes a value through the preference's change listener, and changed reads the reported result.
 */
package com.welrarel.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

import com.welrarel.settings.AppSettings;
import com.welrarel.sip.AccountInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private AccountPreference open(String un, String pw, String oc) {
        // commit writes synchronously, so the activity built next already reads the seeded values.
        prefs.edit().putString("user_name", un).putString("password", pw).putString("operator_code", oc).commit();
        return Robolectric.buildActivity(AccountPreference.class).setup().get();
    }

    private static boolean edit(PreferenceActivity a, String key, String value) {
        EditTextPreference p = (EditTextPreference) a.findPreference(key);
        // Mirrors the framework: the listener may veto, and only an accepted value is written with
        // setText. The return value tells the test which happened.
        boolean ok = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
        if (ok) {
            p.setText(value);
        }
        return ok;
    }

    private static String summary(PreferenceActivity a, String key) {
        // String.valueOf turns a null summary into "null" instead of throwing, so a missing
        // summary fails the comparison.
        return String.valueOf(a.findPreference(key).getSummary());
    }

    private static boolean changed(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Expects the screen to be finishing with RESULT_OK and a Boolean extra "pref_changed",
        // and fails if the extras are absent.
        return (Boolean) shadowOf(a).getResultIntent().getExtras().get("pref_changed");
    }

    @Test
    public void summariesShowValueMaskOrHint() {
        // An empty password or operator code shows its hint string, and a set user name shows
        // itself.
        AccountPreference a = open("alice", "", "");
        assertEquals("alice", summary(a, "user_name"));
        assertEquals(a.getString(R.string.password_sum), summary(a, "password"));
        assertEquals(a.getString(R.string.operator_code_sum), summary(a, "operator_code"));
        edit(a, "user_name", "");
        edit(a, "password", "secret");
        edit(a, "operator_code", "42");
        assertEquals(a.getString(R.string.user_name_sum), summary(a, "user_name"));
        // The six-letter password still shows eight asterisks, so the mask does not reveal its
        // length.
        assertEquals("********", summary(a, "password"));
        assertEquals("42", summary(a, "operator_code"));
    }

    @Test
    public void saveEnabledOnlyWhileStoredAccountComplete() {
        // The save button follows the three values: it is enabled only while user name, password
        // and operator code are all non-empty.
        AccountPreference a = open("alice", "", "7");
        View save = a.findViewById(R.id.save);
        assertFalse(save.isEnabled());
        edit(a, "password", "pw");
        assertTrue(save.isEnabled());
        edit(a, "operator_code", "");
        assertFalse(save.isEnabled());
        edit(a, "operator_code", "8");
        edit(a, "user_name", "");
        assertFalse(save.isEnabled());
    }

    @Test
    public void savePushesAccountAndReportsWhetherItChanged() {
        open("alice", "pw1", "7");
        String[][] edits = {{"password", "pw2"}, {"operator_code", "8"}, {"user_name", "bob"}, {}};
        for (String[] e : edits) {
            // Each round opens a fresh screen over what the previous save stored. The last round
            // saves without an edit and must report no change.
            AccountPreference a = Robolectric.buildActivity(AccountPreference.class).setup().get();
            if (e.length > 0) {
                edit(a, e[0], e[1]);
            }
            a.findViewById(R.id.save).performClick();
            assertEquals(e.length > 0, changed(a));
        }
        // The saves reach AppSettings, where the operator code arrives as the number 8.
        AccountInfo account = AppSettings.getInstance().getAccount();
        assertEquals("bob", account.getUsername());
        assertEquals("pw2", account.getPassword());
        assertEquals(8, account.getCode());
    }

    @Test
    public void backRestoresLoadedAccountAndReportsNoChange() {
        AccountPreference a = open("alice", "pw1", "12");
        // Edits are written through setText at once, so back must restore the values loaded at
        // open into the preferences.
        edit(a, "user_name", "bob");
        edit(a, "password", "pw2");
        edit(a, "operator_code", "5");
        a.onBackPressed();
        a.finish(); // Robolectric's Activity.onBackPressed skips the finish() the framework calls
        assertFalse(changed(a));
        assertEquals("alice", prefs.getString("user_name", null));
        assertEquals("pw1", prefs.getString("password", null));
        assertEquals("12", prefs.getString("operator_code", null));
    }

    @Test
    public void advancedStoresGainsAsFloatsAndSaveHandsThemOn() {
        AccountPreference a = open("alice", "pw", "7");
        Preference advance = a.findPreference("advance");
        // The entry's click listener starts AccountPreferenceAdvance, which the test then builds
        // from the recorded intent.
        advance.getOnPreferenceClickListener().onPreferenceClick(advance);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(AccountPreferenceAdvance.class.getName(), intent.getComponent().getClassName());
        AccountPreferenceAdvance adv = Robolectric.buildActivity(AccountPreferenceAdvance.class, intent).setup().get();
        // An unedited mic gain shows its default, 1.0.
        assertEquals("1.0", summary(adv, "mic_gain"));
        assertTrue(edit(adv, "mic_gain", "2.5"));
        assertTrue(edit(adv, "amplifier", "0.5"));
        // Text that is not a number is rejected, and the stored 0.5 stays in place.
        assertFalse(edit(adv, "amplifier", "loud"));
        // Gains are stored as floats, not strings.
        assertEquals(2.5f, prefs.getFloat("mic_gain", 0), 0);
        assertEquals(0.5f, prefs.getFloat("amplifier", 0), 0);
        assertEquals("0.5", summary(adv, "amplifier"));

        a.findViewById(R.id.save).performClick();
        // Saving on the main screen passes the advanced values to AppSettings. The test expects a
        // mic gain of 2 from 2.5, and the amplifier stays 0.5.
        assertEquals(2, AppSettings.getInstance().getMicGain());
        assertEquals(0.5f, AppSettings.getInstance().getVoiceAmplify(), 0);
    }

    @Test
    public void firstRunWritesDefaultsLaterRunsKeepPrefs() {
        // Application start wrote these defaults before the test ran: both gains 1.0, audio mode
        // "1" or "2", silent mode on and echo cancel "0".
        assertEquals(1.0f, prefs.getFloat("mic_gain", 0), 0);
        assertEquals(1.0f, prefs.getFloat("amplifier", 0), 0);
        assertTrue(prefs.getString("audio_mode", "").matches("[12]"));
        assertTrue(prefs.getBoolean("silent_mode", false));
        assertEquals("0", prefs.getString("echo_cancel", null));

        prefs.edit().putFloat("mic_gain", 3f).putString("user_name", "alice").commit();
        // A second onCreate must leave the stored values alone and load them into AppSettings.
        app.onCreate();
        assertEquals(3f, prefs.getFloat("mic_gain", 0), 0);
        assertEquals(3, AppSettings.getInstance().getMicGain());
        assertEquals("alice", AppSettings.getInstance().getAccount().getUsername());
    }
}
