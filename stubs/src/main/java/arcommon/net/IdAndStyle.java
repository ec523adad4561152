package arcommon.net;

import arcommon.xml.XmlUtil;

/**
 * Stand-in for the maker's private library class, written from this project's callers: the id, class and style
 * attributes of an HTML element written by {@link HtmlWriter}.
 */
public class IdAndStyle {

	private final String id;
	private final String cssClass;
	private final String[] styleNameValuePairs;

	public IdAndStyle(String id, String cssClass, String[] styleNameValuePairs) {
		this.id = id;
		this.cssClass = cssClass;
		this.styleNameValuePairs = styleNameValuePairs;
	}

	/** The attributes with a leading space each; extraStyle ("name: value; ...", may be empty) joins the style. */
	String toAttributes(String extraStyle) {
		StringBuilder style = new StringBuilder(extraStyle);
		if (styleNameValuePairs != null) {
			for (int i = 0; i + 1 < styleNameValuePairs.length; i += 2) {
				style.append(styleNameValuePairs[i]).append(": ").append(styleNameValuePairs[i + 1]).append("; ");
			}
		}
		StringBuilder result = new StringBuilder();
		if (id != null) {
			result.append(" id=\"").append(XmlUtil.encodeXmlString(id)).append('"');
		}
		if (cssClass != null) {
			result.append(" class=\"").append(XmlUtil.encodeXmlString(cssClass)).append('"');
		}
		if (style.length() > 0) {
			result.append(" style=\"").append(XmlUtil.encodeXmlString(style.toString().trim())).append('"');
		}
		return result.toString();
	}
}
