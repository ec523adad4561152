package arcommon.ui.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a form of rows with a label
 * column and a field column, optionally grouped in titled sections. The rows are direct children of the form until
 * the first section starts; text areas and scroll panes take the extra height, and an empty filler at the bottom
 * keeps the rows at the top otherwise. The form scrolls vertically when it gets less than its preferred height, and
 * a field that gets the focus is scrolled into view.
 */
public class LabelFieldJComponent extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private final JPanel form = new Form();
	private final FocusListener scrollToFocused = new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent e) {
			Component component = e.getComponent();
			((JComponent) component.getParent()).scrollRectToVisible(component.getBounds());
		}
	};
	private final JLabel filler = new JLabel();
	private JPanel target = form;
	private int row;
	private int formRow;

	public LabelFieldJComponent() {
		setViewportView(form);
		setBorder(BorderFactory.createEmptyBorder());
		setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
	}

	/** One row; a null label leaves the label column empty. */
	public void addLabelField(String label, JComponent field) {
		addRow(label, field, 1);
	}

	/** One row with several fields side by side; the field at growIndex takes the extra width. */
	public void addLabelField(String label, JComponent[] fields, int growIndex) {
		addLabelField(label, rowPanel(null, fields, growIndex));
	}

	public void addCheckBox(JCheckBox checkBox) {
		addRow(null, checkBox, 0);
	}

	/** A check box followed by fields; the field at growIndex takes the extra width. */
	public void addCheckBox(JCheckBox checkBox, JComponent[] fields, int growIndex) {
		addRow(null, rowPanel(checkBox, fields, growIndex), 0);
	}

	/** Starts a titled section; the following rows go into it. */
	public void addTitledBorder(String title) {
		JPanel section = new JPanel(new GridBagLayout());
		section.setBorder(BorderFactory.createTitledBorder(title));
		target = form;
		row = formRow;
		GridBagConstraints constraints = cell(0, 0, GridBagConstraints.HORIZONTAL);
		constraints.gridwidth = 2;
		constraints.weightx = 1;
		form.add(section, constraints);
		nextRow();
		target = section;
		row = 0;
	}

	/** Adds the label (if any) and the field from the given column to the end of the row. */
	private void addRow(String label, JComponent field, int column) {
		boolean tall = field instanceof JTextArea || field instanceof JScrollPane;
		if (label != null) {
			GridBagConstraints constraints = cell(0, 0, GridBagConstraints.NONE);
			constraints.anchor = tall ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
			target.add(new JLabel(label), constraints);
		}
		GridBagConstraints constraints = cell(column, tall ? 1 : 0, tall ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL);
		constraints.gridwidth = 2 - column;
		constraints.weightx = 1;
		target.add(field, constraints);
		scrollIntoViewOnFocus(field);
		nextRow();
	}

	/** A field (or a part of it) that gets the focus is scrolled into view. */
	private void scrollIntoViewOnFocus(Component component) {
		component.addFocusListener(scrollToFocused);
		if (component instanceof Container container)
			for (Component child : container.getComponents())
				scrollIntoViewOnFocus(child);
	}

	private JPanel rowPanel(JCheckBox checkBox, JComponent[] fields, int growIndex) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		if (checkBox != null)
			panel.add(checkBox, constraints);
		for (int i = 0; i < fields.length; i++) {
			constraints.weightx = i == growIndex ? 1 : 0;
			panel.add(fields[i], constraints);
		}
		return panel;
	}

	private GridBagConstraints cell(int column, double weighty, int fill) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = column;
		constraints.gridy = row;
		constraints.weighty = weighty;
		constraints.fill = fill;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(2, 2, 2, column == 0 ? 6 : 2);
		return constraints;
	}

	/** Moves to the next row of the current target and keeps the filler below all rows of this form. */
	private void nextRow() {
		row++;
		if (target == form)
			formRow = row;
		form.remove(filler);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = formRow;
		constraints.weighty = 0.0001;
		form.add(filler, constraints);
	}

	/** The rows: as wide as the view, and at least as high. */
	private static class Form extends JPanel implements Scrollable {

		private static final long serialVersionUID = 1L;

		Form() {
			super(new GridBagLayout());
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return visibleRect.height;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return getParent().getHeight() > getPreferredSize().height;
		}
	}
}
