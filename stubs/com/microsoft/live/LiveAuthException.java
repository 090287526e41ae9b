/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): a failed sign-in, passed to
 * LiveAuthListener.onAuthError.
 */
package com.microsoft.live;

public class LiveAuthException extends Exception {

	public LiveAuthException(String message) {
		super(message);
	}
}
