/*
 * Hashes data with the platform's SHA-256 and checks that digest against a fixed known answer.
 */
package com.aldetor.aaplus.android.client;

import com.hoonsolution.hsjpki.toolkit.HSJUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Digest {
	/** SHA-256("abc") */
	private static final String testVector = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";

	public byte[] digest(byte[] data, int length) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// Only the first length bytes count; a length beyond data.length makes update throw.
		md.update(data, 0, length);
		return md.digest();
	}

	/**
	 * @return "OK", 또는 실패 사유
	 */
	public static String selfTest() {
		try {
			byte[] abc = "abc".getBytes();
			String result = HSJUtil.bin2str(new Sha256Digest().digest(abc, abc.length));
			// The comparison is case-sensitive, so it relies on bin2str giving upper-case hex like
			// the constant.
			return testVector.equals(result) ? "OK" : "SHA256 test vector mismatch:" + result;
		} catch (Exception e) {
			return "SHA256 self test error:" + e;
		}
	}
}
