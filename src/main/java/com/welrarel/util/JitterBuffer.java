/*
 * Collects audio chunks in a fixed 1280-byte array and signals the JitterCallback once enough has
 * built up; pull then returns the buffered bytes and empties the array. Each chunk passes through
 * AudioUtils.applyGain with factor 1.45 before it is stored.
 */
package com.welrarel.util;

import com.welrarel.rtp.buffer.JitterCallback;

public class JitterBuffer {
    private long lastTimestamp;
    private JitterCallback listener;
    private byte[] buffer;
    private int bufferedLength;
    private final int capacity = 1280;

    public JitterBuffer(JitterCallback jitterCallback) {
        listener = jitterCallback;
        buffer = new byte[capacity];
        bufferedLength = 0;
    }

    private byte[] lastPacket;

    public void push(byte[] data, long timestamp) {
        if (data == null)
            return;
        lastTimestamp = timestamp;
        AudioUtils.applyGain(data, data.length, 1.45);
        lastPacket = data;
        // A chunk that would overflow is not stored; if data is already buffered the listener is
        // signalled to drain, and otherwise the chunk is dropped.
        if (bufferedLength + data.length <= capacity) {
            System.arraycopy(data, 0, buffer, bufferedLength, data.length);
            bufferedLength += data.length;
        } else if (bufferedLength != 0) {
            //we have jitter overrun and it could be due to jitter or some type of buffer loss
            if (listener != null)
                listener.onDataReady();
            else
                WelrarelLog.log("jitter loss pkt : " + bufferedLength + " " + data.length);

        }

         // With 320-byte chunks the third push reaches 960 bytes, and each later push signals
         // again until pull resets the count.
         if (bufferedLength >= 960) {
            if (listener != null)
                listener.onDataReady();

        }

    }


    public byte[] pull() {
        byte[] b = AudioUtils.copyRange(buffer, 0, bufferedLength);
        bufferedLength = 0;
        return b;

    }

}
