/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): sign-in is a plain stand-in.
 * login answers at once, on the calling thread, with onAuthComplete(CONNECTED, a new session,
 * null); only a missing client id gives onAuthError. Context, activity and scopes are not used.
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {

	private final String clientId;

	public LiveAuthClient(Context context, String clientId) {
		this.clientId = clientId;
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		if (clientId == null || clientId.length() == 0) {
			listener.onAuthError(new LiveAuthException("no client id"), null);
			return;
		}
		listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(), null);
	}
}
