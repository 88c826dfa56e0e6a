/*
 * Builds a notification's subject and description by loading the named template row and replacing
 * each $word in both texts with the matching entry of the details map. The one shared instance
 * holds no changing state, only the compiled pattern, so callers may share it freely.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Notification texts from the NotificationTemplate table. */
public final class NotificationFactory {
	private static final NotificationFactory INSTANCE = new NotificationFactory();
	private static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)");

	public static NotificationFactory getInstance() {
		return INSTANCE;
	}

	/** Subject and description of the named template, each $NAME replaced from details; unknown names stay. */
	public String[] getNotificationContent(String name, Map details) throws Exception {
		// get(0) throws IndexOutOfBoundsException when no template has that name.
		Map<String, Object> template = DataAccessUtil.getInstance()
				.query("SELECT SUBJECT, DESCRIPTION FROM NotificationTemplate WHERE NAME = ?", name).get(0);
		return new String[] { fill((String) template.get("SUBJECT"), details), fill((String) template.get("DESCRIPTION"), details) };
	}

	private String fill(String text, Map details) {
		// The text must not be null, because Pattern.matcher throws on null. Since \w+ is greedy,
		// in "$NAMEs" the variable read is NAMEs, not NAME.
		Matcher matcher = VARIABLE.matcher(text);
		StringBuilder filled = new StringBuilder();
		while (matcher.find()) {
			Object value = details.get(matcher.group(1));
			// quoteReplacement keeps a $ or \ in a value from being read as a group reference.
			// With NAME=Ann, "Hi $NAME, $X" becomes "Hi Ann, $X", because an unknown or null entry
			// puts the matched text back unchanged.
			matcher.appendReplacement(filled, Matcher.quoteReplacement(value != null ? value.toString() : matcher.group()));
		}
		return matcher.appendTail(filled).toString();
	}
}
