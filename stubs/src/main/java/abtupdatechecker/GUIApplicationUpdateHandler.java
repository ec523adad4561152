package abtupdatechecker;

import arcommon.ApplicationUtil;
import arcommon.net.NetUtil;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the maker's private library class, written from this project's callers: tells the user about a new
 * version and offers to open the download site in the browser.
 */
public abstract class GUIApplicationUpdateHandler extends AbstractUpdateHandler {

	public enum FORCE_LEVEL {
		CLOSE_WINDOWS, EXIT
	}

	@Override
	protected void handleNewVersion() {
		final String url = calculateDownloadSiteUrl();
		SwingUtilities.invokeLater(() -> {
			int answer = JOptionPane.showConfirmDialog(null,
					"A new version of " + ApplicationUtil.applicationName + " is available (this is version "
							+ ApplicationUtil.version + ", build " + ApplicationUtil.build + ").\n"
							+ "Open the download site " + url + " in the browser?",
					"New version", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (answer == JOptionPane.YES_OPTION) {
				NetUtil.openBrowserWithDialog(url);
			}
		});
	}

	protected void shutdownApplication(FORCE_LEVEL forceLevel) {
		System.exit(0);
	}
}
