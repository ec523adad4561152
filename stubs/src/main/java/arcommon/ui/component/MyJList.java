package arcommon.ui.component;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a scroll pane around a list
 * of strings, with the list methods forwarded to the inner list.
 */
public class MyJList extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private final DefaultListModel<String> model = new DefaultListModel<>();
	private final JList<String> list = new JList<>(model);
	private boolean notifying;

	public MyJList() {
		setViewportView(list);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public void add(String item) {
		model.addElement(item);
	}

	public void addAll(List<String> items) {
		model.addAll(items);
	}

	/** Removes all items (not the scroll pane's children). */
	@Override
	public void removeAll() {
		model.clear();
	}

	public void removeItem(int index) {
		model.remove(index);
	}

	public int getItemCount() {
		return model.getSize();
	}

	public void setSelectMulti(boolean multi) {
		list.setSelectionMode(multi ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
	}

	public void addSelectedIndex(int index) {
		list.addSelectionInterval(index, index);
	}

	public void ensureSelectedIsVisible() {
		int index = list.getMinSelectionIndex();
		if (index != -1)
			list.ensureIndexIsVisible(index);
	}

	public void scrollToTheBottom() {
		if (model.getSize() > 0)
			list.ensureIndexIsVisible(model.getSize() - 1);
	}

	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}

	public int[] getSelectedIndices() {
		return list.getSelectedIndices();
	}

	/** Selects one index; -1 clears the selection. */
	public void setSelectedIndex(int index) {
		if (index == -1)
			list.clearSelection();
		else
			list.setSelectedIndex(index);
	}

	public void setSelectedIndices(int[] indices) {
		list.setSelectedIndices(indices);
	}

	public void ensureIndexIsVisible(int index) {
		list.ensureIndexIsVisible(index);
	}

	/**
	 * The listener hears the user's own selections only, not the selections that code makes (also not those the
	 * listener itself makes while it handles the user's selection).
	 */
	public void addListSelectionListener(ListSelectionListener listener) {
		list.addListSelectionListener(event -> {
			AWTEvent current = EventQueue.getCurrentEvent();
			if (notifying || !(current instanceof InputEvent) || current.getSource() != list)
				return;
			notifying = true;
			try {
				listener.valueChanged(event);
			} finally {
				notifying = false;
			}
		});
	}

	public String getSelectedValue() {
		return list.getSelectedValue();
	}

	@Override
	public synchronized void addKeyListener(KeyListener listener) {
		list.addKeyListener(listener);
	}

	@Override
	public synchronized void addMouseListener(MouseListener listener) {
		list.addMouseListener(listener);
	}

	@Override
	public void requestFocus() {
		list.requestFocus();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		list.setEnabled(enabled);
	}
}
