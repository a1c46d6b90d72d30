/*
 * Keeps one shared instance; init stores the key and flag before probing, so they stay set even if
 * a probe throws.
 */
package com.aldetor.app.security;

import java.security.MessageDigest;

import javax.crypto.Cipher;

/**
 * 종단간 암호 모듈. 초기화 때 필요한 알고리즘(RSA, AES/CBC, SHA-256)이 있는지 확인한다.
 */
public class FilterE2ECrypto {
	private static final FilterE2ECrypto instance = new FilterE2ECrypto();

	private String key = "";
	private boolean flag = false;

	public static FilterE2ECrypto getInstance() {
		return instance;
	}

	public void init(String key, boolean flag) throws Exception {
		this.key = key;
		this.flag = flag;
		// The ciphers and digest are discarded; only a missing algorithm's exception matters.
		Cipher.getInstance("RSA/ECB/PKCS1Padding");
		Cipher.getInstance("AES/CBC/PKCS5Padding");
		MessageDigest.getInstance("SHA-256");
	}
}
