package com.welrarel.events;

import com.welrarel.util.SipMessage;

/**
 * What the tunnel hands on once a packet is decrypted.
 */
public interface SipEventListener {
    void onRequest(SipMessage message);

    void onResponse(SipMessage message);

    void onUnknownMessage(String text);

    void onSipData(byte[] data);

    void onRtpData(byte[] data, int len);

    void onBalance(byte[] data, int len);

    void onPong(byte[] data, int len);
}
