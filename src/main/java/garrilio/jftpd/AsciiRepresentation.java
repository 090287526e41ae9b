package garrilio.jftpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Instance of this class generates Input- und Output-Streams that translate
 * lines ending with e newline ('\r\n' for input stream, '\n' for output stream)
 */
public class AsciiRepresentation extends Representation 
{
	/** constructor */
	AsciiRepresentation() 
	{
		// 'A' is the FTP TYPE code for ASCII.
		super("ascii", 'A');
	}

	/** uses AsciiInputStream */
	public InputStream getInputStream(Socket socket) throws IOException 
	{
		return new AsciiInputStream(socket.getInputStream());
	}

	/** uses AsciiOutputStream */
	public OutputStream getOutputStream(Socket socket) throws IOException 
	{
		return new AsciiOutputStream(socket.getOutputStream());
	}

	/** size in ASCII mode: CR is skipped, every LF counts as CRLF */
	public long sizeOf(File file) throws IOException 
	{
		long result = 0;
		InputStream input = new FileInputStream(file);
		try 
		{
			int b;
			while ((b = input.read()) != -1) 
			{
				// Example: "a\r\nb\n" is 5 bytes on disk. It counts 1 + 0 + 2 + 1 + 2 = 6.
				if (b != 0x0D) 
				{
					if (b == 0x0A) 
					{
						result++;
					}
					result++;
				}
			}
		} 
		finally 
		{
			input.close();
		}
		return result;
	}
}
