/*
 * Holds the helpdesk's licence rules, read from GlobalConfig category HelpDesk. Each call reads
 * the settings afresh, so a changed setting takes effect on the very next check.
 */
package com.manageengine.mdh;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.time.LocalDate;

/** The helpdesk's own settings, in GlobalConfig category HelpDesk. */
public final class MDHSettings {
	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	/**
	 * The licence check: true when the helpdesk is Retired, or holds no LicenseExpiry (yyyy-MM-dd),
	 * or one that has passed. The single helpdesk is the only one, so the argument names no other.
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdesk) throws Exception {
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		String expiry = config.getGlobalConfigValue("LicenseExpiry", "HelpDesk");
		// A Retired value of true decides alone. Otherwise a missing expiry counts as expired.
		// isAfter leaves the expiry day itself still valid. A malformed date throws
		// DateTimeParseException rather than returning a result.
		return Boolean.parseBoolean(config.getGlobalConfigValue("Retired", "HelpDesk"))
				|| expiry == null || LocalDate.now().isAfter(LocalDate.parse(expiry));
	}
}
