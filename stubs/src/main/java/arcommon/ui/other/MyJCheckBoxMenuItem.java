package arcommon.ui.other;

import javax.swing.JCheckBoxMenuItem;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a plain check box menu item.
 */
public class MyJCheckBoxMenuItem extends JCheckBoxMenuItem {

	private static final long serialVersionUID = 1L;

	public MyJCheckBoxMenuItem(String text) {
		super(text);
	}
}
