package com.welrarel.tunnel;

import com.welrarel.events.SipEventListener;
import com.welrarel.util.AudioUtils;
import com.welrarel.util.PrefStore;
import com.welrarel.util.WelrarelLog;

import java.net.DatagramPacket;
import java.util.Arrays;

public class ReceiveTransport extends SipTransport {

    public ReceiveTransport(SipEventListener listener, int mode, boolean enabled, PrefStore settings, PooledTransport transport) {
        super(listener, mode, enabled, settings, transport);
    }

    @Override
    public void handlePacket(DatagramPacket p) {
        super.handlePacket(p);

        settings.acquire();
        byte[] buf = p.getData();
        buf = Arrays.copyOfRange(buf, 0, p.getLength());
        int port = p.getPort();
        int prevLen = buf.length;

        Arrays.copyOfRange(buf, 0, prevLen / 16 * 16);
        byte[] finalBuffer = decrypt(buf, buf.length);
        if (finalBuffer == null) {
            settings.release();
            return;
        }
        // header: upper 4 bits packet type, lower 12 bits payload length
        int ln = (((char) ((finalBuffer[0])) & 0xFF) * 256) + ((char) (0xFF & finalBuffer[1]));
        int ver = (ln & 0xF000) >> 12;
        ln = ln & 0xFFF;
        switch (ver) {
            case 6:
                byte[] audioBufferEx = AudioUtils.copyRange(finalBuffer, 2, ln + 2);
                rtpWorker.push(audioBufferEx);
                rtpWorker.interruptWorker();
                break;
            case 1:
                byte[] sipPayload = AudioUtils.copyRange(finalBuffer, 2, ln + 2);
                sipWorker.push(sipPayload);
                sipWorker.interruptWorker();
                WelrarelLog.log("sip received");
                break;
            case 8:
                byte[] balanceBuffer = AudioUtils.copyRange(finalBuffer, 2, ln + 2);
                listener.onBalance(balanceBuffer, balanceBuffer.length);
                WelrarelLog.log("Balance response: " + new String(balanceBuffer, 0, balanceBuffer.length));
                break;
        }
        settings.release();
    }

}
