/*
 * Starts the app's FTP server through the NetworkPlugin's openServerFtp action on a port found
 * free on loopback, then drives it with one commons-net FTPClient kept in a field, checking
 * listings, binary and ASCII transfers, logins, the log line sent to the page and that no path
 * leads outside home. The teardown runs after every test, even a failed one, disconnecting the
 * client if a test left it connected and asking the plugin to close both the server and its own
 * client connection.
 */
package mobile.explorer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.cordova.api.PluginResult.Status;
import org.junit.After;
import org.junit.Test;

/** The project's own FTP server, reached by a commons-net client on loopback. */
public class FtpServerTest extends ExplorerTestCase {

	private static final String NET = "NetworkPlugin";
	private final FTPClient ftp = new FTPClient();

	@After
	public void stop() throws Exception {
		// Only a still-connected client is disconnected here; the two plugin calls below run
		// either way, so a server a test opened is closed even when the test fails midway.
		if (ftp.isConnected()) {
			ftp.disconnect();
		}
		call(NET, "closeServerFtp");
		call(NET, "disconnect");
	}

	/** Starts the server through the plugin on a free port and connects the client to it. */
	private int open(String user, String password) throws Exception {
		// freePort binds port 0 and releases it, so the port is only known to be free at that
		// moment; the plugin binds it right after.
		int port = freePort();
		assertTrue(exec(NET, "openServerFtp", String.valueOf(port), user, password).getBoolean("serverFtpActive"));
		ftp.connect("127.0.0.1", port);
		// Passive mode makes the client open each data connection to the server, so transfers need
		// no listening socket on the client side.
		ftp.enterLocalPassiveMode();
		return port;
	}

	private byte[] retrieve(String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile(path, out));
		return out.toByteArray();
	}

	@Test
	public void servesHomeInBinaryAndAsciiAndLogsToThePage() throws Exception {
		write(new File(home, "a.txt"), "one\ntwo\n");
		new File(home, "d").mkdir();
		int port = open("jane", "secret");
		assertTrue(ftp.login("jane", "secret"));
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		FTPFile[] files = ftp.listFiles();
		// Home holds a.txt and folder d; a.txt's size 8 is the bytes of "one\ntwo\n" with plain LF
		// line ends.
		assertEquals(2, files.length);
		assertEquals("a.txt", files[0].getName());
		assertEquals(8, files[0].getSize());
		assertTrue(files[1].isDirectory());

		// CR LF, a NUL, 0xFF and a lone LF would each change under line-end conversion or text
		// decoding, so the stored and returned copies match only if binary mode is byte for byte.
		byte[] bytes = { 'x', 13, 10, 0, (byte) 255, 10 };
		assertTrue(ftp.storeFile("b.bin", new ByteArrayInputStream(bytes)));
		assertArrayEquals(bytes, Files.readAllBytes(new File(home, "b.bin").toPath()));
		assertArrayEquals(bytes, retrieve("b.bin"));
		// the client stays binary, so what the server sends in ASCII arrives untouched
		assertEquals(200, ftp.sendCommand("TYPE A"));
		// In ASCII type the server turns each LF into CR LF, so the 8 stored bytes arrive as 10.
		assertEquals("one\r\ntwo\r\n", new String(retrieve("a.txt"), UTF_8));

		ftp.logout();
		// The server reports its replies to the page through addServerFtpLog with the client
		// address; after logout the last one is the 221 reply, read once lastJavascript has idled
		// the UI thread.
		assertEquals("addServerFtpLog('127.0.0.1 < 221 Goodbye')", lastJavascript());
		assertFalse(exec(NET, "closeServerFtp").getBoolean("serverFtpActive"));
		// Once closeServerFtp answers false the port no longer accepts connections, so a plain
		// socket gets ConnectException.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
	}

	@Test
	public void refusesAWrongPasswordAndWithoutUserNameLetsAnyoneIn() throws Exception {
		open("jane", "secret");
		// 530 is the FTP reply for a login that is refused.
		assertFalse(ftp.login("jane", "wrong"));
		assertEquals(530, ftp.getReplyCode());
		// The client is disconnected so it can connect to the second server the next open starts
		// on another port.
		ftp.disconnect();

		// With an empty user name and password the server takes any name and password.
		open("", "");
		assertTrue(ftp.login("anyone", "x"));
	}

	@Test
	public void aPortInUseAnswersNotActiveAndAnEmptyPortAnError() throws Exception {
		try (ServerSocket busy = new ServerSocket(0)) {
			// A port held by another socket makes the plugin answer serverFtpActive false rather
			// than an error status, while an empty port string gives Status.ERROR.
			assertFalse(exec(NET, "openServerFtp", String.valueOf(busy.getLocalPort()), "", "").getBoolean("serverFtpActive"));
		}
		assertEquals(Status.ERROR, call(NET, "openServerFtp", "", "", "").getStatus());
	}

	@Test
	public void noPathLeavesTheHomeFolder() throws Exception {
		write(new File(temp.getRoot(), "outside.txt"), "not served");
		// The link inside home points at temp's root, the parent of home, where outside.txt lies.
		Files.createSymbolicLink(new File(home, "link").toPath(), temp.getRoot().toPath());
		open("", "");
		assertTrue(ftp.login("anyone", "x"));
		// CWD ".." succeeds at the top but the working directory stays "/", since home is served
		// as the root.
		assertTrue(ftp.changeWorkingDirectory(".."));
		assertEquals("/", ftp.printWorkingDirectory());
		assertFalse(ftp.retrieveFile("../outside.txt", new ByteArrayOutputStream()));
		// Following the link would reach outside.txt, so the retrieve must fail and the link
		// cannot be entered.
		assertFalse(ftp.retrieveFile("link/outside.txt", new ByteArrayOutputStream()));
		assertFalse(ftp.changeWorkingDirectory("link"));
	}
}
