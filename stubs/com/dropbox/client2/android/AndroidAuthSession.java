/*
 * Stand-in for the Dropbox SDK v1 (not served by any registry): the Android session with its
 * sign-in flow. startAuthentication stands for the user approving the app, so
 * authenticationSuccessful() is then true and finishAuthentication() links the session with a
 * fresh random token pair. A session built with a stored pair is linked from the start.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.security.SecureRandom;

public class AndroidAuthSession extends Session {

	private static final SecureRandom RANDOM = new SecureRandom();
	private boolean approved = false;

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType accessType) {
		super(appKeyPair, accessType, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType accessType, AccessTokenPair accessTokenPair) {
		super(appKeyPair, accessType, accessTokenPair);
	}

	/** The context is not used: there is no browser or app to hand off to. */
	public synchronized void startAuthentication(Context context) {
		approved = true;
	}

	public synchronized boolean authenticationSuccessful() {
		return approved;
	}

	public synchronized void finishAuthentication() throws IllegalStateException {
		if (!approved) {
			throw new IllegalStateException("no authentication was started");
		}
		approved = false;
		setAccessTokenPair(new AccessTokenPair(randomToken(), randomToken()));
	}

	@Override
	public synchronized void unlink() {
		approved = false;
		super.unlink();
	}

	private static String randomToken() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(Character.forDigit(RANDOM.nextInt(36), 36));
		}
		return sb.toString();
	}
}
