package arcommon;

import java.text.Collator;
import java.util.List;

/** Stand-in for the maker's private library class, written from this project's callers: OS detection, debug print, sleep and locale sort. */
public class Util {

	/** The operating system families the callers tell apart. */
	public enum OSType {
		WINDOWS, LINUX, MAC
	}

	/** The current OS, from the os.name property; other Unix-like systems count as LINUX. */
	public static OSType getOSType() {
		String osName = System.getProperty("os.name", "").toLowerCase();
		if (osName.startsWith("windows")) {
			return OSType.WINDOWS;
		}
		if (osName.startsWith("mac") || osName.contains("darwin")) {
			return OSType.MAC;
		}
		return OSType.LINUX;
	}

	public static boolean isLinuxOS() {
		return getOSType() == OSType.LINUX;
	}

	public static boolean isWindowsOS() {
		return getOSType() == OSType.WINDOWS;
	}

	/** Prints the message followed by the caller's class, method, file and line. */
	public static void printMessageWithSourceLine(String message) {
		System.out.println(message + " (at " + new Throwable().getStackTrace()[1] + ")");
	}

	/** Thread.sleep that ignores interruption (the interrupt flag is set again). */
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Sorts the list in place with the collation rules of the default locale. */
	public static void sortStringListWithLocale(List<String> list) {
		list.sort(Collator.getInstance());
	}
}
