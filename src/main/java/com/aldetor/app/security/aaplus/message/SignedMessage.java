package com.aldetor.app.security.aaplus.message;

/**
 * { 정보의 DER, 서버 서명 } 구조의 공통 부분 (ApplicationID, DeviceID, AuthToken).
 */
public abstract class SignedMessage {
	/** DER 구조 오류 */
	private static final int ERR_PARSE = 101;

	private byte[] info;
	private byte[] signature;
	private String errorDesc = "";

	/**
	 * @return 0, 또는 오류코드 (getErrorDesc()에 사유)
	 */
	public int fromASN1Object(byte[] der) {
		try {
			byte[][] items = MessageCodec.read(der, 2);
			parseInfo(items[0]);
			info = items[0];
			signature = items[1];
			return 0;
		} catch (Exception e) {
			errorDesc = getClass().getSimpleName() + " parsing error: " + e;
			return ERR_PARSE;
		}
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	abstract void parseInfo(byte[] der) throws Exception;

	/** 서버 공개키(X.509 SubjectPublicKeyInfo DER)로 서명을 검증한다. */
	boolean verify(byte[] serverPublicKey) {
		return MessageCodec.verify(info, signature, serverPublicKey);
	}
}
