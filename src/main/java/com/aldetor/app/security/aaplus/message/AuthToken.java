/*
 * Plugs AuthTokenInfo into SignedMessage so fromASN1Object fails when the token's info does not
 * parse.
 */
package com.aldetor.app.security.aaplus.message;

/**
 * { DER of AuthTokenInfo, signature }
 */
public class AuthToken extends SignedMessage {
	private AuthTokenInfo authTokenInfo;

	@Override
	void parseInfo(byte[] der) throws Exception {
		authTokenInfo = new AuthTokenInfo(der);
	}

	public AuthTokenInfo getAuthTokenInfo() {
		return authTokenInfo;
	}
}
