/*
 * Walks the text with a moving start index: each nextToken takes the text up to the next separator
 * and steps past it, and the last field ends the walk. For example, "a,,b" gives "a", "", "b", and
 * "a," gives "a" then "".
 */
package com.privitra.util;

/**
 * Splits a string at one separator char. Empty fields, including the one after a trailing
 * separator, come out as ""; a null string has no tokens and nextToken then returns null.
 */
public final class CharSplitter {
	private String text;
	private char separator;
	/**
	 * Set to -1 once the last field has been returned, or when the text is null.
	 */
	private int pos;

	public CharSplitter(String text, char separator) {
		reset(text, separator);
	}

	public void reset(String text, char separator) {
		this.text = text;
		this.separator = separator;
		this.pos = text == null ? -1 : 0;
	}

	public boolean hasMore() {
		return pos >= 0;
	}

	public String nextToken() {
		if (pos < 0) {
			return null;
		}
		String token;
		int end = text.indexOf(separator, pos);
		if (end < 0) {
			token = text.substring(pos);
			pos = -1;
		} else {
			token = text.substring(pos, end);
			pos = end + 1;
		}
		return token;
	}
}
