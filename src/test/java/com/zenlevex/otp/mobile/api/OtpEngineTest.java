/*
 * Builds access codes inside the test and checks OTPMobileAPI against fixed TOTP vectors, then
 * against access codes opened with one wrong input each.
 */
package com.zenlevex.otp.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The OTP engine against RFC 6238 and its access-code checks. */
public class OtpEngineTest {

	private static final String PWD = "0123abcd";

	/** An access code in the documented format: 8 digits, 30 s interval. */
	private static String accessCode(String acpwd, String serial, String udid, String seed, int hashMode)
			throws Exception {
		// The fields are joined with '|': serial, device id, the seed as hex of its ASCII bytes,
		// the hash mode, then fixed values including 8 digits and a 30 s interval.
		String fields = String.join("|", serial, udid,
				HexFormat.of().formatHex(seed.getBytes(StandardCharsets.US_ASCII)),
				Integer.toString(hashMode), "0", "8", "30", "0", "1");
		// The AES-128 key is the first 16 bytes of the SHA-256 of the password. The ciphertext is
		// returned as lowercase hex.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(acpwd.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
		return HexFormat.of().formatHex(c.doFinal(fields.getBytes(StandardCharsets.UTF_8)));
	}

	private static void checkVectors(String accode, String... codes) {
		// With a 30 s step, 59 and 1111111109 are the last seconds of steps 1 and 37037036, and
		// 1111111111 is one second into step 37037037, so both sides of a step boundary are
		// covered.
		int[] times = {59, 1111111109, 1111111111, 1234567890, 2000000000};
		for (int i = 0; i < times.length; i++) {
			OTPMString out = new OTPMString();
			// A result of 0 means success, and the code is then in out.value.
			assertEquals(0, OTPMobileAPI.genTOTP(accode, PWD, times[i], out));
			assertEquals("T=" + times[i], codes[i], out.value);
		}
	}

	@Test
	public void genTotpMatchesRfc6238Vectors() throws Exception {
		checkVectors(accessCode(PWD, "1", "u", "12345678901234567890", 0),
				"94287082", "07081804", "14050471", "89005924", "69279037");
		checkVectors(accessCode(PWD, "1", "u", "12345678901234567890123456789012", 1),
				"46119246", "68084774", "67062674", "91819424", "90698825");
	}

	@Test
	public void accessCodeOpensOnlyWithItsPasswordSerialAndDevice() throws Exception {
		String accode = accessCode(PWD, "1000000001", "dev1", "12345678901234567890", 0);
		assertEquals(0, OTPMobileAPI.verifyAC(accode, PWD, "1000000001", "dev1"));
		// Each call changes one input: the password's last character, the device id or the serial.
		// Any of these changes must give a non-zero result.
		assertNotEquals(0, OTPMobileAPI.verifyAC(accode, "0123abce", "1000000001", "dev1"));
		assertNotEquals(0, OTPMobileAPI.verifyAC(accode, PWD, "1000000001", "dev2"));
		assertNotEquals(0, OTPMobileAPI.verifyAC(accode, PWD, "1000000002", "dev1"));
		assertNotEquals(0, OTPMobileAPI.genTOTP(accode, "0123abce", 59, new OTPMString()));
	}
}
