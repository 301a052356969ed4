package se.jalrizo.mobile.lock.util;

/**
 * SHA-256 from Bouncy Castle.
 */
public class SHA256Digest extends org.bouncycastle.crypto.digests.SHA256Digest {
}
