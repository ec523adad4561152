package arcommon.ui.component;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import arcommon.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import arcommon.persistens.MyJTableSettings;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a table whose column widths
 * come from the settings stored under its id, and go back there when the user resizes a column.
 */
public class MyJTableWithSettings extends JTable {

	private static final long serialVersionUID = 1L;

	private final MyJTableSettings settings;

	public MyJTableWithSettings(String settingsId, TableModel model, MyJTableSettings defaults) {
		super(model);
		settings = AbstractSettingWithFrameDialogAndTableSettings.getSettings().getTableSettings(settingsId, defaults);
		int[] widths = settings.columnWidths;
		for (int i = 0; i < widths.length && i < getColumnCount(); i++)
			getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
	}

	/** Selects the row; a row that the table doesn't have (-1) clears the selection. */
	public void setSelectedIndex(int row) {
		if (row < 0 || row >= getRowCount())
			clearSelection();
		else
			setRowSelectionInterval(row, row);
	}

	/** Stores the column widths while the user drags a column edge in the header. */
	@Override
	public void columnMarginChanged(ChangeEvent event) {
		super.columnMarginChanged(event);
		JTableHeader header = getTableHeader();
		if (settings == null || header == null || header.getResizingColumn() == null)
			return;
		int[] widths = new int[getColumnCount()];
		for (int i = 0; i < widths.length; i++)
			widths[i] = getColumnModel().getColumn(i).getWidth();
		settings.columnWidths = widths;
	}
}
