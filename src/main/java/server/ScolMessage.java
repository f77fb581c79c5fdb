/*
 * Static helpers for the text protocol. addQuotes/subQuotes and addSlashes/stripSlashes prepare or
 * clean single values. FormatScolMessage is the outgoing path: it joins parameters with spaces
 * behind a two-byte length header and a trailing zero byte. GetScolMessage is the incoming path:
 * it splits a line on spaces and glues back quoted values that contained spaces.
 */
package server;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manage scol messages
 * 
 */
public class ScolMessage {

	/**
	 * Return true if String string "NIL"
	 * 
	 * @param s
	 *            the string to check
	 * @return true if "NIL"
	 */
	public static boolean isNil(String s) {
		// s must be non-null; the match is exact and case-sensitive, so "nil" is not treated as
		// NIL.
		if (s.compareTo("NIL") == 0)
			return true;
		else
			return false;
	}

	/**
	 * Check if the string match a regexp where the dot also matches line
	 * terminators
	 * 
	 * @param s
	 *            the string to check
	 * @param expr
	 *            the regexp expression to match
	 * @return true if the string match, false if not.
	 */
	public static boolean matchesMulti(String s, String expr) {
		// The pattern is compiled on every call; DOTALL lets ".*" span newlines so multi-line
		// quoted values still count as quoted.
		Pattern p = Pattern.compile(expr, Pattern.DOTALL);
		Matcher m = p.matcher(s); // get a matcher object
		return m.matches();
	}

	/**
	 * Add quotes to a string, if not exists or if not equal to "NIL"
	 * 
	 * @param s
	 *            the string to check
	 * @return the string with added quotes or the string not modified
	 */
	public static String addQuotes(String s) {
		// A string counts as already quoted only if it has at least two characters and starts and
		// ends with a double quote; e.g. hi becomes "hi", while "hi" and NIL are returned
		// unchanged.
		if (!matchesMulti(s, "^\".*\"$") && !isNil(s))
			return "\"" + s + "\"";
		else
			return s;
	}

	/**
	 * Substract quotes of a string
	 * 
	 * @param s
	 *            the string to check
	 * @return the string without quotes, or the string not modified
	 */
	public static String subQuotes(String s) {
		// A lone " character does not match, so it is returned as is rather than being cut to an
		// empty string.
		if (matchesMulti(s, "^\".*\"$"))
			return (s.substring(1, s.length() - 1));
		else
			return s;
	}

	/**
	 * Add slashes to the string
	 * 
	 * @param s
	 *            the string to check
	 * @return the string with added slashes
	 */
	public static String addSlashes(String s) {
		String r = "";
		// Null is treated as empty, and surrounding whitespace is trimmed before escaping, so the
		// result never keeps leading or trailing spaces.
		if (s == null)
			s = "";
		else
			s = s.trim();
		for (int i = 0; i < s.length(); i++) {
			// Each single or double quote gets a backslash in front; e.g. it's "x" becomes it\'s
			// \"x\".
			if ((s.charAt(i) == '\'') || (s.charAt(i) == '"')) {
				r = r + "\\";
			}
			r = r + s.charAt(i);
		}
		return r;
	}

	/**
	 * Substract slashes of a string
	 * 
	 * @param s
	 *            the string to check
	 * @return the string with slashes deleted
	 */
	public static String stripSlashes(String s) {
		String r = "";
		if (s == null) {
			s = "";
		} else {
			s = s.trim();
		}

		for (int i = 0; i < s.length(); i++) {

			// Every backslash is dropped, not just those before quotes, so an escaped backslash
			// pair disappears entirely; input is trimmed first as in addSlashes.
			if (s.charAt(i) != '\\') {
				r = r + s.charAt(i);
			}
		}
		return r;
	}

	/**
	 * Join byte array
	 * 
	 * @param a
	 *            the first array
	 * @param b
	 *            the second array
	 * @return a an array which contains a + b
	 */
	public static byte[] joinBytesArray(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		   System.arraycopy(a, 0, c, 0, a.length);
		   System.arraycopy(b, 0, c, a.length, b.length);
		   return c;
	}
	
	/**
	 * Format a list of string parameter to a computer readable object
	 * 
	 * @param scolParams
	 *            the list of string parameters
	 * @return a computer readable object to send
	 */
	public static String FormatScolMessage(List<String> scolParams) {
		
		// scolParams must hold at least one element, or get(0) throws.
		String message = new String(scolParams.get(0));
		
		for (int i = 1; i < scolParams.size(); i++)
			message = message + " " + scolParams.get(i);
		
		// The size counts the message characters plus the trailing zero byte; e.g. parameters a
		// and b give "a b", size 4, header bytes 4 and 0, low byte first.
		int scolmsize = message.length()+1;
		byte bheader[] = new byte[2];
		bheader[0] = (byte)(scolmsize  & 0xFF);
		// Only the low 16 bits are kept, so a size of 65536 would be written as 0, 0.
		bheader[1] = (byte)((scolmsize >> 8 ) & 0xFF);
		// The body is encoded in ISO-8859-1, one byte a character, as the header counts it.
		byte bmessage[] = message.getBytes(StandardCharsets.ISO_8859_1);
		// A new byte array is zero-filled, so this is the single terminating zero byte.
		byte bend[] = new byte[1];
		
		byte endmessage[] = joinBytesArray(joinBytesArray(bheader, bmessage), bend); 
		
		String fmessage = ""; 
		
		try {
			// ISO-8859-1 maps each byte to one char, so the header and terminator bytes survive
			// the trip into a String unchanged.
			fmessage = new String(endmessage, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new String("");
		}
		 
		return fmessage;
	}

	/**
	 * Get a list of string parameter from a computer readable object
	 * 
	 * @param message
	 *            the computer readable object
	 * @return a list of string parameters
	 */
	public static List<String> GetScolMessage(String message) {

		// A message made only of spaces splits into an empty array and yields null; an empty
		// message gives one empty parameter.
		String scolParams[] = message.split(" ");

		if (scolParams.length > 0) {
			List<String> formatedParams = new ArrayList<String>();
			// The first token is kept as is, even if it starts a quoted value.
			formatedParams.add(0, scolParams[0]);

			// Format the scol params, to avoid string with spaces
			int i = 1;
			while (i < scolParams.length) {

				// String input do not match with a string
				if ((scolParams[i].matches("^([\"].*)$"))
						&& (!scolParams[i].matches("^\".*(?<![\\\\])\"$"))) {

					String tmpParam = new String("");
					int end = 0;
					// Tokens are rejoined with single spaces until one ends with a quote that no
					// backslash escapes, so runs
					// of spaces inside quotes come back as empty tokens and are restored. For
					// example, set "big world" x gives set, "big world", x. Without a closing
					// quote, the run takes all remaining tokens.
					while ((end == 0) && (i < scolParams.length)) {

						if (tmpParam.length() == 0)
							tmpParam = scolParams[i];
						else
							tmpParam = tmpParam + " " + scolParams[i];

						if (scolParams[i].matches(".*(?<![\\\\])[\"]$"))
							end = 1;
						i++;
					}

					formatedParams.add(tmpParam);

				} else {
					formatedParams.add(scolParams[i]);
					i++;
				}
			}

			return formatedParams;

		} else {
			return null;
		}
	}
}
