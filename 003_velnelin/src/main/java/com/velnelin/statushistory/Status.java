package com.velnelin.statushistory;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One entry of a file's status history: a description, a date and the word counts of the file at
 * that time. Its text form is kept in the file's "statistic" processing instruction, where '$'
 * separates the entries, so the text form holds neither '$' nor "?>".
 */
public class Status {

	/**
	 * The field separator is ';', which URL encoding turns into %3B inside a field, so a field can
	 * never split an entry.
	 */
	private static final String SEPARATOR = ";"; //$NON-NLS-1$

	private String description;
	private String date;
	/**
	 * new, 100%, repeated, the four fuzzy ranges, total, approved and translated, in this order
	 */
	private int[] counts = new int[10];

	public Status(String description, String date) {
		this.description = description;
		this.date = date;
	}

	/**
	 * Reads the text form that toString() writes.
	 */
	public Status(String serialized) {
		// The limit -1 keeps trailing empty fields, so a text with an empty date still has its
		// date field in place.
		String[] fields = serialized.split(SEPARATOR, -1);
		description = URLDecoder.decode(fields[0], StandardCharsets.UTF_8);
		date = fields.length > 1 ? URLDecoder.decode(fields[1], StandardCharsets.UTF_8) : ""; //$NON-NLS-1$
		// A shorter text leaves the missing counts at 0, and fields past the tenth count are
		// ignored; a field that is no integer throws NumberFormatException.
		for (int i = 0; i < counts.length && i + 2 < fields.length; i++) {
			counts[i] = Integer.parseInt(fields[i + 2]);
		}
	}

	@Override
	public String toString() {
		// URL encoding turns ';', '$' and '?' into %3B, %24 and %3F, which keeps separators, the
		// entry delimiter and "?>" out of the text form.
		StringBuilder result = new StringBuilder(URLEncoder.encode(description, StandardCharsets.UTF_8));
		result.append(SEPARATOR).append(URLEncoder.encode(date, StandardCharsets.UTF_8));
		for (int count : counts) {
			result.append(SEPARATOR).append(count);
		}
		return result.toString();
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	public void setNewWords(int value) {
		counts[0] = value;
	}

	public void setRange0Count(int value) {
		counts[1] = value;
	}

	public void setRepeated(int value) {
		counts[2] = value;
	}

	public void setRange1Count(int value) {
		counts[3] = value;
	}

	public void setRange2Count(int value) {
		counts[4] = value;
	}

	public void setRange3Count(int value) {
		counts[5] = value;
	}

	public void setRange4Count(int value) {
		counts[6] = value;
	}

	public void setTotalWords(int value) {
		counts[7] = value;
	}

	public void setApproved(int value) {
		counts[8] = value;
	}

	public void setTranslated(int value) {
		counts[9] = value;
	}

	/**
	 * @return the word counts in the order of analyseWords: new, 100%, repeated, the four fuzzy
	 *         ranges, total, approved and translated
	 */
	public int[] getCounts() {
		// A copy, so callers cannot change the stored counts.
		return counts.clone();
	}
}
