package com.valmeren.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of a stream with a key of bytes, as EncryptProfile uses it: the key is hashed
 * into an AES key and the stream is encrypted in CBC mode with an initialisation vector taken from
 * the key, so the same key decrypts what it encrypted.
 */
public class Symmetric {
	/**
	 * Reads the whole of in, encrypts it with key and writes the result to out.
	 */
	public void encrypt(InputStream in, OutputStream out, byte[] key) throws IOException, GeneralSecurityException {
		// The whole stream is held in memory. PKCS5 padding rounds the output up to the next
		// multiple of 16, e.g. 20 bytes in gives 32 out.
		out.write(cipher(Cipher.ENCRYPT_MODE, key).doFinal(in.readAllBytes()));
		out.flush();
	}

	/**
	 * Reads the whole of in, decrypts it with key and writes the result to out.
	 */
	public void decrypt(OutputStream out, InputStream in, byte[] key) throws IOException, GeneralSecurityException {
		// A different key or truncated input normally fails here with a padding exception.
		out.write(cipher(Cipher.DECRYPT_MODE, key).doFinal(in.readAllBytes()));
		out.flush();
	}

	private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
		// SHA-256 gives 32 bytes: bytes 0 to 15 form the AES-128 key and bytes 16 to 31 the
		// vector. Key bytes of any length work, and equal key bytes always give the same key and
		// vector.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key);
		byte[] aesKey = new byte[16];
		byte[] iv = new byte[16];
		System.arraycopy(hash, 0, aesKey, 0, 16);
		System.arraycopy(hash, 16, iv, 0, 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
