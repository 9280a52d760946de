/*
 * Callback contract for call-state changes, received messages and per-call events with status
 * codes.
 */
package com.welrarel.sip;

public interface SipListener {
    void onStateChanged(CallSession.CallState state, int statusDetail);
    void onMessageReceived(String message, int size);

    void onCallEvent(String callId, int eventType, int statusCode);
}
