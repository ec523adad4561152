package arcommon.ui.other;

import javax.swing.JRadioButtonMenuItem;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a plain radio button menu
 * item.
 */
public class MyJRadioButtonMenuItem extends JRadioButtonMenuItem {

	private static final long serialVersionUID = 1L;

	public MyJRadioButtonMenuItem(String text) {
		super(text);
	}
}
