package arcommon.ui.other;

import java.awt.event.ItemEvent;

import javax.swing.JRadioButtonMenuItem;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a radio button menu item
 * whose item listeners hear it being selected, not its deselection (the callers select one item of a list and
 * deselect the others, and take every event as a choice of the item that fired it).
 */
public class MyJRadioButtonMenuItem extends JRadioButtonMenuItem {

	private static final long serialVersionUID = 1L;

	public MyJRadioButtonMenuItem(String text) {
		super(text);
	}

	@Override
	protected void fireItemStateChanged(ItemEvent event) {
		if (event.getStateChange() == ItemEvent.SELECTED)
			super.fireItemStateChanged(event);
	}
}
