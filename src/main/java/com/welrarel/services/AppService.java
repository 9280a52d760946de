package com.welrarel.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welrarel.androiddialer.R;
import com.welrarel.dialer.AudioInterface;
import com.welrarel.rtp.AudioSession;
import com.welrarel.settings.AppSettings;
import com.welrarel.sip.AccountInfo;
import com.welrarel.sip.AppServiceBinder;
import com.welrarel.sip.CallSession;
import com.welrarel.sip.CallSession.CallState;
import com.welrarel.sip.SipMessageBuilder;
import com.welrarel.sip.packet.MediaPacket;
import com.welrarel.tunnel.SipTransport;
import com.welrarel.util.BroadcastActions;

import java.util.Random;

/**
 * Runs the SIP engine for the saved account and the media of its call. Started by SplashScreen and
 * CallDialog2, bound by CallDialog2; an actionCredentialChanged start re-registers with the new
 * account. It is the engine's dialer: the media, the message builder and the local address.
 */
public class AppService extends Service {
    private final IBinder binder = new AppServiceBinder.LocalServiceBinder(this);
    private CallSession engine;
    private SipMessageBuilder messageBuilder;
    private volatile AudioSession audioSession;
    private String localAddress;
    private int mediaPort;
    private String remoteIp;
    private int remotePort;
    private boolean muted;

    @Override
    public void onCreate() {
        super.onCreate();
        startEngine();
    }

    private void startEngine() {
        AppSettings settings = AppSettings.getInstance();
        AccountInfo account = settings.getAccount();
        localAddress = SipTransport.findLocalAddress(true);
        int localPort = 10000 + 2 * new Random().nextInt(10000);
        mediaPort = localPort + 2;
        messageBuilder = new SipMessageBuilder(account, settings.getServerHost(), settings.getSipPort(), localAddress,
                localPort, getString(R.string.app_name));
        engine = new CallSession(this, account);
        final CallSession starting = engine;
        new Thread(starting::connect, "engine connect").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && BroadcastActions.actionCredentialChanged.equals(intent.getAction())) {
            engine.shutdown();
            startEngine();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopAudio();
        engine.shutdown();
        super.onDestroy();
    }

    /**
     * Answers the incoming call, or calls number; the call starts unmuted, as the call screen shows it.
     */
    public void startCall(boolean incoming, String number) {
        setMuted(false);
        if (incoming) {
            engine.answer();
        } else {
            engine.call(number);
        }
    }

    public void endCall() {
        engine.endCall();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (audioSession != null) {
            audioSession.setMuted(muted);
        }
    }

    public void sendDtmf(byte key) {
        if (audioSession != null) {
            audioSession.sendDtmf(key);
        }
    }

    public void setCallState(CallState state) {
        engine.setState(state, 0);
    }

    public CallSession getEngine() {
        return engine;
    }

    public synchronized void startAudio() {
        if (audioSession == null) {
            audioSession = new AudioSession(this, new AudioInterface());
            audioSession.setMuted(muted);
            audioSession.start();
        }
    }

    public synchronized void stopAudio() {
        if (audioSession != null) {
            audioSession.stop();
            audioSession = null;
        }
        muted = false;
    }

    public void setRemoteAddress(String ip, int port) {
        remoteIp = ip;
        remotePort = port;
    }

    /**
     * Media goes out only while the call is connected.
     */
    public void sendMedia(byte[] packet) {
        if (engine.getState() == CallState.STATE_CONNECTED) {
            engine.sendData(packet, 6, remoteIp, remotePort);
        }
    }

    public void receiveMedia(MediaPacket packet) {
        AudioSession session = audioSession;
        if (session != null) {
            session.receive(packet);
        }
    }

    public SipMessageBuilder getMessageBuilder() {
        return messageBuilder;
    }

    /**
     * The address this side's media description gives.
     */
    public String getLocalDescription() {
        return localAddress;
    }

    public int getMediaPort() {
        return mediaPort;
    }
}
