/*
 * Robolectric tests of the start-up screens. They cover SplashScreen's permission sequence and its
 * hand-off to AppService and the dialer, its routing of notification extras to
 * NotificationActivity, and AboutActivity's version text and share list. Each test plays the user
 * or the system by hand, granting permissions, answering dialogs and idling the main looper. It
 * then reads the intents the shadows recorded.
 */
package com.welrarel.androiddialer;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.services.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SplashScreen splash(Intent extras) {
        // A launcher intent like the one the home screen sends, with the given extras added when
        // there are any.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreen.class);
        if (extras != null) i.putExtras(extras);
        return Robolectric.buildActivity(SplashScreen.class, i).setup().get();
    }

    private PermissionsRequest asked(SplashScreen s, int code, String perm) {
        // Checks that the last request used this code and asked for this one permission alone.
        PermissionsRequest r = shadowOf(s).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        assertArrayEquals(new String[]{perm}, r.requestedPermissions);
        return r;
    }

    private String nextActivity() {
        Intent i;
        // Consumes started intents with no component and returns the class of the first explicit
        // one, or null when none is left.
        do i = shadowOf(app).getNextStartedActivity(); while (i != null && i.getComponent() == null);
        return i == null ? null : i.getComponent().getClassName();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void startAsksEachPermissionThenStartsServiceAndOpensDialer() {
        SplashScreen s = splash(null);
        String[] perms = {READ_CONTACTS, RECORD_AUDIO, ACCESS_COARSE_LOCATION};
        // Each permission is asked on its own, with codes 12, 13 and 14, the next only after the
        // previous is granted. The service stays unstarted until the last one.
        for (int k = 0; k < 3; k++) {
            asked(s, 12 + k, perms[k]);
            assertNull(shadowOf(app).getNextStartedService());
            // The grant is recorded in the shadow before the result arrives, matching a system
            // where a granted result means the permission is held.
            shadowOf(app).grantPermissions(perms[k]);
            s.onRequestPermissionsResult(12 + k, new String[]{perms[k]}, new int[]{PERMISSION_GRANTED});
        }
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The dialer opens exactly 500 ms after the service starts. At 499 ms nothing is launched
        // and the splash is still open; one more millisecond launches the dialer and finishes the
        // splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(nextActivity());
        assertFalse(s.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(WelrarelDialerActivity.class.getName(), nextActivity());
        assertTrue(s.isFinishing());
    }

    @Test
    public void deniedPermissionOffersRetryAndCancel() {
        SplashScreen s = splash(null);
        PermissionsRequest first = asked(s, 12, READ_CONTACTS);
        s.onRequestPermissionsResult(12, new String[]{READ_CONTACTS}, new int[]{PERMISSION_DENIED});
        // A denial shows a dialog, and its positive button repeats the request as a new request
        // under the same code 12.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(first, asked(s, 12, READ_CONTACTS));
        assertFalse(s.isFinishing());
        // An empty result is answered next, and Cancel on the latest dialog then finishes the
        // splash without starting the service.
        s.onRequestPermissionsResult(12, new String[0], new int[0]);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(s.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationLaunchShowsTitleTextAndImage() throws Exception {
        Intent extras = new Intent().putExtra("notification_title", "News")
                .putExtra("notification_text1", "Hello\\nthere").putExtra("notification_text2", ", friend")
                .putExtra("notification_text3", "\\nBye").putExtra("notification_img", "");
        SplashScreen s = splash(extras);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        // The splash passes the extras on unchanged and finishes without asking for any
        // permission.
        assertEquals("Hello\\nthere", next.getStringExtra("notification_text1"));
        assertEquals("\\nBye", next.getStringExtra("notification_text3"));
        assertTrue(s.isFinishing());
        assertNull(shadowOf(s).getLastRequestedPermission());

        NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class, next).setup().get();
        assertEquals("News", ((TextView) n.findViewById(R.id.title)).getText().toString());
        // NotificationActivity joins the three parts and turns each literal backslash-n into a
        // line break, so the three extras become three lines.
        assertEquals("Hello\nthere, friend\nBye", ((TextView) n.findViewById(R.id.text)).getText().toString());
        // An empty image extra hides the image view.
        assertEquals(View.GONE, n.findViewById(R.id.img).getVisibility());

        File png = new File(app.getCacheDir(), "n.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4 by 4 PNG in the cache directory gives a real file URI for the image extra.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        next.putExtra("notification_img", png.toURI().toString());
        n = Robolectric.buildActivity(NotificationActivity.class, next).setup().get();
        ImageView img = n.findViewById(R.id.img);
        assertEquals(View.VISIBLE, img.getVisibility());
        // The image appears only after a wait, so the loop idles the looper every 20 ms for up to
        // five seconds until a drawable is set.
        for (long end = System.currentTimeMillis() + 5000; img.getDrawable() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        assertNotNull(img.getDrawable());
    }

    @Test
    public void aboutShowsVersionAndShareOffersThisAppFirst() {
        // Sets the version name that the About page reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3.4";
        String number = app.getString(R.string.contact_number);
        for (String label : new String[]{"Contacts", "Phone"}) {
            // Registers two handlers, Contacts and Phone, for viewing the tel: URI of the contact
            // number.
            ResolveInfo ri = new ResolveInfo();
            ri.nonLocalizedLabel = new SpannableString(label);
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = ri.activityInfo.name = label;
            ri.activityInfo.applicationInfo = new ApplicationInfo();
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number)), ri);
        }
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String name = app.getString(R.string.app_name);
        // The about text is the about_page string with "WelrarelDialer 1.0.0" replaced by the app
        // name and the version set above.
        assertEquals(app.getString(R.string.about_page).replace("WelrarelDialer 1.0.0", name + " 2.3.4"),
                ((TextView) a.findViewById(R.id.about_text)).getText().toString());

        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks every Button directly under the layout root, which opens the share list.
        for (int k = 0; k < root.getChildCount(); k++)
            if (root.getChildAt(k) instanceof Button) root.getChildAt(k).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        // Two rows: this app first, then Phone. Of the two registered handlers only Phone is
        // listed.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(name, label(list, 0));
        assertEquals("Phone", label(list, 1));
        list.performItemClick(null, 1, 1);
        // Choosing another handler starts it by package with the tel: URI.
        Intent other = shadowOf(a).getNextStartedActivity();
        assertEquals("Phone", other.getPackage());
        assertEquals("tel:" + number, other.getDataString());
        list.performItemClick(null, 0, 0);
        // Choosing this app returns the bare number as result data and finishes About.
        assertEquals(number, shadowOf(a).getResultIntent().getDataString());
        assertTrue(a.isFinishing());
    }

    private static String label(ListView list, int row) {
        // Builds the row view through the adapter and reads its label text.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.label)).getText().toString();
    }
}
