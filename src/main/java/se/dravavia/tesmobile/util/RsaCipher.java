/*
 * Sets up hybrid encryption toward a holder of the matching private key. The constructor loads an
 * embedded X.509 RSA public key, generates a 128-bit AES session key, and stores that key
 * RSA-encrypted and Base64-encoded for getAESKey. encryptAESMessage and decodeStream use the
 * session key with AES/CBC/PKCS5Padding. Each method catches its exceptions and returns null
 * instead of throwing.
 */
package se.dravavia.tesmobile.util;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class RsaCipher {
	PublicKey key;
	String aesKey;
	static String PUBLIC_KEY_DM80 = 
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt4Z2KrcbJCrYpp/utJC7vcBda2fuR0pkPLuNNxNTUx8LKqryDXu7z9qsXWYTYqDegGjlyXQsQzy9HIhrZhgrU5GHRFuI/TnOvp/EMPNFLSO7FIzGF8jnLZQiHHHhJ+4yAry95HG7u8HykqrkbFEMVx99sPdiZzvE2ThfsQMF2zJMlh1RfMThoTl+jezTqCwCTtzejWgDbAP5ZnhV+K/vEVnmgeJ1VbOrXgojfqoeMdlgCqzy8CqCWK2+ZNIhbqKXEAMuabF8+7t/jRTdSUtGb3O3SzW2Zcnq9irYyCyxktrgPXC5+qMlCLABcfGhtkYLx7EqNUyy+SdCsOZBhGg9bQIDAQAB";
	SecretKey sessionKeyEncrypt = null;

	public RsaCipher()
	{
		try {
			byte[] publicKeyCode = Base64.decode(PUBLIC_KEY_DM80);

			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyCode);
			key = keyFact.generatePublic(spec);
			// Must come after the public key is set, because getEncryptAESKey RSA-encrypts the new
			// session key with it.
			aesKey = getEncryptAESKey();
		} catch (Exception e) { }
	}
	
	public InputStream decodeStream(InputStream data)
	{
		InputStream in = null;
		
		try {
			Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is built from the session key's encoded bytes, so the peer needs only the key
			// to decrypt. The stream decrypts lazily as it is read.
			aesCipher.init(Cipher.DECRYPT_MODE, this.sessionKeyEncrypt, new IvParameterSpec(sessionKeyEncrypt.getEncoded()));
			
			in = new CipherInputStream(data, aesCipher);
		} catch (Exception e) { }
		
		return in;
	}
	
	public byte[] EncryptMessage(byte[] msg)
	{
		byte[] bytes = null;

		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Encrypts with the public key, so only the private-key holder can recover the
			// message.
			cipher.init(Cipher.ENCRYPT_MODE, key);

			bytes = cipher.doFinal(msg);
		}
		catch (Exception e) { }

		return bytes;
	}

	private String getEncryptAESKey()
	{
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(128);
			sessionKeyEncrypt = keyGen.generateKey();
			
			// Sends the raw AES key bytes through RSA and then Base64, giving the text form that
			// getAESKey returns.
			return Base64.encodeBytes(EncryptMessage(sessionKeyEncrypt.getEncoded()));
		} catch (Exception e) { }

		return null;
	}
	
	public String getAESKey()
	{
		return aesKey;
	}
	
	public byte[] encryptAESMessage(byte[] msg)
	{
		byte[] bytes = null;
		
		try {
			Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aesCipher.init(Cipher.ENCRYPT_MODE, sessionKeyEncrypt, new IvParameterSpec(sessionKeyEncrypt.getEncoded()));
			
			bytes = aesCipher.doFinal(msg);
		} catch (Exception e) { }

		return bytes;
	}
}
