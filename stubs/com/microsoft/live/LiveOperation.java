/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): the answer to a drive call.
 * For an upload the result is null until the upload has completed.
 */
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {

	private volatile JSONObject result;

	LiveOperation(JSONObject result) {
		this.result = result;
	}

	void setResult(JSONObject result) {
		this.result = result;
	}

	public JSONObject getResult() {
		return result;
	}

	public String getRawResult() {
		JSONObject r = result;
		return r == null ? null : r.toString();
	}
}
