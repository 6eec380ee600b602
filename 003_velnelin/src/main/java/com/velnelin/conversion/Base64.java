package com.velnelin.conversion;

/**
 * Standard Base64, as HTTP Basic authentication uses it.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * The basic encoder pads with '=' and never inserts line breaks.
	 */
	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
