package arcommon;

/**
 * Stand-in for the maker's private library class, written from this project's callers: the application's name,
 * version, build and settings class, and the development mode switch (system property "developmentMode").
 */
public class ApplicationUtil {

	public static final boolean DEVELOPMENT_MODE = Boolean.getBoolean("developmentMode");

	public static final String USER_HOME = System.getProperty("user.home");

	public static String applicationName;
	public static String version;
	public static int build;
	public static Class<?> settingsClass;

	public static void initGuiApplication(String applicationName, String version, int build, Class<?> settingsClass) {
		ApplicationUtil.applicationName = applicationName;
		ApplicationUtil.version = version;
		ApplicationUtil.build = build;
		ApplicationUtil.settingsClass = settingsClass;
	}
}
