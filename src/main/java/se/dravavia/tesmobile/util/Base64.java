package se.dravavia.tesmobile.util;

import java.io.IOException;

/**
 * Base64 for the DM80 frames, keys and firmware, handed on to the public-domain net.iharder
 * Base64 library (its constructor is private, so this class delegates instead of extending it).
 */
public class Base64 {

	/** Option for {@link InputStream}: decode the Base64 text read from the wrapped stream. */
	static final int DECODE = net.iharder.Base64.DECODE;

	private Base64()
	{
	}

	/**
	 * Standard alphabet, padded, without line breaks.
	 */
	public static String encodeBytes(byte[] source)
	{
		return net.iharder.Base64.encodeBytes(source);
	}

	/**
	 * Decodes standard Base64; white space is skipped. The bytes are returned as they are, never
	 * gunzipped.
	 */
	public static byte[] decode(String s) throws IOException
	{
		return net.iharder.Base64.decode(s, net.iharder.Base64.DONT_GUNZIP);
	}

	/**
	 * Streams Base64 of unknown length. Options 0 ({@link #DECODE}) decodes the text read from
	 * the wrapped stream, skipping white space.
	 */
	public static class InputStream extends net.iharder.Base64.InputStream {
		public InputStream(java.io.InputStream in, int options)
		{
			super(in, options);
		}
	}
}
