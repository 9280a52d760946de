/*
 * Tests CallSession and AppService at the protocol level. SIP text is injected with send() or
 * onSipData, status and balance bytes through onRtpData and onBalance, and the replies are read
 * back from a SwitchPeer with next(). StateEvents posted on EventBus are collected by onEvent and
 * drained by states(), so each assertion sees only the states raised since the previous drain.
 * start() must run first in each test: it creates the peer and the service, clears the events
 * raised during creation, and returns the first REGISTER. The credentials engtest and secret set
 * in setUp are the ones the digest check recomputes.
 */
package com.welrarel.sip;

import static com.welrarel.sip.CallSession.CallState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import android.widget.TextView;

import com.welrarel.androiddialer.CallDialog2;
import com.welrarel.androiddialer.R;
import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.event.StateEvent;
import com.welrarel.rtp.AudioSession;
import com.welrarel.services.AppService;
import com.welrarel.settings.AppSettings;
import com.welrarel.sip.CallSession.CallState;
import com.welrarel.testsupport.SwitchPeer;
import com.welrarel.util.BroadcastActions;
import com.welrarel.util.SipMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * A copy-on-write list, so states() can iterate and clear it even if an event from another
     * thread is added meanwhile.
     */
    private final List<StateEvent> events = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private SwitchPeer peer;
    private ServiceController<AppService> service;
    private CallSession engine;

    @Before
    public void setUp() {
        AppSettings.getInstance().setUserName("engtest");
        AppSettings.getInstance().setPassword("secret");
        // Each read sleeps 20 ms and reports a full buffer; an interrupted read reports 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return len;
            }
        });
        // Registered so that every StateEvent posted during the test lands in events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        if (service != null) {
            service.destroy();
        }
        if (peer != null) {
            peer.close();
        }
        ShadowAudioRecord.clearSource();
    }

    @Subscribe
    public void onEvent(StateEvent event) {
        events.add(event);
    }

    private SipMessage start() throws Exception {
        peer = new SwitchPeer("engtest");
        service = Robolectric.buildService(AppService.class).create();
        engine = service.get().getEngine();
        // Events raised while the service was being created are dropped, so assertions cover only
        // what each test causes.
        events.clear();
        return peer.next("REGISTER");
    }

    private List<CallState> states() {
        List<CallState> states = new ArrayList<>();
        for (StateEvent e : events) {
            // Events that carry only text or a balance have no state and are skipped.
            if (e.state != null) {
                states.add(e.state);
            }
        }
        events.clear();
        return states;
    }

    private void send(String first, String callId, String cseq, String headers, String body) {
        // Headers must end with CRLF, because one more CRLF is appended to close the header block
        // before the body. From is always user 200 and To is engtest.
        engine.onSipData((first + "\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1\r\nFrom: <sip:200@127.0.0.1>;tag=ft"
                + "\r\nTo: <sip:engtest@127.0.0.1>;tag=tt\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + "\r\n" + headers
                + "\r\n" + body).getBytes());
    }

    private static String sdp(int payloadType) {
        // Offers the given payload type followed by 101, on port 4000.
        return "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP " + payloadType + " 101\r\n";
    }

    private void invite(String callId, int payloadType) {
        send("INVITE sip:engtest@127.0.0.1 SIP/2.0", callId, "1 INVITE", "", sdp(payloadType));
    }

    private static String md5(String text) throws Exception {
        // Lower-case hex padded to 32 digits, the digest form the engine's output is compared
        // against.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    private static String param(String header, String name) {
        // Reads a quoted parameter. The leading space stops, for example, nonce from matching
        // inside cnonce.
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(header);
        assertTrue(header, m.find());
        return m.group(1);
    }

    @Test
    public void registerAnswersDigestChallengeOnce() throws Exception {
        String callId = start().getValue("Call-ID");
        String challenge = "WWW-Authenticate: Digest realm=\"sw\", nonce=\"n1\", qop=\"auth\"\r\n";
        // The first 401 is answered with a second REGISTER on the same Call-ID that carries an
        // Authorization header.
        send("SIP/2.0 401 Unauthorized", callId, "1 REGISTER", challenge, "");
        SipMessage again = peer.next("REGISTER");
        assertEquals(callId, again.getValue("Call-ID"));
        String auth = again.getHeader("authorization");
        // Digest with qop auth: a hash over user, realm and password, then the nonce, count
        // 00000001, the client's cnonce and the qop, then a hash over method and uri.
        assertEquals(md5(md5("engtest:sw:secret") + ":n1:00000001:" + param(auth, "cnonce") + ":auth:"
                + md5("REGISTER:" + param(auth, "uri"))), param(auth, "response"));
        // Calling buildAuthorization with the same inputs yields a different cnonce, so a new
        // cnonce is made on each build.
        assertNotEquals(param(auth, "cnonce"), param(DigestAuth.buildAuthorization(DigestAuth.AuthType.AUTH_TYPE_WWW_AUTHENTICATE,
                "REGISTER", "sw", "engtest", "secret", "u", "n1", "auth", null), "cnonce"));
        // A second 401 after the challenge was answered is reported as STATE_AUTH_ERROR rather
        // than answered again. The later 200 and 403 map to REGISTERED and FORBIDDEN.
        send("SIP/2.0 401 Unauthorized", callId, "2 REGISTER", challenge, "");
        send("SIP/2.0 200 OK", callId, "2 REGISTER", "", "");
        send("SIP/2.0 403 Forbidden", callId, "3 REGISTER", "", "");
        assertEquals(Arrays.asList(STATE_AUTH_ERROR, STATE_REGISTERED, STATE_FORBIDDEN), states());
    }

    @Test
    public void incomingCallRingsIsAnsweredEndedAndDeclined() throws Exception {
        start();
        invite("c1", 18);
        // A 180 goes out for the INVITE's Call-ID before the user answers.
        assertEquals("c1", peer.next("SIP/2.0 180").getValue("Call-ID"));
        assertEquals(Arrays.asList(STATE_INCOMING), states());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(CallDialog2.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("incomming-call", false));
        // dial-number is the From user of the INVITE, 200.
        assertEquals("200", screen.getStringExtra("dial-number"));
        // startCall with true answers the pending INVITE.
        service.get().startCall(true, "200");
        SipMessage ok = peer.next("SIP/2.0 200");
        assertEquals("1 INVITE", ok.getHeader("CSeq"));
        // The answer advertises the service's media port and a Content-Length equal to the length
        // of its body.
        assertEquals(String.valueOf(service.get().getMediaPort()), ok.getValue("rtp-send-port"));
        assertEquals(String.valueOf(ok.getValue("msg_body").length()), ok.getHeader("Content-Length"));
        assertEquals(Arrays.asList(STATE_CONNECTED), states());
        send("BYE sip:engtest@127.0.0.1 SIP/2.0", "c1", "2 BYE", "", "");
        assertEquals("2 BYE", peer.next("SIP/2.0 200").getHeader("CSeq"));
        // A remote BYE is answered with 200 on CSeq 2 BYE. The state then goes to CALL_END and
        // back to REGISTERED.
        assertEquals(Arrays.asList(STATE_CALL_END, STATE_REGISTERED), states());
        invite("c2", 0);
        // endCall on an unanswered incoming call declines it with 603.
        service.get().endCall();
        assertEquals("c2", peer.next("SIP/2.0 603").getValue("Call-ID"));
        assertEquals(Arrays.asList(STATE_INCOMING, STATE_CALL_END, STATE_REGISTERED), states());
    }

    @Test
    public void busyAndUnsupportedInvitesAreRefused() throws Exception {
        start();
        invite("c0", 8);
        // Payload 8 is refused with 415, without ringing, and the engine stays free. Payloads 18
        // and 0 are accepted elsewhere in this class.
        assertEquals("c0", peer.next("SIP/2.0 415").getValue("Call-ID"));
        assertFalse(engine.isBusy());
        invite("c1", 18);
        service.get().startCall(true, "200");
        invite("c2", 18);
        // While a call is connected, another INVITE gets 486. Neither refusal adds a state.
        assertEquals("c2", peer.next("SIP/2.0 486").getValue("Call-ID"));
        assertEquals(Arrays.asList(STATE_INCOMING, STATE_CONNECTED), states());
    }

    @Test
    public void messageIsAnsweredAndBroadcastOnce() throws Exception {
        start();
        for (int i = 0; i < 2; i++) {
            // The same MESSAGE, with the same Call-ID and CSeq, is sent twice.
            send("MESSAGE sip:engtest@127.0.0.1 SIP/2.0", "m1", "1 MESSAGE", "", "CALL LIMIT EXCEED\r\n");
            assertEquals("1 MESSAGE", peer.next("SIP/2.0 200").getHeader("CSeq"));
        }
        List<Intent> received = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BroadcastActions.actionMessageReceived.equals(intent.getAction())) {
                received.add(intent);
            }
        }
        // Both copies get a 200, but only one broadcast goes out, so a repeat is acknowledged
        // without being delivered again.
        assertEquals(1, received.size());
        assertEquals("CALL LIMIT EXCEED\r\n", received.get(0).getStringExtra(BroadcastActions.extraMessageBody));
        assertEquals(STATE_SIP_ERROR, events.get(0).state);
        // The state event carries the body without its trailing CRLF, while the broadcast keeps
        // the raw body.
        assertEquals("CALL LIMIT EXCEED", events.get(0).text);
    }

    @Test
    public void outgoingCallIsCancelledAuthenticatedAnsweredAndHungUp() throws Exception {
        start();
        // The local payload type is set to 0 before dialing.
        AudioSession.setPayloadType(0);
        service.get().startCall(false, "100");
        String first = peer.next("INVITE sip:100@127.0.0.1:5060 ").getValue("Call-ID");
        // Ending the call before any response sends CANCEL for the same Call-ID, not BYE.
        service.get().endCall();
        assertEquals(first, peer.next("CANCEL sip:100@127.0.0.1:5060 ").getValue("Call-ID"));
        assertEquals(Arrays.asList(STATE_CALL_END, STATE_REGISTERED), states());

        service.get().startCall(false, "100");
        SipMessage invite = peer.next("INVITE sip:100@");
        String callId = invite.getValue("Call-ID");
        // A 407 challenge is first acknowledged; then a new INVITE is sent with a
        // Proxy-Authorization header that uses nonce n2.
        send("SIP/2.0 407 Proxy Authentication Required", callId, invite.getHeader("CSeq"),
                "Proxy-Authenticate: Digest realm=\"sw\", nonce=\"n2\"\r\n", "");
        assertEquals(callId, peer.next("ACK").getValue("Call-ID"));
        invite = peer.next("INVITE sip:100@");
        assertEquals("n2", param(invite.getHeader("Proxy-Authorization"), "nonce"));
        // The answer offers payload 18, not the local 0.
        send("SIP/2.0 200 OK", callId, invite.getHeader("CSeq"), "", sdp(18));
        assertEquals(callId, peer.next("ACK").getValue("Call-ID"));
        assertEquals(Arrays.asList(STATE_CONNECTED), states());
        // Polls for up to 5 s for a captured packet with 6 in the high four bits of its first
        // character and 18 at character 6, the payload the answer offered.
        for (long end = System.currentTimeMillis() + 5000; peer.packets.stream()
                .noneMatch(f -> f.charAt(0) >> 4 == 6 && f.charAt(6) == 18); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // Hanging up a connected call sends BYE on the same Call-ID.
        service.get().endCall();
        assertEquals(callId, peer.next("BYE").getValue("Call-ID"));
        assertEquals(Arrays.asList(STATE_CALL_END, STATE_REGISTERED), states());

        service.get().startCall(false, "100");
        invite = peer.next("INVITE sip:100@");
        // The 486 is built by hand to reuse the INVITE's Via and add a To tag. The ACK must echo
        // that Via, and afterwards the engine is free.
        engine.onSipData(("SIP/2.0 486 Busy Here\r\nVia: " + invite.getHeader("Via") + "\r\nTo: <sip:100@h>;tag=t4\r\n"
                + "Call-ID: " + invite.getValue("Call-ID") + "\r\nCSeq: " + invite.getHeader("CSeq") + "\r\n\r\n").getBytes());
        assertEquals(invite.getHeader("Via"), peer.next("ACK").getHeader("Via"));
        assertFalse(engine.isBusy());
    }

    private void status(int flags, int code) {
        // Builds a 10-byte packet with the flags at index 5 and the code split into high and low
        // bytes at indexes 6 and 7; for example, 486 gives 0x01 and 0xE6.
        engine.onRtpData(new byte[]{0, 0, 0, 1, 1, (byte) flags, (byte) (code >> 8), (byte) code, 0, 0}, 10);
    }

    @Test
    public void statusPacketsDriveRegistrationAndCall() throws Exception {
        start();
        // Flags 1 with code 200 sets REGISTERED. Flags 2 with 180 rings the outgoing call, and
        // with 486 ends it, leaving the engine free and back in REGISTERED.
        status(1, 200);
        service.get().startCall(false, "100");
        status(2, 180);
        status(2, 486);
        assertFalse(engine.isBusy());
        assertEquals(Arrays.asList(STATE_REGISTERED, STATE_RINGING, STATE_CALL_END, STATE_REGISTERED), states());
    }

    @Test
    public void balanceTextIsPosted() throws Exception {
        start();
        engine.onBalance("12.34".getBytes(), 5);
        // The bytes reach the event's balance field as the text 12.34.
        assertEquals("12.34", events.get(0).balance);
    }

    @Test
    public void laterDialerShowsLatestStateAndBalanceAndReplacedEngineState() throws Exception {
        // The 200 on CSeq 1 REGISTER completes registration before any dialer exists.
        send("SIP/2.0 200 OK", start().getValue("Call-ID"), "1 REGISTER", "", "");
        engine.onBalance("12.34".getBytes(), 5);
        ActivityController<WelrarelDialerActivity> dialer = Robolectric.buildActivity(WelrarelDialerActivity.class).setup();
        TextView status = dialer.get().findViewById(R.id.account_status);
        // A dialer created afterwards still shows the last state and the balance in dollars, even
        // though both were posted before it existed.
        assertEquals("Registered", status.getText().toString());
        assertEquals("$12.34", ((TextView) dialer.get().findViewById(R.id.balance)).getText().toString());
        // A credential-changed start command changes the already open dialer's status to Not
        // registered (0).
        service.get().onStartCommand(new Intent(BroadcastActions.actionCredentialChanged), 0, 2);
        assertEquals("Not registered (0)", status.getText().toString());
        dialer.destroy();
    }

    @Test
    public void sipMessageParsing() {
        // Header names in mixed case still resolve, and From has a display name, a port and an
        // extra parameter.
        byte[] text = ("INVITE sip:100@h SIP/2.0\r\nfrom: \"Bob\" <sip:200@h:5060>;tag=a1;x=y\r\nTO: sip:100;tag=b2\r\n"
                + "call-id: abc\r\ncseq: 7 INVITE\r\n\r\nv=0\r\nc=IN IP4 10.1.2.3\r\nm=audio 4000 RTP/AVP 0 101\r\n").getBytes();
        SipMessage m = new SipMessage(text, text.length);
        assertTrue(m.isRequest() && !m.isResponse());
        assertEquals("abc", m.getHeader("CALL-ID"));
        String[] keys = {"sip-msg", "Call-ID", "from-user", "from-tag", "to-user", "to-tag", "cseq-number", "cseq-method",
                "rtp-payload-type", "rtp-send-ip", "rtp-send-port", "realm"};
        // from-user is taken from the URI, skipping the display name and the port. to-user comes
        // from a To without angle brackets. Only the first payload, 0, is reported, and the
        // missing realm reads as empty.
        String[] values = {"INVITE", "abc", "200", "a1", "100", "b2", "7", "INVITE", "0", "10.1.2.3", "4000", ""};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], m.getValue(keys[i]));
        }
        // An absent header reads as an empty string rather than null.
        assertEquals("", m.getHeader("Contact"));
        text = "SIP/2.0 180 Ringing\r\nTo: <sip:1@h>;tag=t9\r\n\r\n".getBytes();
        m = new SipMessage(text, text.length);
        assertTrue(m.isResponse() && !m.isRequest());
        // For a response, sip-msg holds the status code rather than a method.
        assertEquals("180", m.getValue("sip-msg"));
        assertEquals("t9", m.getValue("to-tag"));
        // Fields absent from the message, including the body, read as empty strings, so the
        // concatenation is empty.
        assertEquals("", m.getValue("msg_body") + m.getValue("cseq-number") + m.getValue("from-user"));
    }
}
