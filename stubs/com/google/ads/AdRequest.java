/* Stand-in for the old AdMob SDK's AdRequest (an ad service, not served by any registry). */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR
	}
}
