package arcommon.net;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the maker's private library class, written from this project's callers: opens files and URLs in
 * the browser, and encodes, decodes, checks and downloads URLs.
 */
public class NetUtil {

	/** Characters allowed in a URL as they are (RFC 3986 unreserved and reserved, except '[' and ']'). */
	private static final String ALLOWED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#@!$&'()*+,;=";

	private NetUtil() {
	}

	/** Opens a local file or a URL in the default browser; on failure the user is told, nothing is thrown. */
	public static void openBrowser(String fileOrUrl) {
		browse(fileOrUrl, () -> showError(new Object[] {"The browser could not be opened for:", fileOrUrl}));
	}

	/** Like openBrowser, but on failure the dialog shows the URL in a field the user can copy from. */
	public static void openBrowserWithDialog(String url) {
		browse(url, () -> {
			JTextField urlField = new JTextField(url);
			urlField.setEditable(false);
			showError(new Object[] {new JLabel("No browser could be opened. Open this address yourself:"), urlField});
		});
	}

	private static void browse(String fileOrUrl, Runnable onFailure) {
		File file = new File(fileOrUrl);
		URI uri;
		try {
			uri = file.exists() ? file.getAbsoluteFile().toURI() : new URI(encodeUrlMyVariant(fileOrUrl));
		} catch (URISyntaxException | RuntimeException e) {
			onFailure.run();
			return;
		}
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(uri);
				return;
			}
		} catch (IOException | RuntimeException e) {
			// Falls back to xdg-open below.
		}
		try {
			String target = file.exists() ? file.getAbsolutePath() : uri.toString();
			Process process = new ProcessBuilder("xdg-open", target).redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			process.onExit().thenAccept(p -> {
				if (p.exitValue() != 0) {
					onFailure.run();
				}
			});
		} catch (IOException e) {
			onFailure.run();
		}
	}

	private static void showError(Object message) {
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println("No browser could be opened");
			return;
		}
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, "Browser", JOptionPane.ERROR_MESSAGE));
	}

	/**
	 * Percent-encodes (UTF-8) every character that may not stand in a URL; existing %XX escapes are kept, so encoding
	 * an encoded URL returns it unchanged. '[' and ']' are kept only in the authority (IPv6 hosts).
	 */
	public static String encodeUrlMyVariant(String url) {
		if (url == null) {
			throw new IllegalArgumentException("The URL is null");
		}
		int authorityStart = url.indexOf("://") + 3;
		int authorityEnd = authorityStart;
		if (authorityStart > 2) {
			while (authorityEnd < url.length() && "/?#".indexOf(url.charAt(authorityEnd)) < 0) {
				authorityEnd++;
			}
		}
		StringBuilder result = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			boolean bracketInAuthority = (c == '[' || c == ']') && i >= authorityStart && i < authorityEnd;
			if (c == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))
					|| ALLOWED.indexOf(c) >= 0 || bracketInAuthority) {
				result.append(c);
				continue;
			}
			int codePoint = url.codePointAt(i);
			if (Character.isSurrogate(c) && !Character.isSupplementaryCodePoint(codePoint)) {
				throw new IllegalArgumentException("Invalid character at position " + (i + 1) + " of the URL");
			}
			for (byte b : new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8)) {
				result.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
			}
			i += Character.charCount(codePoint) - 1;
		}
		return result.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0 && c < 128;
	}

	/** Decodes the %XX escapes (UTF-8) for display; escapes that do not form UTF-8 text are left as they are. */
	public static String decodeUrlToDisplayString(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(url.length());
		int i = 0;
		while (i < url.length()) {
			int start = i;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while (i + 2 < url.length() && url.charAt(i) == '%' && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))) {
				bytes.write(Integer.parseInt(url.substring(i + 1, i + 3), 16));
				i += 3;
			}
			if (start == i) {
				result.append(url.charAt(i));
				i++;
				continue;
			}
			try {
				result.append(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())));
			} catch (CharacterCodingException e) {
				result.append(url, start, i);
			}
		}
		return result.toString();
	}

	/** True for a URL with a scheme that java.net.URI accepts once encoded; false for null. */
	public static boolean isUrlValid(String url) {
		if (url == null) {
			return false;
		}
		try {
			return new URI(encodeUrlMyVariant(url)).getScheme() != null;
		} catch (URISyntaxException | IllegalArgumentException e) {
			return false;
		}
	}

	public static String encodeUrlFormData(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	public static String decodeUrlFormData(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/** Returns the bytes at the URL; throws an unchecked exception if they cannot be fetched. */
	public static Object downloadContentOf(String url) {
		try {
			URLConnection connection = new URI(encodeUrlMyVariant(url)).toURL().openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (IOException | URISyntaxException | IllegalArgumentException e) {
			throw new RuntimeException("Download of \"" + url + "\" failed: " + e, e);
		}
	}
}
