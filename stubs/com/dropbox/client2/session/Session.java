/*
 * Stand-in for the Dropbox SDK v1 (not served by any registry): a session holds the app keys, the
 * access type and, once linked, the access token pair. Both access types use the same local
 * folder (see DropboxAPI).
 */
package com.dropbox.client2.session;

public abstract class Session {

	public enum AccessType {
		DROPBOX, APP_FOLDER
	}

	private final AppKeyPair appKeyPair;
	private final AccessType accessType;
	private AccessTokenPair accessTokenPair;

	protected Session(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
		if (appKeyPair == null || accessType == null) {
			throw new IllegalArgumentException("app key pair and access type are required");
		}
		this.appKeyPair = appKeyPair;
		this.accessType = accessType;
		this.accessTokenPair = accessTokenPair;
	}

	/** Linked means a token pair is held; DropboxAPI refuses to work otherwise. */
	public synchronized boolean isLinked() {
		return accessTokenPair != null;
	}

	public synchronized AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	protected synchronized void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public synchronized void unlink() {
		accessTokenPair = null;
	}
}
