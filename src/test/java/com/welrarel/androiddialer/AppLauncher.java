/*
 * Runs start-up and one call as a single scripted test and prints the screens' text instead of
 * asserting. FakeContacts is installed and the three permissions are granted first, so
 * SplashScreen passes its checks without prompts. The account is then written to preferences and
 * pushed on. After that the test plays the system's part: it starts the service SplashScreen asked
 * for and the activities that were launched, with real sleeps so background work can proceed.
 */
package com.welrarel.androiddialer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welrarel.services.AppService;
import com.welrarel.testsupport.FakeContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The start command (README): runs the app under Robolectric, its host here, against the switch
 * stand-in. The launcher intent starts SplashScreen, its permissions are granted, AppService
 * registers and the dialer opens; then it places a call and hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeContacts.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.user_name_key), System.getProperty("user", "demo"))
                .putString(app.getString(R.string.password_key), System.getProperty("password", "demo"))
                .putString(app.getString(R.string.operator_code_key), System.getProperty("operator", "1")).commit();
        // Called after the commit, so it sees the values just written.
        AccountPreference.pushAccountToCore(app);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreen.class);
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        // Robolectric records startService instead of running it. The test therefore builds
        // AppService from the recorded intent, runs onStartCommand, and registers its binder so
        // later bindService calls connect to it.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        ServiceController<AppService> service = Robolectric.buildService(AppService.class, serviceIntent).create()
                .startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                service.get().onBind(serviceIntent));
        // Moves the main looper's clock half a second forward, so the dialer launch SplashScreen
        // schedules after starting the service comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WelrarelDialerActivity dialer = Robolectric.buildActivity(WelrarelDialerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        settle(2000);
        show(dialer, "dialer");

        // Presses the keys with ids 1, 0 and 0 before the call button. The call screen is then
        // built from the intent the dialer started.
        for (int id : new int[]{R.id.dialer_button_1, R.id.dialer_button_0, R.id.dialer_button_0}) {
            dialer.findViewById(id).performClick();
        }
        dialer.findViewById(R.id.call_button).performClick();
        CallDialog2 call = Robolectric.buildActivity(CallDialog2.class, shadowOf(dialer).getNextStartedActivity())
                .setup().get();
        settle(1500);
        System.out.println("call screen: " + ((TextView) call.findViewById(R.id.call_status)).getText());
        call.findViewById(R.id.clearCallButton).performClick();
        settle(2500);
        System.out.println("call screen: " + ((TextView) call.findViewById(R.id.call_status)).getText());
        show(dialer, "dialer");
        service.destroy();
    }

    private static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            // Sleeping in real time lets other threads work, and idling after each 100 ms step
            // runs what they posted to the main thread. settle(2000) is 20 such steps.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(WelrarelDialerActivity dialer, String screen) {
        System.out.println(screen + ": status \"" + ((TextView) dialer.findViewById(R.id.account_status)).getText()
                + "\", balance \"" + ((TextView) dialer.findViewById(R.id.balance)).getText() + "\", number \""
                + ((TextView) dialer.findViewById(R.id.dialer_number_field)).getText() + "\"");
    }
}
