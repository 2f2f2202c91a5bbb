package com.jalsavan.edu.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding cipher for the game server's queries and replies. Queries are sent as the
 * hex of encrypt(query); replies that are hex are read through decrypt(hex).
 */
public class ApiCrypter {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	// Fixed 16-byte key and IV; the game server uses the same pair.
	private static final byte[] KEY = { 'J', 'a', 'l', 's', 'a', 'V', 'a', 'n', 'A', 'p', 'i', 'K', 'e', 'y', '0', '1' };
	private static final byte[] IV = { 'J', 'a', 'l', 's', 'a', 'V', 'a', 'n', 'A', 'p', 'i', 'I', 'v', '_', '0', '1' };

	public byte[] encrypt(String text) throws Exception {
		// UTF-8 is named so the bytes do not depend on the device's default charset.
		return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
	}

	/**
	 * Throws on text that is not hex (empty, odd length or a non-hex character), and on hex that is
	 * not a valid cipher text for this key.
	 */
	public byte[] decrypt(String hex) throws Exception {
		// Checked first so that null or empty input fails here with its own message.
		if (hex == null || hex.length() == 0) {
			throw new Exception("Empty string");
		}
		return cipher(Cipher.DECRYPT_MODE).doFinal(hexToBytes(hex));
	}

	public static String bytesToHex(byte[] data) {
		final char[] digits = "0123456789abcdef".toCharArray();
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask drops the sign bits that >> keeps for negative bytes: the byte 0xAB gives
			// "ab", not a negative index.
			sb.append(digits[(b >> 4) & 0x0f]);
			sb.append(digits[b & 0x0f]);
		}
		return sb.toString();
	}

	private static byte[] hexToBytes(String hex) throws Exception {
		if (hex.length() % 2 != 0) {
			throw new Exception("Not a hex string");
		}
		// Two hex digits per byte: 32 characters give 16 bytes.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new Exception("Not a hex string");
			}
			// For example "7f" gives (7 << 4) | 15 = 127.
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}

	/**
	 * A new Cipher for every call, because a Cipher keeps state between init and doFinal and is
	 * not shared between threads.
	 */
	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}
}
