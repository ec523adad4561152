package arcommon;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Stand-in for the maker's private library class, written from this project's callers: wildcard and regex matching and string helpers. */
public class StringUtil {

	/**
	 * Whether the whole value matches the multi-wildcard pattern. Alternatives are separated by ';'. In each, '*' matches
	 * any text and '?' one character; a leading '~' makes the rest a regular expression; a leading '!' (before or after
	 * the '~') negates it. The value matches when it matches at least one plain alternative (or there are none) and
	 * none of the negated ones. An alternative made only of '!' and '*' (the caller's warning and error searches "!",
	 * "!*" and "!!!") is not a text filter and matches every value.
	 */
	public static boolean doesStringMatchMultiWildcard(String value, String pattern, boolean caseSensitive) {
		boolean hasPlain = false;
		boolean plainMatched = false;
		for (String alternative : pattern.split(";")) {
			if (alternative.contains("!") && alternative.matches("[!*]+")) {
				return true;
			}
			boolean negated = isNegated(alternative);
			boolean matches = toPattern(alternative, caseSensitive).matcher(value).matches();
			if (negated && matches) {
				return false;
			}
			if (!negated) {
				hasPlain = true;
				plainMatched |= matches;
			}
		}
		return plainMatched || !hasPlain;
	}

	/** Null if the multi-wildcard pattern is valid, otherwise a text describing the invalid regular expression. */
	public static String multiWildcardError(String pattern) {
		for (String alternative : pattern.split(";")) {
			try {
				toPattern(alternative, true);
			} catch (PatternSyntaxException e) {
				return "Invalid regular expression \"" + e.getPattern() + "\": " + e.getDescription();
			}
		}
		return null;
	}

	private static boolean isNegated(String alternative) {
		return alternative.startsWith("!") || alternative.startsWith("~!");
	}

	private static Pattern toPattern(String alternative, boolean caseSensitive) {
		boolean negated = isNegated(alternative);
		boolean regex = alternative.startsWith("~") || alternative.startsWith("!~");
		String text = alternative.substring((negated ? 1 : 0) + (regex ? 1 : 0));
		if (!regex) {
			StringBuilder wildcard = new StringBuilder();
			for (String part : text.split("(?<=[*?])|(?=[*?])")) {
				wildcard.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
			}
			text = wildcard.toString();
		}
		return Pattern.compile(text, caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/** Whether the whole value matches the regular expression. */
	public static boolean doesStringMatchRegExp(String value, String regex) {
		return Pattern.matches(regex, value);
	}

	/** A matcher of the regular expression on the value, not yet advanced. */
	public static Matcher getMatcherForRegExp(String value, String regex) {
		return Pattern.compile(regex).matcher(value);
	}

	/** The start of the first match of the regular expression, or -1. */
	public static int indexOfFirstRegExpMatch(String value, String regex) {
		Matcher matcher = getMatcherForRegExp(value, regex);
		return matcher.find() ? matcher.start() : -1;
	}

	/** The text with its first character in upper case. */
	public static String firstCharUpperCase(String text) {
		return text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/** Compares runs of digits by numeric value and other text normally, so "2" comes before "10". */
	public static Comparator<String> getNumericStringCompare() {
		Pattern chunk = Pattern.compile("\\d+|\\D+");
		return (a, b) -> {
			Matcher ma = chunk.matcher(a);
			Matcher mb = chunk.matcher(b);
			while (ma.find() && mb.find()) {
				String ca = ma.group();
				String cb = mb.group();
				boolean digits = Character.isDigit(ca.charAt(0)) && Character.isDigit(cb.charAt(0));
				int result = digits ? new BigInteger(ca).compareTo(new BigInteger(cb)) : ca.compareTo(cb);
				if (result != 0) {
					return result;
				}
			}
			return a.compareTo(b);
		};
	}

	/** Whether the text is a valid int. */
	public static boolean isStringAnInt(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Parses an int; throws NumberFormatException if the text is not one. */
	public static int stringToInt(String text) {
		return Integer.parseInt(text);
	}

	/** Parses a float; throws NumberFormatException if the text is not one. */
	public static float stringToFloat(String text) {
		return Float.parseFloat(text);
	}

	/** Escapes the text as in a Java string literal: backslash, double quote, newline, carriage return and tab. */
	public static String javaConstantEncodeString(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '\\': result.append("\\\\"); break;
				case '"': result.append("\\\""); break;
				case '\n': result.append("\\n"); break;
				case '\r': result.append("\\r"); break;
				case '\t': result.append("\\t"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}

	/** Reverses javaConstantEncodeString; an unknown escape is kept as it is. */
	public static String javaConstantDecodeString(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char next = text.charAt(++i);
				switch (next) {
					case 'n': result.append('\n'); break;
					case 'r': result.append('\r'); break;
					case 't': result.append('\t'); break;
					case '\\': case '"': case '\'': result.append(next); break;
					default: result.append(c).append(next);
				}
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/** How many times the character occurs in the text. */
	public static int numberOfCharsInString(String text, char c) {
		return (int) text.chars().filter(ch -> ch == c).count();
	}

	/** The first n lines of the text; "..." is added on a new line when lines were cut off. */
	public static String onlyFirstLinesOf(String text, int n) {
		String[] lines = text.split("\n", -1);
		return lines.length <= n ? text : String.join("\n", Arrays.copyOf(lines, n)) + "\n...";
	}

	/** Replaces every occurrence of from with to, literally. */
	public static String replace(String text, String from, String to) {
		return text.replace(from, to);
	}

	/** The text cut or padded on the right with the pad character to exactly length characters. */
	public static String stringWithFixLength(String text, int length, char pad) {
		return text.length() >= length ? text.substring(0, length) : text + stringWithNumberOfChar(length - text.length(), pad);
	}

	/** The character repeated n times. */
	public static String stringWithNumberOfChar(int n, char c) {
		return String.valueOf(c).repeat(n);
	}
}
