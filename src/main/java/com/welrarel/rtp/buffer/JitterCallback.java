package com.welrarel.rtp.buffer;

/**
 * Called by JitterBuffer when enough audio is buffered to be played.
 */
public interface JitterCallback {
    void onDataReady();
}
