package com.velnelin.configuration;

/**
 * Display names of the XLIFF 1.2 segment states (final, needs-translation, translated...).
 */
public class StatusItems {

	private StatusItems() {
	}

	/**
	 * An unknown state comes back as !StatusItems.<state>!.
	 */
	public static String getTranslation(String state) {
		return Messages.getString("StatusItems." + state); //$NON-NLS-1$
	}
}
