/*
 * Splits a SIP message at the blank line into head and body, indexes the header lines by
 * lower-cased name, then derives the named values from the start line, To, From, CSeq, the
 * challenge and the SDP body. All parsing happens once in the constructor; the getters only look
 * up the two maps.
 */
package com.welrarel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed SIP message. getHeader returns a header's value by its name in any case; getValue
 * returns the named parts the engine reads, and "" for any part the message lacks:
 * "sip-msg" (the method of a request, the status code of a response), "Call-ID", "to-user",
 * "from-user", "to-tag", "from-tag", "cseq-number", "cseq-method", "msg_body", the challenge's
 * "realm", "nonce", "qop" and "opaque", and from the SDP body "rtp-payload-type" (the first format of
 * the audio line), "rtp-send-ip" and "rtp-send-port".
 */
public class SipMessage {
    private final String startLine;
    private final Map<String, String> headers = new HashMap<String, String>();
    private final Map<String, String> values = new HashMap<String, String>();

    public SipMessage(byte[] data, int len) {
        String text = new String(data, 0, len);
        int bodyStart = text.indexOf("\r\n\r\n");
        String head = bodyStart < 0 ? text : text.substring(0, bodyStart);
        String body = bodyStart < 0 ? "" : text.substring(bodyStart + 4);
        String[] lines = head.split("\r\n");
        // Text with no CRLF still yields one line, so an empty message gives an empty start line
        // and no headers.
        startLine = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                // Names are lower-cased here and in getHeader, which makes lookups case-blind, and
                // putIfAbsent keeps the first of repeated headers. Lines without a colon, or
                // starting with one, are skipped.
                headers.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
        String[] start = startLine.split(" ");
        // For "SIP/2.0 401 Unauthorized" this stores "401"; for "INVITE sip:100@host SIP/2.0" it
        // stores "INVITE".
        values.put("sip-msg", isResponse() && start.length > 1 ? start[1] : start[0]);
        values.put("Call-ID", getHeader("Call-ID"));
        putAddress("to", getHeader("To"));
        putAddress("from", getHeader("From"));
        // A missing CSeq splits to one empty part, so both values become empty; "102 INVITE" gives
        // "102" and "INVITE".
        String[] cseq = getHeader("CSeq").split(" ");
        values.put("cseq-number", cseq[0]);
        values.put("cseq-method", cseq.length > 1 ? cseq[1] : "");
        values.put("msg_body", body);
        String challenge = getHeader("WWW-Authenticate");
        // WWW-Authenticate wins when both challenges are present.
        putParameters(challenge.length() > 0 ? challenge : getHeader("Proxy-Authenticate"));
        for (String line : body.split("\r\n")) {
            if (line.startsWith("c=")) {
                String[] c = line.split(" ");
                values.put("rtp-send-ip", c[c.length - 1]);
            } else if (line.startsWith("m=audio")) {
                String[] m = line.split(" ");
                values.put("rtp-send-port", m[1]);
                values.put("rtp-payload-type", m.length > 3 ? m[3] : "");
            }
        }
    }

    private void putAddress(String prefix, String header) {
        int sip = header.indexOf("sip:");
        if (sip >= 0) {
            int end = sip + 4;
            // The user part ends at the first '@', '>', ';' or ':' after "sip:", so
            // "<sip:100@host>;tag=ab12;x" gives user "100" and tag "ab12". Without "sip:" or
            // ";tag=" the value stays unset and getValue returns "".
            while (end < header.length() && "@>;:".indexOf(header.charAt(end)) < 0) {
                end++;
            }
            values.put(prefix + "-user", header.substring(sip + 4, end));
        }
        int tag = header.indexOf(";tag=");
        if (tag >= 0) {
            values.put(prefix + "-tag", header.substring(tag + 5).split("[;>]")[0]);
        }
    }

    private void putParameters(String challenge) {
        // A leading "Digest " is dropped case-blind, then each name=value pair is stored under its
        // own trimmed name with quotes removed, so realm="x", nonce="y" sets realm to x and nonce
        // to y.
        for (String part : challenge.replaceFirst("(?i)^digest\\s+", "").split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                values.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
            }
        }
    }

    public boolean isRequest() {
        // A start line that is neither a request nor a response makes both checks false.
        return !isResponse() && startLine.endsWith("SIP/2.0");
    }

    public boolean isResponse() {
        return startLine.startsWith("SIP/2.0 ");
    }

    public String getHeader(String name) {
        String value = headers.get(name.toLowerCase());
        return value == null ? "" : value;
    }

    public String getValue(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
