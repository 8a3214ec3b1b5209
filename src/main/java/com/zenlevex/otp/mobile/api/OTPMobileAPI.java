package com.zenlevex.otp.mobile.api;

import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OTP engine. An access code is the lowercase hex of AES/ECB/PKCS5Padding, keyed by the first 16
 * bytes of SHA-256(access password), over the ASCII text
 * "serial|udid|seedhex|hashMode|modeParam|digits|interval|validateMode|type".
 * Every method returns 0 on success and non-zero on failure.
 */
public class OTPMobileAPI {

	private static final int FIELD_COUNT = 9;
	private static final int SERIAL = 0;
	private static final int UDID = 1;
	private static final int SEED = 2;
	private static final int HASH_MODE = 3;
	private static final int DIGITS = 5;
	private static final int INTERVAL = 6;

	private static final int ERR_FAILED = 1;

	/**
	 * 0 when the access code opens with acpwd and carries this serial and udid.
	 */
	public static int verifyAC(String accode, String acpwd, String serial, String udid) {
		String[] fields = open(accode, acpwd);
		if (fields == null || !fields[SERIAL].equals(serial) || !fields[UDID].equals(udid)) {
			return ERR_FAILED;
		}
		return 0;
	}

	/**
	 * Reads one numeric field (hashMode and after) into out.value.
	 */
	public static int getTokenAttr(String accode, String acpwd, int attr, OTPMInt out) {
		String[] fields = open(accode, acpwd);
		if (fields == null || out == null || attr < HASH_MODE || attr >= FIELD_COUNT) {
			return ERR_FAILED;
		}
		try {
			out.value = Integer.parseInt(fields[attr]);
			return 0;
		} catch (NumberFormatException e) {
			return ERR_FAILED;
		}
	}

	/**
	 * RFC 6238 TOTP at epochSeconds, zero-padded to the token's digit count.
	 */
	public static int genTOTP(String accode, String acpwd, int epochSeconds, OTPMString out) {
		String[] fields = open(accode, acpwd);
		if (fields == null || out == null) {
			return ERR_FAILED;
		}
		try {
			int hashMode = Integer.parseInt(fields[HASH_MODE]);
			int digits = Integer.parseInt(fields[DIGITS]);
			int interval = Integer.parseInt(fields[INTERVAL]);
			String algorithm;
			if (hashMode == 0) {
				algorithm = "HmacSHA1";
			} else if (hashMode == 1) {
				algorithm = "HmacSHA256";
			} else {
				return ERR_FAILED;
			}
			if (digits < 1 || digits > 9 || interval <= 0) {
				return ERR_FAILED;
			}
			byte[] seed = Hex.decodeHex(fields[SEED]);
			long counter = epochSeconds / interval;
			byte[] message = new byte[8];
			for (int i = 7; i >= 0; i--) {
				message[i] = (byte) counter;
				counter >>>= 8;
			}
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(seed, algorithm));
			byte[] hash = mac.doFinal(message);
			int offset = hash[hash.length - 1] & 0x0f;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
					| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			long modulus = 1;
			for (int i = 0; i < digits; i++) {
				modulus *= 10;
			}
			StringBuilder otp = new StringBuilder(Long.toString(binary % modulus));
			while (otp.length() < digits) {
				otp.insert(0, '0');
			}
			out.value = otp.toString();
			return 0;
		} catch (Exception e) {
			return ERR_FAILED;
		}
	}

	/**
	 * Decrypts the access code into its nine fields, null when it does not open.
	 */
	private static String[] open(String accode, String acpwd) {
		if (accode == null || acpwd == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(acpwd.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
			String text = new String(cipher.doFinal(Hex.decodeHex(accode)), StandardCharsets.UTF_8);
			String[] fields = text.split("\\|", -1);
			return fields.length == FIELD_COUNT ? fields : null;
		} catch (Exception e) {
			return null;
		}
	}
}
