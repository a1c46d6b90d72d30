package com.aldetor.aaplus.android.client;

import com.aldetor.app.security.StringUtility;

/**
 * 앱 경로, 앱 해시 seed, ClientValue 와 서버 응답 검증을 맡는다.
 */
public class NDK {
	private static NDK instance = null;

	/** 마지막 "package:<apk 경로>" */
	private String clientRes = null;
	/** files 디렉토리 + INIT_APP_HASH */
	private String seed = "";
	private String clientNonce = null;
	private boolean verifyServer = false;
	private String error = "";

	public static synchronized NDK getInstance() {
		if (instance == null) instance = new NDK();
		return instance;
	}

	public void setClientRes(String res) {
		if (res != null && res.startsWith("package:")) clientRes = res;
	}

	/**
	 * pm path 결과("package:<apk 경로>")를 반환한다. 찾지 못하면 null.
	 */
	public byte[] getAppPath(String packageName) {
		String res = AppUtility.runPmPath(packageName);
		if (res.length() == 0) res = AppUtility.runPmPathSlow(packageName);
		if (!res.startsWith("package:")) return null;
		return clientRes.getBytes();
	}

	public void initHash(String seed) {
		this.seed = seed;
	}

	/**
	 * SHA-256(packageName + randomProcess + INIT_APP_HASH + clientNonce + token) 의 hex.
	 * 오류이면 짧은 값을 반환하고 사유는 getError() 에 둔다.
	 */
	public byte[] genClientValue(String packageName, String randomProcess, String filesDir, String clientNonce, String token) {
		this.clientNonce = clientNonce;
		if (!seed.startsWith(filesDir) || seed.length() == filesDir.length()) {
			error = "app hash is not initialized:" + seed;
			return "ERROR".getBytes();
		}
		String appHash = seed.substring(filesDir.length());
		try {
			return StringUtility.hashBin2Str(2, (packageName + randomProcess + appHash + clientNonce + token).getBytes()).getBytes();
		} catch (Exception e) {
			error = e.toString();
			return "ERROR".getBytes();
		}
	}

	public byte[] getError() {
		return error.getBytes();
	}

	public void setVerifyServer() {
		verifyServer = true;
	}

	/**
	 * @return 0: 검증 중이고 서버 응답이 ClientNonce 와 같음, 1: 그 밖
	 */
	public int setServerResponse(String response) {
		return (verifyServer && response != null && response.equals(clientNonce)) ? 0 : 1;
	}

	/**
	 * @return 1: 루팅 검사가 켜져 있고 루팅이 발견됨, 0: 그 밖
	 */
	public int isRP() {
		return (RootCheck.rootChecked && RootChecker.checkRootStatus(true, true) != 0) ? 1 : 0;
	}
}
