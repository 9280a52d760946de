/*
 * Empty session type with no state or behaviour; SipResponseHandler creates one per handler.
 */
package com.welrarel.sip;

public class SipSession {
}
