package arcommon.persistens;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's private library class, written from this project's callers: the base of the settings
 * object, which also keeps the bounds of frames and dialogs and the column widths of the tables with a valid id.
 */
public abstract class AbstractSettingWithFrameDialogAndTableSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	private static List<String> validTableSettingsIds = List.of();

	private Map<String, int[]> windowBounds = new HashMap<>();
	private Map<String, MyJTableSettings> tableSettings = new HashMap<>();

	public static void setValidTableSettingsIds(String[] ids) {
		validTableSettingsIds = Arrays.asList(ids);
	}

	/** The loaded settings object. */
	public static AbstractSettingWithFrameDialogAndTableSettings getSettings() {
		return (AbstractSettingWithFrameDialogAndTableSettings) SettingsUtil.load();
	}

	/** The saved bounds of the window with this id, or null. */
	public Rectangle getWindowBounds(String id) {
		int[] b = windowBounds.get(id);
		return b == null ? null : new Rectangle(b[0], b[1], b[2], b[3]);
	}

	public void setWindowBounds(String id, Rectangle bounds) {
		windowBounds.put(id, new int[] {bounds.x, bounds.y, bounds.width, bounds.height});
	}

	/** The stored settings of the table with this id, or the defaults, which are kept from now on if the id is valid. */
	public MyJTableSettings getTableSettings(String id, MyJTableSettings defaults) {
		if (!validTableSettingsIds.contains(id))
			return defaults;
		return tableSettings.computeIfAbsent(id, key -> defaults);
	}
}
