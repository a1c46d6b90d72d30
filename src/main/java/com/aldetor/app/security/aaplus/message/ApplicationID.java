/*
 * Plugs ApplicationInfo into SignedMessage: fromASN1Object passes the first item to parseInfo, so
 * malformed info fails the parse.
 */
package com.aldetor.app.security.aaplus.message;

/**
 * { DER of ApplicationInfo, signature }
 */
public class ApplicationID extends SignedMessage {
	private ApplicationInfo applicationInfo;

	@Override
	void parseInfo(byte[] der) throws Exception {
		applicationInfo = new ApplicationInfo(der);
	}

	public ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}
}
