package arcommon.ui.component;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a combo box of any
 * objects whose item listeners hear the user's own selections only, not the selections that code makes while
 * it fills or updates the box (the callers fill and select after attaching listeners that save the shown data), also
 * not those the listeners make while they handle the user's selection.
 */
public class MyJComboBox extends JComboBox<Object> {

	private static final long serialVersionUID = 1L;

	private boolean notifying;

	public MyJComboBox() {
	}

	/** Removes all items (not the box's own children, such as its arrow button). */
	@Override
	public void removeAll() {
		removeAllItems();
	}

	@Override
	protected void fireItemStateChanged(ItemEvent e) {
		AWTEvent event = EventQueue.getCurrentEvent();
		Component source = event instanceof InputEvent ? (Component) event.getSource() : null;
		while (source != null && source != this)
			source = source instanceof JPopupMenu ? ((JPopupMenu) source).getInvoker() : source.getParent();
		if (source != this || notifying)
			return;
		notifying = true;
		try {
			super.fireItemStateChanged(e);
		} finally {
			notifying = false;
		}
	}
}
