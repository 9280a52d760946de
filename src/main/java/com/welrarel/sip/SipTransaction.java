/*
 * Keeps the state of one call's dialog and turns SIP traffic carrying its Call-ID into replies and
 * listener events. processMessage handles the first INVITE, BYE, CANCEL and the responses to this
 * transaction's method; handleInvite answers repeated INVITEs; accept, reject and hangup send this
 * side's decisions. Messages with another Call-ID, and everything after terminate, are ignored.
 * connected is set by the first 2xx or by accept, and decides whether a later INVITE gets 180 or
 * 200.
 */
package com.welrarel.sip;

import com.welrarel.rtp.AudioSession;
import com.welrarel.sip.CallSession.CallState;
import com.welrarel.util.AudioUtils;
import com.welrarel.util.SipMessage;

/**
 * The dialog of one call. It is built from the INVITE's To user, CSeq, Call-ID and tags; an incoming
 * INVITE it then receives makes the caller the remote side. It answers the switch's requests, sends
 * this side's answer, decline and BYE, and reports to its SipListener.
 */
public class SipTransaction {
    public static final int EVENT_REMOTE_END = 1;
    public static final int EVENT_LOCAL_END = 2;

    private final CallSession engine;
    private final String method;
    private final SipListener listener;
    private final String callId;
    private String remoteUser;
    private String localTag;
    private String remoteTag;
    /**
     * Replaced by the answered INVITE's CSeq once connected, and raised before each BYE.
     */
    private int cseq;
    private boolean connected;
    private boolean terminated;

    public SipTransaction(CallSession engine, String method, SipListener listener, String to, int cseq,
                          String callId, String fromTag, String toTag) {
        this.engine = engine;
        this.method = method;
        this.listener = listener;
        this.remoteUser = to;
        this.cseq = cseq;
        this.callId = callId;
        this.localTag = fromTag;
        this.remoteTag = toTag;
    }

    private SipMessageBuilder builder() {
        return engine.getDialer().getMessageBuilder();
    }

    public void processMessage(SipMessage m) {
        if (terminated || !callId.equals(m.getValue("Call-ID"))) {
            return;
        }
        String name = m.getValue("sip-msg");
        if (m.isRequest()) {
            // Only a request named like this transaction's method counts as its INVITE; requests
            // other than it, BYE and CANCEL are ignored.
            if (name.equals(method)) {
                // the INVITE of an incoming call: the caller is the remote side
                remoteUser = m.getValue("from-user");
                remoteTag = m.getValue("from-tag");
                // A new local tag is made for the incoming dialog and sent in the 180; accept,
                // reject and hangup reuse it.
                localTag = engine.newTag();
                engine.sendString(builder().build180Ringing(m, localTag), 1);
            } else if (name.equals("BYE") || name.equals("CANCEL")) {
                // The BYE or CANCEL is confirmed before the listener ends the call.
                engine.sendString(builder().build200OkResponse(m, null), 1);
                listener.onCallEvent(callId, EVENT_REMOTE_END, 0);
            }
            return;
        }
        // Responses to other methods, such as the 200 to this side's BYE, are ignored.
        if (!m.getValue("cseq-method").equals(method)) {
            return;
        }
        int code = Integer.parseInt(name);
        // Provisional responses only report ringing, carrying their code, for example 180.
        if (code < 200) {
            listener.onStateChanged(CallState.STATE_RINGING, code);
            return;
        }
        remoteTag = m.getValue("to-tag");
        int inviteCseq = Integer.parseInt(m.getValue("cseq-number"));
        // the ACK of a failed INVITE is part of its transaction, so it takes the INVITE's branch
        String branch = code >= 300 ? m.getHeader("Via").replaceFirst(".*;branch=([^;,]*).*", "$1") : engine.newBranch();
        engine.sendString(builder().buildAck(remoteUser, branch, localTag, remoteTag, inviteCseq, callId,
                null, null, null, null, null), 1);
        if (code >= 300) {
            listener.onCallEvent(callId, EVENT_REMOTE_END, code);
        } else if (!connected) {
            connected = true;
            cseq = inviteCseq;
            // The remote RTP address and payload type come from the answer's parsed body, and are
            // set before audio starts.
            engine.getDialer().setRemoteAddress(m.getValue("rtp-send-ip"),
                    Integer.parseInt(m.getValue("rtp-send-port")));
            AudioSession.setPayloadType(Integer.parseInt(m.getValue("rtp-payload-type")));
            engine.getDialer().startAudio();
            listener.onStateChanged(CallState.STATE_CONNECTED, code);
        }
    }

    /**
     * An INVITE of this dialog, sent again or to renew the media, is answered here: ringing until the
     * call is answered, then 200 OK with this side's media.
     */
    public boolean handleInvite(SipMessage m) {
        if (terminated || !callId.equals(m.getValue("Call-ID"))) {
            return false;
        }
        if (connected) {
            // A re-INVITE without a media port keeps the current remote address.
            if (!AudioUtils.isEmpty(m.getValue("rtp-send-port"))) {
                engine.getDialer().setRemoteAddress(m.getValue("rtp-send-ip"),
                        Integer.parseInt(m.getValue("rtp-send-port")));
            }
            // accept sets connected and sends 200 OK with this side's description and media port.
            accept(m, engine.getDialer().getLocalDescription());
        } else {
            engine.sendString(builder().build180Ringing(m, localTag), 1);
        }
        return true;
    }

    public void accept(SipMessage invite, String local) {
        connected = true;
        engine.sendString(builder().build200OkInvite(local, invite, String.valueOf(engine.getDialer().getMediaPort()),
                localTag), 1);
    }

    public void reject(SipMessage invite) {
        engine.sendString(builder().build603Decline(invite, localTag), 1);
        listener.onCallEvent(callId, EVENT_LOCAL_END, 0);
    }

    public void hangup() {
        // The BYE takes a new branch and a CSeq one above the last one used in the dialog.
        engine.sendString(builder().buildBye(remoteUser, engine.newBranch(), localTag, remoteTag, ++cseq, callId,
                null, null, null, null, null), 1);
        listener.onCallEvent(callId, EVENT_LOCAL_END, 0);
    }

    public void terminate() {
        // From here on, processMessage and handleInvite ignore everything for this dialog.
        terminated = true;
    }
}
