package com.welrarel.event;

import com.welrarel.sip.CallSession.CallState;

/**
 * Posted on EventBus: a state event (state, errorCode, text) or a balance event (balance).
 */
public class StateEvent {
    public CallState state;
    public int errorCode;
    public String text;
    public String balance;

    public StateEvent(CallState state, int errorCode, String text) {
        this.state = state;
        this.errorCode = errorCode;
        this.text = text;
    }

    public StateEvent(String balance) {
        this.balance = balance;
    }

    /**
     * A balance event of its own class, so that EventBus keeps the latest balance and the latest
     * state apart as sticky events.
     */
    public static class Balance extends StateEvent {
        public Balance(String balance) {
            super(balance);
        }
    }
}
