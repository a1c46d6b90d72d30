package com.aldetor.app.security;

import com.hoonsolution.hsjpki.toolkit.HSJUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * hex, Base64 and digest helpers.
 */
public class StringUtility {
	/** hashBin2Str 알고리즘: 1 = SHA-1, 2 = SHA-256 */
	private static final String[] hashNames = {"", "SHA-1", "SHA-256"};

	/** 두 해시 알고리즘이 있는지 확인한다. */
	public static void init() throws NoSuchAlgorithmException {
		MessageDigest.getInstance(hashNames[1]);
		MessageDigest.getInstance(hashNames[2]);
	}

	/** 대문자 hex 문자열, null이면 빈 문자열 */
	public static String bin2str(byte[] data) {
		if (data == null) return "";
		return HSJUtil.bin2str(data);
	}

	/** Base64 문자열, null이면 빈 문자열 */
	public static String encodeB64(byte[] data) {
		if (data == null) return "";
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decodeB64(String text) {
		return Base64.getDecoder().decode(text.trim());
	}

	/** data의 해시값(대문자 hex) */
	public static String hashBin2Str(int alg, byte[] data) throws NoSuchAlgorithmException {
		return bin2str(MessageDigest.getInstance(hashNames[alg]).digest(data));
	}
}
