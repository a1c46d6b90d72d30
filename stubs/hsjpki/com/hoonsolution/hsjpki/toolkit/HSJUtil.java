/*
 * Stand-in for the third-party HSJPKI toolkit's HSJUtil, which cannot be had here.
 * Only the members that this project calls, written from their callers: hex and Base64 text,
 * random bytes, a unique key and whole-file reads and writes.
 */
package com.hoonsolution.hsjpki.toolkit;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class HSJUtil {
	private static final SecureRandom random = new SecureRandom();

	/** Upper-case hex text of the bytes. */
	public static String bin2str(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	public static String encodeB64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] getRandom(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	public static String getRandomB64(int length) {
		return encodeB64(getRandom(length));
	}

	/** yyyyMMddHHmmss, then random hex: unique per call. */
	public static String getUniqueKey() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + bin2str(getRandom(4));
	}

	public static byte[] readFile(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	public static void writeFile(byte[] data, String path, boolean append) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(path, append)) {
			fos.write(data);
		}
	}
}
