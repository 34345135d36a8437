package jp.lanlanex.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts for local storage with a key given as a passphrase (AES-GCM; the random
 * nonce is stored in front of the cipher text).
 */
public class CryptUtil
{
	private static final int NONCE_LENGTH = 12;

	public static byte[] encrypt(String passphrase, String text) throws GeneralSecurityException
	{
		byte[] nonce = new byte[NONCE_LENGTH];
		// A fresh random nonce is drawn on every call; GCM must not reuse a nonce with the same
		// key.
		new SecureRandom().nextBytes(nonce);
		Cipher c = cipher(Cipher.ENCRYPT_MODE, passphrase, nonce);
		byte[] sealed = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// Layout: 12 nonce bytes, then the cipher text with its 16-byte tag at the end.
		return ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array();
	}

	public static String decrypt(String passphrase, byte[] data) throws GeneralSecurityException
	{
		// A wrong passphrase or changed bytes fail the tag check and throw.
		Cipher c = cipher(Cipher.DECRYPT_MODE, passphrase, Arrays.copyOf(data, NONCE_LENGTH));
		byte[] plain = c.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String passphrase, byte[] nonce) throws GeneralSecurityException
	{
		// The key is the first 16 bytes of the passphrase's SHA-256, an AES-128 key, so one
		// passphrase always gives the same key.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
		return c;
	}
}
