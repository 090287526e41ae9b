/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): a failed drive call, such as
 * an unknown id or a name already taken.
 */
package com.microsoft.live;

public class LiveOperationException extends Exception {

	public LiveOperationException(String message) {
		super(message);
	}

	public LiveOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
