/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): the sign-in outcome. The
 * stand-in's login always answers CONNECTED.
 */
package com.microsoft.live;

public enum LiveStatus {
	/**
	 * Only CONNECTED exists here; the Live SDK's LiveStatus also has NOT_CONNECTED and UNKNOWN.
	 */
	CONNECTED
}
