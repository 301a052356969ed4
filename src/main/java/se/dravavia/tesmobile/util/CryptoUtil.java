package se.dravavia.tesmobile.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The password forms that login sends: an MD5 sum (also stored and compared for the PIN unlock)
 * and an RSA encryption with the DM80 public key.
 */
public class CryptoUtil {

	private CryptoUtil()
	{
	}

	/**
	 * MD5 of the UTF-8 bytes of text, as 32 lower-case hex digits.
	 */
	public static String md5Sum(String text)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime has MD5 and UTF-8.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * RSA/ECB/PKCS1Padding of the UTF-8 bytes of text with the DM80 public key (RsaCipher),
	 * Base64-encoded.
	 */
	public static String rsaEncrypt(String text) throws Exception
	{
		byte[] encrypted = new RsaCipher().EncryptMessage(text.getBytes("UTF-8"));
		if (encrypted == null) {
			throw new GeneralSecurityException("RSA encryption failed");
		}
		return Base64.encodeBytes(encrypted);
	}
}
