package com.welrarel.androiddialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welrarel.core.AppState;
import com.welrarel.services.AppService;
import com.welrarel.sip.CallSession.CallState;
import com.welrarel.util.BroadcastActions;
import com.welrarel.util.DialerEventHandler;

/**
 * The main screen: the keypad and the call button, the account status and balance, and the way to
 * the call log, the account settings and About.
 */
public class WelrarelDialerActivity extends Activity implements View.OnClickListener {
    private static final int CALL_LOG_REQUEST = 126;
    private static final int SETTINGS_REQUEST = 127;
    private static final int ABOUT_REQUEST = 128;

    private DialerPad dialerPad;
    private TextView accountStatus;
    private TextView balanceView;
    private DialerEventHandler eventHandler;

    public static boolean isDebugBuild() {
        return (AppState.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer_layout);
        dialerPad = new DialerPad(this, null);
        accountStatus = (TextView) findViewById(R.id.account_status);
        balanceView = (TextView) findViewById(R.id.balance);
        findViewById(R.id.call_button).setOnClickListener(this);
        findViewById(R.id.call_log_button).setOnClickListener(this);
        findViewById(R.id.settings_button).setOnClickListener(this);
        findViewById(R.id.about_button).setOnClickListener(this);
        eventHandler = new DialerEventHandler(this);
        eventHandler.register();
    }

    @Override
    protected void onDestroy() {
        eventHandler.unregister();
        dialerPad.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.call_button) {
            String number = dialerPad.getNumber();
            if (number.isEmpty()) {
                new AlertDialog.Builder(this).setTitle("Warning").setMessage("Please enter a number to call")
                        .setPositiveButton("OK", null).show();
            } else {
                startActivity(new Intent(this, CallDialog2.class).putExtra("dial-number", number));
            }
        } else if (id == R.id.call_log_button) {
            startActivityForResult(new Intent(this, CallLogActivity2.class), CALL_LOG_REQUEST);
        } else if (id == R.id.settings_button) {
            startActivityForResult(new Intent(this, AccountPreference.class), SETTINGS_REQUEST);
        } else if (id == R.id.about_button) {
            startActivityForResult(new Intent(this, AboutActivity.class), ABOUT_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == dialerPad.requestCode) {
            dialerPad.loadContactNumber(data);
        } else if (requestCode == CALL_LOG_REQUEST) {
            dialerPad.setNumber(data.getStringExtra("log-data"));
        } else if (requestCode == ABOUT_REQUEST) {
            dialerPad.setNumber(data.getDataString());
        } else if (requestCode == SETTINGS_REQUEST
                && data.getBooleanExtra(AccountPreference.PREF_CHANGED_EXTRA, false)) {
            startService(new Intent(this, AppService.class).setAction(BroadcastActions.actionCredentialChanged));
        }
    }

    /**
     * A code the switch sent in a MESSAGE, such as "NVC".
     */
    public void handleSpecialCode(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void setAccountStatus(String msg) {
        accountStatus.setText(msg);
    }

    public void showBalance(String text) {
        balanceView.setText(text);
    }

    public void onSipState(CallState state, int code) {
        if (state == CallState.STATE_REGISTERED) {
            setAccountStatus("Registered");
        } else if (state == CallState.STATE_UNREGISTERED) {
            setAccountStatus("Not registered (" + code + ")");
        } else if (state == CallState.STATE_FORBIDDEN) {
            setAccountStatus("Account refused (403)");
        }
    }
}
