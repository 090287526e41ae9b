/*
 * Stand-in for Cordova 2.x's org.apache.cordova.api.PluginResult (not served by any registry): a
 * plugin's answer, handed to the page's success callback when OK and to its fail callback
 * otherwise.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		/**
		 * Cordova also has NO_RESULT and CLASS_NOT_FOUND_EXCEPTION; this stub lacks both.
		 */
		OK, ERROR, JSON_EXCEPTION, INVALID_ACTION
	}

	private final Status status;
	private final String message;

	public PluginResult(Status status) {
		this(status, status.name());
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.message = message.toString();
	}

	public Status getStatus() {
		return status;
	}

	/** The answer as JSON text: an object, or a quoted string. */
	public String getMessage() {
		return message;
	}

	public String toCallbackString(String callbackId) {
		return "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + (status == Status.OK) + "," + message + ");";
	}
}
