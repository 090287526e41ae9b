package mobile.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bean.Costanti;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity on a fresh home folder with the default settings, and reaches the page's plugins. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExplorerTestCase {

	/**
	 * A fresh temporary folder per test, deleted afterwards, so no test sees another's files.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected File home;
	protected MainActivity activity;

	@Before
	public void startApp() throws IOException {
		home = temp.newFolder("home");
		// Costanti holds static fields that outlive a test, so every setting and bin total is
		// reset before the activity reads them.
		Costanti.currentDirectory = home;
		Costanti.enbin = true;
		// 100 * 1024 * 1024 = 104857600 bytes, the value MainActivityTest expects stored as the
		// maxbinbytes setting.
		Costanti.maxbinbytes = 100 * 1024 * 1024;
		Costanti.maxbinfiles = 100;
		Costanti.totbinbytes = 0;
		Costanti.totbinfiles = 0;
		// setup() drives the activity through create, start and resume, so the page and its
		// plugins exist before any test body runs.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs an action the way the page's cordova.exec reaches it: by service name through the registry. */
	protected PluginResult call(String service, String action, Object... args) {
		// "test" is the callback id the plugin receives.
		return activity.appView.pluginManager.getPlugin(service).execute(action, new JSONArray(Arrays.asList(args)), "test");
	}

	protected JSONObject exec(String service, String action, Object... args) throws Exception {
		return new JSONObject(call(service, action, args).getMessage());
	}

	/** The last statement sent to the page, once the UI thread has run what was posted to it. */
	protected String lastJavascript() {
		// Runs the tasks posted to the main looper first; without this the last statement could be
		// an earlier one.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.appView).getLastEvaluatedJavascript();
	}

	protected static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected static int freePort() throws IOException {
		// Port 0 lets the system pick an unused port; the socket is closed again so the code under
		// test can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
