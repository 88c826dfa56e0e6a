/*
 * Loads the ApplicationResources message bundle in the locale the request asks for.
 */
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/** The message texts, ApplicationResources*.properties, in the request's locale. */
public final class ResourcesUtil {
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	public ResourceBundle getResourceBundle(HttpServletRequest req) {
		// ResourceBundle falls back to less specific locales and then to the base bundle, and
		// throws MissingResourceException when none exists.
		return ResourceBundle.getBundle("ApplicationResources", req.getLocale());
	}
}
