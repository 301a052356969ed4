package se.dravavia.tesmobile.util;

/**
 * Decodes the Base64 text read from the wrapped stream, such as a stored lock firmware.
 */
public class Base64InputStream extends Base64.InputStream {

	public Base64InputStream(java.io.InputStream in)
	{
		super(in, Base64.DECODE);
	}
}
