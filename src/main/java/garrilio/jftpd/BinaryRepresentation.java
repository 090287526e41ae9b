package garrilio.jftpd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Instance of this class passes the bytes unchanged: the streams are those
 * of the socket itself.
 */
public class BinaryRepresentation extends Representation 
{
	/** constructor */
	BinaryRepresentation() 
	{
		// 'I' is the FTP TYPE code for image (binary).
		super("binary", 'I');
	}

	/** the socket input stream */
	public InputStream getInputStream(Socket socket) throws IOException 
	{
		// The socket's own stream, so closing it closes the data connection.
		return socket.getInputStream();
	}

	/** the socket output stream */
	public OutputStream getOutputStream(Socket socket) throws IOException 
	{
		return socket.getOutputStream();
	}

	/** size in binary mode: the length of the file */
	public long sizeOf(File file) throws IOException 
	{
		// Bytes pass unchanged, so the wire size is the file length. File.length gives 0 for a
		// file that does not exist.
		return file.length();
	}
}
