package abtupdatechecker;

import abtupdatechecker.AbstractUpdateHandler.UpdateCheckResult;
import arcommon.ApplicationUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's private library class, written from this project's callers: checks in a background
 * thread whether the download site's "version.txt" (one line "&lt;version&gt; &lt;build&gt;") names a newer build.
 */
public class AbtUpdateChecker {

	public static boolean noOutputOnNoDownloadDomainsSet;

	public static void checkForUpdatesInTheBackground(final AbstractUpdateHandler handler) {
		Thread thread = new Thread(() -> check(handler), "Update checker");
		thread.setDaemon(true);
		thread.start();
	}

	private static void check(AbstractUpdateHandler handler) {
		// Reports after start-up, which clears the messages in the tree once a new tree is first laid out.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			return;
		}
		String siteUrl = handler.calculateDownloadSiteUrl();
		if (siteUrl == null) {
			handler.logResult("No update check: no download site set (system property updateSiteUrl or environment variable UPDATE_SITE_URL).",
					UpdateCheckResult.NO_DOWNLOAD_DOMAINS_SET);
			return;
		}
		String url = siteUrl + (siteUrl.endsWith("/") ? "" : "/") + "version.txt";
		handler.setProgress("Checking for updates at " + url + " ...");
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			String line;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				line = reader.readLine();
			}
			String[] versionAndBuild = line == null ? new String[0] : line.trim().split("\\s+");
			if (versionAndBuild.length != 2) {
				throw new IllegalStateException("Expected \"<version> <build>\" in " + url + " but found: " + line);
			}
			int build = Integer.parseInt(versionAndBuild[1]);
			String current = ApplicationUtil.applicationName + " " + ApplicationUtil.version + " (build " + ApplicationUtil.build + ")";
			if (build <= ApplicationUtil.build) {
				handler.logResult(current + " is up to date.", UpdateCheckResult.APPLICATION_IS_UP_TO_DATE);
			} else {
				handler.logResult("New version " + versionAndBuild[0] + " (build " + build + ") found, this is " + current + ".",
						UpdateCheckResult.NEW_VERSION_FOUND);
				handler.handleNewVersion();
			}
		} catch (UnknownHostException e) {
			handler.logResult("Update check: host not found: " + e.getMessage(), UpdateCheckResult.HOST_NOT_FOUND);
		} catch (Exception e) {
			handler.logException(e);
			handler.logResult("Update check failed.", UpdateCheckResult.FAILED);
		}
	}
}
