/*
 * Handles SIP traffic and call state for one call at a time, held as a SipTransaction in
 * currentCall. handleSipMessage is the entry point: MESSAGE requests are deduplicated and
 * broadcast, an INVITE with no call present sets up audio and a new transaction, and an INVITE
 * while the engine is busy goes to the current call or gets 486 Busy Here. confirmCall accepts,
 * and answerOrHangup rejects, the INVITE stored in lastInvite, so they act on an incoming call
 * only after handleSipMessage has run. State changes reach the engine through onStateChanged, and
 * endCall clears currentCall.
 */
package com.welrarel.sip;

import android.content.Intent;

import com.welrarel.rtp.AudioSession;
import com.welrarel.sip.CallSession.CallState;
import com.welrarel.util.BroadcastActions;
import com.welrarel.util.SipMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CallManager implements SipListener {
	private CallSession engine;
	private SipTransaction currentCall;
	/**
	 * Keys of MESSAGE requests already broadcast; the value is always "received", so only the
	 * presence of a key matters.
	 */
	private Hashtable<String, String> seenMessages;
	/**
	 * Keys of seenMessages in insertion order, oldest first, so handleSipMessage can evict the
	 * oldest ones.
	 */
	private List<String> recentMessageKeys;
	/**
	 * INVITE that created the current incoming call; confirmCall and answerOrHangup pass it to
	 * accept or reject.
	 */
	private SipMessage lastInvite;
	
	/**
	 * Identifies a MESSAGE by its Call-ID and both tags; toString concatenates the three values to
	 * form the dedup key.
	 */
	private class CallKey {
		private String callId, fromTag, toTag;
		
		public CallKey(String callId, String fromTag, String toTag) {
			this.callId = callId;
			this.fromTag = fromTag;
			this.toTag = toTag;
		}
		
		public String toString() {
			return callId + fromTag + toTag;
		}
	}
	
	
	public CallManager(CallSession eng) {
		engine = eng;
		seenMessages = new Hashtable<String, String>();
		recentMessageKeys = new ArrayList<String>();
		lastInvite = null;
	}
	
	@Override
	public void onStateChanged(CallState state, int error) {
		engine.setState(state, error);
	}

	@Override
	public void onMessageReceived(String message, int size) {
		// An inbound message leaves the call as it is; MESSAGE requests are broadcast by
		// handleSipMessage.
	}

	@Override
	public void onCallEvent(String callId, int eventType, int statusCode) {
		// Any call event ends the call, whatever its type, and its status code becomes the error
		// reported with STATE_CALL_END.
		endCall(statusCode);
	}
	
	public void startCall(String to, String callId, String fromTag, String toTag, int cSeq) {
        // Create the INVITE transaction for this call
        currentCall = new SipTransaction(engine, "INVITE", this, to, cSeq, callId, fromTag, toTag);
	}
	
	public boolean isInCall() {
		return currentCall != null;
	}
	
	public void endCall(int errorCode) {
		if (currentCall == null) {
			return;
		} else if (currentCall != null) {
            // Exceptions from terminate are ignored, so the call is still cleared and the end
            // states are still reported.
            try {
                currentCall.terminate();
            } catch (Exception e) {}
            currentCall = null;
        }
		// CALL_END carries the error first, then the engine returns to REGISTERED with no error;
		// with no call present the method returned above and reports neither.
		onStateChanged(CallState.STATE_CALL_END, errorCode);
		onStateChanged(CallState.STATE_REGISTERED, 0);
		engine.getDialer().stopAudio();
	}

	/**
	 * Hangs up a connected call, or rejects an incoming or ringing one with lastInvite; in any
	 * other state with a call present nothing happens.
	 */
	public void answerOrHangup() throws Exception {
		if (currentCall == null) {
			throw new Exception("No call in progress");
		} else if (engine.getState() == CallState.STATE_CONNECTED) {
			currentCall.hangup();
		} else if (engine.getState() == CallState.STATE_INCOMING || engine.getState() == CallState.STATE_RINGING) {
			currentCall.reject(lastInvite);
		}
	}
	
	public void handleSipMessage(SipMessage m) throws Exception {
        if (m.getValue("sip-msg").equalsIgnoreCase("MESSAGE")) {
        	String callId = m.getValue("Call-ID");
            String toUser = m.getValue("to-user");
            String fromUser = m.getValue("from-user");
            String fromTag = m.getValue("from-tag");
            String toTag = m.getValue("to-tag");
            String key = new CallKey(callId,fromTag,toTag).toString();

            // Skip duplicates of messages already seen
            if(seenMessages.get(key)==null){
                seenMessages.put(key, "received");
                recentMessageKeys.add(key);
                Intent messageReceived = new Intent(BroadcastActions.actionMessageReceived);
                messageReceived.putExtra(BroadcastActions.extraMessageSender, fromUser);
                messageReceived.putExtra(BroadcastActions.extraMessageReceiver, toUser);
                String body = m.getValue("msg_body");
                messageReceived.putExtra(BroadcastActions.extraMessageBody, body);
                engine.getDialer().sendBroadcast(messageReceived);
                // Once 16 keys are held, the loop runs five times (i = 4 down to 0) and drops the
                // five oldest keys from both collections, so the count goes from 16 to 11.
                if (recentMessageKeys.size() >= 16) {
                    for (int i = 4; i >= 0; i--) {
                        seenMessages.remove(recentMessageKeys.get(0));
                        recentMessageKeys.remove(0);
                    }
                }
            }
        }
        // Everything except an INVITE request that arrives while the engine is busy takes this
        // branch.
        if (!engine.isBusy() || !m.isRequest() || !m.getValue("sip-msg").equals("INVITE")) {
            // A new call starts only when no transaction exists; if one is present, the INVITE is
            // handed to it below instead.
            if (currentCall == null && m.isRequest() && m.getValue("sip-msg").equals("INVITE")) {
                // Incoming call
            	lastInvite = m;
            	
                String callId = m.getValue("Call-ID");
                String to = m.getValue("to-user");
                String fromTag = m.getValue("from-tag");
                String toTag = m.getValue("to-tag");
                int cseq = Integer.parseInt(m.getValue("cseq-number"));

                // Only payload types 97, 18, 3 and 0 are accepted, and the choice is stored
                // statically in AudioSession before audio starts.
                String type = m.getValue("rtp-payload-type");
                if (type.equals(Integer.toString(97))) {
                    AudioSession.setPayloadType(97);
                } else if (type.equals(Integer.toString(18))) {
                    AudioSession.setPayloadType(18);
                } else if (type.equals(Integer.toString(3))) {
                    AudioSession.setPayloadType(3);
                } else if (type.equals(Integer.toString(0))) {
                    AudioSession.setPayloadType(0);
                } else {
                    // unsupported payload type
                    engine.sendString(engine.getDialer().getMessageBuilder().build415Response(m), 1);
                    // Returning after the 415 leaves currentCall null and the state unchanged, so
                    // no call exists.
                    return;
                }
                engine.getDialer().startAudio();
                engine.getDialer().setRemoteAddress(m.getValue("rtp-send-ip"), Integer.parseInt(m.getValue("rtp-send-port")));
                engine.prepareCall();

                // From here isInCall is true, and the processMessage call below receives this same
                // INVITE.
                startCall(to, callId, fromTag, toTag, cseq); // create transaction
                onStateChanged(CallState.STATE_INCOMING, 0);
                engine.notifyIncomingCall(m.getValue("from-user"));
            }
            if (currentCall != null) {
                currentCall.processMessage(m);
            }
            return;
        } else if (currentCall != null && currentCall.handleInvite(m)) {
            return;
        }

        String response = engine.getDialer().getMessageBuilder().build486BusyHere(m, null);
        engine.sendString(response, 1);
	}
	
	/**
	 * Answers lastInvite with the local media description and only then reports CONNECTED; with no
	 * call the state falls back to REGISTERED.
	 */
	public void confirmCall() {
		if (currentCall == null) {
			onStateChanged(CallState.STATE_REGISTERED, 0);
		} else {
			currentCall.accept(lastInvite, engine.getDialer().getLocalDescription());
			onStateChanged(CallState.STATE_CONNECTED, 0);
		}		
	}
}
