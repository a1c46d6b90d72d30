package com.aldetor.aaplus.android.client;

/**
 * AAPlus 서버 API 로 POST 한다.
 */
public class HttpPostClient {
	/** AAPlus 서버 주소 */
	public static String serverUrl = "http://localhost:9090";

	public byte[] sendData(String apiName, byte[] data) {
		return HttpTrustClient.httpPost(serverUrl + apiName, data, "application/octet-stream", 8);
	}
}
