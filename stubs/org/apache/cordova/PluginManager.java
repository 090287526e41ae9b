/*
 * Stand-in for Cordova 2.x's PluginManager (not served by any registry): the plugins that
 * res/xml/config.xml names, one instance per service, each action run off the UI thread with its
 * result handed back to the page's callbacks.
 */
package org.apache.cordova;

import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class PluginManager {

	private final DroidGap ctx;
	private final HashMap<String, String> classes = new HashMap<String, String>();
	private final HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
	private final ExecutorService threads = Executors.newCachedThreadPool();

	PluginManager(DroidGap ctx) {
		this.ctx = ctx;
		int id = ctx.getResources().getIdentifier("config", "xml", ctx.getPackageName());
		XmlResourceParser xml = ctx.getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
					classes.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("res/xml/config.xml can't be read", e);
		} finally {
			xml.close();
		}
	}

	/** The plugin registered under the service name, created on first use; null when none is. */
	public synchronized Plugin getPlugin(String service) {
		Plugin plugin = plugins.get(service);
		if (plugin == null && classes.containsKey(service)) {
			try {
				plugin = (Plugin) Class.forName(classes.get(service)).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("plugin " + classes.get(service) + " can't be created", e);
			}
			plugin.setContext(ctx);
			plugins.put(service, plugin);
		}
		return plugin;
	}

	/** Called by the page's cordova.exec. */
	@JavascriptInterface
	public void exec(final String service, final String action, final String args, final String callbackId) {
		// Every action goes to the pool here, whereas Cordova 2.x runs an action directly when its
		// plugin's isSynch says so.
		threads.execute(new Runnable() {
			@Override
			public void run() {
				PluginResult result;
				Plugin plugin = getPlugin(service);
				try {
					// An unregistered service gets INVALID_ACTION here, unlike Cordova, which
					// answers CLASS_NOT_FOUND_EXCEPTION.
					result = (plugin == null) ? new PluginResult(PluginResult.Status.INVALID_ACTION) : plugin.execute(action, new JSONArray(args), callbackId);
				} catch (JSONException e) {
					result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
				}
				if (result != null) {
					ctx.sendJavascript(result.toCallbackString(callbackId));
				}
			}
		});
	}
}
