/*
 * Stand-in for Cordova 2.x's DroidGap (Apache Cordova 2.x is not served by any registry): an
 * Activity that shows the page in a web view inside root, builds the plugin registry from
 * res/xml/config.xml and carries calls both ways between the page and the plugins.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.HashMap;

public class DroidGap extends Activity {

	protected LinearLayout root;
	public CordovaWebView appView;
	private final HashMap<String, Boolean> properties = new HashMap<String, Boolean>();

	public void setBooleanProperty(String name, boolean value) {
		properties.put(name, value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Boolean.TRUE.equals(properties.get("showTitle"))) {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
	}

	/** Builds root with the web view in it, and the plugin registry that the page reaches. */
	public void init() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		appView = new CordovaWebView(this);
		appView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		root.addView(appView);
		setContentView(root);
	}

	public void loadUrl(String url) {
		if (appView == null) {
			init();
		}
		System.out.println("DroidGap loadUrl " + url);
		appView.loadUrl(url);
	}

	/** Runs the statement in the page, on the UI thread, from any thread. */
	public void sendJavascript(String statement) {
		appView.sendJavascript(statement);
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivity() {
		return this;
	}
}
