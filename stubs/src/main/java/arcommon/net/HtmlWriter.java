package arcommon.net;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's private library class, written from this project's callers: writes one HTML5 page
 * (head, body, text, links, tables, images with image maps) to a file.
 */
public class HtmlWriter {

	private final Writer writer;
	private final String encoding;
	private final String language;

	public HtmlWriter(String fileName, String encoding, String language) {
		this.encoding = encoding;
		this.language = language;
		try {
			Path path = Paths.get(fileName).toAbsolutePath();
			Files.createDirectories(path.getParent());
			writer = Files.newBufferedWriter(path, Charset.forName(encoding));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create \"" + fileName + "\": " + e.getMessage(), e);
		}
	}

	/** Writes everything up to and including the opening body tag. */
	public void writeTitleAndIcon(String title, String iconHref) {
		writeHtmlLine("<!DOCTYPE html>");
		writeHtmlLine("<html" + (language != null ? " lang=\"" + escape(language) + "\"" : "") + ">");
		writeHtmlLine("<head>");
		writeHtmlLine("<meta charset=\"" + escape(encoding) + "\">");
		writeHtmlLine("<title>" + escape(title) + "</title>");
		writeHtmlLine("<link rel=\"icon\" href=\"" + escape(checkedHref(iconHref)) + "\">");
		writeHtmlLine("</head>");
		writeHtmlLine("<body>");
	}

	public void writeHtmlLine(String html) {
		writeHtml(html + "\n");
	}

	public void writeHtml(String html) {
		try {
			writer.write(html);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeText(String text) {
		writeHtml(escape(text));
	}

	public void writeTextLine(String text) {
		writeHtmlLine(escape(text));
	}

	public void writeTextWithNewlines(String text) {
		writeHtml(escape(text.replace("\r", "")).replace("\n", "<br>\n"));
	}

	public void writeBreakLine() {
		writeHtmlLine("<br>");
	}

	public void writeNbsp() {
		writeHtml("&nbsp;");
	}

	public void writeHeader(String text, int level) {
		writeHeader(text, level, null);
	}

	public void writeHeader(String text, int level, String id) {
		writeHtmlLine("<h" + level + (id != null ? " id=\"" + escape(id) + "\"" : "") + ">" + escape(text) + "</h" + level + ">");
	}

	public void startBold() {
		writeHtml("<b>");
	}

	public void endBold() {
		writeHtml("</b>");
	}

	/** The size is in points. */
	public void startFontSize(int size) {
		writeHtml("<span style=\"font-size: " + size + "pt\">");
	}

	public void endFontSize() {
		writeHtml("</span>");
	}

	public void startTable(boolean border, boolean fullWidth) {
		startTable(border, fullWidth, null);
	}

	public void startTable(boolean border, boolean fullWidth, IdAndStyle idAndStyle) {
		writeHtmlLine("<table" + (border ? " border=\"1\"" : "") + attributes(idAndStyle, fullWidth ? "width: 100%; " : "") + ">");
	}

	public void endTable() {
		writeHtmlLine("</table>");
	}

	public void startRow() {
		writeHtmlLine("<tr>");
	}

	public void endRow() {
		writeHtmlLine("</tr>");
	}

	public void startCell() {
		writeHtml("<td>");
	}

	public void endCell() {
		writeHtmlLine("</td>");
	}

	/** colspan is used when above 1; noWrap keeps the cell content on one line; width and align may be null. */
	public void startCell(String width, int colspan, boolean noWrap, String align) {
		startCell(null, width, colspan, noWrap, align);
	}

	public void writeCell(String text, String width, int colspan, boolean noWrap, String align) {
		writeCell(text, null, width, colspan, noWrap, align);
	}

	public void writeCell(String text, IdAndStyle idAndStyle, String width, int colspan, boolean noWrap, String align) {
		startCell(idAndStyle, width, colspan, noWrap, align);
		writeText(text);
		endCell();
	}

	private void startCell(IdAndStyle idAndStyle, String width, int colspan, boolean noWrap, String align) {
		String style = (width != null ? "width: " + width + "; " : "") + (noWrap ? "white-space: nowrap; " : "")
				+ (align != null ? "text-align: " + align + "; " : "");
		writeHtml("<td" + (colspan > 1 ? " colspan=\"" + colspan + "\"" : "") + attributes(idAndStyle, style) + ">");
	}

	public void writeLink(String href, String text) {
		writeLink(href, text, null, null);
	}

	public void writeLink(String href, String text, IdAndStyle idAndStyle, String title) {
		writeHtml("<a href=\"" + escape(checkedHref(href)) + "\"" + attributes(idAndStyle, "")
				+ (title != null ? " title=\"" + escape(title) + "\"" : "") + ">" + escape(text) + "</a>");
	}

	/** Throws IllegalArgumentException for an href that cannot be made a valid URL. */
	public void writeLinkNewWindow(String href, String text, String title) {
		writeHtml("<a href=\"" + escape(checkedHref(href)) + "\" target=\"_blank\" rel=\"noopener\""
				+ (title != null ? " title=\"" + escape(title) + "\"" : "") + ">" + escape(text) + "</a>");
	}

	public void writeImage(String src, String title, HtmlImageMap map) {
		String titleAttributes = title != null ? " alt=\"" + escape(title) + "\" title=\"" + escape(title) + "\"" : " alt=\"\"";
		writeHtmlLine("<img src=\"" + escape(checkedHref(src)) + "\"" + titleAttributes
				+ (map != null ? " usemap=\"#" + escape(map.name) + "\"" : "") + ">");
		if (map != null) {
			writeHtmlLine("<map name=\"" + escape(map.name) + "\"" + (map.id != null ? " id=\"" + escape(map.id) + "\"" : "") + ">");
			for (HtmlImageArea area : map.areas) {
				String href = null;
				try {
					href = area.href != null ? checkedHref(area.href) : null;
				} catch (IllegalArgumentException e) {
					// An invalid link leaves the area without a link rather than failing the page.
				}
				writeHtmlLine("<area shape=\"" + escape(area.shape) + "\" coords=\"" + escape(area.coords) + "\""
						+ (href != null ? " href=\"" + escape(href) + "\"" : "")
						+ (href != null && area.newWindow ? " target=\"_blank\" rel=\"noopener\"" : "")
						+ " alt=\"" + escape(area.alt != null ? area.alt : "") + "\""
						+ (area.title != null ? " title=\"" + escape(area.title) + "\"" : "") + ">");
			}
			writeHtmlLine("</map>");
		}
	}

	public void close() {
		writeHtmlLine("</body>");
		writeHtmlLine("</html>");
		try {
			writer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Escapes text for element content and quoted attribute values. */
	static String escape(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}

	private static String attributes(IdAndStyle idAndStyle, String style) {
		if (idAndStyle != null) {
			return idAndStyle.toAttributes(style);
		}
		return style.isEmpty() ? "" : " style=\"" + escape(style.trim()) + "\"";
	}

	/** The href percent-encoded where needed; relative paths are allowed. */
	private static String checkedHref(String href) {
		String encoded = NetUtil.encodeUrlMyVariant(href);
		try {
			new URI(encoded);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid URL \"" + href + "\": " + e.getMessage(), e);
		}
		return encoded;
	}

	/** An image map: the areas that writeImage writes after the image. */
	public static class HtmlImageMap {

		private final String name;
		private final String id;
		private final List<HtmlImageArea> areas = new ArrayList<>();

		public HtmlImageMap(String name, String id) {
			this.name = name;
			this.id = id;
		}

		public void add(HtmlImageArea area) {
			areas.add(area);
		}
	}

	/** One clickable area of an image map; a null href gives an area without a link. */
	public static class HtmlImageArea {

		private final String shape;
		private final String coords;
		private final String href;
		private final String alt;
		private final String title;
		private final boolean newWindow;

		public HtmlImageArea(String shape, String coords, String href, String alt, String title, boolean newWindow) {
			this.shape = shape;
			this.coords = coords;
			this.href = href;
			this.alt = alt;
			this.title = title;
			this.newWindow = newWindow;
		}
	}
}
