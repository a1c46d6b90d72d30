/*
 * Requires all seven items to be OCTET STRINGs but keeps only the service and package names, the
 * two values RequestProcess compares.
 */
package com.aldetor.app.security.aaplus.message;

/**
 * { serviceName, packageName, deviceType, deviceVersion, deviceUniqueInfo, userInfo, issueDate }
 */
public class ReqDeviceIDInfo {
	private final String serviceName;
	private final String packageName;

	ReqDeviceIDInfo(byte[] der) throws Exception {
		byte[][] items = MessageCodec.read(der, 7);
		serviceName = MessageCodec.text(items[0]);
		packageName = MessageCodec.text(items[1]);
	}

	public String getServiceName() { return serviceName; }
	public String getPackageName() { return packageName; }
}
