package arcommon;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Stand-in for the maker's private library class, written from this project's callers: plain text on the system clipboard. */
public class ClipboardUtil {

	/** Puts the text on the system clipboard. */
	public static void writeTextToClipboard(String text) {
		StringSelection selection = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	/** The text on the system clipboard, or null if it holds no text. */
	public static String readTextFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			return clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor) ? (String) clipboard.getData(DataFlavor.stringFlavor) : null;
		} catch (UnsupportedFlavorException e) {
			return null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
