/*
 * Holds the Intent action names and extra keys used for the app's broadcasts. Every string is
 * built from a package prefix that is chosen once, during class initialization, from
 * AppState.appType, so each build variant broadcasts under its own namespace.
 */
package com.welrarel.util;

import com.welrarel.core.AppState;

public class BroadcastActions {
	/**
	 * Default prefix, kept whenever appType matches none of the codes tested below.
	 */
	private static String packagePrefix = "com.welrarel.androiddialer.";

	// Pick the action prefix for the app variant being built
	static {
		// Runs once when the class is first used; a later change to AppState.appType does not
		// alter any of the strings.
		if (AppState.appType == 214 || AppState.appType == 318 || AppState.appType == 314)
			packagePrefix = "com.welrarel.androiddialer.";
		else if (AppState.appType == 215 || AppState.appType == 319 || AppState.appType == 315)
			packagePrefix = "com.onedial.androiddialer.";
		else if (AppState.appType == 325)
			packagePrefix = "com.welrarel.globaldialer.";
		else if (AppState.appType == 315)
			packagePrefix = "com.onedial.social.";
		else if (AppState.appType == 216 || AppState.appType == 320 || AppState.appType == 316)
			packagePrefix = "com.ringer.dialer.";
	}

	/**
	 * Static initializers run in textual order, so these constants read packagePrefix only after
	 * the block above has set it; declaring them above the block would freeze the default prefix.
	 */
	public static final String actionStateChange = packagePrefix + "state.change";
	public static final String actionStateError = packagePrefix + "state.error";
	public static final String actionAuthError = packagePrefix + "auth.error";

	public static final String actionBalanceResponse = packagePrefix + "balance.response";
	public static final String actionBalanceData = packagePrefix + "balance.data";

	public static final String extraDialerState = packagePrefix + "dialer.state.value";
	public static final String extraErrorCode = packagePrefix + "dialer.sate.error.code";
	public static final String extraErrorMsg = packagePrefix + "dialer.error.msg";

	public static final String actionSipRegister = packagePrefix + "sip.register";
	
	public static final String actionVpnPing = packagePrefix + "vpn_ping";
	public static final String actionAuthPing = packagePrefix + "auth.ping";
	
	public static final String actionIncomingCall = packagePrefix + "incomming.call";
	
	public static final String actionMessageAccepted = packagePrefix + "message.accepted";
	/**
	 * CallManager.handleSipMessage sends this for each new MESSAGE, with extraMessageSender,
	 * extraMessageReceiver and extraMessageBody attached.
	 */
	public static final String actionMessageReceived = packagePrefix + "message.received";
	public static final String extraMessageId = packagePrefix + "message.id";
	public static final String extraMessageStatus = packagePrefix + "message.status";
	public static final String extraMessageBody = packagePrefix + "message.body";
	public static final String extraMessageSender = packagePrefix + "message.sender";
	public static final String extraMessageReceiver = packagePrefix + "message.receiver";
	
	public static final String actionContactUpdate = packagePrefix + "message.cupdate";
	
	public static final String actionCredentialChanged = packagePrefix + "dialer.credential.changed";
	
}
