/*
 * SipTransport variant that decodes every packet given to handlePacket. It trims, decrypts and
 * routes each packet by the type in its 2-byte header: audio is queued on the rtp worker, SIP
 * payloads are queued on the sip worker, and balance replies go straight to the listener. The wake
 * lock is acquired for each packet and released before each return.
 */
package com.welrarel.tunnel;

import com.welrarel.events.SipEventListener;
import com.welrarel.util.AudioUtils;
import com.welrarel.util.PrefStore;
import com.welrarel.util.WelrarelLog;

import java.net.DatagramPacket;
import java.util.Arrays;

public class ReceiveTransport extends SipTransport {

    public ReceiveTransport(SipEventListener listener, int mode, boolean enabled, PrefStore wakeLock, PooledTransport transport) {
        super(listener, mode, enabled, wakeLock, transport);
    }

    @Override
    public void handlePacket(DatagramPacket p) {
        // The base handlePacket is empty, so this call does nothing before the decoding below.
        super.handlePacket(p);

        wakeLock.acquire();
        byte[] buf = p.getData();
        // Trimmed to the received length, since the backing array may be longer.
        buf = Arrays.copyOfRange(buf, 0, p.getLength());
        // Unlike CallPingTransport, there is no short-packet pong path and no truncation to a
        // multiple of 16 before decrypting.
        byte[] finalBuffer = decrypt(buf, buf.length);
        if (finalBuffer == null) {
            wakeLock.release();
            return;
        }
        // header: upper 4 bits packet type, lower 12 bits payload length
        int length = ((finalBuffer[0] & 0xFF) * 256) + (finalBuffer[1] & 0xFF);
        // Example: header bytes 0x60 0x20 give type 6 and length 32, so the audio is bytes 2 to
        // 33.
        int type = (length & 0xF000) >> 12;
        length = length & 0xFFF;
        switch (type) {
            case 6:
                byte[] audioBuffer = AudioUtils.copyRange(finalBuffer, 2, length + 2);
                rtpWorker.push(audioBuffer);
                // interruptWorker ends the worker's idle sleep so that the new data is handled.
                rtpWorker.interruptWorker();
                break;
            case 1:
                byte[] sipPayload = AudioUtils.copyRange(finalBuffer, 2, length + 2);
                // sipWorker parses the bytes into a SipMessage and dispatches it as a request, a
                // response or an unknown message.
                sipWorker.push(sipPayload);
                sipWorker.interruptWorker();
                WelrarelLog.log("sip received");
                break;
            case 8:
                byte[] balanceBuffer = AudioUtils.copyRange(finalBuffer, 2, length + 2);
                listener.onBalance(balanceBuffer, balanceBuffer.length);
                // Decoded with the platform default charset, only for the log.
                WelrarelLog.log("Balance response: " + new String(balanceBuffer, 0, balanceBuffer.length));
                break;
        }
        // Types other than 1, 6 and 8 are dropped without notice.
        wakeLock.release();
    }

}
