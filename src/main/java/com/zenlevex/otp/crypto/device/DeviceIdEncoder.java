package com.zenlevex.otp.crypto.device;

import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes the device id sent to the servers: lowercase hex of AES/ECB/PKCS5Padding over the id,
 * keyed by the first 16 bytes of SHA-256 of the timestamp (epoch seconds) sent beside it.
 */
public class DeviceIdEncoder {

	/**
	 * @return the hex text, or null when the id cannot be encoded
	 */
	public static String encode(String deviceId, long timestamp) {
		if (deviceId == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(Long.toString(timestamp).getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
			return Hex.encodeHexString(cipher.doFinal(deviceId.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}
}
