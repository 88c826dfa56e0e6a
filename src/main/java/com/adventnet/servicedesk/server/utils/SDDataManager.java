/*
 * Hands out a fixed build number string through one shared instance.
 */
package com.adventnet.servicedesk.server.utils;

/** Facts about this build. */
public final class SDDataManager {
	private static final SDDataManager INSTANCE = new SDDataManager();
	private static final String BUILD_NUMBER = "1000";

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	public String getBuildNumber() {
		return BUILD_NUMBER;
	}
}
