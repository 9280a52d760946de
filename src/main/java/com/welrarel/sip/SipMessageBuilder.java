/*
 * Builds SIP requests and responses as CRLF-delimited strings for a UDP user agent. Requests
 * (REGISTER, unregister, INVITE, ACK, CANCEL, BYE) take branch, tags, CSeq and Call-ID from the
 * caller and add a digest header through DigestAuth only when a nonce is passed. Most responses
 * copy Via, From, To, Call-ID and CSeq from the received SipMessage and optionally add a To tag.
 * The constructor fixes the server and local addresses. setCredentials fills the targets that
 * CANCEL, ACK and BYE put in their request lines; until it runs, those fall back to the server
 * address. AppState compact mode trims Max-Forwards from the shared request headers and
 * telephone-event lines from the SDP.
 */
package com.welrarel.sip;

import com.welrarel.core.AppState;
import com.welrarel.util.AudioUtils;
import com.welrarel.util.ByteUtil;
import com.welrarel.util.SipMessage;

public class SipMessageBuilder {
    private String username;
    /**
     * Read by buildBye for its request line; null until setCredentials runs.
     */
    private String domain;
    private AccountInfo account;
    /**
     * Request-URI target for CANCEL and ACK: either the domain alone or user@domain, null until
     * setCredentials runs.
     */
    private String userUri;
    /**
     * "host:port" of the server, used in request lines, Route, From and the To of several
     * requests.
     */
    private String serverAddress;
    private String serverHost;
    private int serverPort;
    private String localHost;
    private int localPort;
    /**
     * Sent as the User-Agent header of REGISTER and as the SDP s= line.
     */
    private String userAgent;

    /**
     * serverAddress joins host and port, e.g. "host" and 5060 give "host:5060". The local host and
     * port become the Via sent-by and the Contact address.
     */
    public SipMessageBuilder(AccountInfo details, String ipAddress, int port, String localHostIp, int localPortNumber,
                             String userAgent) {
        account = details;
        serverHost = ipAddress;
        serverPort = port;
        serverAddress = ipAddress + ":" + port;
        localHost = localHostIp;
        localPort = localPortNumber;
        this.userAgent = userAgent;
    }

    /**
     * Shared header block for REGISTER, unregister, INVITE and BYE. From is always the account
     * user at serverAddress, and the domain and username arguments form only the To URI. With
     * expires 3600 on REGISTER, Contact gets ";expires=3600" and no Expires line is written. With
     * expires 0, Contact gets ";expires=0" and an "Expires: 0" line is added.
     */
    private String buildRequestHeaders(String domain, String username, String method, int expires, String branch,
                           String fromTag, String toTag, int cseq, String callId) {
        StringBuilder stringBuilder = new StringBuilder();
        // rport asks the server to answer to the source port the request came from, as in RFC
        // 3581.
        stringBuilder.append("Via: SIP/2.0/UDP ").append(localHost + ":" + localPort)
                .append(";").append("branch=").append(branch).append(";rport").append("\r\n");
        stringBuilder.append("From: <sip:").append(account.getUsername()).append("@").append(serverAddress)
                .append(">;").append("tag=").append(fromTag).append("\r\n");
        stringBuilder.append("To: <sip:").append(username).append("@").append(domain).append(">");
        // The To tag is left out while empty, as in a dialog's first request.
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");
        stringBuilder.append("Contact: <sip:").append(account.getUsername()).append("@")
                .append(localHost + ":" + localPort).append(">");
        // INVITE Contacts carry no expires parameter, so the 3600 passed by buildInvite has no
        // effect.
        if (!method.equalsIgnoreCase("INVITE")) {
            stringBuilder.append(";expires=").append(expires);
        }
        stringBuilder.append("\r\n");
        if (expires == 0) {
            stringBuilder.append("Expires: ").append(expires).append("\r\n");
        }
        stringBuilder.append("CSeq: ").append(cseq).append(" " + method).append("\r\n");
        stringBuilder.append("Call-ID: ").append(callId).append("\r\n");

        // In compact mode Max-Forwards is left out of these requests; CANCEL and ACK still write
        // it themselves.
        if (AppState.isCompactMode() == false) {
            stringBuilder.append("Max-Forwards: 70").append("\r\n");
        }
        return stringBuilder.toString();
    }

    /**
     * The parameters shadow the fields: the o= and c= lines use the passed address and the m= line
     * the passed port, not the Via/Contact values. Payload 18 is G.729 at 8000 Hz and 101 is
     * telephone-event.
     */
    private String buildSdp(String localHost,String localPort){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("v=0").append("\r\n");
        stringBuilder.append("o=- 89876 0 IN IP4 " + localHost).append("\r\n");
        stringBuilder.append("s="+userAgent).append("\r\n");
        stringBuilder.append("c=IN IP4 "+localHost).append("\r\n");
        stringBuilder.append("t=0 0").append("\r\n");
        stringBuilder.append("m=audio " + localPort + " RTP/AVP 18 101").append("\r\n");
        stringBuilder.append("a=rtpmap:18 G729/8000").append("\r\n");
        // Compact mode drops only the telephone-event rtpmap and fmtp lines; the m= line still
        // lists 101.
        if (AppState.isCompactMode() == false) {
            stringBuilder.append("a=rtpmap:101 telephone-event/8000").append("\r\n");
            stringBuilder.append("a=fmtp:101 0-15").append("\r\n");
        }
        // annexb=no declares G.729 without Annex B silence suppression.
        stringBuilder.append("a=fmtp:18 annexb=no").append("\r\n");
        stringBuilder.append("a=ptime:" + ByteUtil.getPtime()).append("\r\n");
        return stringBuilder.toString();
    }

    /**
     * Copies the five transaction headers from the request unchanged, with no To tag and no
     * Contact, and ends with an empty body.
     */
    public String build415Response(SipMessage sipMessage) {
        String via = "Via: " + sipMessage.getHeader("Via");
        String from = "From: " + sipMessage.getHeader("From");
        String to = "To: " + sipMessage.getHeader("To");
        String callId = "Call-ID: " + sipMessage.getHeader("Call-ID");
        String cSeq = "CSeq: " + sipMessage.getHeader("CSeq");
        return "SIP/2.0 415 Unsupported Media Type" + "\r\n" + via + "\r\n" + from + "\r\n" + to + "\r\n" + callId
                + "\r\n" + cSeq + "\r\n" + "Content-Length: 0" + "\r\n" + "\r\n";
    }

    /**
     * The toTag, when non-empty, is appended after the copied To value. Contact is copied from the
     * request's "contact" header rather than built from local values.
     */
    public String build180Ringing(SipMessage sipMessage, String toTag) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SIP/2.0 180 Ringing").append("\r\n");
        stringBuilder.append("Via: " + sipMessage.getHeader("Via")).append("\r\n");
        stringBuilder.append("From: " + sipMessage.getHeader("From")).append("\r\n");

        stringBuilder.append("To: " + sipMessage.getHeader("To"));
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");

        stringBuilder.append("Call-ID: " + sipMessage.getHeader("Call-ID")).append("\r\n");
        stringBuilder.append("CSeq: " + sipMessage.getHeader("CSeq")).append("\r\n");
        stringBuilder.append("Contact: " + sipMessage.getHeader("contact")).append("\r\n");
        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }


    /**
     * toUsername is what buildSdp writes as the address in the o= and c= lines. Contact, by
     * contrast, is built from the account user and local address.
     */
    public String build200OkInvite(String toUsername, SipMessage sipMessage,String port, String toTag) {
        StringBuilder stringBuilder = new StringBuilder();
        String sdp = buildSdp(toUsername,port);
        stringBuilder.append("SIP/2.0 200 OK").append("\r\n");
        stringBuilder.append("Via: " + sipMessage.getHeader("Via")).append("\r\n");
        stringBuilder.append("From: " + sipMessage.getHeader("From")).append("\r\n");

        stringBuilder.append("To: " + sipMessage.getHeader("To"));
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");

        stringBuilder.append("Call-ID: " + sipMessage.getHeader("Call-ID")).append("\r\n");
        stringBuilder.append("CSeq: " + sipMessage.getHeader("CSeq")).append("\r\n");
        stringBuilder.append("Contact: <sip:" + account.getUsername() + "@" + localHost + ":" + localPort + ">")
                .append("\r\n");
        stringBuilder.append("Content-Type: application/sdp").append("\r\n");
        // Content-Length is sdp.length(), a char count, which equals the byte count only while the
        // SDP stays ASCII.
        stringBuilder.append("Content-Length: " + sdp.length())
                .append("\r\n").append("\r\n");
        stringBuilder.append(sdp);
        return stringBuilder.toString();
    }

    /**
     * REGISTER to serverAddress with a loose Route. To and From are both the account user at
     * serverAddress, and expires is 3600. Credentials are appended after the shared headers only
     * when a nonce is given.
     */
    public String buildRegister(String branch, String fromTag, String toTag,
                                int cseq, String callid, String nonce, DigestAuth.AuthType authType, String realm,
                                String qop, String opaque) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("REGISTER sip:").append(serverAddress).append(" SIP/2.0").append("\r\n");
        stringBuilder.append("Route: ").append("<sip:" + serverAddress + ";lr>").append("\r\n");
        stringBuilder.append("User-Agent: ").append(userAgent).append("\r\n");
        stringBuilder.append(buildRequestHeaders(serverAddress, account.getUsername(), "REGISTER", 3600, branch, fromTag,
                toTag, cseq, callid));

        if (!AudioUtils.isEmpty(nonce)) {
            // The digest uri is the local contact address, not the Request-URI; DigestAuth hashes
            // and sends this same string.
            String uri = "sip:" + localHost + ":" + localPort;
            stringBuilder.append(DigestAuth.buildAuthorization(authType, "REGISTER", realm, account.getUsername(),
                    account.getPassword(), uri, nonce, qop, opaque)).append("\r\n");
        }
        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");
        return stringBuilder.toString();
    }

    /**
     * CANCEL has no Contact header, and Max-Forwards is always written regardless of compact mode.
     * Its To URI uses the username argument at serverAddress.
     */
    public String buildCancel(String username, String branch, String fromTag, String toTag, int cseq,
                           String callId){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CANCEL sip:");
        // A userUri of just "@" is treated like no target, and the request goes to serverAddress.
        if (AudioUtils.isEmpty(userUri) || userUri.equals("@")) {
            stringBuilder.append(serverAddress);
        } else {
            stringBuilder.append(userUri);
        }
        stringBuilder.append(" SIP/2.0").append("\r\n");
        stringBuilder.append("Via: SIP/2.0/UDP ").append(localHost + ":" + localPort)
                .append(";").append("branch=").append(branch).append(";rport").append("\r\n");

        // lr=on marks the server as a loose router; ftag carries the From tag of this dialog.
        stringBuilder.append("Route: <sip:" + serverAddress + ";lr=on;ftag=" + fromTag + ">").append("\r\n");

        stringBuilder.append("From: <sip:").append(account.getUsername()).append("@").append(serverAddress)
                .append(">;").append("tag=").append(fromTag).append("\r\n");
        stringBuilder.append("To: <sip:").append(username).append("@").append(serverAddress).append(">");
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");

        stringBuilder.append("CSeq: ").append(cseq).append(" CANCEL").append("\r\n");

        stringBuilder.append("Call-ID: ").append(callId).append("\r\n");
        stringBuilder.append("Max-Forwards: 70").append("\r\n");
        stringBuilder.append("\r\n");
        return stringBuilder.toString();
    }

    /**
     * Without a usable userUri the Request-URI is toUsername@serverAddress. Contact pairs
     * toUsername with the local host and port. Credentials are appended only when a nonce is
     * given.
     */
    public String buildAck(String toUsername, String branch, String fromTag, String toTag, int cseq,
                           String callId,String nonce, DigestAuth.AuthType authType, String realm,
                                String qop, String opaque) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ACK sip:");
        if (AudioUtils.isEmpty(userUri) || userUri.equals("@")) {
            stringBuilder.append(toUsername + "@");
            stringBuilder.append(serverAddress);
        } else {
            stringBuilder.append(userUri);
        }
        stringBuilder.append(" SIP/2.0").append("\r\n");
        stringBuilder.append("Via: SIP/2.0/UDP ").append(localHost + ":" + localPort)
                .append(";").append("branch=").append(branch).append(";rport").append("\r\n");

        stringBuilder.append("Route: <sip:" + serverAddress + ";lr=on;ftag=" + fromTag + ">").append("\r\n");

        stringBuilder.append("From: <sip:").append(account.getUsername()).append("@").append(serverAddress)
                .append(">;").append("tag=").append(fromTag).append("\r\n");

        stringBuilder.append("Contact: <sip:").append(toUsername).append("@").append(localHost + ":" + localPort)
                .append(">");
        stringBuilder.append("\r\n");

        stringBuilder.append("To: <sip:").append(toUsername).append("@").append(serverAddress).append(">");
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");

        stringBuilder.append("Call-ID: ").append(callId).append("\r\n");

        stringBuilder.append("CSeq: ").append(cseq).append(" ACK").append("\r\n");
        stringBuilder.append("Max-Forwards: 70").append("\r\n");

        if (!AudioUtils.isEmpty(nonce)) {
            String uri = "sip:" + localHost + ":" + localPort;
            stringBuilder.append(DigestAuth.buildAuthorization(authType, "ACK", realm, account.getUsername(),
                    account.getPassword(), uri, nonce, qop, opaque)).append("\r\n");
        }

        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");
        return stringBuilder.toString();
    }


    /**
     * Answers request: its Via and From are echoed, so the peer matches the response to its
     * transaction. To, Call-ID and CSeq come from the parameters; method fills the CSeq line.
     */
    public String build200Ok(SipMessage request, String username, String method, String toTag, int cseq,
                          String callId){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SIP/2.0 200 OK").append("\r\n");
        stringBuilder.append("Via: " + request.getHeader("Via")).append("\r\n");
        stringBuilder.append("From: " + request.getHeader("From")).append("\r\n");

        // Unlike the other responses, To is built from the username argument at serverAddress
        // instead of being copied from the request.
        stringBuilder.append("To: <sip:").append(username).append("@").append(serverAddress).append(">");
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");

        stringBuilder.append("Call-ID: ").append(callId).append("\r\n");
        stringBuilder.append("CSeq: ").append(cseq).append(" " + method).append("\r\n");
        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");
        return stringBuilder.toString();
    }

    /**
     * The SDP address and port come from localIp and port, independent of the localHost field used
     * in Via and Contact. The body is built before its length is written, so Content-Length
     * matches the appended SDP.
     */
    public String buildInvite(String localIp,String toUsername, String port,
                                       String branch , String fromTag , String toTag , int cseq,
                                       String callid , String nonce , DigestAuth.AuthType authType , String realm ,
                                       String qop , String opaque) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("INVITE sip:" + toUsername + "@");
        stringBuilder.append(serverAddress).append(" SIP/2.0").append("\r\n");

        stringBuilder.append(buildRequestHeaders(serverAddress, toUsername, "INVITE", 3600, branch, fromTag,
                toTag, cseq, callid));

        if (!AudioUtils.isEmpty(nonce)) {
            String uri = "sip:" + localHost + ":" + localPort;
            stringBuilder.append(
                    DigestAuth.buildAuthorization(authType, "INVITE", realm, account.getUsername(),
                            account.getPassword(), uri, nonce, qop, opaque)).append("\r\n");
        }
        stringBuilder.append("Content-Type: application/sdp").append("\r\n");
        stringBuilder.append("Content-Length: ");
        String sdp = buildSdp(localIp,port);
        stringBuilder.append(sdp.length()).append("\r\n").append("\r\n");
        stringBuilder.append(sdp);
        return stringBuilder.toString();
    }

    /**
     * userPart must not be null, because isEmpty() is called on it. For example, ("100", "host")
     * gives userUri "100@host", and ("", "host") gives just "host".
     */
    public void setCredentials(String userPart, String domainPart) {
        username = userPart;
        domain = domainPart;
        if (username.isEmpty()) {
            userUri = domain;
        } else {
            userUri = username + "@" + domain;
        }
    }

    /**
     * Same layout as build180Ringing, with status 603 and the request's Contact copied back.
     */
    public String build603Decline(SipMessage sipMessage, String toTag) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SIP/2.0 603 Decline").append("\r\n");
        stringBuilder.append("Via: " + sipMessage.getHeader("Via")).append("\r\n");
        stringBuilder.append("From: " + sipMessage.getHeader("From")).append("\r\n");


        stringBuilder.append("To: " + sipMessage.getHeader("To"));
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");

        stringBuilder.append("Call-ID: " + sipMessage.getHeader("Call-ID")).append("\r\n");
        stringBuilder.append("CSeq: " + sipMessage.getHeader("CSeq")).append("\r\n");
        stringBuilder.append("Contact: " + sipMessage.getHeader("contact")).append("\r\n");
        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * With a domain set, the Request-URI is toUsername@domain; otherwise it is serverAddress with
     * no user part. Because BYE is not INVITE, the shared headers give Contact ";expires=3600".
     * Route is written after any credentials line.
     */
    public String buildBye(String toUsername, String branch , String fromTag , String toTag , int cseq ,
                                    String callid , String nonce, DigestAuth.AuthType authType , String realm ,
                                    String qop , String opaque) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("BYE sip:");
        if (domain == null || domain.isEmpty()) {
            stringBuilder.append(serverAddress);
        } else {
            stringBuilder.append(toUsername + "@" + domain);
        }
        stringBuilder.append(" SIP/2.0").append("\r\n");

        stringBuilder.append(buildRequestHeaders(serverAddress, toUsername, "BYE", 3600, branch,
                fromTag, toTag, cseq, callid));

        if (!AudioUtils.isEmpty(nonce)) {
            String uri = "sip:" + localHost + ":" + localPort;
            stringBuilder.append(DigestAuth.buildAuthorization(authType, "BYE", realm, account.getUsername(),
                    account.getPassword(), uri, nonce, qop, opaque)).append("\r\n");
        }

        stringBuilder.append("Route: <sip:" + serverAddress + ";lr=on;ftag=" + fromTag + ">").append("\r\n");

        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");
        return stringBuilder.toString();
    }

    /**
     * Copies the transaction headers, with an optional To tag and an empty body; its text is
     * identical to build200OkPlain's.
     */
    public String build200OkResponse(SipMessage sipMessage, String toTag) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SIP/2.0 200 OK").append("\r\n");
        stringBuilder.append("Via: " + sipMessage.getHeader("Via")).append("\r\n");
        stringBuilder.append("From: " + sipMessage.getHeader("From")).append("\r\n");

        stringBuilder.append("To: " + sipMessage.getHeader("To"));
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");

        stringBuilder.append("Call-ID: " + sipMessage.getHeader("Call-ID")).append("\r\n");
        stringBuilder.append("CSeq: " + sipMessage.getHeader("CSeq")).append("\r\n");
        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * Passing expires 0 to the shared headers gives Contact ";expires=0" plus an "Expires: 0"
     * line. Unlike buildRegister, no User-Agent header is written.
     */
    public String buildUnregister(String toUsername, String branch, String fromTag, String toTag, int cseq, String callId,
                                 String nonce, DigestAuth.AuthType authType, String realm, String qop, String opaque) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("REGISTER sip:").append(serverAddress).append(" SIP/2.0").append("\r\n");
        stringBuilder.append("Route: ").append("<sip:" + serverAddress + ";lr>").append("\r\n");
        stringBuilder.append(buildRequestHeaders(serverAddress, toUsername, "REGISTER", 0, branch, fromTag, toTag, cseq, callId));
        if (!AudioUtils.isEmpty(nonce)) {
            String uri = "sip:" + localHost + ":" + localPort;
            stringBuilder.append(DigestAuth.buildAuthorization(authType, "REGISTER", realm, account.getUsername(),
                    account.getPassword(), uri, nonce, qop, opaque)).append("\r\n");
        }
        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");
        return stringBuilder.toString();
    }

    /**
     * Plain 200 OK echoing the request's transaction headers, with an optional To tag and no body.
     */
    public String build200OkPlain(SipMessage sipMessage,String toTag) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SIP/2.0 200 OK").append("\r\n");
        stringBuilder.append("Via: " + sipMessage.getHeader("Via")).append("\r\n");
        stringBuilder.append("From: " + sipMessage.getHeader("From")).append("\r\n");

        stringBuilder.append("To: " + sipMessage.getHeader("To"));
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");

        stringBuilder.append("Call-ID: " + sipMessage.getHeader("Call-ID")).append("\r\n");
        stringBuilder.append("CSeq: " + sipMessage.getHeader("CSeq")).append("\r\n");
        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * Busy response that echoes the request's transaction headers, with an optional To tag and no
     * Contact.
     */
    public String build486BusyHere(SipMessage sipMessage, String toTag) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SIP/2.0 486 Busy Here").append("\r\n");
        stringBuilder.append("Via: " + sipMessage.getHeader("Via")).append("\r\n");
        stringBuilder.append("From: " + sipMessage.getHeader("From")).append("\r\n");

        stringBuilder.append("To: " + sipMessage.getHeader("To"));
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");

        stringBuilder.append("Call-ID: " + sipMessage.getHeader("Call-ID")).append("\r\n");
        stringBuilder.append("CSeq: " + sipMessage.getHeader("CSeq")).append("\r\n");
        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

    /**
     * Same layout as build486BusyHere, with status 480.
     */
    public String build480Unavailable(SipMessage sipMessage, String toTag) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SIP/2.0 480 Temporarily Unavailable").append("\r\n");
        stringBuilder.append("Via: " + sipMessage.getHeader("Via")).append("\r\n");
        stringBuilder.append("From: " + sipMessage.getHeader("From")).append("\r\n");

        stringBuilder.append("To: " + sipMessage.getHeader("To"));
        if (!AudioUtils.isEmpty(toTag)) {
            stringBuilder.append(";tag=" + toTag);
        }
        stringBuilder.append("\r\n");

        stringBuilder.append("Call-ID: " + sipMessage.getHeader("Call-ID")).append("\r\n");
        stringBuilder.append("CSeq: " + sipMessage.getHeader("CSeq")).append("\r\n");
        stringBuilder.append("Content-Length: 0").append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }
}
