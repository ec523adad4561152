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

import arcommon.xml.XmlUtil;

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
		writeHtmlLine("<html" + (language != null ? " lang=\"" + XmlUtil.encodeXmlString(language) + "\"" : "") + ">");
		writeHtmlLine("<head>");
		writeHtmlLine("<meta charset=\"" + XmlUtil.encodeXmlString(encoding) + "\">");
		writeHtmlLine("<title>" + XmlUtil.encodeXmlString(title) + "</title>");
		writeHtmlLine("<link rel=\"icon\" href=\"" + XmlUtil.encodeXmlString(checkedHref(iconHref)) + "\">");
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
		writeHtml(XmlUtil.encodeXmlString(text));
	}

	public void writeTextLine(String text) {
		writeHtmlLine(XmlUtil.encodeXmlString(text));
	}

	public void writeTextWithNewlines(String text) {
		writeHtml(XmlUtil.encodeXmlString(text.replace("\r", "")).replace("\n", "<br>\n"));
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
		writeHtmlLine("<h" + level + (id != null ? " id=\"" + XmlUtil.encodeXmlString(id) + "\"" : "") + ">" + XmlUtil.encodeXmlString(text) + "</h" + level + ">");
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
		writeHtml("<a href=\"" + XmlUtil.encodeXmlString(checkedHref(href)) + "\"" + attributes(idAndStyle, "")
				+ (title != null ? " title=\"" + XmlUtil.encodeXmlString(title) + "\"" : "") + ">" + XmlUtil.encodeXmlString(text) + "</a>");
	}

	/** Throws IllegalArgumentException for an href that cannot be made a valid URL. */
	public void writeLinkNewWindow(String href, String text, String title) {
		writeHtml("<a href=\"" + XmlUtil.encodeXmlString(checkedHref(href)) + "\" target=\"_blank\" rel=\"noopener\""
				+ (title != null ? " title=\"" + XmlUtil.encodeXmlString(title) + "\"" : "") + ">" + XmlUtil.encodeXmlString(text) + "</a>");
	}

	public void writeImage(String src, String title, HtmlImageMap map) {
		String titleAttributes = title != null ? " alt=\"" + XmlUtil.encodeXmlString(title) + "\" title=\"" + XmlUtil.encodeXmlString(title) + "\"" : " alt=\"\"";
		writeHtmlLine("<img src=\"" + XmlUtil.encodeXmlString(checkedHref(src)) + "\"" + titleAttributes
				+ (map != null ? " usemap=\"#" + XmlUtil.encodeXmlString(map.name) + "\"" : "") + ">");
		if (map != null) {
			writeHtmlLine("<map name=\"" + XmlUtil.encodeXmlString(map.name) + "\"" + (map.id != null ? " id=\"" + XmlUtil.encodeXmlString(map.id) + "\"" : "") + ">");
			for (HtmlImageArea area : map.areas) {
				String href = null;
				try {
					href = area.href != null ? checkedHref(area.href) : null;
				} catch (IllegalArgumentException e) {
					// An invalid link leaves the area without a link rather than failing the page.
				}
				writeHtmlLine("<area shape=\"" + XmlUtil.encodeXmlString(area.shape) + "\" coords=\"" + XmlUtil.encodeXmlString(area.coords) + "\""
						+ (href != null ? " href=\"" + XmlUtil.encodeXmlString(href) + "\"" : "")
						+ (href != null && area.newWindow ? " target=\"_blank\" rel=\"noopener\"" : "")
						+ " alt=\"" + XmlUtil.encodeXmlString(area.alt != null ? area.alt : "") + "\""
						+ (area.title != null ? " title=\"" + XmlUtil.encodeXmlString(area.title) + "\"" : "") + ">");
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

	private static String attributes(IdAndStyle idAndStyle, String style) {
		if (idAndStyle != null) {
			return idAndStyle.toAttributes(style);
		}
		return style.isEmpty() ? "" : " style=\"" + XmlUtil.encodeXmlString(style.trim()) + "\"";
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
