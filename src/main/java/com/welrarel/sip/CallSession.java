/*
 * Drives one SIP account. connect builds the transport chain and registers, call and endCall
 * handle the outgoing INVITE, and every packet from the tunnel comes back through onSipData,
 * onRtpData, onBalance and onPong. SIP requests and non-REGISTER responses go to CallManager,
 * which holds the call and reports back through the listener methods; a 401 or 407 challenge is
 * answered here once with digest credentials. Every state change passes through postState, which
 * drops repeats. Outgoing messages are framed by sendData and need connect to have set the
 * transport first; until then they are only logged.
 */
package com.welrarel.sip;

import android.content.Intent;

import com.welrarel.androiddialer.CallDialog2;
import com.welrarel.event.StateEvent;
import com.welrarel.events.SipEventListener;
import com.welrarel.handshake.ConfigStore;
import com.welrarel.services.AppService;
import com.welrarel.settings.AppSettings;
import com.welrarel.settings.ConfigBundle;
import com.welrarel.settings.ProxyConfig;
import com.welrarel.sip.packet.MediaPacket;
import com.welrarel.tunnel.CallPingTransport;
import com.welrarel.tunnel.PooledTransport;
import com.welrarel.tunnel.ReceiveTransport;
import com.welrarel.tunnel.SipTransport;
import com.welrarel.tunnel.TcpTransport;
import com.welrarel.util.PrefStore;
import com.welrarel.util.SipMessage;
import com.welrarel.util.WelrarelLog;

import org.greenrobot.eventbus.EventBus;

import java.util.Random;

/**
 * The SIP engine of one account: registers through the tunnel, places, answers and ends calls, and
 * posts every state change on EventBus as a sticky StateEvent, so that a screen created later still
 * gets the latest state and balance.
 */
public class CallSession implements SipEventListener, SipResponseHandler.EventListener {

    public enum CallState {
        STATE_REGISTERED, STATE_UNREGISTERED, STATE_FORBIDDEN, STATE_AUTH_ERROR, STATE_INCOMING,
        STATE_RINGING, STATE_CONNECTED, STATE_CALL_END, STATE_CALL_LIMIT_EXCEED, STATE_SIP_ERROR
    }

    private final AppService dialer;
    private final AccountInfo account;
    private final CallManager callManager;
    private final SipResponseHandler responseHandler;
    private final Random random = new Random();
    private volatile SipTransport transport;
    private PooledTransport pooledTransport;
    /**
     * Volatile, so getState on any thread sees the latest value written by postState.
     */
    private volatile CallState state = CallState.STATE_UNREGISTERED;
    /**
     * Shared by REGISTER and INVITE; nextCseq increments it under the lock, so the first request
     * sent carries CSeq 1.
     */
    private int cseq = 0;

    /**
     * The Call-ID and From tag last for the whole registration, so the authenticated REGISTER
     * reuses them; registerChallenged allows one digest retry.
     */
    private String registerCallId;
    private String registerTag;
    private boolean registerChallenged;

    // the outgoing call, while one is placed
    private boolean outgoing;
    /**
     * Set once an INVITE challenge has been answered, so a second 401 or 407 ends the call with an
     * auth error.
     */
    private boolean inviteChallenged;
    /**
     * The dialed number and the Call-ID, tag, branch and CSeq of the latest INVITE, reused by its
     * ACK, its CANCEL and the authenticated retry.
     */
    private String inviteTo;
    private String inviteCallId;
    private String inviteTag;
    private String inviteBranch;
    private int inviteCseq;

    public CallSession(AppService dialer, AccountInfo account) {
        this.dialer = dialer;
        this.account = account;
        // CallManager and SipResponseHandler get this session as their listener, so their events
        // come back through this object's listener methods.
        callManager = new CallManager(this);
        responseHandler = new SipResponseHandler(this);
        // Posted directly rather than through postState, which would drop it as equal to the
        // current state; being sticky, it reaches a screen that subscribes before any packet
        // arrives.
        EventBus.getDefault().postSticky(new StateEvent(state, 0, null));
    }

    /**
     * Opens the tunnel (through the ping proxy when the settings give one) and registers. It
     * connects sockets, so it runs off the main thread.
     */
    public void connect() {
        AppSettings settings = AppSettings.getInstance();
        PrefStore prefStore = new PrefStore(dialer);
        // Received packets go through the lambda to the SipTransport chosen below, read from the
        // field each time a packet arrives.
        pooledTransport = new TcpTransport(packet -> transport.onPacket(packet), settings.getMode(),
                settings.getProtocolForNetwork(), settings.getPortBase(), settings.getTcpMaxSocket(),
                settings.getServerHost(), null);
        ProxyConfig pingProxy = ConfigStore.getInstance().getPingProxy();
        // Without a ping proxy from ConfigStore a ReceiveTransport is used; with one,
        // CallPingTransport also gets the proxy and the account through a ConfigBundle. Both wrap
        // the same pooled transport.
        SipTransport sipTransport = pingProxy == null
                ? new ReceiveTransport(this, settings.getMode(), true, prefStore, pooledTransport)
                : new CallPingTransport(this, settings.getMode(), true, new ConfigBundle(pingProxy, account),
                prefStore, pooledTransport);
        try {
            sipTransport.setKey(settings.getProxyServerKey());
        } catch (IllegalArgumentException e) {
            // the cipher's name is withheld from this source, so received packets stay undecryptable
            WelrarelLog.log("tunnel key not set: " + e.getMessage());
        }
        // The transport is started, then stored, then register runs, so sendData finds it non-null
        // for the first REGISTER.
        sipTransport.start();
        transport = sipTransport;
        register();
    }

    /**
     * Stops the SIP transport before the pooled sockets under it; either one is null if connect
     * never ran.
     */
    public void shutdown() {
        if (transport != null) {
            transport.stop();
        }
        if (pooledTransport != null) {
            pooledTransport.shutdown();
        }
    }

    public void register() {
        // Each registration gets a fresh Call-ID and tag, and the challenge flag is reset, so
        // every call to register has its own single digest retry.
        registerCallId = newId();
        registerTag = newId();
        registerChallenged = false;
        // Type 1 frames carry SIP text; the trailing nulls are the digest fields, which only
        // authenticate fills in.
        sendString(getDialer().getMessageBuilder().buildRegister(newBranch(), registerTag, "", nextCseq(),
                registerCallId, null, null, null, null, null), 1);
    }

    /**
     * Places a call: the transaction first, then the INVITE.
     */
    public void call(String number) {
        // Clears the outgoing and challenge flags left by an earlier call before they are set for
        // this one.
        prepareCall();
        outgoing = true;
        inviteTo = number;
        inviteCallId = newId();
        inviteTag = newId();
        // The CSeq is fixed here, so CallManager, the INVITE and its ACK or CANCEL share it; an
        // authenticated retry takes a new one.
        inviteCseq = nextCseq();
        AppSettings settings = AppSettings.getInstance();
        getDialer().getMessageBuilder().setCredentials(number, settings.getServerHost() + ":" + settings.getSipPort());
        callManager.startCall(number, inviteCallId, inviteTag, "", inviteCseq);
        sendInvite(null, null, null, null, null);
    }

    private void sendInvite(String nonce, DigestAuth.AuthType authType, String realm, String qop, String opaque) {
        // Every INVITE, the authenticated retry included, gets a new branch; the field keeps the
        // latest so a CANCEL or ACK refers to it.
        inviteBranch = newBranch();
        sendString(getDialer().getMessageBuilder().buildInvite(dialer.getLocalDescription(), inviteTo,
                String.valueOf(dialer.getMediaPort()), inviteBranch, inviteTag, "", inviteCseq, inviteCallId,
                nonce, authType, realm, qop, opaque), 1);
    }

    public void answer() {
        callManager.confirmCall();
    }

    /**
     * An outgoing call not yet answered is cancelled; otherwise CallManager hangs up or declines.
     * Without a call the screens still get the end of it.
     */
    public void endCall() {
        // An outgoing call that is not connected while CallManager still holds it means the INVITE
        // is pending, so a CANCEL with the INVITE's branch and CSeq is sent instead of a BYE.
        if (outgoing && state != CallState.STATE_CONNECTED && callManager.isInCall()) {
            sendString(getDialer().getMessageBuilder().buildCancel(inviteTo, inviteBranch, inviteTag, "",
                    inviteCseq, inviteCallId), 1);
            callManager.endCall(0);
            return;
        }
        try {
            // If this throws, both states are posted in order; postState skips either one that
            // equals the current state.
            callManager.answerOrHangup();
        } catch (Exception e) {
            setState(CallState.STATE_CALL_END, 0);
            setState(CallState.STATE_REGISTERED, 0);
        }
    }

    public void setState(CallState newState, int code) {
        postState(newState, code, null);
    }

    /**
     * A state equal to the current one is not posted again, so the ends reported by both the status
     * packets and CallManager reach the screens once.
     */
    private synchronized void postState(CallState newState, int code, String text) {
        // Example: two STATE_CALL_END posts in a row give one event, while STATE_CALL_END followed
        // by STATE_REGISTERED gives two.
        if (newState == state) {
            return;
        }
        state = newState;
        EventBus.getDefault().postSticky(new StateEvent(newState, code, text));
    }

    public CallState getState() {
        return state;
    }

    public AppService getDialer() {
        return dialer;
    }

    public boolean isBusy() {
        return callManager.isInCall();
    }

    public void prepareCall() {
        // Resets the flags that endCall and authenticate read, so the next call starts as incoming
        // and unchallenged until call sets them.
        outgoing = false;
        inviteChallenged = false;
    }

    public void notifyIncomingCall(String from) {
        Intent intent = new Intent(dialer, CallDialog2.class);
        // These extra keys, spelling included, must match what CallDialog2 reads.
        intent.putExtra("incomming-call", true);
        intent.putExtra("dial-number", from);
        // NEW_TASK is needed because the activity is started from the service's context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialer.startActivity(intent);
    }

    public void sendString(String text, int type) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        sendData(text.getBytes(), type, AppSettings.getInstance().getServerHost(),
                AppSettings.getInstance().getSipPort());
    }

    /**
     * Sends [2 bytes: type << 12 | length][payload] through the tunnel: type 1 SIP, 6 media.
     */
    public void sendData(byte[] payload, int type, String host, int port) {
        byte[] data = new byte[payload.length + 2];
        // The type takes the top 4 bits and the length the low 12, so the length field holds 0 to
        // 4095. Example: a 300-byte SIP payload gives header 0x112C, sent as bytes 0x11 and 0x2C.
        int header = (type << 12) | payload.length;
        data[0] = (byte) (header >> 8);
        data[1] = (byte) header;
        System.arraycopy(payload, 0, data, 2, payload.length);
        if (transport != null) {
            transport.connect(host, port, data);
        } else {
            WelrarelLog.log("tunnel not connected, dropped type " + type);
        }
    }

    @Override
    public void onRequest(SipMessage message) {
        // A SIP MESSAGE is acknowledged with 200 OK, and its trimmed body is posted as a
        // non-sticky STATE_SIP_ERROR event that bypasses postState and leaves the stored state
        // unchanged; the message is then still routed like any other request.
        if (message.getValue("sip-msg").equals("MESSAGE")) {
            sendString(getDialer().getMessageBuilder().build200OkResponse(message, null), 1);
            EventBus.getDefault().post(new StateEvent(CallState.STATE_SIP_ERROR, 0,
                    message.getValue("msg_body").trim()));
        }
        route(message);
    }

    @Override
    public void onResponse(SipMessage message) {
        // For a response, sip-msg holds the status code, and cseq-method tells which request it
        // answers.
        int code = Integer.parseInt(message.getValue("sip-msg"));
        String method = message.getValue("cseq-method");
        boolean register = method.equals("REGISTER");
        // Only REGISTER and INVITE challenges are answered; a 401 or 407 to any other method goes
        // to CallManager.
        if ((code == 401 || code == 407) && (register || method.equals("INVITE"))) {
            authenticate(message, code, register);
        } else if (register) {
            // REGISTER codes below 300 other than 200, such as 100 Trying, leave the state
            // unchanged; 403 has its own state, and any other failure unregisters with its code.
            if (code == 200) {
                registerChallenged = false;
                setState(CallState.STATE_REGISTERED, 0);
            } else if (code == 403) {
                setState(CallState.STATE_FORBIDDEN, 403);
            } else if (code >= 300) {
                setState(CallState.STATE_UNREGISTERED, code);
            }
        } else {
            route(message);
        }
    }

    /**
     * Answers a challenge once with digest credentials; a second one is an authentication error.
     */
    private void authenticate(SipMessage challenge, int code, boolean register) {
        // 401 answers with WWW-Authenticate and 407 with Proxy-Authenticate, so the type tells the
        // builder which kind of digest reply to write.
        DigestAuth.AuthType authType = code == 401 ? DigestAuth.AuthType.AUTH_TYPE_WWW_AUTHENTICATE
                : DigestAuth.AuthType.AUTH_TYPE_PROXY_AUTHENTICATION;
        String realm = challenge.getValue("realm");
        String nonce = challenge.getValue("nonce");
        String qop = challenge.getValue("qop");
        String opaque = challenge.getValue("opaque");
        SipMessageBuilder builder = getDialer().getMessageBuilder();
        if (register) {
            if (registerChallenged) {
                postState(CallState.STATE_AUTH_ERROR, code, "Authentication failed");
                return;
            }
            registerChallenged = true;
            // The retry keeps the registration's Call-ID and tag but takes a new branch and a
            // higher CSeq.
            sendString(builder.buildRegister(newBranch(), registerTag, "", nextCseq(), registerCallId, nonce,
                    authType, realm, qop, opaque), 1);
        } else {
            // The challenged INVITE is acknowledged before retrying or giving up, using its own
            // branch and CSeq and the To tag from the challenge.
            sendString(builder.buildAck(inviteTo, inviteBranch, inviteTag, challenge.getValue("to-tag"),
                    inviteCseq, inviteCallId, null, null, null, null, null), 1);
            if (inviteChallenged) {
                postState(CallState.STATE_AUTH_ERROR, code, "Authentication failed");
                callManager.endCall(code);
                return;
            }
            inviteChallenged = true;
            // The retry needs a CSeq above the challenged INVITE's; sendInvite also gives it a new
            // branch.
            inviteCseq = nextCseq();
            sendInvite(nonce, authType, realm, qop, opaque);
        }
    }

    private void route(SipMessage message) {
        // Exceptions from CallManager are logged and dropped, so they never reach the transport
        // that delivered the packet.
        try {
            callManager.handleSipMessage(message);
        } catch (Exception e) {
            WelrarelLog.log("SIP message dropped: " + e);
        }
    }

    @Override
    public void onUnknownMessage(String text) {
        WelrarelLog.log("unknown message: " + text);
    }

    @Override
    public void onSipData(byte[] data) {
        // SipMessage decides whether the data is a request or a response; anything else is only
        // logged as text.
        SipMessage message = new SipMessage(data, data.length);
        if (message.isRequest()) {
            onRequest(message);
        } else if (message.isResponse()) {
            onResponse(message);
        } else {
            onUnknownMessage(new String(data));
        }
    }

    /**
     * A media packet of type 1 is a status report; any other carries audio.
     */
    @Override
    public void onRtpData(byte[] data, int len) {
        try {
            MediaPacket packet = new MediaPacket(data);
            // Status reports go to SipResponseHandler, whose events come back through this
            // object's listener methods; if MediaPacket rejects the data, the
            // IllegalArgumentException is logged with the length.
            if (packet.type == 1) {
                responseHandler.handleResponse(data);
            } else {
                dialer.receiveMedia(packet);
            }
        } catch (IllegalArgumentException e) {
            WelrarelLog.log("bad media packet of " + len + " bytes");
        }
    }

    @Override
    public void onBalance(byte[] data, int len) {
        // Only the first len bytes are decoded, with the default charset; the balance is its own
        // sticky event and never passes through postState.
        EventBus.getDefault().postSticky(new StateEvent.Balance(new String(data, 0, len)));
    }

    @Override
    public void onPong(byte[] data, int len) {
        WelrarelLog.log("pong of " + len + " bytes");
    }

    @Override
    public void onStateChanged(CallState state, int statusDetail) {
        // Repeated states from the status reports are dropped by postState.
        setState(state, statusDetail);
    }

    @Override
    public void onCallEnded() {
        callManager.endCall(0);
    }

    @Override
    public void onMediaReady() {
        dialer.startAudio();
    }

    /**
     * Synchronized, so REGISTER and INVITE built on different threads never get the same CSeq.
     */
    private synchronized int nextCseq() {
        return ++cseq;
    }

    private String newId() {
        // Masking clears the sign bit, so the value is below 2^63; for example a random -1 becomes
        // 7fffffffffffffff.
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    String newBranch() {
        // The z9hG4bK prefix marks the branch as made under the SIP rule that a branch is unique
        // per transaction.
        return "z9hG4bK" + newId();
    }

    String newTag() {
        return newId();
    }
}
