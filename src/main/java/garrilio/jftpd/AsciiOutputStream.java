package garrilio.jftpd;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream for ASCII mode. An end of line is represented by the host
 * by '\n'. This output stream writes every '\n' to the inner stream as '\r\n'.
 * A '\r' is dropped, so a '\r\n' in the file is not doubled.
 */
class AsciiOutputStream extends FilterOutputStream 
{
	/** buffer for the translated bytes of write(byte[], int, int) */
	private final byte[] buffer = new byte[8192];

	/**
	 * Constructor of a new ASCII output stream around a binary output stream.
	 */
	public AsciiOutputStream(OutputStream os) 
	{
		super(os);
	}

	/**
	 * Write one byte to the inner stream.
	 */
	public void write(int b) throws IOException 
	{
		// Only the low eight bits count, as with any OutputStream.write(int).
		int value = b & 0xFF;

		// 13 is ASCII code for CR carriage return, 10 for LF line feed
		if (value != 13) 
		{
			if (value == 10) 
			{
				out.write(13);
			}
			out.write(value);
		}
	}

	/**
	 * Write a part of a byte array to the inner stream.
	 * 
	 * @param b
	 *            the input array
	 * @param offset
	 *            the offset where to start in the array
	 * @param length
	 *            the number of bytes to write
	 */
	public void write(byte b[], int offset, int length) throws IOException 
	{
		// Compares length against b.length - offset so that offset + length cannot overflow the
		// check.
		if (offset < 0 || length < 0 || length > b.length - offset) 
		{
			throw new IndexOutOfBoundsException();
		}

		int count = 0;
		for (int index = offset; index < offset + length; index++) 
		{
			// keep room for a CR LF pair
			if (count > buffer.length - 2) 
			{
				out.write(buffer, 0, count);
				count = 0;
			}
			byte value = b[index];
			// 13 and 10 are positive, so comparing the signed byte is exact.
			if (value != 13) 
			{
				if (value == 10) 
				{
					buffer[count++] = 13;
				}
				buffer[count++] = value;
			}
		}
		// Nothing is written for a zero length or for input that held only CRs.
		if (count > 0) 
		{
			out.write(buffer, 0, count);
		}
	}
}
