package arcommon.persistens;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import arcommon.ApplicationUtil;

/**
 * Stand-in for the maker's private library class, written from this project's callers: loads the one settings
 * object (of the class given to ApplicationUtil.initGuiApplication) from its XML file in the user's home, and
 * writes it back through a temp file when it has changed.
 */
public class SettingsUtil {

	private static Object settings;
	private static String savedXml;

	public static synchronized Object load() {
		if (settings == null) {
			try {
				settings = new File(getSettingsFileName()).exists()
						? SerializableUtil.loadObjectFromFileAsXml(getSettingsFileName())
						: ApplicationUtil.settingsClass.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			savedXml = SerializableUtil.toXml(settings);
		}
		return settings;
	}

	public static synchronized void saveUsingTempFileIfChanged() {
		String xml = SerializableUtil.toXml(load());
		if (xml.equals(savedXml))
			return;
		Path target = Paths.get(getSettingsFileName());
		Path temp = Paths.get(getSettingsFileName() + ".tmp");
		try {
			Files.writeString(temp, xml, StandardCharsets.UTF_8);
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		savedXml = xml;
	}

	public static String getSettingsFileName() {
		return ApplicationUtil.USER_HOME + File.separator + "." + ApplicationUtil.applicationName + " settings.xml";
	}
}
