/*
 * Decodes a six-item DER SEQUENCE of OCTET STRINGs, keeping text fields as UTF-8 strings and the
 * server key as raw bytes; item 2, the issue date, is read but not kept.
 */
package com.aldetor.app.security.aaplus.message;

/**
 * { serviceName, packageName, issueDate, aaplusUrl, serverPublicKey, description }
 */
public class ApplicationInfo {
	private final String serviceName;
	private final String packageName;
	private final String aaplusUrl;
	private final byte[] serverPublicKey;
	private final String description;

	ApplicationInfo(byte[] der) throws Exception {
		// MessageCodec.read throws unless there are exactly six items, so any other count fails
		// construction.
		byte[][] items = MessageCodec.read(der, 6);
		serviceName = MessageCodec.text(items[0]);
		packageName = MessageCodec.text(items[1]);
		aaplusUrl = MessageCodec.text(items[3]);
		serverPublicKey = items[4];
		description = MessageCodec.text(items[5]);
	}

	public String getServiceName() { return serviceName; }
	public String getPackageName() { return packageName; }
	public String getAaplusUrl() { return aaplusUrl; }
	public byte[] getServerPublicKey() { return serverPublicKey; }
	public String getDescription() { return description; }
}
