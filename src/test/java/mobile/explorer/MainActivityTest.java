/*
 * Checks what starting MainActivity leaves behind: settings rows built from the Costanti values
 * the base setup wrote, the index page loaded into the web view, and a banner added 20 s later.
 * Then it checks which options menu items onPrepareOptionsMenu leaves for the network and FTP
 * state, and the page statement each choice sends.
 */
package mobile.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.ViewGroup;

import bean.Costanti;

import com.google.ads.AdView;

import db.DbDao;

import ftpserver.FtpServerService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends ExplorerTestCase {

	@Test
	public void startCreatesSettingsLoadsThePageAndAddsTheBannerAfter20s() {
		DbDao dao = new DbDao();
		assertEquals(home.getAbsolutePath(), dao.getSettingValue("homedir"));
		assertEquals("true", dao.getSettingValue("enbin"));
		// 104857600 is the 100 * 1024 * 1024 bytes startApp put in Costanti.maxbinbytes.
		assertEquals("104857600", dao.getSettingValue("maxbinbytes"));
		assertEquals("100", dao.getSettingValue("maxbinfiles"));
		assertEquals(home, Costanti.currentDirectory);

		String url = shadowOf(activity.appView).getLastLoadedUrl();
		System.out.println("Loaded " + url);
		assertEquals("file:///android_asset/www/index.html", url);
		ViewGroup root = (ViewGroup) activity.appView.getParent();
		// The web view sits inside a root layout that is the content view's first child; the
		// banner is added to that root later.
		assertSame(root, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		// Idling 19 s runs only the delayed tasks due by then, so the root still holds just the
		// web view; one more second reaches 20 s and the banner appears.
		ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
		assertEquals(1, root.getChildCount());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2, root.getChildCount());
		assertTrue(root.getChildAt(1) instanceof AdView);
	}

	@Test
	public void menuShowsWhatTheNetworkAllowsAndEachChoiceCallsThePage() throws Exception {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Six items are created, though the listings below show at most five once
		// onPrepareOptionsMenu has run.
		assertEquals(6, menu.size());

		activity.onPrepareOptionsMenu(menu);
		assertEquals("[Network, Cloud, Settings, Info, Close]", titles(menu));
		// With no active network Network and Cloud are no longer offered.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("[Settings, Info, Close]", titles(menu));

		// The FTP server is started so that choosing Settings can be seen to stop it.
		call("NetworkPlugin", "openServerFtp", String.valueOf(freePort()), "", "");
		assertTrue(FtpServerService.getInstance().isServiceFTPActive());
		// The quote and backslash check escaping: in the page statement ' becomes \' and \ becomes
		// \\.
		Costanti.currentDirectory = new File(home, "it's \\ here");
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
		assertFalse(FtpServerService.getInstance().isServiceFTPActive());
		assertEquals("settings('" + home.getAbsolutePath() + "/it\\'s \\\\ here','true','104857600','100')", lastJavascript());

		activity.onPrepareOptionsMenu(menu);
		System.out.println("Menu " + titles(menu));
		assertEquals("[Explorer, Settings, Info, Close]", titles(menu));
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_explorer));
		assertEquals("explorer()", lastJavascript());
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_info));
		assertEquals("info('" + Costanti.versionApp + "','" + Costanti.versionDate + "')", lastJavascript());
		// Network and Cloud are added to the menu here because onPrepareOptionsMenu no longer
		// offers them without a network.
		activity.onOptionsItemSelected(menu.add(0, R.id.menu_network, 0, R.string.menu_network));
		assertEquals("network()", lastJavascript());
		activity.onOptionsItemSelected(menu.add(0, R.id.menu_cloud, 0, R.string.menu_cloud));
		assertEquals("cloudStorage()", lastJavascript());
	}

	private static String titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		}
		return titles.toString();
	}
}
