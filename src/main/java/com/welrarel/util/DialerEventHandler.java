/*
 * Receives StateEvent posts from EventBus on the main thread between register and unregister, and
 * dispatches each one to the wrapped activity according to its concrete type. An event with a
 * non-empty balance is a balance update, formatted as US dollars and shown. Otherwise its state
 * either selects a dedicated handler or falls through to onSipState. The subscription is sticky,
 * so registering also delivers the last StateEvent that was posted as sticky.
 */
package com.welrarel.util;

import android.app.Activity;
import android.text.TextUtils;

import com.welrarel.androiddialer.CallDialog2;
import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.event.StateEvent;
import com.welrarel.sip.CallSession.CallState;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Turns StateEvents into calls on the hosting activity. Only WelrarelDialerActivity and CallDialog2
 * react, and other activities ignore every event.
 */
public class DialerEventHandler {
	
	/**
	 * Checked with instanceof on every event; the handler keeps this reference until it is
	 * discarded.
	 */
	private Activity activity;

	public DialerEventHandler(Activity activity){
		this.activity = activity;
	}

    /**
     * Returns the first run of digits and dots parsed as a double, for example 12.5 from "$12.50
     * left", or -1 when the text has no digits.
     */
    private double parseAmount(String balance) {
        // single regex, extract the first run of digits and '.' characters
        Pattern p = Pattern.compile("(?!=\\d\\.\\d\\.)([\\d.]+)");
        Matcher m = p.matcher(balance);
        if (m.find()) {
            return Double.parseDouble(m.group(1));
        } else {
            return -1;
        }
    }
	public void register(){
		// EventBus throws if the same subscriber registers twice, so the check lets this be called
		// repeatedly.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
	}
	/**
	 * Safe to call when not registered, because the isRegistered check avoids the EventBus error
	 * for an unknown subscriber.
	 */
	public void unregister(){
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
	}
	
    /**
     * listen for dialer state and balance events
     * 
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(StateEvent event) {
        // update status / balance fields
        String msg = null;
        CallState state = null;
        int error = 0;

        // An empty or null balance marks a state event; any non-empty balance text goes to the
        // balance branch instead.
        if (TextUtils.isEmpty(event.balance)) {
            state = event.state;
            error = event.errorCode;
            msg = event.text;
            // A SIP error carries its text in msg: the dialer screen treats it as a special code,
            // the call dialog shows it, and it never reaches onSipState.
            if (state == CallState.STATE_SIP_ERROR) {
                if (activity instanceof WelrarelDialerActivity) {
                    ((WelrarelDialerActivity) activity).handleSpecialCode(msg);
                    return;
                } else if (activity instanceof CallDialog2) {
                    ((CallDialog2) activity).onCallMessage(msg);
                    return;
                }
                return;
            } else if (state == CallState.STATE_CALL_LIMIT_EXCEED) {
                if (activity instanceof WelrarelDialerActivity) {
                    return;
                } else if (activity instanceof CallDialog2) {
                    ((CallDialog2) activity).onCallMessage("CALL LIMIT EXCEED");
                    return;
                }
                return;
            }
            else if (state == CallState.STATE_AUTH_ERROR) {
                if (activity instanceof WelrarelDialerActivity) {
                    ((WelrarelDialerActivity) activity).setAccountStatus(msg);
                    return;
                }
                return;
            }
            // Incoming-call state is dropped here, so neither activity receives it through
            // onSipState.
            if(state == CallState.STATE_INCOMING){
                return;
            }

        } else {
            // balance info
        	try {
                String balance = event.balance;
                // format into dollar values
                balance = balance.trim();
                // Formats with US grouping and a dollar sign, so 12.5 is shown as "$12.50".
                Currency usdCurrency = Currency.getInstance("USD");
                NumberFormat currencyFormatter = NumberFormat
                        .getCurrencyInstance(Locale.US);
                currencyFormatter.setCurrency(usdCurrency);


                // A run such as "1.2.3" makes parseDouble throw. The catch below then skips the
                // display, and so does text without an amount (-1).
                double dollarsNum = parseAmount(balance);

                // Only the dialer screen shows balances; -1 from parseAmount hides the display.
                if (dollarsNum >= 0 && activity instanceof WelrarelDialerActivity) {
                    ((WelrarelDialerActivity) activity).showBalance(currencyFormatter.format(dollarsNum));

                }


            } catch (Exception e) {
        		e.printStackTrace();
        	}
            return;
        }
        // The remaining states reach onSipState with the error code from the event.
        if (activity instanceof WelrarelDialerActivity) {
            ((WelrarelDialerActivity) activity).onSipState(state, error);
        } else if (activity instanceof CallDialog2) {
            ((CallDialog2) activity).onSipState(state, error);
        }
    }
    
}
