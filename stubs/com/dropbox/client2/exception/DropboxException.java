/*
 * Stand-in for the Dropbox SDK v1 (not served by any registry): the checked exception every
 * DropboxAPI call throws for a missing path or a failed operation.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
