/*
 * Decodes the six-item token info; the first four items become UTF-8 strings, and the issue date
 * in item 5 is not kept.
 */
package com.aldetor.app.security.aaplus.message;

/**
 * { serverNonce (hex), APPHash, APPLen, randomProcess, encClientNonce, issueDate }
 */
public class AuthTokenInfo {
	private final String serverNonce;
	private final String appHash;
	private final String appLen;
	private final String randomProcess;
	final byte[] encClientNonce;

	AuthTokenInfo(byte[] der) throws Exception {
		byte[][] items = MessageCodec.read(der, 6);
		serverNonce = MessageCodec.text(items[0]);
		appHash = MessageCodec.text(items[1]);
		appLen = MessageCodec.text(items[2]);
		randomProcess = MessageCodec.text(items[3]);
		// Kept as raw bytes and package-private so RequestProcess.verifyToken can compare it byte
		// for byte with the nonce it sent.
		encClientNonce = items[4];
	}

	public String getServerNonce() { return serverNonce; }
	public String getAPPHash() { return appHash; }
	public String getAPPLen() { return appLen; }
	public String getRandomProcess() { return randomProcess; }
}
