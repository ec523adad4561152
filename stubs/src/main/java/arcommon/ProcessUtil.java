package arcommon;

/** Stand-in for the maker's private library class, written from this project's callers: checks for running processes. */
public class ProcessUtil {

	/** Whether a visible process runs whose executable name (without ".exe") equals the name, ignoring case. */
	public static boolean isProcessRunning(String name) {
		return ProcessHandle.allProcesses().anyMatch(process -> process.info().command().map(command -> {
			String executable = command.substring(Math.max(command.lastIndexOf('/'), command.lastIndexOf('\\')) + 1);
			return executable.replaceFirst("(?i)\\.exe$", "").equalsIgnoreCase(name);
		}).orElse(false));
	}
}
