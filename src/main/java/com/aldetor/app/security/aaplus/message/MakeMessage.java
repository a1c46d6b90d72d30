/*
 * Wraps requests and opens responses: init parses the server key, makeRequestData draws a fresh
 * session key and IV, and parseResponseData decrypts with that same key. The calls must go in that
 * order, and a response can only be read with the key of the latest request. Each step returns 0
 * or an error code and leaves the reason in errorDesc.
 */
package com.aldetor.app.security.aaplus.message;

import com.hoonsolution.hsjpki.toolkit.HSJUtil;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.encoders.Hex;

import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 서버와 주고받는 암호 봉투.
 * <pre>
 * 요청 = { RSA(AES-128 키), iv, AES/CBC(요청 메시지) }
 * 응답 = hex 문자열 { iv, AES/CBC(같은 키)(SEQUENCE { INTEGER resCode, OCTET STRING resData }) }
 * </pre>
 */
public class MakeMessage {
	private static final int ERR_KEY = 301;
	private static final int ERR_REQUEST = 302;
	private static final int ERR_RESPONSE = 303;

	private PublicKey serverKey = null;
	private SecretKeySpec sessionKey = null;
	private byte[] requestData = null;
	/**
	 * Stays -1 until a response parses.
	 */
	private int resCode = -1;
	private byte[] resData = null;
	private String errorDesc = "";

	public int init(byte[] serverPublicKey) {
		try {
			serverKey = MessageCodec.publicKey(serverPublicKey);
			return 0;
		} catch (Exception e) {
			errorDesc = "ServerPublicKey error: " + e;
			return ERR_KEY;
		}
	}

	/**
	 * If init failed, serverKey is null and the RSA step throws, giving ERR_REQUEST.
	 */
	public int makeRequestData(byte[] message) {
		try {
			// 16 random bytes make an AES-128 key, and the IV matches the 16-byte AES block.
			byte[] key = HSJUtil.getRandom(16);
			byte[] iv = HSJUtil.getRandom(16);
			sessionKey = new SecretKeySpec(key, "AES");
			requestData = MessageCodec.write(MessageCodec.rsaEncrypt(serverKey, key), iv,
					aes(Cipher.ENCRYPT_MODE, iv, message));
			return 0;
		} catch (Exception e) {
			errorDesc = "RequestData error: " + e;
			return ERR_REQUEST;
		}
	}

	public int parseResponseData(byte[] response) {
		try {
			// The response is hex text; trimming drops surrounding whitespace such as a final
			// newline before decoding it into the IV and the ciphertext.
			byte[][] items = MessageCodec.read(Hex.decode(new String(response).trim()), 2);
			ASN1Sequence seq = ASN1Sequence.getInstance(aes(Cipher.DECRYPT_MODE, items[0], items[1]));
			// intValueExact throws when the code does not fit an int, and that is reported as
			// ERR_RESPONSE.
			resCode = ASN1Integer.getInstance(seq.getObjectAt(0)).intValueExact();
			resData = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();
			return 0;
		} catch (Exception e) {
			errorDesc = "ResponseData error: [" + (response == null ? "" : new String(response)) + "] " + e;
			return ERR_RESPONSE;
		}
	}

	private byte[] aes(int mode, byte[] iv, byte[] data) throws Exception {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(mode, sessionKey, new IvParameterSpec(iv));
		return aes.doFinal(data);
	}

	public byte[] getRequestData() { return requestData; }
	public int getResCode() { return resCode; }
	public byte[] getResData() { return resData; }
	public String getErrorDesc() { return errorDesc; }
}
