package garrilio.jftpd;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for ASCII mode. An end of line
 * character CRLF is represented by the host by '\n'. This input stream takes
 * '\r\n' coming from the inner stream and translates it to '\n'.
 */
class AsciiInputStream extends FilterInputStream 
{
	/**
	 * Consructor of a new ASCII input stream around a binary input stream.
	 */
	public AsciiInputStream(InputStream is) 
	{
		super(is);
	}

	/**
	 * Read one byte from the inner stream.
	 */
	public int read() throws IOException 
	{
		int readValue = -1;
		int firstValue = in.read();

		if (firstValue != -1) 
		{
			// read emmidiately the next value:
			
			// 13 is ASCII code for CR carriage return
			if (firstValue == 13) 
			{
				readValue = in.read();
			} 
			else 
			{
				readValue = firstValue;
			}
		}

		return readValue;
	}

	/**
	 * Read for the inner stream into a byte array.
	 * 
	 * @param b
	 *            the output array
	 * @param offset
	 *            the offset where to write in the array
	 * @param length
	 *            the number of byte that can be read
	 * 
	 * @return the number of byte effectively read
	 */
	public int read(byte b[], int offset, int length) throws IOException 
	{
		int readValue = 0;

		// 1. if length is not positive, return right now!
		// 2. read the first byte. If no byte can be read, we will return -1;
		// 3. as long as we write, read new values
		
		if (length <= 0) 
		{
			readValue = 0;
		}
		else if ((readValue = read()) != -1) 
		{
			// This first byte has already had its CR removed by read().
			b[offset] = (byte) readValue;
			int index = 1;
			try 
			{
				while (index < length && (readValue = read()) != -1) 
				{
					// read() has already dropped one CR, so this is a second CR in a row and it is
					// dropped too. End of stream right after it ends the call with the bytes read
					// so far.
					if (readValue == 13) 
					{
						readValue = in.read();
						if (readValue == -1) 
						{
							return index;
						}
					}
					b[offset + index] = (byte) readValue;
					index++;
				}
				readValue = index;
			} 
			catch (IOException e) 
			{
				// Bytes already copied into b are reported instead of being lost. The error is
				// left for the next call.
				return index;
			}
		} 
		else 
		{
			readValue = -1;
		}

		return readValue;
	}
}
