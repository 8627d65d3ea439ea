/*
 * Encrypts and decrypts strings with single DES in CBC mode without padding, under an eight-byte
 * IV of zeros, and writes the ciphertext either as uppercase hex or as Base64. Each static method
 * builds its own cipher from the key string's default-charset bytes. A value therefore decrypts
 * only through the method matching its encoding and the same key. Every method catches any
 * exception, prints it and returns an empty string.
 */
package otp.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

	/**
	 * Lookup table used by encryptHex to turn each four-bit nibble into an uppercase hex
	 * character.
	 */
	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String decryptHex(String encKey, String value) {
		String result = "";
		byte[] key;
		IvParameterSpec initVector;
		Cipher decryptingCipher;

		try {
			byte[] tempVector = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
			initVector = new IvParameterSpec(tempVector);

			decryptingCipher = Cipher.getInstance("DES/CBC/NoPadding");

			// DESKeySpec uses the first eight bytes of the key and throws if the key string yields
			// fewer than eight, which makes the method return "".
			DESKeySpec keySpec = new DESKeySpec(encKey.getBytes());
			key = keySpec.getKey();

			SecretKeySpec cipherKeySpec = new SecretKeySpec(key, "DES/CBC/NoPadding");

			decryptingCipher.init(Cipher.DECRYPT_MODE, cipherKeySpec, initVector);

			// The hex text must have an even length, and because there is no padding its decoded
			// length must be a multiple of eight bytes, so 16, 32 and so on hex characters;
			// otherwise an exception empties the result.
			int len = value.length();
			byte[] data = new byte[len / 2];
			byte[] bytes;

			int i2 = 0;
			for (int i = 0; i < len; i += 2) {
				i2 = i / 2;

				// Two hex digits form one byte, for example '3' and 'F' give (3 << 4) + 15 = 63,
				// which is 0x3F.
				byte b = (byte)((Character.digit(value.charAt(i), 16) << 4)
						+ Character.digit(value.charAt(i + 1), 16));

				data[i2] = b;
			}

			bytes = decryptingCipher.doFinal(data, 0, data.length);

			// No padding is stripped, so any filler bytes the encrypting side appended remain in
			// the returned string.
			result = new String(bytes, 0, bytes.length, "ASCII");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String encryptHex(String encKey, String value) {
		String result = "";
		byte[] key;
		IvParameterSpec initVector;
		Cipher encryptingCipher;

		try {
			byte[] tempVector = new byte[8];
			tempVector[0] = 0;
			tempVector[1] = 0;
			tempVector[2] = 0;
			tempVector[3] = 0;
			tempVector[4] = 0;
			tempVector[5] = 0;
			tempVector[6] = 0;
			tempVector[7] = 0;
			initVector = new IvParameterSpec(tempVector);

			encryptingCipher = Cipher.getInstance("DES/CBC/NoPadding");

			DESKeySpec keySpec = new DESKeySpec(encKey.getBytes());
			key = keySpec.getKey();

			SecretKeySpec cipherKeySpec = new SecretKeySpec(key, "DES/CBC/NoPadding");

			encryptingCipher.init(Cipher.ENCRYPT_MODE, cipherKeySpec, initVector);

			// With NoPadding the ASCII bytes of value must total a multiple of eight, or doFinal
			// throws and "" is returned.
			byte[] data = encryptingCipher.doFinal(value.getBytes("ASCII"));
			char[] chars = new char[data.length * 2];

			for (int i = 0; i < data.length; ++i) {
				// Masking maps negative bytes into 0..255 before indexing, for example -3 becomes
				// 253, which is 0xFD, written as 'F' then 'D'.
				int v = data[i] & 0xFF;
				chars[i * 2] = HEX_DIGITS[v >>> 4];
				chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
			}

			result = new String(chars);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String decryptBase64(String encKey, String value) {
		String result = "";
		byte[] key;
		IvParameterSpec initVector;
		Cipher decryptingCipher;

		try {
			byte[] tempVector = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
			initVector = new IvParameterSpec(tempVector);

			decryptingCipher = Cipher.getInstance("DES/CBC/NoPadding");

			DESKeySpec keySpec = new DESKeySpec(encKey.getBytes());
			key = keySpec.getKey();

			SecretKeySpec cipherKeySpec = new SecretKeySpec(key, "DES/CBC/NoPadding");

			decryptingCipher.init(Cipher.DECRYPT_MODE, cipherKeySpec, initVector);

			byte[] bytes = decryptingCipher.doFinal(Base64.decode(value.getBytes(), Base64.DEFAULT));

			result = new String(bytes, "UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String encryptBase64(String encKey, String value) {
		String result = "";
		byte[] key;
		IvParameterSpec initVector;
		Cipher encryptingCipher;

		try {
			byte[] tempVector = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
			initVector = new IvParameterSpec(tempVector);

			encryptingCipher = Cipher.getInstance("DES/CBC/NoPadding");

			DESKeySpec keySpec = new DESKeySpec(encKey.getBytes());
			key = keySpec.getKey();

			SecretKeySpec cipherKeySpec = new SecretKeySpec(key, "DES/CBC/NoPadding");

			encryptingCipher.init(Cipher.ENCRYPT_MODE, cipherKeySpec, initVector);

			// Base64.DEFAULT wraps lines at 76 characters and ends with a newline, and the UTF-8
			// length of value must be a multiple of eight.
			result = Base64.encodeToString(encryptingCipher.doFinal(value.getBytes("UTF8")), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
