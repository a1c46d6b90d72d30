/*
 * Plugs ReqDeviceIDInfo into SignedMessage so fromASN1Object fails when the DeviceID's info does
 * not parse.
 */
package com.aldetor.app.security.aaplus.message;

/**
 * { DER of ReqDeviceIDInfo, signature }
 */
public class DeviceID extends SignedMessage {
	private ReqDeviceIDInfo reqDeviceIDInfo;

	@Override
	void parseInfo(byte[] der) throws Exception {
		reqDeviceIDInfo = new ReqDeviceIDInfo(der);
	}

	public ReqDeviceIDInfo getReqDeviceIDInfo() {
		return reqDeviceIDInfo;
	}
}
