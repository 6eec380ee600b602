/*
 * Turns text into a hex string and back: UTF-8 bytes are written as two hex digits each, then the
 * digits are shuffled by reverse. Because reverse undoes itself, decrypt runs the same steps in
 * the opposite order.
 */
package com.velnelin.remotedb;

import java.io.UnsupportedEncodingException;

public class Crypto {

	public Crypto() {
		// nothing to do
	}

	public String encrypt(String string) throws UnsupportedEncodingException {
		if (string.length() == 0) {
			return "";
		}
		// Non-empty text always gives at least one byte, so toHexString never returns null here.
		return reverse(toHexString(string.getBytes("UTF-8")));
	}

	public String decrypt(String string) throws UnsupportedEncodingException {
		if (string.length() == 0) {
			return "";
		}
		return new String(toByteArray(reverse(string)), "UTF-8");
	}

	/**
	 * Keeps the even-index characters in order and interleaves them with the odd-index ones in
	 * reverse; "abcd" becomes "adcb", and applying it again gives "abcd" back.
	 */
	private static String reverse(String hex) {
		String odd = "";
		String even = "";
		int i = 0;
		for (i = 0; i < hex.length(); i++) {
			if ((i % 2) == 0) {
				even = even + hex.charAt(i);
			} else {
				odd = hex.charAt(i) + odd;
			}
		}
		String result = "";
		// Only whole pairs are used, so an input of odd length loses its last character.
		for (i = 0; i < hex.length() / 2; i++) {
			result = result + even.charAt(i) + odd.charAt(i);
		}
		return result;
	}

	private static String toHexString(byte[] array) {
		if (array.length == 0) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		int ch;
		for (int i = 0; i < array.length; i++) {
			ch = array[i];
			// Negative bytes map to 128–255 by 127 minus the value: -1 gives 128 ("80"), -128
			// gives 255 ("ff").
			if (ch < 0) {
				ch = -1 * ch + 127;
			}
			String str = Integer.toHexString(ch);
			if (str.length() < 2) {
				str = "0" + str;
			}
			buffer.append(str);
			str = null;
		}
		return buffer.toString();
	}

	protected static byte[] toByteArray(String data) {
		if (data.length() == 0) {
			return null;
		}
		int count = data.length() / 2;
		byte[] bytearray = new byte[count];
		for (int i = 0; i < count; i++) {
			String value = "" + data.charAt(i * 2) + data.charAt((i * 2) + 1);
			int hex = Integer.parseInt(value, 16);
			// Inverts the mapping in toHexString: 128 gives -1, 255 gives -128.
			if (hex > 127) {
				hex = -1 * (hex - 127);
			}
			Integer in = Integer.valueOf(hex);
			byte ch = in.byteValue();
			bytearray[i] = ch;
			value = null;
			in = null;
		}
		return bytearray;
	}
}
