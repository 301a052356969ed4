package se.dravavia.tesmobile.util;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * The legacy DM80 cipher, used on a connection until the RSA/AES handshake succeeds. Byte i of a
 * message (counted from 0 at its start) is XORed with KEY[i % KEY.length]; the same operation
 * encrypts and decrypts.
 */
public class SttCipher {

	/** "DM80-STT" in ASCII. */
	private static final byte[] KEY = { 'D', 'M', '8', '0', '-', 'S', 'T', 'T' };

	private SttCipher()
	{
	}

	/**
	 * Returns an enciphered copy of one whole message.
	 */
	public static byte[] EncryptMessage(byte[] msg)
	{
		byte[] out = new byte[msg.length];
		for (int i = 0; i < msg.length; i++) {
			out[i] = (byte) (msg[i] ^ KEY[i % KEY.length]);
		}
		return out;
	}

	/**
	 * Deciphers one message as it is read; its length need not be known.
	 */
	public static class InputStream extends FilterInputStream {
		private long position = 0;

		public InputStream(java.io.InputStream in)
		{
			super(in);
		}

		@Override
		public int read() throws IOException
		{
			int b = in.read();
			if (b < 0) {
				return b;
			}
			return (b ^ KEY[(int) (position++ % KEY.length)]) & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int n = in.read(b, off, len);
			for (int i = 0; i < n; i++) {
				b[off + i] ^= KEY[(int) (position++ % KEY.length)];
			}
			return n;
		}

		@Override
		public long skip(long n) throws IOException
		{
			long skipped = in.skip(n);
			position += skipped;
			return skipped;
		}

		@Override
		public boolean markSupported()
		{
			return false;
		}
	}
}
