/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): told how a login ended.
 */
package com.microsoft.live;

public interface LiveAuthListener {

	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
