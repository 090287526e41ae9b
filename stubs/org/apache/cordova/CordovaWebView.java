/*
 * Stand-in for Cordova 2.x's CordovaWebView (not served by any registry): the page's web view,
 * holding the plugin registry that the page reaches as "_cordovaNative".
 */
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

	public final PluginManager pluginManager;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public CordovaWebView(DroidGap ctx) {
		super(ctx);
		this.pluginManager = new PluginManager(ctx);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(pluginManager, "_cordovaNative");
	}

	/** Queues the statement for the UI thread, so statements reach the page in the order they were sent. */
	public void sendJavascript(final String statement) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(statement, null);
			}
		});
	}
}
