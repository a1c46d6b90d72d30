/*
 * Builds one request format for four request types and checks what the server returns. makeMessage
 * parses and verifies the ApplicationID and stores its info and server key, which verifyDeviceID
 * and verifyToken then use, so a make method should succeed first. Token requests also check the
 * DeviceID and create a client nonce; verifyToken later expects that nonce's RSA encryption in the
 * token. Every method returns 0 or an error code, with the reason in errorDesc.
 */
package com.aldetor.app.security.aaplus.message;

import com.aldetor.app.security.StringUtility;
import com.hoonsolution.hsjpki.toolkit.HSJUtil;

import java.util.Arrays;

/**
 * AAPlus 서버로 보낼 요청 메시지를 만들고 서버가 발급한 DeviceID, Token을 검증한다.
 * <pre>
 * 요청 메시지 = { type, ApplicationID, deviceType, deviceVersion, deviceUniqueInfo, userInfo,
 *               payload, encClientNonce }
 * </pre>
 */
public class RequestProcess {
	private static final String DEVICE_ID = "DEVICE_ID";
	private static final String TOKEN = "TOKEN";
	private static final String TOKEN_BY_HASH = "TOKEN_BY_HASH";
	private static final String VERIFY = "VERIFY";

	private static final int ERR_APPLICATION_ID = 201;
	private static final int ERR_DEVICE_ID = 202;
	private static final int ERR_TOKEN = 203;
	private static final int ERR_SIGNATURE = 204;
	private static final int ERR_MISMATCH = 205;
	private static final int ERR_MESSAGE = 206;

	/**
	 * Sent in every request; null values go out as empty items through MessageCodec.bytes.
	 */
	private final String deviceType;
	private final String deviceVersion;
	private final String deviceUniqueInfo;
	private final String userInfo;

	private ApplicationInfo applicationInfo = null;
	private byte[] serverPublicKey = null;
	private byte[] requestMessage = null;
	/**
	 * Empty until a token request replaces them and not reset afterwards, so later requests on the
	 * same object carry the last nonce.
	 */
	private byte[] clientNonce = new byte[0];
	private byte[] encClientNonce = new byte[0];
	private String errorDesc = "";

	public RequestProcess(String deviceType, String deviceVersion, String deviceUniqueInfo, String userInfo) {
		this.deviceType = deviceType;
		this.deviceVersion = deviceVersion;
		this.deviceUniqueInfo = deviceUniqueInfo;
		this.userInfo = userInfo;
	}

	public int makeDeviceIDMsg(String applicationID) {
		return makeMessage(DEVICE_ID, applicationID, null);
	}

	public int makeTokenMsg(String applicationID, String deviceID) {
		return makeMessage(TOKEN, applicationID, deviceID);
	}

	public int makeTokenMsgByHash(String applicationID, String deviceID) {
		return makeMessage(TOKEN_BY_HASH, applicationID, deviceID);
	}

	public int makeVerifyMsg(String applicationID, String token) {
		return makeMessage(VERIFY, applicationID, token);
	}

	/**
	 * @param payloadB64 DeviceID 또는 Token (b64), DEVICE_ID 요청이면 null
	 */
	private int makeMessage(String type, String applicationIdB64, String payloadB64) {
		try {
			// Base64 errors or a null ID throw and end in ERR_MESSAGE through the catch.
			byte[] appIdDer = StringUtility.decodeB64(applicationIdB64);
			ApplicationID applicationID = new ApplicationID();
			if (applicationID.fromASN1Object(appIdDer) != 0)
				return fail(ERR_APPLICATION_ID, applicationID.getErrorDesc());
			applicationInfo = applicationID.getApplicationInfo();
			// The signature is checked with the key carried inside the same ApplicationID.
			if (!applicationID.verify(applicationInfo.getServerPublicKey()))
				return fail(ERR_SIGNATURE, "ApplicationID signature is not valid.");
			serverPublicKey = applicationInfo.getServerPublicKey();

			// DEVICE_ID sends an empty payload; VERIFY sends the token bytes without parsing them
			// here.
			byte[] payload = payloadB64 == null ? new byte[0] : StringUtility.decodeB64(payloadB64);
			if (type.equals(TOKEN) || type.equals(TOKEN_BY_HASH)) {
				DeviceID deviceID = new DeviceID();
				if (deviceID.fromASN1Object(payload) != 0)
					return fail(ERR_DEVICE_ID, deviceID.getErrorDesc());
				if (!deviceID.verify(serverPublicKey))
					return fail(ERR_SIGNATURE, "DeviceID signature is not valid.");
				String didService = deviceID.getReqDeviceIDInfo().getServiceName();
				// Only the service name is compared here; verifyDeviceID compares package names.
				if (!didService.equals(applicationInfo.getServiceName()))
					return fail(ERR_MISMATCH, "ServiceName is not equal. DeviceID:" + didService
							+ " ApplicationID:" + applicationInfo.getServiceName());
				// Each token request draws a new 20-byte nonce; its RSA/PKCS1 encryption is as
				// long as the key modulus, 256 bytes for a 2048-bit key.
				clientNonce = HSJUtil.getRandom(20);
				encClientNonce = MessageCodec.rsaEncrypt(MessageCodec.publicKey(serverPublicKey), clientNonce);
			}

			// The order of the eight items is the wire format; changing it breaks any reader of
			// the request.
			requestMessage = MessageCodec.write(MessageCodec.bytes(type), appIdDer,
					MessageCodec.bytes(deviceType), MessageCodec.bytes(deviceVersion),
					MessageCodec.bytes(deviceUniqueInfo), MessageCodec.bytes(userInfo),
					payload, encClientNonce);
			return 0;
		} catch (Exception e) {
			return fail(ERR_MESSAGE, type + " request error: " + e);
		}
	}

	/** 서버가 발급한 DeviceID: 서버 서명과 패키지명을 확인한다. */
	public int verifyDeviceID(byte[] deviceIdDer) {
		DeviceID deviceID = new DeviceID();
		if (deviceID.fromASN1Object(deviceIdDer) != 0)
			return fail(ERR_DEVICE_ID, deviceID.getErrorDesc());
		// Until a make method has set serverPublicKey it is null, MessageCodec.verify returns
		// false, and this returns ERR_SIGNATURE.
		if (!deviceID.verify(serverPublicKey))
			return fail(ERR_SIGNATURE, "DeviceID signature is not valid.");
		String didPackage = deviceID.getReqDeviceIDInfo().getPackageName();
		if (!didPackage.equals(applicationInfo.getPackageName()))
			return fail(ERR_MISMATCH, "PackageName is not equal. DeviceID:" + didPackage
					+ " ApplicationID:" + applicationInfo.getPackageName());
		return 0;
	}

	/** 서버가 발급한 Token: 서버 서명과 이 요청의 encClientNonce를 확인한다. */
	public int verifyToken(byte[] tokenDer) {
		AuthToken token = new AuthToken();
		if (token.fromASN1Object(tokenDer) != 0)
			return fail(ERR_TOKEN, token.getErrorDesc());
		if (!token.verify(serverPublicKey))
			return fail(ERR_SIGNATURE, "Token signature is not valid.");
		// Compares contents; without a prior token request encClientNonce is empty, so only a
		// token with an empty item would pass.
		if (!Arrays.equals(token.getAuthTokenInfo().encClientNonce, encClientNonce))
			return fail(ERR_MISMATCH, "Token EncClientNonce is not equal.");
		return 0;
	}

	/**
	 * Stores the reason and passes the code through, so callers can return fail(...) in one step.
	 */
	private int fail(int code, String desc) {
		errorDesc = desc;
		return code;
	}

	public byte[] getRequestMessage() { return requestMessage; }
	public byte[] getServerPublicKey() { return serverPublicKey; }
	public byte[] getClientNonce() { return clientNonce; }
	public byte[] getEncClientNonce() { return encClientNonce; }
	public String getErrorDesc() { return errorDesc; }
}
