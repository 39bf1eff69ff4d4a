package cn;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Small helpers for texts, arrays and lists shared by all packages.
 */
public class Utils {

	/**
	 * Checks for a missing or empty text.
	 * @param s Text to check.
	 * @return True for null and "".
	 */
	public static boolean isEmpty(String s) {
		// Only null and "" count as empty; a text of spaces such as "  " is not empty.
		return s == null || s.isEmpty();
	}

	/**
	 * Checks for a missing or empty array.
	 * @param a Array to check.
	 * @return True for null and an array without entries.
	 */
	public static boolean isEmpty(String[] a) {
		return a == null || a.length == 0;
	}

	/**
	 * Checks if a text is a plain decimal number, like "-12" or "3.5".
	 * @param s Text to check.
	 * @return True if Double.parseDouble can read it; false for null and "".
	 */
	public static boolean isNumeric(String s) {
		// Accepts an optional minus and digits with an optional fraction, so "-12" and "3.5" pass
		// while "+1", ".5", "1." and "1e3" do not.
		return s != null && s.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * Reads a comma separated list of ids, as MySQL GROUP_CONCAT returns it.
	 * @param s List like "3,7,12". May be null.
	 * @return The ids in order; an empty array for null or "".
	 */
	public static int[] getIdsFromString(String s) {
		if (isEmpty(s))
			return new int[0];
		// Blanks around ids are trimmed, so "3, 7" reads as 3 and 7. Trailing commas are dropped
		// by split, so "3,7," gives 3 and 7, but an inner empty entry as in "3,,7" or a
		// non-integer throws NumberFormatException.
		return Arrays.stream(s.split(",")).mapToInt(id -> Integer.parseInt(id.trim())).toArray();
	}

	/**
	 * Removes duplicates from an array.
	 * @param a Array with possible duplicates.
	 * @return Array of the distinct values in the order they were first seen.
	 */
	public static String[] unique(String[] a) {
		// LinkedHashSet keeps the first occurrence, so {"b","a","b"} gives {"b","a"}.
		return new LinkedHashSet<String>(Arrays.asList(a)).toArray(new String[0]);
	}

	/**
	 * Removes duplicates from a list.
	 * @param a List with possible duplicates.
	 * @return New list of the distinct values in the order they were first seen.
	 */
	public static <T> ArrayList<T> unique(List<T> a) {
		return new ArrayList<T>(new LinkedHashSet<T>(a));
	}

	/**
	 * Counts the distinct entries of a collection.
	 * @param c Collection to count.
	 * @return Number of distinct entries.
	 */
	public static int countUnique(Collection<?> c) {
		// Equality follows equals and hashCode, and any number of nulls count as one entry.
		return new HashSet<Object>(c).size();
	}

	/**
	 * Builds a list of SQL string literals to put inside IN (...).
	 * @param a Values to quote.
	 * @return List like 'a', 'b'.
	 */
	public static String toQuotedString(String[] a) {
		String[] quoted = new String[a.length];
		for (int i = 0; i < a.length; i++)
			quoted[i] = "'" + a[i].replace("\\", "\\\\").replace("'", "''") + "'";
		return String.join(", ", quoted);
	}

	/**
	 * Decodes an URL-encoded argument value in UTF-8.
	 * @param s Encoded value. May be null.
	 * @return Decoded value; "" for null.
	 */
	public static String decodeUrlValue(String s) {
		if (s == null)
			return "";
		// A '+' decodes to a space, and a malformed %-sequence throws IllegalArgumentException.
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Splits an array into consecutive slices.
	 * @param a Array to split.
	 * @param size Number of entries per slice; only the last slice may be shorter.
	 * @return The slices in the original order; none for an empty array.
	 */
	public static int[][] chunk(int[] a, int size) {
		// Rounds up, so 5 entries of size 2 give 3 slices, [0,2), [2,4) and [4,5). A size of 0
		// throws ArithmeticException.
		int[][] chunks = new int[(a.length + size - 1) / size][];
		for (int i = 0; i < chunks.length; i++)
			chunks[i] = Arrays.copyOfRange(a, i * size, Math.min(a.length, (i + 1) * size));
		return chunks;
	}

	/**
	 * Merges two arrays into their union.
	 * @param a First array.
	 * @param b Second array.
	 * @return All values of both arrays, each once.
	 */
	public static String[] arrayMerge(String[] a, String[] b) {
		LinkedHashSet<String> merged = new LinkedHashSet<String>(Arrays.asList(a));
		merged.addAll(Arrays.asList(b));
		return merged.toArray(new String[0]);
	}

	/**
	 * Upper-cases the first letter of each word, like "approved" to "Approved".
	 * @param s Text to change. May be null.
	 * @return Changed text; null for null.
	 */
	public static String titleCase(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		boolean wordStart = true;
		for (char c : s.toCharArray()) {
			sb.append(wordStart ? Character.toUpperCase(c) : c);
			// Only whitespace starts a word, so "o'neil-smith" becomes "O'neil-smith".
			wordStart = Character.isWhitespace(c);
		}
		return sb.toString();
	}

	/**
	 * Removes all leading occurrences of a prefix, like "00042" to "42" for "0".
	 * @param s Text to trim.
	 * @param prefix Text to remove from the start.
	 * @return Trimmed text.
	 */
	public static String ltrim(String s, String prefix) {
		// The empty-prefix check stops an endless loop, since every text starts with "".
		while (!prefix.isEmpty() && s.startsWith(prefix))
			s = s.substring(prefix.length());
		return s;
	}

	/**
	 * Removes a suffix once, like ".log" from a file name.
	 * @param s Text to trim.
	 * @param suffix Text to remove from the end.
	 * @return Trimmed text; unchanged if it does not end with the suffix.
	 */
	public static String rtrim(String s, String suffix) {
		// Removes the suffix only once, so "a.log.log" becomes "a.log"; an empty suffix leaves the
		// text unchanged.
		return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}
}
