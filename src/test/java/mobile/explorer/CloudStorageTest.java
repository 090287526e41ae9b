/*
 * Exercises NetworkPlugin's Dropbox, SkyDrive and SugarSync actions end to end. Before each test
 * two system properties point the Dropbox and SkyDrive accounts at fresh temporary folders, and
 * the Costanti token fields are cleared, so every test starts signed out. Actions run through
 * exec, which yields a JSON answer, or through call, which yields a PluginResult. Each test checks
 * both the answer and the files on disk. Listings arrive as file0, file1, ... objects, which the
 * helpers at the end read into lists by index.
 */
package mobile.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bean.Costanti;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Dropbox, SkyDrive and SugarSync through NetworkPlugin, on the stand-ins' local folders. */
public class CloudStorageTest extends ExplorerTestCase {

	private static final String NET = "NetworkPlugin";
	private File dropbox;
	private File drive;

	@Before
	public void pointTheCloudsAtTempFolders() throws IOException {
		dropbox = temp.newFolder("dropbox");
		drive = temp.newFolder("skydrive");
		System.setProperty("dropbox.stub.root", dropbox.getPath());
		System.setProperty("skydrive.stub.root", drive.getPath());
		// The Costanti fields are static and outlive a test, so without this reset a test that
		// signs in would leave the next one connected.
		Costanti.tokensKey = null;
		Costanti.tokensSecret = null;
		Costanti.dropBoxAuthenticated = false;
	}

	@After
	public void clearTheClouds() {
		// System properties are JVM-wide, so they are cleared and later tests cannot see these
		// folders.
		System.clearProperty("dropbox.stub.root");
		System.clearProperty("skydrive.stub.root");
	}

	@Test
	public void dropboxSignsInListsTransfersChangesReconnectsAndDisconnects() throws Exception {
		// With no tokens, connectDropBox answers not connected; finishAuthDropBox then fills both
		// tokens and sets the authenticated flag.
		assertFalse(exec(NET, "connectDropBox").getBoolean("clientConnected"));
		assertEquals(Status.OK, call(NET, "finishAuthDropBox").getStatus());
		assertNotNull(Costanti.tokensKey);
		assertNotNull(Costanti.tokensSecret);
		assertTrue(Costanti.dropBoxAuthenticated);

		write(new File(dropbox, "b.txt"), "bb");
		write(new File(dropbox, "A.txt"), "a");
		new File(dropbox, "Zdir").mkdir();
		new File(dropbox, "adir").mkdir();
		JSONObject answer = exec(NET, "getDirContent", "idmain", "/", "/");
		assertTrue(answer.getBoolean("clientConnected"));
		JSONObject files = answer.getJSONObject("ftpFiles");
		// The order shows folders first, then files, each group compared without case: adir before
		// Zdir, and A.txt before b.txt.
		assertEquals("[adir, Zdir, A.txt, b.txt]", names(files));
		// file3 is b.txt; its id is its path from the root, and fileLenght holds its byte count as
		// a string, 2 for "bb".
		assertEquals("/b.txt", files.getJSONObject("file3").getString("id"));
		assertEquals("2", files.getJSONObject("file3").getString("fileLenght"));
		assertEquals("folder", files.getJSONObject("file0").getString("fileType"));

		// This is 20,000 characters; the check below expects the last script sent to be the final
		// progress update at 100 %.
		String text = "0123456789".repeat(2000);
		File local = write(new File(home, "up.txt"), text);
		// A retval of "0" means success and "1" means failure, as the refused cases in later tests
		// show.
		assertEquals("0", exec(NET, "upload", local.getPath(), "/", "/").getString("retval"));
		assertEquals(text, read(new File(dropbox, "up.txt")));
		assertEquals("progressBar('100 %')", lastJavascript());
		File into = temp.newFolder("down");
		assertEquals("0", exec(NET, "download", into.getPath(), "/up.txt", "/up.txt").getString("retval"));
		assertEquals(text, read(new File(into, "up.txt")));

		assertEquals("0", exec(NET, "newFileFolder", "/adir", "new", "/adir").getString("retval"));
		assertTrue(new File(dropbox, "adir/new").isDirectory());
		// Arguments are the parent folder, the old name, the new name and the id, which for
		// Dropbox is the path.
		assertEquals("0", exec(NET, "rename", "/", "b.txt", "c.txt", "/b.txt").getString("retval"));
		assertEquals("bb", read(new File(dropbox, "c.txt")));
		assertFalse(new File(dropbox, "b.txt").exists());
		assertEquals("0", exec(NET, "eraseFileFolder", "/adir").getString("retval"));
		assertFalse(new File(dropbox, "adir").exists());

		// The stored tokens now make connectDropBox answer connected, and disconnect clears the
		// authenticated flag.
		assertTrue(exec(NET, "connectDropBox").getBoolean("clientConnected"));
		assertFalse(exec(NET, "disconnect").getBoolean("clientConnected"));
		assertFalse(Costanti.dropBoxAuthenticated);
	}

	@Test
	public void dropboxStrayFinishAnswersErrorAndAListingWithoutSessionClearsTheTokens() throws Exception {
		// Preset tokens make connectDropBox connect at once, so a finishAuthDropBox with no
		// sign-in pending answers ERROR and keeps the key.
		Costanti.tokensKey = "key";
		Costanti.tokensSecret = "secret";
		assertTrue(exec(NET, "connectDropBox").getBoolean("clientConnected"));
		assertEquals(Status.ERROR, call(NET, "finishAuthDropBox").getStatus());
		assertEquals("key", Costanti.tokensKey);
		assertTrue(Costanti.dropBoxAuthenticated);

		assertFalse(exec(NET, "disconnect").getBoolean("clientConnected"));
		// After disconnect, a listing answers not connected and clears both tokens, so the upload
		// below fails with retval 1 and nothing reaches the folder.
		JSONObject answer = exec(NET, "getDirContent", "idmain", "/", "/");
		assertFalse(answer.getBoolean("clientConnected"));
		assertNull(Costanti.tokensKey);
		assertNull(Costanti.tokensSecret);
		File local = write(new File(home, "up.txt"), "x");
		answer = exec(NET, "upload", local.getPath(), "/", "/");
		assertFalse(answer.getBoolean("clientConnected"));
		assertEquals("1", answer.getString("retval"));
		assertFalse(new File(dropbox, "up.txt").exists());
		assertFalse(exec(NET, "connectDropBox").getBoolean("clientConnected"));
	}

	@Test
	public void dropboxRefusedChangesAnswerOneAndLeaveTheAccountAsItWas() throws Exception {
		Costanti.tokensKey = "key";
		Costanti.tokensSecret = "secret";
		exec(NET, "connectDropBox");
		write(new File(dropbox, "a.txt"), "a");
		write(new File(dropbox, "b.txt"), "b");
		// Renaming onto an existing name is refused, and both files keep their contents.
		assertEquals("1", exec(NET, "rename", "/", "a.txt", "b.txt", "/a.txt").getString("retval"));
		assertEquals("a", read(new File(dropbox, "a.txt")));
		assertEquals("b", read(new File(dropbox, "b.txt")));
		// Creating a name that already exists is refused; the next call, with only two arguments,
		// is refused too and creates nothing.
		assertEquals("1", exec(NET, "newFileFolder", "/", "a.txt", "/").getString("retval"));
		assertEquals("1", exec(NET, "newFileFolder", "/", "new").getString("retval"));
		assertFalse(new File(dropbox, "new").exists());
		assertEquals("1", exec(NET, "eraseFileFolder", "/gone").getString("retval"));
	}

	@Test
	public void skyDriveConnectsOffTheMainThreadThenWorksByItemId() throws Exception {
		connectSkyDrive();
		write(new File(drive, "docs/b.txt"), "bb");
		write(new File(drive, "a.txt"), "a");
		new File(drive, "Pics").mkdir();
		// SkyDrive works by item id: "idmain" lists the root, and ids taken from listings through
		// idOf go where Dropbox takes paths.
		JSONObject root = exec(NET, "getDirContent", "idmain", "/", "/").getJSONObject("ftpFiles");
		assertEquals("[docs, Pics, a.txt]", names(root));
		String docs = idOf(root, "docs");
		JSONObject inDocs = exec(NET, "getDirContent", docs, "/docs", docs).getJSONObject("ftpFiles");
		// A folder's listing repeats that folder's id at the top level of ftpFiles.
		assertEquals(docs, inDocs.getString("id"));
		assertEquals("[b.txt]", names(inDocs));
		assertEquals("/docs/b.txt", inDocs.getJSONObject("file0").getString("fileNameAbsolute"));
		assertEquals("2", inDocs.getJSONObject("file0").getString("fileLenght"));

		File local = write(new File(home, "up.txt"), "uploaded");
		assertEquals("0", exec(NET, "upload", local.getPath(), "/", "/").getString("retval"));
		assertEquals("uploaded", read(new File(drive, "up.txt")));
		assertEquals("progressBar('100 %')", lastJavascript());
		assertEquals("0", exec(NET, "upload", local.getPath(), "/docs", docs).getString("retval"));
		assertEquals("uploaded", read(new File(drive, "docs/up.txt")));

		String up = idOf(exec(NET, "getDirContent", "idmain", "/", "/").getJSONObject("ftpFiles"), "up.txt");
		File into = temp.newFolder("down");
		assertEquals("0", exec(NET, "download", into.getPath(), "/up.txt", up).getString("retval"));
		assertEquals("uploaded", read(new File(into, "up.txt")));

		assertEquals("0", exec(NET, "newFileFolder", "/", "New", "/").getString("retval"));
		assertTrue(new File(drive, "New").isDirectory());
		assertEquals("0", exec(NET, "newFileFolder", "/docs", "Sub", docs).getString("retval"));
		assertTrue(new File(drive, "docs/Sub").isDirectory());
		assertEquals("0", exec(NET, "rename", "/", "up.txt", "moved.txt", up).getString("retval"));
		assertEquals("uploaded", read(new File(drive, "moved.txt")));
		assertFalse(new File(drive, "up.txt").exists());
		assertEquals("0", exec(NET, "eraseFileFolder", docs).getString("retval"));
		assertFalse(new File(drive, "docs").exists());
	}

	@Test
	public void skyDriveRefusedChangesAndTransfersAnswerOneAndDisconnectEndsTheSession() throws Exception {
		connectSkyDrive();
		write(new File(drive, "a.txt"), "a");
		write(new File(drive, "b.txt"), "b");
		JSONObject root = exec(NET, "getDirContent", "idmain", "/", "/").getJSONObject("ftpFiles");
		assertEquals("1", exec(NET, "rename", "/", "a.txt", "b.txt", idOf(root, "a.txt")).getString("retval"));
		assertEquals("a", read(new File(drive, "a.txt")));
		assertEquals("b", read(new File(drive, "b.txt")));
		assertEquals("1", exec(NET, "eraseFileFolder", "file.gone").getString("retval"));
		// A folder named f.txt blocks the upload of the file f.txt, so the answer is 1;
		// "folder.gone" and "file.gone" name items that do not exist.
		new File(drive, "f.txt").mkdir();
		File local = write(new File(home, "f.txt"), "f");
		assertEquals("1", exec(NET, "upload", local.getPath(), "/", "/").getString("retval"));
		assertEquals("1", exec(NET, "upload", local.getPath(), "/gone", "folder.gone").getString("retval"));
		assertEquals("1", exec(NET, "download", temp.getRoot().getPath(), "/gone.txt", "file.gone").getString("retval"));

		assertFalse(exec(NET, "disconnect").getBoolean("clientConnected"));
		JSONObject answer = exec(NET, "getDirContent", "idmain", "/", "/");
		assertFalse(answer.getBoolean("clientConnected"));
		// After disconnect, the answer carries no ftpFiles at all.
		assertFalse(answer.has("ftpFiles"));
	}

	@Test
	public void sugarSyncAnswersOk() {
		assertEquals(Status.OK, call(NET, "connectSugarSync").getStatus());
	}

	/** connectSkyDrive loops on its thread's Looper for ever, so it runs on its own thread, as on Cordova's. */
	private void connectSkyDrive() throws InterruptedException {
		Thread connect = new Thread(() -> call(NET, "connectSkyDrive"));
		// Being a daemon thread, it cannot keep the JVM alive once the tests end.
		connect.setDaemon(true);
		connect.start();
		// The test polls every 20 ms, for up to 10 s, until skydriveNetOK() is the last script
		// sent, which marks the connection as done.
		long end = System.currentTimeMillis() + 10000;
		while (!"skydriveNetOK()".equals(lastJavascript()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("skydriveNetOK()", lastJavascript());
	}

	private static List<String> list(JSONObject files, String key) throws Exception {
		List<String> values = new ArrayList<String>();
		// Entries are read from file0 upward until the first missing index, so they keep listing
		// order, and a gap would end the list early.
		for (int i = 0; files.has("file" + i); i++) {
			values.add(files.getJSONObject("file" + i).getString(key));
		}
		return values;
	}

	private static String names(JSONObject files) throws Exception {
		return list(files, "fileName").toString();
	}

	private static String idOf(JSONObject files, String name) throws Exception {
		// The name list and the id list are paired by index; for a name that is absent, indexOf
		// gives -1 and get throws IndexOutOfBoundsException.
		return list(files, "id").get(list(files, "fileName").indexOf(name));
	}
}
