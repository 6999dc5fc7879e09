package com.wellbia.xigncode;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Stand-in for the Xigncode anti-cheat client, which is not here. Each instance holds a random
 * session key; a cookie is the SHA-256 of that key and the seed, in hex.
 */
public class XigncodeClient {
	private static XigncodeClient sInstance = null;
	private final byte[] mSessionKey = new byte[16];

	private XigncodeClient() {
		new SecureRandom().nextBytes(mSessionKey);
	}

	public static synchronized XigncodeClient getInstance() {
		if (sInstance == null) {
			sInstance = new XigncodeClient();
		}
		return sInstance;
	}

	public String getCookie() {
		return getCookie2("");
	}

	public String getCookie2(String seed) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(mSessionKey);
			StringBuilder cookie = new StringBuilder();
			for (byte b : digest.digest(seed.getBytes("UTF-8"))) {
				cookie.append(String.format("%02x", b));
			}
			return cookie.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
