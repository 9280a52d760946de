/*
 * Exercises WelrarelDialerActivity without a service or a peer. Button clicks edit the number
 * field. Pick buttons launch activities for a result, and their replies are fed back through
 * receiveResult. StateEvents posted on EventBus update the account status and the balance. setUp
 * clears sticky events and drains the services started during setup, so every test begins from the
 * same status text and an empty started-service queue. The helpers wrap shadow lookups: pickFor
 * clicks and returns the launched request, dialogMessage checks the latest Warning dialog, and
 * post delivers an event and idles the main looper.
 */
package com.welrarel.androiddialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.TextView;

import com.welrarel.event.StateEvent;
import com.welrarel.services.AppService;
import com.welrarel.sip.CallSession.CallState;
import com.welrarel.testsupport.FakeContacts;
import com.welrarel.util.BroadcastActions;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DialerScreenTest {
    private ActivityController<WelrarelDialerActivity> controller;
    private WelrarelDialerActivity dialer;
    private ShadowActivity shadow;
    private EditText field;

    @Before
    public void setUp() {
        FakeContacts.install();
        // Removed before the activity is built, so it cannot show a sticky event left by an
        // earlier test.
        EventBus.getDefault().removeAllStickyEvents();
        controller = Robolectric.buildActivity(WelrarelDialerActivity.class).setup();
        dialer = controller.get();
        shadow = shadowOf(dialer);
        // The empty loop that follows drains every service started during setup, so
        // accountChangeReregisters sees only the start caused by its own result.
        field = dialer.findViewById(R.id.dialer_number_field);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
    }

    @After
    public void tearDown() {
        controller.destroy();
        // ROWS is static, so clearing it keeps the contact row from contactPickFillsNumber out of
        // later tests.
        FakeContacts.ROWS.clear();
    }

    private void click(int... ids) {
        // performClick returns true only when a click listener ran, so this also proves each
        // button is wired.
        for (int id : ids) assertTrue(dialer.findViewById(id).performClick());
    }

    private String text(int id) {
        return ((TextView) dialer.findViewById(id)).getText().toString();
    }

    private IntentForResult pickFor(int button, Class<? extends Activity> target) {
        click(button);
        IntentForResult started = shadow.getNextStartedActivityForResult();
        // A null target skips the component check; the contact pick uses this and is checked by
        // its action and type instead.
        if (target != null) assertEquals(target.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    private void post(StateEvent event) {
        EventBus.getDefault().post(event);
        // Idling lets any main-thread delivery or UI update run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keysTypeAtCursorDeleteAndLongPress() {
        click(R.id.dialer_button_1, R.id.dialer_button_2, R.id.dialer_button_3, R.id.dialer_button_4,
                R.id.dialer_button_5, R.id.dialer_button_6, R.id.dialer_button_7, R.id.dialer_button_8,
                R.id.dialer_button_9, R.id.dialer_button_asterisk, R.id.dialer_button_0, R.id.dialer_button_hash);
        assertEquals("123456789*0#", field.getText().toString());
        // With the cursor after '3', delete removes the character before the cursor, giving
        // 12456789*0#, and moves the cursor back to 2.
        field.setSelection(3);
        click(R.id.dialer_button_delete);
        assertEquals("12456789*0#", field.getText().toString());
        assertEquals(2, field.getSelectionStart());
        // Typing inserts at the cursor: 9 lands at index 2, and long-pressing 0 inserts + after
        // it, giving 129+456789*0#.
        click(R.id.dialer_button_9);
        assertTrue(dialer.findViewById(R.id.dialer_button_0).performLongClick());
        assertEquals("129+456789*0#", field.getText().toString());
        field.setSelection(0);
        // With the cursor at 0 there is nothing before it, so delete leaves the text unchanged.
        click(R.id.dialer_button_delete);
        assertEquals("129+456789*0#", field.getText().toString());
        // Long-pressing delete clears the whole field. Typing one digit and deleting it afterwards
        // leaves the field empty again.
        assertTrue(dialer.findViewById(R.id.dialer_button_delete).performLongClick());
        assertEquals("", field.getText().toString());
        click(R.id.dialer_button_7, R.id.dialer_button_delete);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void contactPickFillsNumber() {
        IntentForResult pick = pickFor(R.id.dialer_button_add, null);
        assertEquals(125, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.intent.getType());
        Map<String, Object> row = new HashMap<>();
        // Row 7 answers the query for the picked URI ending in 7. Its number is stripped to
        // digits, so +1 555-0100 becomes 15550100.
        row.put(Phone._ID, 7L);
        row.put(Phone.DATA, "+1 555-0100");
        FakeContacts.ROWS.add(row);
        Intent picked = new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7"));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertEquals("15550100", field.getText().toString());
    }

    @Test
    public void contactPickWithoutRowOrData() {
        IntentForResult pick = pickFor(R.id.dialer_button_add, null);
        field.setText("42");
        // ID 9 has no row, so the field keeps 42 and no dialog appears. A result with no data at
        // all shows the warning instead.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "9")));
        assertEquals("42", field.getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals("No number found for selected contact", dialogMessage());
        assertEquals("42", field.getText().toString());
    }

    @Test
    public void callButtonWarnsOnEmptyElseStartsCall() {
        click(R.id.call_button);
        // An empty field shows a warning dialog and starts nothing.
        assertEquals("Please enter a number to call", dialogMessage());
        assertNull(shadow.getNextStartedActivity());
        click(R.id.dialer_button_5, R.id.dialer_button_0, R.id.call_button);
        Intent call = shadow.getNextStartedActivity();
        assertEquals(CallDialog2.class.getName(), call.getComponent().getClassName());
        // Pressing 5 then 0 starts CallDialog2 with the field text as dial-number, the extra that
        // CallScreenTest uses to place an outgoing call.
        assertEquals("50", call.getStringExtra("dial-number"));
    }

    @Test
    public void callLogResultFillsNumber() {
        IntentForResult log = pickFor(R.id.call_log_button, CallLogActivity2.class);
        // log-data is the extra that CallLogActivity2 returns when a row is clicked, as
        // CallLogTest checks.
        shadow.receiveResult(log.intent, Activity.RESULT_OK, new Intent().putExtra("log-data", "5551234"));
        assertEquals("5551234", field.getText().toString());
    }

    @Test
    public void accountChangeReregisters() {
        IntentForResult prefs = pickFor(R.id.settings_button, AccountPreference.class);
        // With pref_changed false no service starts. With true, AppService starts with the
        // credential-changed action.
        shadow.receiveResult(prefs.intent, Activity.RESULT_OK, new Intent().putExtra("pref_changed", false));
        assertNull(shadowOf(dialer).getNextStartedService());
        shadow.receiveResult(prefs.intent, Activity.RESULT_OK, new Intent().putExtra("pref_changed", true));
        Intent service = shadowOf(dialer).getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());
        assertEquals(BroadcastActions.actionCredentialChanged, service.getAction());
    }

    @Test
    public void aboutButtonOpensAboutWhosePickFillsNumber() {
        IntentForResult about = pickFor(R.id.about_button, AboutActivity.class);
        // The about screen's result is read from its data URI, so 611 is copied into the field
        // unchanged.
        shadow.receiveResult(about.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("611")));
        assertEquals("611", field.getText().toString());
    }

    @Test
    public void sipStatesShowInAccountStatus() {
        // Each state maps to its own text. Forbidden and unregistered add the code in brackets,
        // while an auth error shows the event's text instead.
        post(new StateEvent(CallState.STATE_REGISTERED, 200, null));
        assertEquals("Registered", text(R.id.account_status));
        post(new StateEvent(CallState.STATE_FORBIDDEN, 403, null));
        assertEquals("Account refused (403)", text(R.id.account_status));
        post(new StateEvent(CallState.STATE_UNREGISTERED, 408, null));
        assertEquals("Not registered (408)", text(R.id.account_status));
        post(new StateEvent(CallState.STATE_AUTH_ERROR, 401, "Wrong password"));
        assertEquals("Wrong password", text(R.id.account_status));
    }

    @Test
    public void sipErrorToastsAndIncomingIgnored() {
        post(new StateEvent(CallState.STATE_SIP_ERROR, 0, "NVC"));
        // A SIP error shows its text as a toast rather than in the status line.
        assertEquals("NVC", ShadowToast.getTextOfLatestToast());
        post(new StateEvent(CallState.STATE_INCOMING, 0, "100"));
        // Not registered with no code is the starting text, so the unchanged status and the empty
        // balance show that the incoming event was ignored.
        assertEquals("Not registered", text(R.id.account_status));
        assertEquals("", text(R.id.balance));
    }

    @Test
    public void balanceShowsDollarsAndIgnoresMalformed() {
        post(new StateEvent("Balance: 12.5"));
        // The amount from Balance: 12.5 is shown with a dollar sign and two decimals. 1.2.3 does
        // not parse, so the previous balance stays.
        assertEquals("$12.50", text(R.id.balance));
        post(new StateEvent("1.2.3"));
        assertEquals("$12.50", text(R.id.balance));
    }
}
