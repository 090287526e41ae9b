package garrilio.jftpd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A data representation (FTP TYPE). It wraps the streams of a data connection
 * and tells how many bytes a file takes on the wire.
 */
public abstract class Representation 
{
	/** name of the representation, e.g. "ascii" */
	private final String name;

	/** FTP TYPE code, e.g. 'A' */
	private final char code;

	/** constructor */
	protected Representation(String name, char code) 
	{
		// The name appears in the 150 reply and the code in the TYPE reply. Server shares one
		// instance across all sessions, so a subclass must keep no per-session state.
		this.name = name;
		this.code = code;
	}

	/** name of the representation */
	public String getName() 
	{
		return name;
	}

	/** FTP TYPE code of the representation */
	public char getCode() 
	{
		return code;
	}

	/** stream to read what the client sends on the data connection */
	public abstract InputStream getInputStream(Socket socket) throws IOException;

	/** stream to write what is sent to the client on the data connection */
	public abstract OutputStream getOutputStream(Socket socket) throws IOException;

	/** number of bytes the file takes when it is sent in this representation */
	public abstract long sizeOf(File file) throws IOException;
}
