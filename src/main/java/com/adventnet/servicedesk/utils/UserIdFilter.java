/*
 * Servlet filter that copies the session's user id into a thread-local for the whole of each
 * request. ServiceDeskUtil.getUserId reads it, and it is cleared when the request ends.
 */
package com.adventnet.servicedesk.utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/** Hands the session's signed-in user to the request's thread, for ServiceDeskUtil.getUserId(). */
public class UserIdFilter implements Filter {
	/**
	 * This field is package-private so that only ServiceDeskUtil, in the same package, can read
	 * it.
	 */
	static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		// The cast assumes every request that reaches this filter is an HTTP request.
		USER_ID.set(ServiceDeskUtil.getInstance().getLoggedInUserID((HttpServletRequest) req));
		try {
			chain.doFilter(req, res);
		} finally {
			// The value is removed in finally, even when the chain throws, because servlet threads
			// are reused; otherwise the next request on this thread would see the previous user.
			USER_ID.remove();
		}
	}

	public void destroy() {
	}
}
