package se.jalrizo.mobile.lock.util;

/**
 * MD2 (RFC 1319), which Android's MessageDigest lacks, from Bouncy Castle.
 */
public class MD2Digest extends org.bouncycastle.crypto.digests.MD2Digest {
}
