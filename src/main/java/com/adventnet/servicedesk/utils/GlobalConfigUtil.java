/*
 * Reads one setting from the GlobalConfig table, keyed by both parameter and category, through the
 * shared DataAccessUtil.
 */
package com.adventnet.servicedesk.utils;

/** Settings, from the GlobalConfig table. */
public final class GlobalConfigUtil {
	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/** The stored value, or null when there is none. */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		// Callers read null in their own ways: parseBoolean makes it false, and other callers pass
		// it on as it is.
		return (String) DataAccessUtil.getInstance().getValue(
				"SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ? AND CATEGORY = ?", parameter, category);
	}
}
