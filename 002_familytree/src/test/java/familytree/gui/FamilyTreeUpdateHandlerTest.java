package familytree.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import abtupdatechecker.AbtUpdateChecker;
import familytree.data.Message;

class FamilyTreeUpdateHandlerTest {

	/** The site's version file; null: the site answers 404. */
	private volatile String versionFile;

	@Test
	void updateCheckReportsFailureUpToDateAndNewVersion() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version.txt", exchange -> {
			byte[] body = versionFile == null ? new byte[0] : versionFile.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(versionFile == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("updateSiteUrl", site);
		try {
			// The program's own check at start-up fails: the failure and its exception stay shown as errors in the tree.
			FamilyTreeController controller = TestUtil.startProgram();
			waitFor(() -> errorsShown(controller).contains("Update check failed."));
			assertNull(FamilyTreeUpdateHandler.downloadSiteUrl);

			// The same build on the site: up to date, and the HTML export footer gets the site.
			versionFile = "1.0.22 951";
			AbtUpdateChecker.checkForUpdatesInTheBackground(new FamilyTreeUpdateHandler(controller));
			waitFor(() -> site.equals(FamilyTreeUpdateHandler.downloadSiteUrl));
			// The start-up failure outlasts the first layout of the new tree, which clears the tree's messages.
			assertTrue(errorsShown(controller).stream().anyMatch(line -> line.contains("FileNotFoundException: ")), errorsShown(controller).toString());

			// A newer build: the user is asked whether to open the download site.
			versionFile = "1.0.23 952";
			FamilyTreeUpdateHandler.downloadSiteUrl = null;
			AbtUpdateChecker.checkForUpdatesInTheBackground(new FamilyTreeUpdateHandler(controller));
			TestUtil.pressInDialog("No");
			assertEquals(site, FamilyTreeUpdateHandler.downloadSiteUrl);
		} finally {
			server.stop(0);
		}
	}

	/** The error lines shown in the tree that have not run out yet. */
	private static List<String> errorsShown(FamilyTreeController controller) throws Exception {
		Field component = FamilyTreeJPanel.class.getDeclaredField("familyTreeJComponent");
		component.setAccessible(true);
		Field messages = FamilyTreeJComponent.class.getDeclaredField("messages");
		messages.setAccessible(true);
		return TestUtil.onEdt(() -> {
			List<String> errors = new ArrayList<>();
			for (Message message : (List<Message>) messages.get(component.get(controller.familyTreeJPanel)))
				if (message.getMessageType() == Message.MessageType.ERROR && message.getTimeToLive() > 0)
					errors.add(message.getMessage());
			return errors;
		});
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}
}
