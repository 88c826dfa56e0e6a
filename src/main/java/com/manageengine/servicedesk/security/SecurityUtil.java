/*
 * Gives each request one Content-Security-Policy nonce, created on first use and kept as a request
 * attribute.
 */
package com.manageengine.servicedesk.security;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/** The Content-Security-Policy nonce: one random value per request, the same for every call in it. */
public final class SecurityUtil {
	private static final SecurityUtil INSTANCE = new SecurityUtil();
	private final SecureRandom random = new SecureRandom();

	public static SecurityUtil getInstance() {
		return INSTANCE;
	}

	public String getCSPNonce(HttpServletRequest req) {
		// Keeping the nonce on the request makes every caller during one request get the same
		// value, while each new request starts with none.
		String nonce = (String) req.getAttribute("CSP_NONCE");
		if (nonce == null) {
			// 16 random bytes are 128 bits, which Base64 encodes as 24 characters including the
			// trailing padding.
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			nonce = Base64.getEncoder().encodeToString(bytes);
			req.setAttribute("CSP_NONCE", nonce);
		}
		return nonce;
	}
}
