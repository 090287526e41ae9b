/*
 * Drives NetworkPlugin as an FTP client against the app's own server, opened for jane/secret and
 * serving home, and as an SFTP client against an embedded Apache MINA SSHD server whose root is a
 * temp folder. browseAndTransfer runs one sequence of remote actions for both and checks each
 * result on disk. Listings arrive as JSON objects keyed file0, file1 and so on, read by names. The
 * teardown disconnects the client, closes the FTP server and stops sshd when a test started it.
 */
package mobile.explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The FTP client against the project's own server, the SFTP client against MINA SSHD. */
public class NetworkClientTest extends ExplorerTestCase {

	private static final String NET = "NetworkPlugin";
	private SshServer sshd;

	@After
	public void stop() throws Exception {
		// These run whether or not a test connected or opened a server; sshd is set only by SFTP
		// tests.
		call(NET, "disconnect");
		call(NET, "closeServerFtp");
		if (sshd != null) {
			sshd.stop(true);
		}
	}

	private String startFtp() throws Exception {
		String port = String.valueOf(freePort());
		assertTrue(exec(NET, "openServerFtp", port, "jane", "secret").getBoolean("serverFtpActive"));
		return port;
	}

	private String startSftp(File root) throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(freePort());
		// The host key is generated into a file under temp's root, so each test's server gets its
		// own key.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(temp.getRoot(), "hostkey").toPath()));
		// Only jane/secret is accepted, the same pair the FTP server is opened with.
		sshd.setPasswordAuthenticator((user, password, session) -> "jane".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// VirtualFileSystemFactory shows root to the client as "/", so the remote paths below map
		// into that folder.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		return String.valueOf(sshd.getPort());
	}

	/** The names of a listing's file0, file1, ... entries, in order. */
	private static String names(JSONObject listing) throws Exception {
		List<String> names = new ArrayList<String>();
		// Reading stops at the first missing index, so a gap in the numbering would end the list
		// early.
		for (int i = 0; listing.has("file" + i); i++) {
			names.add(listing.getJSONObject("file" + i).getString("fileName"));
		}
		return names.toString();
	}

	/** Every statement waiting for the page, run one by one. */
	private List<String> pageStatements() {
		List<String> statements = new ArrayList<String>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// lastJavascript would give only the final statement; running the posted tasks one at a
		// time keeps the progress statements later ones overwrite.
		while (!looper.isIdle()) {
			looper.runOneTask();
			statements.add(shadowOf(activity.appView).getLastEvaluatedJavascript());
		}
		return statements;
	}

	/** The remote actions on a connected client; root is the folder the remote "/" serves, holding folder d. */
	private void browseAndTransfer(File root) throws Exception {
		// retval "0" marks success; the new folder is then looked for in the served folder on
		// disk.
		assertEquals("0", exec(NET, "newFileFolder", "/d", "new", "/d").getString("retval"));
		assertTrue(new File(root, "d/new").isDirectory());
		assertEquals("0", exec(NET, "rename", "/d", "new", "old", "/d/new").getString("retval"));
		assertTrue(new File(root, "d/old").isDirectory());

		byte[] bytes = { 'x', 13, 10, 0, (byte) 255, 10 };
		File local = new File(temp.getRoot(), "up.bin");
		Files.write(local.toPath(), bytes);
		assertEquals("0", exec(NET, "upload", local.getPath(), "/d", "/d").getString("retval"));
		// The upload posts progress statements to the page, and one of them must reach 100 %.
		assertTrue(pageStatements().contains("progressBar('100 %')"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(root, "d/up.bin").toPath()));
		String listing = names(exec(NET, "getDirContent", "id", "/d", "/d").getJSONObject("ftpFiles"));
		// endsWith is used because the SFTP listing starts with the "." entry; the listing is
		// given as the message on failure.
		assertTrue(listing, listing.endsWith("old, up.bin]"));

		File down = temp.newFolder("down");
		// The downloaded file lands in the local folder under its remote name.
		assertEquals("0", exec(NET, "download", down.getPath(), "/d/up.bin", "/d/up.bin").getString("retval"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(down, "up.bin").toPath()));

		assertEquals("0", exec(NET, "eraseFileFolder", "/d/up.bin").getString("retval"));
		assertEquals("0", exec(NET, "eraseFileFolder", "/d/old").getString("retval"));
		assertEquals(0, new File(root, "d").list().length);
		// The sequence ends disconnected, so a caller can connect again afterwards.
		assertFalse(exec(NET, "disconnect").getBoolean("clientConnected"));
	}

	@Test
	public void ftpBrowsesAndTransfersInPassiveAndActiveMode() throws Exception {
		new File(home, "d").mkdir();
		write(new File(home, "a.txt"), "a");
		String port = startFtp();
		// The third argument changes from false to true for the second connection, which the
		// test's name gives as passive and then active mode.
		JSONObject answer = exec(NET, "connectFtp", "127.0.0.1", port, "false", "jane", "secret");
		assertTrue(answer.getBoolean("clientConnected"));
		// The answer carries the local listing of home beside the remote one, and since the server
		// serves home both name the same entries.
		assertEquals(home.getAbsolutePath(), answer.getJSONObject("fileSystemFiles").getString("folder"));
		assertEquals("[d, a.txt]", names(answer.getJSONObject("fileSystemFiles")));
		assertEquals("[d, a.txt]", names(answer.getJSONObject("ftpFiles")));
		browseAndTransfer(home);

		// browseAndTransfer ended by disconnecting, so this is a fresh connection.
		answer = exec(NET, "connectFtp", "127.0.0.1", port, "true", "jane", "secret");
		assertTrue(answer.getBoolean("clientConnected"));
		assertEquals("[d, a.txt]", names(answer.getJSONObject("ftpFiles")));
	}

	@Test
	public void ftpWithAWrongPasswordIsNotConnected() throws Exception {
		String port = startFtp();
		// A refused login answers clientConnected false rather than an error status.
		assertFalse(exec(NET, "connectFtp", "127.0.0.1", port, "false", "jane", "wrong").getBoolean("clientConnected"));
	}

	@Test
	public void sftpBrowsesAndTransfers() throws Exception {
		File root = temp.newFolder("sftp");
		new File(root, "d").mkdir();
		write(new File(root, "a.txt"), "a");
		// connectSFtp takes no mode argument, unlike connectFtp.
		JSONObject answer = exec(NET, "connectSFtp", "127.0.0.1", startSftp(root), "jane", "secret");
		assertTrue(answer.getBoolean("clientConnected"));
		assertEquals(home.getAbsolutePath(), answer.getJSONObject("fileSystemFiles").getString("folder"));
		// the SFTP server's "." entry (and ".." below the root) is listed as a folder too
		assertEquals("[., d, a.txt]", names(answer.getJSONObject("ftpFiles")));
		browseAndTransfer(root);
	}

	@Test
	public void sftpWithNothingListeningIsNotConnected() throws Exception {
		// Nothing listens on a port just found free, so the connection is refused; the error text
		// is given as the message on failure.
		JSONObject answer = exec(NET, "connectSFtp", "127.0.0.1", String.valueOf(freePort()), "jane", "secret");
		assertFalse(answer.getBoolean("clientConnected"));
		assertTrue(answer.getString("errorMessage"), answer.getString("errorMessage").contains("refused"));
	}
}
