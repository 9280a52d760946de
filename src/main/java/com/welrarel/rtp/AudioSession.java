package com.welrarel.rtp;

import com.welrarel.dialer.AudioInterface;
import com.welrarel.rtp.buffer.JitterCallback;
import com.welrarel.services.AppService;
import com.welrarel.settings.AppSettings;
import com.welrarel.sip.packet.MediaPacket;
import com.welrarel.util.AudioUtils;
import com.welrarel.util.ByteUtil;
import com.welrarel.util.JitterBuffer;

/**
 * The media of a call. It records the microphone in frames of one packet time, applies the mic gain
 * and sends each frame as a MediaPacket of the negotiated payload type unless muted; a DTMF key goes
 * as a packet of type 101. Received audio is played through the jitter buffer with the amplifier
 * gain. No codec is served here, so the frames carry PCM whatever the payload type.
 */
public class AudioSession implements JitterCallback {
    public static final int DTMF_TYPE = 101;
    private static volatile int payloadType = 18;

    private final AppService dialer;
    private final AudioInterface audio;
    private final JitterBuffer jitterBuffer;
    private volatile boolean running;
    private volatile boolean muted;
    private Thread recordThread;
    private int sequence;
    private long timestamp;

    public static void setPayloadType(int type) {
        payloadType = type;
    }

    public AudioSession(AppService dialer, AudioInterface audio) {
        this.dialer = dialer;
        this.audio = audio;
        jitterBuffer = new JitterBuffer(this);
    }

    public void start() {
        audio.open();
        running = true;
        recordThread = new Thread("audio record") {
            @Override
            public void run() {
                byte[] frame = new byte[AudioInterface.SAMPLE_RATE / 1000 * ByteUtil.getPtime() * 2];
                while (running) {
                    int read = audio.read(frame);
                    if (read > 0) {
                        AudioUtils.applyGain(frame, read, AppSettings.getInstance().getMicGain());
                        if (!muted) {
                            send(payloadType, frame, read);
                        }
                    }
                }
            }
        };
        recordThread.setDaemon(true);
        recordThread.start();
    }

    public void stop() {
        running = false;
        try {
            recordThread.join(500);
        } catch (InterruptedException e) {
        }
        audio.close();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void sendDtmf(byte key) {
        send(DTMF_TYPE, new byte[]{key}, 1);
    }

    public void receive(MediaPacket packet) {
        synchronized (jitterBuffer) {
            jitterBuffer.push(packet.payload, packet.timestamp);
        }
    }

    @Override
    public void onDataReady() {
        byte[] pcm = jitterBuffer.pull();
        AudioUtils.applyGain(pcm, pcm.length, AppSettings.getInstance().getVoiceAmplify());
        audio.write(pcm, pcm.length);
    }

    /**
     * A MediaPacket: 4-byte timestamp in samples, type, flags, 2-byte sequence, 2-byte length, payload.
     */
    private synchronized void send(int type, byte[] payload, int len) {
        byte[] packet = new byte[10 + len];
        packet[0] = (byte) (timestamp >> 24);
        packet[1] = (byte) (timestamp >> 16);
        packet[2] = (byte) (timestamp >> 8);
        packet[3] = (byte) timestamp;
        packet[4] = (byte) type;
        packet[6] = (byte) (sequence >> 8);
        packet[7] = (byte) sequence;
        packet[8] = (byte) (len >> 8);
        packet[9] = (byte) len;
        System.arraycopy(payload, 0, packet, 10, len);
        sequence = (sequence + 1) & 0xffff;
        timestamp += len / 2;
        dialer.sendMedia(packet);
    }
}
