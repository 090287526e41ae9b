/*
 * Stand-in for the Dropbox SDK v1 (not served by any registry): thrown when a call is made on a
 * session that is not linked (no token pair, or after unlink()).
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

	public DropboxUnlinkedException(String message) {
		super(message);
	}
}
