package com.valmeren.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of a stream with a key of bytes, as EncryptProfile uses it: the key is
 * stretched with PBKDF2 over a random salt into an AES key and the stream is encrypted in CBC mode
 * with a random initialisation vector. Salt and vector are written ahead of the ciphertext, so the
 * same key decrypts what it encrypted.
 */
public class Symmetric {
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 16;
	private static final int ITERATIONS = 100000;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Reads the whole of in, encrypts it with key and writes salt, vector and result to out.
	 */
	public void encrypt(InputStream in, OutputStream out, byte[] key) throws IOException, GeneralSecurityException {
		byte[] saltAndIv = new byte[SALT_LENGTH + IV_LENGTH];
		random.nextBytes(saltAndIv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, saltAndIv).doFinal(in.readAllBytes());
		out.write(saltAndIv);
		out.write(encrypted);
		out.flush();
	}

	/**
	 * Reads the whole of in (salt, vector and ciphertext), decrypts it with key and writes the
	 * result to out.
	 */
	public void decrypt(OutputStream out, InputStream in, byte[] key) throws IOException, GeneralSecurityException {
		byte[] data = in.readAllBytes();
		int start = SALT_LENGTH + IV_LENGTH;
		out.write(cipher(Cipher.DECRYPT_MODE, key, data).doFinal(data, start, data.length - start));
		out.flush();
	}

	private static Cipher cipher(int mode, byte[] key, byte[] saltAndIv) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(new String(key, StandardCharsets.ISO_8859_1).toCharArray(),
				Arrays.copyOf(saltAndIv, SALT_LENGTH), ITERATIONS, 128);
		byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(saltAndIv, SALT_LENGTH, IV_LENGTH));
		return cipher;
	}
}
