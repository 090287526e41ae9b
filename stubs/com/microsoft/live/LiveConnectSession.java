/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): the signed-in session that
 * LiveAuthClient.login hands out and LiveConnectClient is built from. It carries no token.
 */
package com.microsoft.live;

public class LiveConnectSession {

	LiveConnectSession() {
	}
}
