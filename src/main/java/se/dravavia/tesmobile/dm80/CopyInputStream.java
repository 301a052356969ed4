package se.dravavia.tesmobile.dm80;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an InputStream to its end and keeps a copy of all data read.
 */
public class CopyInputStream
{
	private ByteArrayOutputStream _copy = new ByteArrayOutputStream();
	private InputStream _is;

	/**
	 * Constructor for the CopyInputStream class accepting any sub class of 
	 * InputStream to wrap.
	 */
	public CopyInputStream(InputStream is)
	{
		_is = is;
		// The whole stream is read here. A read error is ignored, and only the bytes copied before
		// it are kept.
		try { copy(); }
		catch (IOException e) { ; }
	}

	/**
	 * Method that start the copying of the inputStream.
	 * @return int
	 */
	private int copy() throws IOException
	{
		int read = 0;
		byte[] data = new byte[256];

		while (true)
		{
			int len = _is.read(data);
			if (-1 == len)
			{
				return read;
			}
			read += data.length;
			_copy.write(data, 0, len);
		}
	}

	/**
	 * Method that returns the copy of the InputStream.
	 * @return InputStream
	 */
	public InputStream getCopy()
	{
		// Each call returns a new stream over the same bytes, so the copy can be read any number
		// of times.
		return new ByteArrayInputStream(_copy.toByteArray());
	}
}
