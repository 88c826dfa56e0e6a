/*
 * Gathers per-request and site-wide lookups. The user comes either from the thread-local that
 * UserIdFilter sets or straight from the session. The web address parts and the currency are
 * GlobalConfig settings in category General, and the organization comes from SDOrganization.
 */
package com.adventnet.servicedesk.utils;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** The signed-in user, the helpdesk's web address and currency, and its organization. */
public final class ServiceDeskUtil {
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** The signed-in user of the current request, or null. */
	public Long getUserId() {
		// This value is set only while UserIdFilter is handling a request on this thread; outside
		// such a request it is null.
		return UserIdFilter.USER_ID.get();
	}

	/** The user signed in to the request's session (attribute userID), or null. */
	public Long getLoggedInUserID(HttpServletRequest req) {
		// getSession(false) does not create a session, so an anonymous request stays without one.
		HttpSession session = req.getSession(false);
		return session == null ? null : (Long) session.getAttribute("userID");
	}

	public String getDefaultCurrency() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultCurrency", "General");
	}

	public String getScheme() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("Scheme", "General");
	}

	public String getSDWebUrl() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("WebUrl", "General");
	}

	public Long getAvailableOrganization() throws Exception {
		// MIN returns the lowest organization id, or null when SDOrganization has no rows.
		return (Long) DataAccessUtil.getInstance().getValue("SELECT MIN(ORGID) FROM SDOrganization");
	}

	/** The organization's columns by name; empty ones are left out. */
	public Hashtable getOrganizationDetails(Long orgId) throws Exception {
		Hashtable<String, Object> details = new Hashtable<>();
		for (Map<String, Object> row : DataAccessUtil.getInstance().query("SELECT * FROM SDOrganization WHERE ORGID = ?", orgId)) {
			// Hashtable throws on null values, hence the check. Keys are upper-case column labels
			// such as CITY, which is what getOrgAddress looks up.
			row.forEach((name, value) -> {
				if (value != null) {
					details.put(name, value);
				}
			});
		}
		return details;
	}
}
