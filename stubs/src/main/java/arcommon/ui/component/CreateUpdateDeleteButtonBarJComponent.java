package arcommon.ui.component;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

import arcommon.ui.other.GUIUtil;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a bar with Create, Update
 * and Delete buttons that call the abstract methods; Update and Delete need a selected row in the connected table.
 * The buttons that callers add wrap to more rows when the bar is too narrow.
 */
public abstract class CreateUpdateDeleteButtonBarJComponent extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JButton createJButton = new JButton("Create...");
	private final JButton updateJButton = new JButton("Update...");
	private final JButton deleteJButton = new JButton("Delete");
	private JTable table;

	public CreateUpdateDeleteButtonBarJComponent(Insets buttonMargin) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 2));
		GUIUtil.makePanelChangeSizeOnTooManyComponents(this);
		for (JButton button : new JButton[] {createJButton, updateJButton, deleteJButton}) {
			button.setMargin(buttonMargin);
			add(button);
		}
		createJButton.addActionListener(e -> createPressed());
		updateJButton.addActionListener(e -> updatePressed());
		deleteJButton.addActionListener(e -> deletePressed());
	}

	public abstract void createPressed();

	public abstract void updatePressed();

	public abstract void deletePressed();

	public void connectJTable(JTable table) {
		this.table = table;
		table.getSelectionModel().addListSelectionListener(e -> updateEnabled());
		updateEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		createJButton.setEnabled(enabled);
		updateEnabled();
	}

	private void updateEnabled() {
		boolean rowSelected = isEnabled() && (table == null || table.getSelectedRow() != -1);
		updateJButton.setEnabled(rowSelected);
		deleteJButton.setEnabled(rowSelected);
	}
}
