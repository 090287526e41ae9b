package garrilio.jftpd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import bean.Costanti;

import mobile.explorer.MainActivity;

/**
 * A small FTP server. It serves Costanti.currentDirectory as the root "/" and
 * runs one thread per session. Every command received and every reply sent
 * is passed to MainActivity.setLog.
 */
public class Server extends Thread 
{
	/** the representations have no state, so the sessions share them */
	private static final Representation ASCII = new AsciiRepresentation();
	/**
	 * One instance of each, shared by every session.
	 */
	private static final Representation BINARY = new BinaryRepresentation();

	/** milliseconds to wait for a data connection */
	private static final int DATA_TIMEOUT = 30000;

	/** files older than this are listed with the year instead of the time */
	private static final long SIX_MONTHS = 183L * 24 * 60 * 60 * 1000;

	private final int port;

	/** user and password; user is null for an anonymous server */
	private final String user;
	private final String password;

	private final Set<Session> sessions = new HashSet<Session>();
	private volatile ServerSocket serverSocket;
	/**
	 * Volatile because isRunning reads it without the lock.
	 */
	private volatile boolean stopped;

	/** constructor of an anonymous server: any user and password are accepted */
	public Server(int port) 
	{
		this(port, null, null);
	}

	/** constructor of a server that accepts only the given user and password */
	public Server(int port, String user, String password) 
	{
		super("jftpd-" + port);
		this.port = port;
		this.user = user;
		// Never null, so password.equals in PASS cannot throw.
		this.password = password == null ? "" : password;
		// A daemon thread does not keep the JVM alive.
		setDaemon(true);
	}

	/** true while the listening socket is bound and serving */
	public boolean isRunning() 
	{
		ServerSocket socket = serverSocket;
		return !stopped && socket != null && socket.isBound() && !socket.isClosed();
	}

	/** closes the listening socket and every open session */
	public void stopService() 
	{
		List<Session> open;
		// Flag, close and snapshot happen under one lock, so run cannot register a session after
		// the snapshot. The sessions are closed on a copy outside the lock while their threads
		// remove themselves.
		synchronized (this) 
		{
			stopped = true;
			closeQuietly(serverSocket);
			open = new ArrayList<Session>(sessions);
		}
		for (Session session : open) 
		{
			session.close();
		}
	}

	/** listens on the port and starts a session for every connection */
	public void run() 
	{
		ServerSocket socket;
		try 
		{
			socket = new ServerSocket(port);
		} 
		catch (IOException e) 
		{
			log("FTP server cannot listen on port " + port + ": " + e.getMessage());
			return;
		}
		// stopService may already have run before the socket existed. The flag is checked under
		// the same lock, so the socket is closed either here or there.
		synchronized (this) 
		{
			if (stopped) 
			{
				closeQuietly(socket);
				return;
			}
			serverSocket = socket;
		}
		try 
		{
			while (true) 
			{
				// accept throws once stopService closes the socket, which ends the loop.
				Session session = new Session(socket.accept());
				synchronized (this) 
				{
					// A connection accepted during a stop is closed instead of served.
					if (stopped) 
					{
						session.close();
						break;
					}
					sessions.add(session);
				}
				// Started only after it is in the set, so its own removal cannot come before the
				// add.
				session.start();
			}
		} 
		catch (IOException e) 
		{
			// closed by stopService
		} 
		finally 
		{
			closeQuietly(socket);
		}
	}

	/** passes a line to the activity; a failure there never breaks the server */
	private static void log(String line) 
	{
		try 
		{
			// Throwable is caught so that any failure in the activity leaves the server running.
			MainActivity.setLog(line);
		} 
		catch (Throwable t) 
		{
			// no activity: the line is not logged
		}
	}

	/** closes a socket or a stream, ignoring errors */
	private static void closeQuietly(Closeable closeable) 
	{
		try 
		{
			if (closeable != null) 
			{
				closeable.close();
			}
		} 
		catch (IOException e) 
		{
			// already closed
		}
	}

	/** a path between double quotes; a quote in the path is doubled */
	private static String quote(String path) 
	{
		// For example, a/"b becomes "a/""b".
		return "\"" + path.replace("\"", "\"\"") + "\"";
	}

	/** one line of a Unix "ls -l" listing */
	private static String listLine(File file, long now) 
	{
		long modified = file.lastModified();
		// A time in the future is also shown with its year. Locale.US keeps English month names
		// whatever the device locale is.
		boolean recent = modified <= now && now - modified < SIX_MONTHS;
		SimpleDateFormat format = new SimpleDateFormat(recent ? "MMM dd HH:mm" : "MMM dd  yyyy", Locale.US);
		// Directories always show size 4096.
		return (file.isDirectory() ? "drwxr-xr-x 1 owner group 4096 " : "-rw-r--r-- 1 owner group " + file.length() + " ")
				+ format.format(new Date(modified)) + " " + file.getName();
	}

	/**
	 * One client connection: reads the commands and sends the replies.
	 */
	private class Session extends Thread 
	{
		private final Socket socket;
		private final String client;
		private Writer writer;

		/** canonical root directory, and current directory as a normalised virtual path */
		private File root;
		private String cwd = "/";

		private String userName;
		private boolean loggedIn;
		/**
		 * Each session starts in ASCII.
		 */
		private Representation representation = ASCII;
		private File renameFrom;

		/** listening socket after PASV, client address after PORT, open data connection */
		private volatile ServerSocket passiveSocket;
		private InetSocketAddress activeAddress;
		private volatile Socket dataSocket;

		/** constructor */
		Session(Socket socket) 
		{
			super("jftpd-session");
			this.socket = socket;
			this.client = socket.getInetAddress().getHostAddress();
			setDaemon(true);
		}

		/** closes the control connection and any data connection */
		void close() 
		{
			closeQuietly(passiveSocket);
			closeQuietly(dataSocket);
			closeQuietly(socket);
		}

		/** reads and executes the commands until QUIT or until the connection is closed */
		public void run() 
		{
			try 
			{
				// Commands and paths are read and written as UTF-8.
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				File home = Costanti.currentDirectory;
				// With no directory to serve, the session answers 421 and closes.
				if (home == null) 
				{
					reply(421, "Service not available");
					return;
				}
				// Canonical, because inside() compares canonical paths against it.
				root = home.getCanonicalFile();
				reply(220, "jftpd ready");
				String line;
				while ((line = reader.readLine()) != null) 
				{
					// Case-insensitive, so the password is never logged in any spelling of PASS.
					boolean pass = line.regionMatches(true, 0, "PASS", 0, 4);
					log(client + " > " + (pass ? "PASS ****" : line));
					try 
					{
						if (!execute(line)) 
						{
							break;
						}
					} 
					catch (FileNotFoundException e) 
					{
						reply(550, "Cannot open file");
					} 
					catch (RuntimeException e) 
					{
						reply(451, "Local error");
					}
				}
			} 
			catch (IOException e) 
			{
				// connection closed
			} 
			finally 
			{
				// Every way out of the session closes its sockets and drops it from the server.
				close();
				synchronized (Server.this) 
				{
					sessions.remove(this);
				}
			}
		}

		/** sends a reply on the control connection */
		private void reply(int code, String text) throws IOException 
		{
			String line = code + " " + text;
			log(client + " < " + line);
			// Control replies end in CR LF.
			writer.write(line + "\r\n");
			writer.flush();
		}

		/** executes one command; returns false when the session ends */
		private boolean execute(String line) throws IOException 
		{
			int space = line.indexOf(' ');
			// Locale.ENGLISH keeps upper-casing independent of the device locale. The argument
			// keeps its inner spaces: "STOR my file.txt" gives "my file.txt".
			String command = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.ENGLISH);
			String argument = space < 0 ? "" : line.substring(space + 1);

			// RNTO must come right after RNFR
			File from = renameFrom;
			// Cleared before every command, so any command between RNFR and RNTO, even NOOP or a
			// failing one, cancels the rename.
			renameFrom = null;

			if (command.equals("QUIT")) 
			{
				reply(221, "Goodbye");
				return false;
			}
			if (command.equals("USER")) 
			{
				userName = argument;
				// A new USER logs out until the next PASS.
				loggedIn = false;
				reply(331, "Password required for " + argument);
			} 
			else if (command.equals("PASS")) 
			{
				// An anonymous server accepts any PASS, but only after a USER.
				loggedIn = userName != null && (user == null || (user.equals(userName) && password.equals(argument)));
				reply(loggedIn ? 230 : 530, loggedIn ? "User logged in" : "Login incorrect");
			} 
			else if (!loggedIn) 
			{
				reply(530, "Please login with USER and PASS");
			} 
			else if (command.equals("CDUP")) 
			{
				// normalise keeps ".." at the root, so CDUP at "/" stays at "/".
				serve("CWD", "..", null);
			} 
			else 
			{
				serve(command, argument, from);
			}
			return true;
		}

		/** executes a command of a logged in user */
		private void serve(String command, String argument, File from) throws IOException 
		{
			// most commands take a path relative to the current directory
			String path = normalise(argument);
			File file = toFile(path);
			boolean isFile = file != null && file.isFile();
			boolean isDirectory = file != null && file.isDirectory();
			boolean done;

			switch (command) 
			{
				case "SYST":
					reply(215, "UNIX Type: L8");
					break;
				case "NOOP":
					reply(200, "NOOP ok");
					break;
				case "PWD":
					reply(257, quote(cwd) + " is the current directory");
					break;
				case "CWD":
					cwd = isDirectory ? path : cwd;
					reply(isDirectory ? 250 : 550, isDirectory ? "Directory changed to " + path : argument + ": No such directory");
					break;
				case "TYPE":
					String type = argument.trim().toUpperCase(Locale.ENGLISH);
					// Only the first letter counts: "A N" and "I" are accepted, and "E" or "L" get
					// 504.
					if (!type.startsWith("A") && !type.startsWith("I")) 
					{
						reply(504, "Type not supported: " + argument);
						break;
					}
					representation = type.startsWith("A") ? ASCII : BINARY;
					reply(200, "Type set to " + representation.getCode());
					break;
				case "PASV":
					passive();
					break;
				case "PORT":
					port(argument);
					break;
				case "LIST":
				case "NLST":
					list(argument, command.equals("LIST"));
					break;
				case "RETR":
					if (isFile) 
					{
						// The stream is closed by transfer. A file that cannot be opened throws to
						// run, which answers 550.
						transfer(new FileInputStream(file), null, true);
					} 
					else 
					{
						reply(550, argument + ": No such file");
					}
					break;
				case "STOR":
					// The only file under the root with no parent would be the root itself, and
					// that is a directory, so getParentFile is not null here.
					if (file != null && !isDirectory && file.getParentFile().isDirectory()) 
					{
						transfer(null, file, true);
					} 
					else 
					{
						reply(550, argument + ": Cannot write file");
					}
					break;
				case "DELE":
					// DELE removes files only, never directories.
					done = isFile && file.delete();
					reply(done ? 250 : 550, argument + (done ? ": File deleted" : ": Cannot delete file"));
					break;
				case "MKD":
					// Fails with 550 if the name exists or its parent is missing.
					done = file != null && file.mkdir();
					reply(done ? 257 : 550, done ? quote(path) + " created" : argument + ": Cannot create directory");
					break;
				case "RMD":
					// The root is never removed. File.delete removes only empty directories.
					done = isDirectory && !file.equals(root) && file.delete();
					reply(done ? 250 : 550, argument + (done ? ": Directory removed" : ": Cannot remove directory"));
					break;
				case "RNFR":
					done = file != null && file.exists() && !file.equals(root);
					renameFrom = done ? file : null;
					reply(done ? 350 : 550, done ? "Ready for RNTO" : argument + ": No such file or directory");
					break;
				case "RNTO":
					// from was taken before renameFrom was cleared for this command.
					done = from != null && file != null && !file.equals(root) && from.renameTo(file);
					reply(done ? 250 : 550, done ? "Rename successful" : argument + ": Cannot rename");
					break;
				case "SIZE":
					// The size depends on TYPE, so it can differ from the file length in ASCII.
					reply(isFile ? 213 : 550, isFile ? String.valueOf(representation.sizeOf(file)) : argument + ": No such file");
					break;
				default:
					reply(502, "Command not implemented: " + command);
			}
		}

		/** the normalised virtual path of a path given relative to the current directory */
		private String normalise(String path) 
		{
			List<String> parts = new ArrayList<String>();
			// Absolute if it starts with "/", otherwise relative to cwd. Empty and "." parts are
			// dropped. With cwd /a/b, "../c/./d" gives /a/c/d, and "/../x" gives /x.
			for (String part : (path.startsWith("/") ? path : cwd + "/" + path).split("/")) 
			{
				if (part.equals("..")) 
				{
					// ".." at the root stays at the root
					if (!parts.isEmpty()) 
					{
						parts.remove(parts.size() - 1);
					}
				} 
				else if (part.length() > 0 && !part.equals(".")) 
				{
					parts.add(part);
				}
			}
			StringBuilder result = new StringBuilder();
			for (String part : parts) 
			{
				result.append('/').append(part);
			}
			return result.length() == 0 ? "/" : result.toString();
		}

		/** the file of a normalised virtual path, or null if it is not inside the root */
		private File toFile(String path) 
		{
			// substring(1) drops the leading slash so the path resolves under root.
			File file = path.equals("/") ? root : new File(root, path.substring(1));
			return inside(file) ? file : null;
		}

		/** true if the canonical path of the file (links resolved) is the root or under it */
		private boolean inside(File file) 
		{
			try 
			{
				String canonical = file.getCanonicalPath();
				// The separator is added so that a root of /data/ftp does not accept /data/ftp2.
				// It is not doubled when the root already ends in one.
				String prefix = root.getPath().endsWith(File.separator) ? root.getPath() : root.getPath() + File.separator;
				return canonical.equals(root.getPath()) || canonical.startsWith(prefix);
			} 
			catch (IOException e) 
			{
				// an invalid path is treated as outside
				return false;
			}
		}

		/** PASV: listens on the local address of the control connection */
		private void passive() throws IOException 
		{
			// PASV and PORT each replace whatever the other set up.
			closeQuietly(passiveSocket);
			passiveSocket = null;
			activeAddress = null;
			byte[] bytes = socket.getLocalAddress().getAddress();
			try 
			{
				// The 227 reply encodes four address bytes, so an IPv6 control connection gets
				// 425.
				if (bytes.length != 4) 
				{
					throw new IOException("passive mode needs IPv4");
				}
				// Port 0 takes any free port, and the backlog of 1 allows the one expected
				// connection.
				passiveSocket = new ServerSocket(0, 1, socket.getLocalAddress());
			} 
			catch (IOException e) 
			{
				reply(425, "Cannot open passive connection");
				return;
			}
			int localPort = passiveSocket.getLocalPort();
			// The port is sent as its high byte and low byte: 50000 becomes 195,80.
			reply(227, "Entering Passive Mode (" + (bytes[0] & 0xFF) + "," + (bytes[1] & 0xFF) + "," + (bytes[2] & 0xFF) + ","
					+ (bytes[3] & 0xFF) + "," + (localPort >> 8) + "," + (localPort & 0xFF) + ")");
		}

		/** PORT h1,h2,h3,h4,p1,p2: the server connects to the client for the next transfer */
		private void port(String argument) throws IOException 
		{
			closeQuietly(passiveSocket);
			passiveSocket = null;
			activeAddress = null;
			String[] fields = argument.trim().split(",");
			byte[] bytes = new byte[6];
			try 
			{
				if (fields.length != 6) 
				{
					throw new NumberFormatException();
				}
				for (int i = 0; i < 6; i++) 
				{
					int value = Integer.parseInt(fields[i].trim());
					if (value < 0 || value > 255) 
					{
						throw new NumberFormatException();
					}
					// Values from 128 to 255 become negative bytes. The & 0xFF below restores
					// them.
					bytes[i] = (byte) value;
				}
			} 
			catch (NumberFormatException e) 
			{
				reply(501, "Syntax error in PORT");
				return;
			}
			InetAddress address = InetAddress.getByAddress(Arrays.copyOf(bytes, 4));
			activeAddress = new InetSocketAddress(address, ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF));
			reply(200, "PORT command successful");
		}

		/** LIST or NLST of a directory or of one file; options such as -la are ignored */
		private void list(String argument, boolean details) throws IOException 
		{
			String path = argument.trim();
			// Options are dropped: "-la /pub" gives "/pub", and a bare "-la" gives "", which is
			// the current directory.
			while (path.startsWith("-")) 
			{
				int space = path.indexOf(' ');
				path = space < 0 ? "" : path.substring(space + 1).trim();
			}
			File file = toFile(normalise(path));
			// listFiles returns null on an I/O error, which also answers 550.
			File[] files = file == null || !file.exists() ? null : file.isDirectory() ? file.listFiles() : new File[] { file };
			if (files == null) 
			{
				reply(550, path + ": No such file or directory");
				return;
			}
			Arrays.sort(files);
			long now = System.currentTimeMillis();
			StringBuilder text = new StringBuilder();
			for (File entry : files) 
			{
				text.append(details ? listLine(entry, now) : entry.getName()).append("\r\n");
			}
			// a listing is always sent as ASCII text with CRLF
			transfer(new ByteArrayInputStream(text.toString().getBytes("UTF-8")), null, false);
		}

		/**
		 * Sends 150, opens the data connection and sends source to the client
		 * or, when source is null, stores what the client sends in target.
		 * File data goes through the current representation, a listing does not.
		 */
		private void transfer(InputStream source, File target, boolean represented) throws IOException 
		{
			Socket data = null;
			OutputStream output = null;
			try 
			{
				// Checked before 150 is sent. A RETR stream opened by the caller is still closed
				// by the finally.
				if (passiveSocket == null && activeAddress == null) 
				{
					reply(425, "Use PORT or PASV first");
					return;
				}
				reply(150, represented ? "Opening " + representation.getName() + " mode data connection" : "Opening data connection for the listing");
				try 
				{
					data = openData();
				} 
				catch (IOException e) 
				{
					reply(425, "Cannot open data connection");
					return;
				}
				// Published so that close() from another thread can abort the transfer.
				dataSocket = data;
				try 
				{
					if (target != null) 
					{
						// For STOR the source becomes the socket stream, so closing it closes the
						// data connection too.
						source = representation.getInputStream(data);
						// the file is opened (and truncated) only once the data connection is there
						output = new FileOutputStream(target);
					} 
					else 
					{
						output = represented ? representation.getOutputStream(data) : data.getOutputStream();
					}
					byte[] buffer = new byte[8192];
					int count;
					while ((count = source.read(buffer)) != -1) 
					{
						output.write(buffer, 0, count);
					}
					// Closed inside the try so a failure while writing the last bytes answers 426,
					// not 226.
					output.close();
				} 
				catch (FileNotFoundException e) 
				{
					reply(550, "Cannot write file");
					return;
				} 
				catch (IOException e) 
				{
					reply(426, "Connection closed; transfer aborted");
					return;
				}
				// The data connection is closed before 226, so the client sees the end of the data
				// first.
				closeQuietly(data);
				reply(226, "Transfer complete");
			} 
			finally 
			{
				closeQuietly(source);
				closeQuietly(output);
				closeQuietly(data);
				dataSocket = null;
			}
		}

		/** the data connection prepared by PASV or PORT; each one serves one transfer */
		private Socket openData() throws IOException 
		{
			// Each setup serves one transfer. The address is cleared and the listener closed even
			// when accept fails.
			ServerSocket listener = passiveSocket;
			InetSocketAddress address = activeAddress;
			activeAddress = null;
			if (listener != null) 
			{
				try 
				{
					// After 30 s without a connection, accept throws and transfer answers 425.
					listener.setSoTimeout(DATA_TIMEOUT);
					return listener.accept();
				} 
				finally 
				{
					closeQuietly(listener);
					passiveSocket = null;
				}
			}
			// Created unconnected so that connect can take a timeout.
			Socket data = new Socket();
			try 
			{
				data.connect(address, DATA_TIMEOUT);
			} 
			catch (IOException e) 
			{
				closeQuietly(data);
				throw e;
			}
			return data;
		}
	}
}
