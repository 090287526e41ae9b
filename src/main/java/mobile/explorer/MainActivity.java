/*
 * Hosts the app's Cordova web page and drives it from native code. On first start it reads
 * settings from the database into Costanti, loads index.html and schedules an ad banner twenty
 * seconds later. Each menu choice stops any running FTP server and closes the current network
 * connection, then calls a JavaScript function to switch the page's screen. The static instance
 * lets other classes push JavaScript into the page, and escapeJavascript keeps text inside those
 * string literals.
 */
package mobile.explorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import bean.Costanti;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import db.DbDao;
import db.DbHelper;

import ftpserver.FtpServerService;

import java.io.File;

import networkclient.Connection;
import networkclient.ConnectionFactoryImpl;

import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap implements AdListener {

	@SuppressWarnings("unused")
	private AdView adView;
	private static final String AdMob_Ad_Unit = "YOUR_ADMOB_AD_UNIT_ID";
	private static MainActivity instance = null;
	/**
	 * Stays 0 until the first onPause or onStop sets it to 1, so onStart loads settings and the
	 * page only once per activity object.
	 */
	private int state = 0;
	// 0 explorer, 1 network, 2 cloud storage, 3 settings, 4 info
	private int menuSelected = 0;

	public MainActivity() {
		super();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static MainActivity getInstance() {
		return instance;
	}

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setBooleanProperty("showTitle", true);
		super.setTitle(Costanti.title);

		super.onCreate(savedInstanceState);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		int version = Integer.parseInt(Build.VERSION.SDK);

		// From API 11 through 15 the window gets hardware acceleration and an action bar;
		// requestFeature is only accepted before the window's content view is set, so it is issued
		// ahead of init().
		if (version == Build.VERSION_CODES.HONEYCOMB || version == Build.VERSION_CODES.HONEYCOMB_MR1 || version == Build.VERSION_CODES.HONEYCOMB_MR2
				|| version == Build.VERSION_CODES.ICE_CREAM_SANDWICH || version == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR);
			super.init();
		}

		if (version >= Build.VERSION_CODES.GINGERBREAD) {
			// permitAll lifts StrictMode's checks for this thread, so disk and network calls made
			// on it are not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Dao
		new DbHelper(this);

		// Set last, so getInstance returns this activity only after the setup above has completed.
		instance = this;

	}

	/**
	 * Adds a banner view to Cordova's root layout and requests an ad; any failure is only printed,
	 * leaving the page without a banner.
	 */
	public void doAdMob() {
		try {

			adView = new AdView(this, AdSize.BANNER, AdMob_Ad_Unit);
			
			adView.setBackgroundColor(android.graphics.Color.WHITE);
			
			// Add the adView to it
			LinearLayout layout = super.root;
			layout.addView(adView);
			// initiate a generic request to load it with an ad
			AdRequest request = new AdRequest();

			adView.loadAd(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so its items follow the current screen and
		// network state.
		menu.clear();

		// The explorer item is left out while the explorer is the screen shown.
		if (menuSelected != 0) {
			menu.add(0, R.id.menu_explorer, 0, R.string.menu_explorer);
		}

		if (isNetworkAvailable()) {
			menu.add(1, R.id.menu_network, 1, R.string.menu_network);
			menu.add(2, R.id.menu_cloud, 2, R.string.menu_cloud);
		}
		menu.add(3, R.id.menu_settings, 3, R.string.menu_settings);
		menu.add(4, R.id.menu_info, 4, R.string.menu_info);
		menu.add(5, R.id.menu_close, 5, R.string.menu_close);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		// Every menu choice, even Close, first stops the FTP server and disconnects the active
		// connection; stopService blocks this thread for two seconds.
		if (FtpServerService.getInstance().isServiceFTPActive()) {
			FtpServerService.getInstance().stopService();
		}
		Connection con = ConnectionFactoryImpl.getInstance().getCurrentConnection();
		if (con != null) {
			if (con.isConnectionActive()) {
				con.disconnect();
			}
		}

		System.out.println("Menu selected (" + item.getItemId() + ")");

		switch (item.getItemId()) {
		case R.id.menu_explorer:
			menuSelected = 0;
			appView.sendJavascript("explorer()");
			break;
		case R.id.menu_settings:
			menuSelected = 3;
			// Only the home path is escaped; the bin flag and limits are a boolean and numbers, so
			// their text has no quote or backslash.
			String home = escapeJavascript(Costanti.currentDirectory.getAbsolutePath());
			appView.sendJavascript("settings('" + home + "','" + Costanti.enbin + "','" + Costanti.maxbinbytes + "','" + Costanti.maxbinfiles
					+ "')");
			break;
		case R.id.menu_info:
			menuSelected = 4;
			appView.sendJavascript("info('" + Costanti.versionApp + "','" + Costanti.versionDate + "')");
			break;
		case R.id.menu_network:
			menuSelected = 1;
			appView.sendJavascript("network()");
			break;
		case R.id.menu_cloud:
			menuSelected = 2;
			appView.sendJavascript("cloudStorage()");
			break;
		case R.id.menu_close:
			// Ends the whole process with status -1 rather than finishing the activity.
			System.exit(-1);
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}

		return retval;
	}

	@Override
	protected void onResume() {
		super.onResume();
		sendJavascript("onResume()");

	}

	/**
	 * Synchronized so concurrent callers send their lines one at a time; it needs onCreate to have
	 * set the instance.
	 */
	public synchronized static void setLog(String log) {
		String escaped = escapeJavascript(log);
		MainActivity.getInstance().sendJavascript("addServerFtpLog('" + escaped + "')");
	}

	// escape the text so it stays inside a JavaScript string literal
	private static String escapeJavascript(String text) {
		// Backslashes are doubled first so the ones added for quotes and line breaks are not
		// doubled again; e.g. it's becomes it\'s, and null becomes the text null.
		return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	@Override
	public void onPresentScreen(Ad ad) {
		System.out.println("onPresentScreen");
	}

	@Override
	public void onDismissScreen(Ad ad) {
		System.out.println("onDismissScreen");
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		System.err.println("onFailedToReceiveAd (" + errorCode + ")");
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		System.out.println("onLeaveApplication");
	}

	@Override
	public void onReceiveAd(Ad ad) {
		System.out.println("onReceiveAd");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks the activity as already started so a later onStart skips reloading.
		state = 1;
		System.out.println("onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		state = 1;
		System.out.println("onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy");
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("onStart");
		File dest = null;

		// Any failure reading or parsing a setting is printed and skips loading the page and the
		// ad for this start.
		if (state == 0) {
			try {
				DbDao dao = new DbDao();
				String homedir = dao.getSettingValue("homedir");
				dest = new File(homedir);
				Costanti.currentDirectory = dest;
				Costanti.enbin = Boolean.valueOf(dao.getSettingValue("enbin"));
				// Long.parseLong and Integer.parseInt throw if the stored value is missing or not
				// a number, which lands in the catch below.
				Costanti.maxbinbytes = Long.parseLong(dao.getSettingValue("maxbinbytes"));
				Costanti.maxbinfiles = Integer.parseInt(dao.getSettingValue("maxbinfiles"));
				if (Costanti.enbin) {
					long totfile = dao.countFileBin();
					long totbytes = dao.totBytesFilesBin();
					Costanti.totbinfiles = (int)totfile;
					Costanti.totbinbytes = totbytes;
				}

				System.out.println("app new start");
				super.loadUrl("file:///android_asset/www/index.html");

				// The Handler posts to the thread running onStart, so doAdMob runs there twenty
				// seconds after the page starts loading.
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doAdMob();
					}
				}, 20000);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("app resumed");
		}
	}

	@Override
	public void setTheme(int resid) {
		// From API 11 on, the requested theme is replaced by Holo.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			super.setTheme(android.R.style.Theme_Holo);
		} else {
			super.setTheme(resid);
		}
	}

}
