/*
 * Edits the SIP account (user name, password, operator code) stored in the default
 * SharedPreferences and pushes the stored values into the AppSettings singleton. The static
 * helpers read and write preferences by resource-id key and can be used without this screen.
 * onCreate loads the preference XML, binds listeners, and keeps a snapshot of the account in
 * accountInfo. Save compares the stored values with that snapshot, pushes them to AppSettings and
 * finishes, returning PREF_CHANGED_EXTRA. Back writes the snapshot back instead. A
 * shared-preference listener keeps the save button enabled only while the account is complete.
 */
package com.welrarel.androiddialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

import com.welrarel.settings.AppSettings;
import com.welrarel.sip.AccountInfo;
import com.welrarel.util.AudioUtils;

public class AccountPreference extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, View.OnClickListener {
	/**
	 * Result extra key; finish always sets it to settingsChanged and returns RESULT_OK.
	 */
	public static String PREF_CHANGED_EXTRA = "pref_changed";

	private PreferenceScreen preferenceScreen;
	private EditTextPreference userNamePref;
	private EditTextPreference passwordPref;
	private EditTextPreference operatorCodePref;
	private EditTextPreference sipIpPref;
	private Preference advancePref;
	private AccountInfo accountInfo;
	private boolean isProVersion;
	private Button saveButton;

	// dual path
	private CheckBoxPreference dualPathPref;
	private EditTextPreference accessNumPref;
	private EditTextPreference pinPref;
	private Preference rulesPref;

	/**
	 * Set only by the save button or by a back press, and read by finish to build the result.
	 */
	private boolean settingsChanged = false;
	private boolean dualPathEnabled;
	private String pinValue;
	private boolean dualPathSupported = false;
	private String accessNumValue = "";

	/**
	 * Every getter reads the default SharedPreferences, resolving the key from a string resource.
	 * A missing string returns "", and a missing boolean returns false.
	 */
	public static float getFloatPref(Context context, int prefId, float defVal) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getFloat(context.getString(prefId), defVal);
	}

	public static String getOperatorCode(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString(
				context.getString(R.string.operator_code_key), "");
	}

	public static String getStringPref(Context context, int prefId) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString(context.getString(prefId), "");
	}

	/**
	 * Builds an AccountInfo from the stored operator code, user name, password and phone number,
	 * with "" as the fifth argument.
	 */
	public static AccountInfo loadAccountInfo(Context context) {
		return new AccountInfo(getOperatorCode(context),
				getStringPref(context, R.string.user_name_key),
				getStringPref(context, R.string.password_key),
				getStringPref(context, R.string.phone_num_key), "");
	}

	/**
	 * commit writes synchronously, so a value is already stored when a later read in setDefaults
	 * or pushAccountToCore runs.
	 */
	private static void putBooleanPref(Context context, int keyId, boolean value) {
		String key = context.getString(keyId);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private static void putFloatPref(Context context, int prefId, float value) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putFloat(context.getString(prefId), value);
		edit.commit();
	}

	private static void putStringPref(Context context, int keyId, String value) {
		String key = context.getString(keyId);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Resets the audio options and then pushes everything to AppSettings. The audio mode is stored
	 * as "2" when the current mode is MODE_IN_COMMUNICATION and as "1" otherwise. Account fields
	 * are not reset, so pushAccountToCore resends the stored credentials.
	 */
	public static void setDefaults(Context context) {
		putStringPref(
				context,
				R.string.audio_mode_key,
				AudioUtils.getAudioMode() == AudioManager.MODE_IN_COMMUNICATION ? "2"
						: "1");
		putBooleanPref(context, R.string.silent_mode_key, true);
		putBooleanPref(context, R.string.waiting_tone_key, false);
		putFloatPref(context, R.string.mic_gain_key, 1.0f);
		putFloatPref(context, R.string.amplifier_key, 1.0f);
		putBooleanPref(context, R.string.auto_gain_key, false);
		putBooleanPref(context, R.string.noise_sup_key, false);
		putStringPref(context, R.string.echo_cancel_key, "0");
		putBooleanPref(context, R.string.enable_bandwidth_key, false);
		putStringPref(context, R.string.exit_bhv_key, "0");
		pushAccountToCore(context);
	}

	/**
	 * Copies each stored value into the AppSettings singleton. Strings default to "", and booleans
	 * default to false.
	 */
	public static void pushAccountToCore(Context ctx) {
		AppSettings settings = AppSettings.getInstance();
		settings.setOperatorCode(getStringPref(ctx, R.string.operator_code_key));
		settings.setUserName(getStringPref(ctx, R.string.user_name_key));
		settings.setPassword(getStringPref(ctx, R.string.password_key));
		settings.setSilentMode(getBooleanPref(ctx, R.string.silent_mode_key));
		// Mic gain is truncated to an int, so a stored 1.7 becomes 1 and 0.5 becomes 0.
		settings.setMicGain((int) AccountPreferenceAdvance.getFloatPref(ctx, R.string.mic_gain_key, 1.0f));
		settings.setVoiceAmplify(AccountPreferenceAdvance.getFloatPref(ctx, R.string.amplifier_key, 1.0f));
		settings.setAudioMode(getStringPref(ctx, R.string.audio_mode_key));
		settings.setAutoGain(getBooleanPref(ctx, R.string.auto_gain_key));
		settings.setNoiseSuppression(getBooleanPref(ctx, R.string.noise_sup_key));
		settings.setEchoCancel(getStringPref(ctx, R.string.echo_cancel_key));
		settings.setBandwidthEnabled(getBooleanPref(ctx, R.string.enable_bandwidth_key));
		settings.setBandwidthOption(getStringPref(ctx, R.string.bandwidth_option_key));

	}

	/**
	 * Returns true only when both pref and newValue are non-null. An empty value shows the
	 * resource string keyId as the summary; any other value shows the value itself.
	 */
	private boolean updateSummary(Preference pref, int keyId,
			String newValue) {
		boolean isHandled = false;
		if (pref != null) {
			if (newValue != null) {
				if (newValue.length() == 0) {
					try {
						pref.setTitle(pref.getTitle());
					} catch (Exception e) {
						pref.setTitle(pref.getTitle());
					}
					pref.setSummary(getString(keyId));
					isHandled = true;
				} else {
					try {
						pref.setTitle(pref.getTitle());
					} catch (Exception e) {
						pref.setTitle(pref.getTitle());
					}
					pref.setSummary(newValue);
					isHandled = true;
				}
			}
		}

		return isHandled;
	}

	/**
	 * Returns true for any input and changes no state.
	 */
	public boolean onCheckBoxChange(CheckBoxPreference chkPref, Object newValue) {
		return true;
	}

	private void initCheckBoxPref(CheckBoxPreference chkPref) {
		chkPref.setOnPreferenceChangeListener(this);
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(chkPref.getContext());
		boolean currentValue = sharedPref.getBoolean(chkPref.getKey(), false);
		this.onCheckBoxChange(chkPref, currentValue);
	}

	/**
	 * Binds the change listener, then feeds it the stored string so the summary reflects the saved
	 * value when the screen opens. onPreferenceChange calls toString on the value, so a null
	 * getString result would throw.
	 */
	private void initPref(Preference pref) {
		pref.setOnPreferenceChangeListener(this);
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(pref.getContext());
		String currentValue = sharedPref.getString(pref.getKey(), "");
		this.onPreferenceChange(pref, currentValue);
	}

	private SharedPreferenceListener prefChangeListener = new SharedPreferenceListener();

	/**
	 * Runs on any change in the shared preferences it is registered with and re-checks whether the
	 * save button may be enabled.
	 */
	private class SharedPreferenceListener implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			saveButton.setEnabled(isAccountComplete());
		}
	}

	private void putPref(String key, String value) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(key, value);
		edit.commit();
	}

	// Writes back the account values loaded in onCreate, discarding unsaved edits
	private void saveToPreferences() {
		// Cleared so that the finish that follows a back press reports no change.
		settingsChanged = false;
		putPref(userNamePref.getKey(), accountInfo.getUsername());
		putPref(passwordPref.getKey(), accountInfo.getPassword());
		putPref(operatorCodePref.getKey(), String.valueOf(accountInfo.getCode()));
	}

	/**
	 * Complete means the user name, password and operator code are all non-empty. For example, a
	 * user name of "" disables save even when a password is set. When dual path is supported and
	 * checked, an access number is also required.
	 */
	private boolean isAccountComplete() {
		String un = getStringPref(this, R.string.user_name_key);
		String pw = getStringPref(this, R.string.password_key);
		String oc = getStringPref(this, R.string.operator_code_key);
		boolean isComplete =  !((un == null || pw == null || oc == null)
				|| (un.isEmpty() || pw.isEmpty() || oc.isEmpty()));
		if (dualPathSupported) {
			boolean dual = getBooleanPref(this, R.string.dual_path_key);
			if (dual) {
				String accessNum = getStringPref(this, R.string.access_num_key);
				if (accessNum == null || accessNum.isEmpty())
					isComplete = false;
			}
		}
		return isComplete;
	}

	public static boolean getBooleanPref(Context context, int id) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(id), false);
	}

	/**
	 * Every exit path passes through here, so the caller always gets RESULT_OK and reads
	 * PREF_CHANGED_EXTRA to learn whether the account changed.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra(PREF_CHANGED_EXTRA, settingsChanged);
		setResult(RESULT_OK, intent);
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Runs before super.onBackPressed, which calls finish, so the restored values and the
		// cleared flag are what the caller sees.
		saveToPreferences();
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == saveButton) {
			AccountInfo newAccount = loadAccountInfo(this);
			// Reads the stored values back and compares them with the snapshot from onCreate. For
			// example, changing the user name from "a" to "b" gives true, while re-entering the
			// same values gives false.
			settingsChanged = !newAccount.getUsername().equals(accountInfo.getUsername())
							|| !newAccount.getPassword().equals(accountInfo.getPassword())
							|| newAccount.getCode() != accountInfo.getCode();
			AppSettings settings = AppSettings.getInstance();
			settings.setUserName(getStringPref(this, R.string.user_name_key));
			settings.setPassword(getStringPref(this, R.string.password_key));
			settings.setOperatorCode(getStringPref(this, R.string.operator_code_key));
			// Pushes the three account fields again along with the remaining audio settings.
			pushAccountToCore(this);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.account_preference);
		// This layout supplies the save button looked up below, so it must be set before
		// findViewById.
		setContentView(R.layout.preference_screen_title);
		
		isProVersion = ((MyApplication) this.getApplication()).isProVersion();

		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);

		getListView().setBackgroundColor(Color.parseColor("#F5F5F5"));

		preferenceScreen = getPreferenceScreen();
		userNamePref = (EditTextPreference) preferenceScreen.findPreference(getString(R.string.user_name_key));
		passwordPref = (EditTextPreference) preferenceScreen.findPreference(getString(R.string.password_key));
		operatorCodePref = (EditTextPreference) preferenceScreen.findPreference(getString(R.string.operator_code_key));

		advancePref = preferenceScreen.findPreference(getString(R.string.advance_key));
		advancePref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(AccountPreference.this,
								AccountPreferenceAdvance.class);
						startActivity(intent);
						return false;
					}
				});

		// Typing in either field re-evaluates the save button through SharedPreferenceListener.
		registerPrefListener(userNamePref);
		registerPrefListener(passwordPref);

		// The summaries are filled before accountInfo is loaded; neither step depends on the
		// other.
		initPref(userNamePref);
		initPref(passwordPref);
		initPref(operatorCodePref);
		
		// The SIP address preference is always removed from the "account" group, so the user never
		// sees it.
		sipIpPref = (EditTextPreference) preferenceScreen
				.findPreference(getString(R.string.sip_ip_key));
		((PreferenceGroup) preferenceScreen.findPreference("account"))
				.removePreference(sipIpPref);
		
		// In debug builds the operator code field is hidden, and any failure to remove it is
		// ignored.
		if (WelrarelDialerActivity.isDebugBuild() && preferenceScreen != null
				&& operatorCodePref != null) {
			try {
				((PreferenceGroup) preferenceScreen.findPreference("account"))
						.removePreference(operatorCodePref);
			} catch (Exception e) {

			}
		}

		// Snapshot of the stored account, used by onClick to detect changes and by
		// saveToPreferences to undo edits.
		accountInfo = loadAccountInfo(this);

		if (dualPathSupported) {
			dualPathPref = (CheckBoxPreference) preferenceScreen
					.findPreference(getString(R.string.dual_path_key));
			accessNumPref = (EditTextPreference) preferenceScreen
					.findPreference(getString(R.string.access_num_key));
			pinPref = (EditTextPreference) preferenceScreen
					.findPreference(getString(R.string.pin_key));
			
			rulesPref = preferenceScreen
					.findPreference(getString(R.string.rules_key));
			rulesPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(AccountPreference.this,
									RulesActivity.class);
							startActivity(intent);
							return false;
						}
					});

			initPref(accessNumPref);
			initCheckBoxPref(dualPathPref);
			initPref(pinPref);

			dualPathEnabled = AccountPreference.getBooleanPref(
					AccountPreference.this, R.string.dual_path_key);
			pinValue = AccountPreference.getStringPref(AccountPreference.this,
					R.string.pin_key);
			accessNumValue = AccountPreference.getStringPref(
					AccountPreference.this, R.string.access_num_key);
			
			registerPrefListener(dualPathPref);
			registerPrefListener(accessNumPref);
		}

		// The checkbox listener does not set the dependent fields' state on start, so they are
		// disabled here when dual path is off.
		if (dualPathSupported && !dualPathEnabled) {
			accessNumPref.setEnabled(false);
			pinPref.setEnabled(false);
			rulesPref.setEnabled(false);
		}
		
		// Sets the initial state; after this the preference listener keeps it up to date.
		saveButton.setEnabled(isAccountComplete());
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		boolean isHandled = false;
		if (pref == userNamePref) {
			updateSummary(userNamePref, R.string.user_name_sum, newValue.toString());
			isHandled = true;
		} else if (pref == operatorCodePref) {
			updateSummary(operatorCodePref, R.string.operator_code_sum, newValue.toString());
			isHandled = true;
		} else if (pref == passwordPref) {
			// The password is never shown. Any non-empty value displays as eight asterisks
			// whatever its length, and an empty value shows the password hint.
			String newValueString = newValue.toString();
			String value;
			if (newValueString.length() == 0) {
				value = "";
				isHandled = updateSummary(passwordPref, R.string.password_sum, value);
			} else {
				value = "********";
				isHandled = updateSummary(passwordPref,	R.string.password_sum, value);
			}
		} else if (dualPathSupported && pref == dualPathPref) {
			// This runs before the new value is applied, so isChecked still holds the old state.
			// Unchecked now means the box is being checked, so the dependent fields are enabled.
			if (!dualPathPref.isChecked()) {
				accessNumPref.setEnabled(true);
				pinPref.setEnabled(true);
				rulesPref.setEnabled(true);
			} else {
				accessNumPref.setEnabled(false);
				pinPref.setEnabled(false);
				rulesPref.setEnabled(false);
			}
			isHandled = true;		
		} else if (dualPathSupported && pref == accessNumPref) {
			// The value is cast directly to CharSequence, which works for the String that an
			// EditTextPreference delivers.
			accessNumPref.setSummary((CharSequence) newValue);
			isHandled = true;
		} else if (dualPathSupported && pref == pinPref) {
			pinPref.setSummary((CharSequence) newValue);
			isHandled = true;
		}

		return isHandled;
	}

	private void registerPrefListener(Preference pref) {
		pref.getSharedPreferences().registerOnSharedPreferenceChangeListener(
				prefChangeListener);
	}

}
