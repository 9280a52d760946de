package com.welrarel.core;

import android.app.Application;
import android.preference.PreferenceManager;

import com.welrarel.androiddialer.AccountPreference;
import com.welrarel.androiddialer.R;
import com.welrarel.handshake.ConfigStore;
import com.welrarel.settings.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application: loads the operator settings (res/raw/server_settings) and the saved account and
 * audio preferences. The first run writes the default preferences.
 */
public class AppState extends Application {
    /**
     * The variant being built; BroadcastActions picks its action prefix from it.
     */
    public static int appType = 214;

    private static AppState instance;
    private static boolean compactMode;

    public static AppState getInstance() {
        return instance;
    }

    public static boolean isCompactMode() {
        return compactMode;
    }

    /**
     * This build is the free variant.
     */
    public boolean isProVersion() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Properties settings = new Properties();
        try (InputStream in = getResources().openRawResource(R.raw.server_settings)) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        compactMode = Boolean.parseBoolean(settings.getProperty("compact_mode"));
        AppSettings.getInstance().load(settings);
        ConfigStore.getInstance().load(settings);
        if (PreferenceManager.getDefaultSharedPreferences(this).contains(getString(R.string.mic_gain_key))) {
            AccountPreference.pushAccountToCore(this);
        } else {
            AccountPreference.setDefaults(this);
        }
    }
}
