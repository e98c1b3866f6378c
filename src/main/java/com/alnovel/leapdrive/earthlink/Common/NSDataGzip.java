/*
 * Turns a password string into storable text and back using one shared key string. AESEncrypt
 * draws a fresh IV on each call, so the same input gives a different text each time. AESDecrypt
 * reads that IV back from the first 16 decoded bytes. Both go through cipher, so a text decrypts
 * only with the key string it was made with.
 */
package com.alnovel.leapdrive.earthlink.Common;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the stored password. The text form is Base64 of a random IV followed by the
 * AES/CBC cipher text of the UTF-8 plain text.
 */
public final class NSDataGzip {

	private static final int IV_LENGTH = 16;

	private NSDataGzip() {
	}

	public static String AESEncrypt(String plain, String key) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(stored);
	}

	public static String AESDecrypt(String stored, String key) throws Exception {
		if (stored.length() == 0) {
			return "";
		}
		byte[] data = Base64.getDecoder().decode(stored);
		byte[] iv = Arrays.copyOf(data, IV_LENGTH);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		// Pads the UTF-8 key with zero bytes, or cuts it, to an AES key length: 10 bytes become 16
		// (AES-128), 20 become 32 (AES-256), and 40 are cut to 32.
		keyBytes = Arrays.copyOf(keyBytes, keyBytes.length <= 16 ? 16 : 32);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
