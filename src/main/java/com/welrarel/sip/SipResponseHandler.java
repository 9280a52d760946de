/*
 * Turns a received packet, parsed as MediaPacket, into EventListener state callbacks. Only type 1
 * packets are acted on. flags selects a REGISTER response (1) or an INVITE response (2), and
 * sequence carries the SIP status code. Each call first cancels any pending timer.
 */
package com.welrarel.sip;

import com.welrarel.sip.packet.MediaPacket;
import com.welrarel.util.WelrarelLog;

import java.util.Timer;

public class SipResponseHandler {
    private final EventListener listener;
    private SipSession session;
    private Timer timer;
    /**
     * listener may be null; every branch then returns before calling it.
     */
    public SipResponseHandler(EventListener listener){
        this.listener = listener;
        this.session = new SipSession();
    }

    public void handleResponse(byte[] packet){
        // A response arrives, so any pending timer is cancelled. purge drops its cancelled tasks,
        // and clearing the field keeps the next call from cancelling it again.
        if(timer!=null){
            timer.cancel();
            timer.purge();
            timer = null;
        }
        MediaPacket mediaPacket = new MediaPacket(packet);

        switch (mediaPacket.type){
            case 1:
                // Status 102 is ignored before flags are checked, so it changes no state.
                if(mediaPacket.sequence==102){
                    return;
                }
                switch (mediaPacket.flags){
                    // REGISTER response
                    case 1:{
                        WelrarelLog.log("status register" + mediaPacket.sequence);
                        // For example, 200 gives REGISTERED with detail 0, 403 gives FORBIDDEN
                        // with detail 403, and any other code, 401 included, gives UNREGISTERED
                        // with detail -1.
                        switch (mediaPacket.sequence){
                            case 200:
                                if(listener==null)
                                    return;
                                listener.onStateChanged(CallSession.CallState.STATE_REGISTERED,0);
                                break;
                            case 403:
                                if(listener==null)
                                    return;
                                listener.onStateChanged(CallSession.CallState.STATE_FORBIDDEN,403);
                                break;
                            default:
                                if(listener==null)
                                    return;
                                listener.onStateChanged(CallSession.CallState.STATE_UNREGISTERED,-1);
                                break;
                        }
                        break;
                    }
                    // INVITE response
                    case 2:
                        WelrarelLog.log("status invite"+mediaPacket.sequence);
                        // Provisional codes such as 100, 180 or 183 all report RINGING with the
                        // code; 183 also signals that media is ready.
                        if(mediaPacket.sequence<200){
                            if(listener==null)
                                return;
                            listener.onStateChanged(CallSession.CallState.STATE_RINGING,mediaPacket.sequence);
                            if(mediaPacket.sequence==183){
                                listener.onMediaReady();
                            }
                        }else if(mediaPacket.sequence==200){
                            if(listener==null)
                                return;
                            // A final 200 reports CONNECTED and then media ready, in that order.
                            listener.onStateChanged(CallSession.CallState.STATE_CONNECTED,mediaPacket.sequence);
                            listener.onMediaReady();

                        }else{
                            if(listener==null)
                                return;
                            // Any other final code ends the call: CALL_END, then onCallEnded, then
                            // the extra limit state for 514, then REGISTERED.
                            listener.onStateChanged(CallSession.CallState.STATE_CALL_END,mediaPacket.sequence);
                            listener.onCallEnded();
                            if(mediaPacket.sequence==514){
                                listener.onStateChanged(CallSession.CallState.STATE_CALL_LIMIT_EXCEED,514);
                            }
                            // back to the registered state once the call has ended
                            listener.onStateChanged(CallSession.CallState.STATE_REGISTERED,0);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Receiver of the handler's callbacks: state changes with a status detail, call end, and media
     * readiness.
     */
    public interface EventListener {
        void onStateChanged(CallSession.CallState state, int statusDetail);

        void onCallEnded();

        void onMediaReady();
    }
}
