package arcommon.persistens;

import java.io.Serializable;

/**
 * Stand-in for the maker's private library class, written from this project's callers: the stored column widths
 * of one table.
 */
public class MyJTableSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public int[] columnWidths;

	/** For reading the settings file. */
	private MyJTableSettings() {
	}

	public MyJTableSettings(int[] defaultColumnWidths) {
		columnWidths = defaultColumnWidths.clone();
	}
}
