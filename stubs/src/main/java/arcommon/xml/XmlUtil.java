package arcommon.xml;

/** Stand-in for the maker's private library class, written from this project's callers: XML text escaping. */
public class XmlUtil {

	/** Escapes &amp; &lt; &gt; &quot; and &apos; so the text is safe inside markup and quoted attributes. */
	public static String encodeXmlString(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': result.append("&amp;"); break;
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				case '"': result.append("&quot;"); break;
				case '\'': result.append("&apos;"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}
}
