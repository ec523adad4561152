package abtupdatechecker;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the maker's private library class, written from this project's callers: receives the progress and
 * result of an update check, keeps them as a log and knows the download site (system property "updateSiteUrl",
 * else environment variable "UPDATE_SITE_URL").
 */
public abstract class AbstractUpdateHandler {

	public enum UpdateCheckResult {
		APPLICATION_IS_UP_TO_DATE, NEW_VERSION_FOUND, FAILED, NO_DOWNLOAD_DOMAINS_SET, NO_VERSION_CHECK_PERFORMED, HOST_NOT_FOUND
	}

	private final StringBuilder log = new StringBuilder();

	public void setProgress(String text) {
		addToLog(text);
	}

	public void logWarning(String warning) {
		addToLog(warning);
	}

	public void logResult(String resultText, UpdateCheckResult updateCheckResult) {
		addToLog(resultText);
	}

	public synchronized String getLog() {
		return log.toString();
	}

	public String calculateDownloadSiteUrl() {
		String url = System.getProperty("updateSiteUrl");
		return url != null ? url : System.getenv("UPDATE_SITE_URL");
	}

	protected abstract void handleNewVersion();

	/** Adds the exception with its stack trace to the log. */
	void logException(Exception e) {
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		addToLog(text.toString().replace("\r", "").trim());
	}

	private synchronized void addToLog(String text) {
		log.append(log.length() > 0 ? "\n" : "").append(text);
	}
}
