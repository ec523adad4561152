package arcommon.exception;

import java.awt.KeyboardFocusManager;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Stand-in for the maker's private library class, written from this project's callers: printing and showing exceptions. */
public class ExceptionUtil {

	/** Prints the stack trace and shows an error dialog on the event thread. */
	public static void printLogAndShowException(Throwable throwable) {
		printLogAndShowException(throwable, "An error occurred");
	}

	/** Prints the stack trace and shows an error dialog with the message on the event thread; safe from any thread. */
	public static void printLogAndShowException(Throwable throwable, String message) {
		printException(throwable);
		String text = message + ":\n" + throwable;
		Runnable show = () -> JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
				text, "Error", JOptionPane.ERROR_MESSAGE);
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
	}

	/** Prints the stack trace to standard error. */
	public static void printException(Throwable throwable) {
		throwable.printStackTrace();
	}

	/** The stack trace as text, lines separated by the line.separator property. */
	public static String exceptionToString(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
