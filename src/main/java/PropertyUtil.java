/**
 * Application property flags and the string formatting of the localised texts.
 */
public final class PropertyUtil {

	/** An absent property is off; "true" in any case, "yes" or "1" switch it on. */
	public static boolean parseFlag(String value) {
		// Surrounding spaces are ignored. "true" and "yes" match in any case; "1" must be exact.
		return value != null && ("true".equalsIgnoreCase(value.trim()) || "yes".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
	}

	/**
	 * Replaces each %N (a single digit N) with args[N]. A %N with no argument is kept as it is.
	 */
	public static String format(String text, String[] args) {
		StringBuffer out = new StringBuffer(text.length() + 32);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only one digit is read: "%10" becomes args[1] followed by "0".
			if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))
					&& text.charAt(i + 1) - '0' < args.length) {
				// The ++i skips the digit just used.
				out.append(args[text.charAt(++i) - '0']);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** Replaces every occurrence of from with to. */
	public static String replace(String text, String from, String to) {
		StringBuffer out = new StringBuffer(text.length());
		int start = 0;
		int found;
		while ((found = text.indexOf(from, start)) != -1) {
			out.append(text.substring(start, found)).append(to);
			// The search goes on after the replacement, so a replacement is never scanned again:
			// replacing "aa" with "a" in "aaa" gives "aa".
			start = found + from.length();
		}
		return out.append(text.substring(start)).toString();
	}
}
