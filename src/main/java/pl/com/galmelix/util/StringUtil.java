package pl.com.galmelix.util;

import java.util.StringTokenizer;

/**
 * Helpers for strings.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Replaces every occurrence of a text with another. With no text, no pattern or an empty
	 * pattern the text is given back as it is; a null replacement removes the pattern.
	 */
	public static String replace(String text, String pattern, String replacement) {
		if (text == null || isEmpty(pattern))
			return text;

		int index = text.indexOf(pattern);
		if (index < 0)
			return text;

		String with = replacement == null ? "" : replacement;
		// Only a starting size; the builder grows as needed.
		StringBuilder sb = new StringBuilder(text.length() + Math.max(0, with.length() - pattern.length()) * 4);
		int start = 0;
		while (index >= 0) {
			sb.append(text, start, index).append(with);
			// The search goes on after the match, so matches never overlap: replacing "aa" with
			// "b" in "aaa" gives "ba".
			start = index + pattern.length();
			index = text.indexOf(pattern, start);
		}
		sb.append(text, start, text.length());
		return sb.toString();
	}

	/**
	 * Splits a text into the tokens between any of the delimiter characters; empty tokens are skipped.
	 */
	public static String[] toTokenArray(String text, String delimiters) {
		if (text == null)
			return new String[0];

		// Runs of delimiters give no empty tokens: "a,,b" split on "," gives a and b.
		StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
		String[] tokens = new String[tokenizer.countTokens()];
		for (int i = 0; i < tokens.length; i++)
			tokens[i] = tokenizer.nextToken();
		return tokens;
	}
}
