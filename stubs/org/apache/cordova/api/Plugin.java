/*
 * Stand-in for Cordova 2.x's org.apache.cordova.api.Plugin (not served by any registry): the base
 * of the project's plugins, created by PluginManager from res/xml/config.xml.
 */
package org.apache.cordova.api;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;

public abstract class Plugin {

	protected DroidGap ctx;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void setContext(DroidGap ctx) {
		this.ctx = ctx;
	}

	public void sendJavascript(String statement) {
		ctx.sendJavascript(statement);
	}
}
