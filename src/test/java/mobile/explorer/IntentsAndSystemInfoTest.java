/*
 * Calls FileExplorerPlugin's openFile and email actions and reads the intents Robolectric records
 * as started, then checks SystemInfoPlugin's answers against Costanti, the home folder and a file
 * on disk. The banner test goes through the plugin manager the way the page does and waits for the
 * callback statement to reach the web view.
 */
package mobile.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import bean.Costanti;

import com.google.ads.AdView;

import java.io.File;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

/** Opening or e-mailing a file, and the system info. */
public class IntentsAndSystemInfoTest extends ExplorerTestCase {

	private static final String F = "FileExplorerPlugin";
	private static final String S = "SystemInfoPlugin";

	@Test
	public void openViewsByMimeTypeEditsWithoutExtensionAndEmailSendsTheFile() throws Exception {
		File text = write(new File(home, "x.txt"), "x");
		// x.txt has a known extension, so openFile starts ACTION_VIEW with the type text/plain and
		// the file's URI.
		call(F, "openFile", text.getPath());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(Uri.fromFile(text), view.getData());

		File plain = write(new File(home, "README"), "r");
		// README has no extension, and openFile starts ACTION_EDIT instead of a typed view.
		call(F, "openFile", plain.getPath());
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(Uri.fromFile(plain), edit.getData());
		// With checkActivities(true) Robolectric throws ActivityNotFoundException when nothing
		// resolves the intent, and openFile then answers JSON_EXCEPTION; it is switched off again
		// so the email intent below is recorded.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertEquals(PluginResult.Status.JSON_EXCEPTION, call(F, "openFile", text.getPath()).getStatus());
		shadowOf(activity.getApplication()).checkActivities(false);

		exec(F, "email", text.getPath());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// email wraps ACTION_SEND in a chooser, so the send intent is read from the chooser's
		// EXTRA_INTENT; its subject is "file " plus the file name.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(text), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("file x.txt", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void systemInfoAnswersVersionDateLanguageAndAssetFiles() throws Exception {
		JSONObject version = exec(S, "getVersion");
		assertEquals(Costanti.version, version.getString("version"));
		assertEquals(Costanti.dateRelease, version.getString("date"));
		assertEquals(Costanti.locale.toString(), version.getString("language"));
		assertEquals(home.getAbsolutePath(), version.getString("homeDir"));
		assertTrue(version.getBoolean("enableBin"));
		// optString gives "" when ip is absent, and the pattern accepts either that or a dotted
		// four-number address.
		assertTrue(version.optString("ip").matches("(\\d+\\.\\d+\\.\\d+\\.\\d+)?"));

		assertEquals(Costanti.dateRelease, exec(S, "getDateRelease").getString("date"));
		assertEquals(Costanti.locale.toString(), exec(S, "getLanguage").getString("language"));
		// The expected text is read from stubs/assets/www/cordova.js relative to the working
		// directory; a name with no file answers an empty data string.
		assertEquals(read(new File("stubs/assets/www/cordova.js")), exec(S, "getPropertyFile", "cordova.js").getString("data"));
		assertEquals("", exec(S, "getPropertyFile", "missing.js").getString("data"));
		// An action name the plugin does not know gives INVALID_ACTION.
		assertEquals(PluginResult.Status.INVALID_ACTION, call(S, "getVersions").getStatus());
	}

	@Test
	public void startAdvFromThePageAddsTheBanner() throws Exception {
		ViewGroup root = (ViewGroup) activity.appView.getParent();
		// The answer reaches the page later, so the loop polls up to 250 times every 20 ms, about
		// 5 s, until a statement for callback id "adv" appears.
		activity.appView.pluginManager.exec(S, "startAdv", "[]", "adv");
		String js = "";
		for (int i = 0; i < 250 && !js.contains("\"adv\""); i++) {
			Thread.sleep(20);
			js = String.valueOf(lastJavascript());
		}
		assertEquals("cordova.callbackFromNative(\"adv\",true,{\"retval\":\"0\"});", js);
		// The banner joins the web view's root layout as a second child.
		assertEquals(2, root.getChildCount());
		assertTrue(root.getChildAt(1) instanceof AdView);
	}
}
