/*
 * Per-thread helpdesk values, read and written through static methods; the class cannot be
 * instantiated.
 */
package com.manageengine.mdh;

/** Per-thread helpdesk state. This program runs one helpdesk and sets none, so null stands for it. */
public final class MDHThreadLocal {
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> USER_SKIP_VALIDATION = new ThreadLocal<>();

	private MDHThreadLocal() {
	}

	public static Long getHelpdesk() {
		// Nothing here sets HELPDESK, so getHelpdesk returns null unless some other code sets it.
		return HELPDESK.get();
	}

	public static void setUserSkipValidation(boolean skip) {
		USER_SKIP_VALIDATION.set(skip);
	}
}
