package com.zenlevex.otp.crypto.cipher;

import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the one-time password of a push login reply: lowercase hex of AES/ECB/PKCS5Padding,
 * keyed by the first 16 bytes of SHA-256(timestamp + device id).
 */
public class OtpCipher {

	/**
	 * @return the hex text, or null when the password cannot be encrypted
	 */
	public static String encrypt(String otp, String deviceId, long timestamp) {
		if (otp == null || deviceId == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((timestamp + deviceId).getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
			return Hex.encodeHexString(cipher.doFinal(otp.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}
}
