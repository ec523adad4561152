/*
 * Shows a list of links in a two-column table (name and display URL), with buttons to create,
 * edit, delete, open, reorder, copy, cut and paste them. The list itself belongs to a subclass,
 * which supplies it through getLinks, addLink, removeLink and moveLink, and each button first
 * calls save() on the subclass. Every change ends in fireLinksTableDataChanged, which refreshes
 * the table and keeps a valid row selected. The copied link is held in one static clipboard shared
 * by all panels. A static list of the Paste buttons of all open panels lets a copy in one panel
 * enable Paste in every panel.
 */
package familytree.gui.detail;

import arcommon.ClipboardUtil;
import arcommon.net.NetUtil;
import arcommon.persistens.MyJTableSettings;
import arcommon.ui.component.CreateUpdateDeleteButtonBarJComponent;
import arcommon.ui.component.MyJTableWithSettings;

import familytree.data.FamilyTreeConstants;
import familytree.data.Link;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public abstract class LinkListModifyPanel extends JPanel
{
	/**
	 * Holds a clone of the last copied or cut link, shared by every panel. It is null until the
	 * first copy, and while it is null new Paste buttons start disabled.
	 */
	private static Link clipboard = null;
	/**
	 * Collects the Paste button of each panel that has been built and not yet disposed, so
	 * copyLink can enable them all. Each panel must call dispose to take its button out again.
	 */
	private static List<JButton> pasteLinkButtons = new ArrayList<JButton>();

	private MyJTableWithSettings linksJTable;
	private AbstractTableModel linksTableModel;
	private CreateUpdateDeleteButtonBarJComponent linksCreateUpdateDeleteButtonBarJComponent;
	private JButton openLinkButton;
	private JButton linkUpButton;
	private JButton linkDownButton;
	private JButton copyLinkButton;
	private JButton cutLinkButton;
	private JButton pasteLinkButton;

	private static final long serialVersionUID = 961966446802823848L;

	public LinkListModifyPanel(String text)
	{
		setLayout(new BorderLayout());

		/* Build model */

		linksTableModel = new AbstractTableModel()
		{
			private static final long serialVersionUID = 440364151810719170L;

			public int getColumnCount()
			{
				return 2;
			}

			public int getRowCount()
			{
				// Returns 0 rows when the subclass has no list yet, so getValueAt is never asked
				// for a row of a null list.
				List<Link> links = getLinks();
				if (links == null)
				{
					return 0;
				}
				return links.size();
			}

			public boolean isCellEditable(int row, int column)
			{
				return false;
			}

			public Class< ? > getColumnClass(int column)
			{
				return String.class;
			}

			public Object getValueAt(int row, int column)
			{
				Link link = getLink(row);
				if (column == 0)
				{
					return link.getName();
				}
				else
				{
					return link.getDisplayUrl();
				}
			}

			// The table is read-only: cells are not editable, and all changes go through the
			// button handlers.
			public void setValueAt(Object aValue, int rowIndex, int columnIndex)
			{
				//No updating possible
				throw new RuntimeException("Not implemented");
			}

			public String getColumnName(int column)
			{
				if (column == 0)
				{
					return "Name";
				}
				else
				{
					return "Link";
				}
			}
		};

		MyJTableSettings settings;
		// The marriage links table gets a wider link column (315 instead of 203) and keeps its own
		// saved settings under this id.
		if (text.equals(FamilyTreeConstants.MARRIAGE_LINKS_TABLE_ID))
		{
			settings = new MyJTableSettings(new int[] { 70, 315 });
		}
		else
		{
			settings = new MyJTableSettings(new int[] { 70, 203 });
		}
		

		/* Featured table */

		linksJTable = new MyJTableWithSettings(text, linksTableModel, settings);
		add(linksJTable, BorderLayout.CENTER);
		linksJTable.setPreferredSize(new Dimension(75, 75));
		linksJTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		/* Button bar */
		Insets buttonInsets = getButtonInsets();

		linksCreateUpdateDeleteButtonBarJComponent = new CreateUpdateDeleteButtonBarJComponent(buttonInsets)
		{
			private static final long serialVersionUID = -657370027249391973L;

			public void createPressed()
			{
				// Each handler calls the subclass save() hook before it reads or changes the list.
				save();

				LinkCreateUpdateDialog linkCreateUpdateDialog = new LinkCreateUpdateDialog();
				if (!linkCreateUpdateDialog.getOkPressed())
				{
					return;
				}

				/* Ok was pressed, add to list */
				addLink(linkCreateUpdateDialog.getLink());
				fireLinksTableDataChanged();

				// Selects the last row after the refresh. With 3 links before the add, the new
				// index is 3.
				int index = getLinks().size() - 1;
				setSelectLinkIndex(index);
			}

			public void updatePressed()
			{
				save();

				int index = getSelectLinkIndex();
				Link link = getLink(index);
				LinkCreateUpdateDialog linkCreateUpdateDialog = new LinkCreateUpdateDialog(link);
				if (!linkCreateUpdateDialog.getOkPressed())
				{
					return;
				}

				/* Ok was pressed */
				fireLinksTableDataChanged();
			}

			public void deletePressed()
			{
				save();

				int index = getSelectLinkIndex();
				Link link = getLink(index);
				boolean ok = removeLink(link);
				// When removeLink reports false, the table is not refreshed.
				if (!ok)
				{
					return;
				}

				fireLinksTableDataChanged();
			}
		};

		add(linksCreateUpdateDeleteButtonBarJComponent, BorderLayout.SOUTH);
		linksCreateUpdateDeleteButtonBarJComponent.connectJTable(linksJTable);

		/* Open */

		openLinkButton = new JButton("Open...");
		linksCreateUpdateDeleteButtonBarJComponent.add(openLinkButton);
		openLinkButton.setMargin(buttonInsets);
		openLinkButton.setEnabled(false);
		openLinkButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				save();

				int index = getSelectLinkIndex();
				String url = getLink(index).getUrl();
				NetUtil.openBrowserWithDialog(url);
			}
		});

		/* Up */

		linkUpButton = new JButton("Up");
		linksCreateUpdateDeleteButtonBarJComponent.add(linkUpButton);
		linkUpButton.setMargin(buttonInsets);
		linkUpButton.setEnabled(false);
		linkUpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				save();

				int index = getSelectLinkIndex();
				// A delta of -1 moves the selected link one row up. The Up button is enabled only
				// for index > 0, so row 0 is never moved up.
				moveLinkLocal(index, -1);
			}
		});

		/* Down */

		linkDownButton = new JButton("Down");
		linksCreateUpdateDeleteButtonBarJComponent.add(linkDownButton);
		linkDownButton.setEnabled(false);
		linkDownButton.setMargin(buttonInsets);

		linkDownButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				save();

				int index = getSelectLinkIndex();
				moveLinkLocal(index, +1);
			}
		});

		/* Copy */

		copyLinkButton = new JButton("Copy");
		linksCreateUpdateDeleteButtonBarJComponent.add(copyLinkButton);
		copyLinkButton.setEnabled(false);
		copyLinkButton.setMargin(buttonInsets);
		copyLinkButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				save();
				
				copyLink();
			}
		});

		/* Cut */

		cutLinkButton = new JButton("Cut");
		linksCreateUpdateDeleteButtonBarJComponent.add(cutLinkButton);
		cutLinkButton.setEnabled(false);
		cutLinkButton.setMargin(buttonInsets);
		cutLinkButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				save();
				
				/* Cut is a copy followed by a remove */
				Link link = copyLink();
				removeLink(link);
				fireLinksTableDataChanged();
			}
		});

		/* Paste */

		pasteLinkButton = new JButton("Paste");
		linksCreateUpdateDeleteButtonBarJComponent.add(pasteLinkButton);
		pasteLinkButton.setEnabled(clipboard != null);
		pasteLinkButton.setMargin(buttonInsets);
		// Registers the button so that a copy in any panel can enable it.
		pasteLinkButtons.add(pasteLinkButton);
		pasteLinkButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				save();
				
				// Adds the current clipboard object to the list, then replaces the clipboard with
				// a fresh clone. A second paste therefore adds a separate Link object and does not
				// add the same one twice.
				addLink(clipboard);
				setSelectLinkIndex(getLinks().size() - 1);
				clipboard = (Link) clipboard.clone();
				fireLinksTableDataChanged();
			}
		});

		/* Listeners */

		linksJTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				int index = linksJTable.getSelectedRow();
				// An empty model disables every row-based button, whatever row the selection model
				// still reports.
				if (linksJTable.getModel().getRowCount() == 0)
				{
					index = -1;
				}
				openLinkButton.setEnabled(index != -1);
				linkUpButton.setEnabled(index > 0);
				List<Link> links = getLinks();
				// Down needs a row below the selection. With 3 links, index 2 gives 2 < 2, which
				// is false, so the button is disabled.
				linkDownButton.setEnabled(index != -1 && links != null && index < links.size() - 1);
				copyLinkButton.setEnabled(index != -1);
				cutLinkButton.setEnabled(index != -1);
			}
		});

		/* First update */

		selectFirstLink();
	}

	abstract public void save();

	/**
	 * Returns null only when the subclass has no list. An index outside the list, such as -1, is
	 * passed to List.get unchanged.
	 */
	private Link getLink(int index)
	{
		List<Link> links = getLinks();
		if (links == null)
		{
			return null;
		}

		return links.get(index);
	}

	public int getSelectLinkIndex()
	{
		return linksJTable.getSelectedRow();
	}

	public void setSelectLinkIndex(int index)
	{
		linksJTable.setSelectedIndex(index);
	}

	private void moveLinkLocal(int index, int delta)
	{
		// moveLink returns the link's new index, and the selection follows the moved link.
		int newIndex = moveLink(index, delta);

		setSelectLinkIndex(newIndex);
		fireLinksTableDataChanged();
	}

	abstract public List<Link> getLinks();

	abstract public void addLink(Link link);

	abstract public boolean removeLink(Link link);

	abstract public int moveLink(int index, int delta);

	/**
	 * Clones the selected link into the shared clipboard, writes its URL as text to the system
	 * clipboard, and enables every registered Paste button.
	 */
	private Link copyLink()
	{
		/* Store in clipboard */

		int index = getSelectLinkIndex();
		Link link = getLink(index);
		clipboard = (Link) link.clone();
		ClipboardUtil.writeTextToClipboard(link.getUrl());

		/* Update paste buttons */

		for (JButton button : pasteLinkButtons)
		{
			button.setEnabled(true);
		}
		return link;
	}

	private void fireLinksTableDataChanged()
	{
		// The selected row is read before the model fires. It is then clamped to the new row
		// count: with 3 rows and row 2 selected, a delete leaves 2 rows, so row 1 is selected. An
		// empty list gives -1.
		int index = getSelectLinkIndex();
		linksTableModel.fireTableDataChanged();
		int rowCount = linksTableModel.getRowCount();
		if (index >= rowCount)
		{
			index = rowCount - 1;
		}
		setSelectLinkIndex(index);
	}

	/* External update */

	public void updateLinks()
	{
		fireLinksTableDataChanged();
		selectFirstLink();
	}

	private void selectFirstLink()
	{
		/* Auto select */

		int index = getSelectLinkIndex();
		// Leaves an existing selection unchanged and acts only when no row is selected.
		if (index == -1)
		{
			List<Link> links = getLinks();
			boolean hasLinks = links != null && links.size() > 0;
			index = hasLinks ? 0 : -1;
			setSelectLinkIndex(index);
		}
	}

	/**
	 * Adds the button to the same bar as the built-in buttons. The caller sets its margin and
	 * listener.
	 */
	public void addExtraButton(JButton button)
	{
		
		linksCreateUpdateDeleteButtonBarJComponent.add(button);
	}

	/**
	 * The constructor calls this, so an override runs before any subclass field is set and must
	 * not depend on one.
	 */
	public Insets getButtonInsets()
	{
		return new Insets(0, 0, 0, 0);
	}

	/**
	 * Enables or disables only the table and the button bar. The panel's own enabled state is not
	 * changed.
	 */
	public void setEnabled(boolean enable)
	{
		linksJTable.setEnabled(enable);
		linksCreateUpdateDeleteButtonBarJComponent.setEnabled(enable);
	}
	
	/**
	 * Takes this panel's Paste button out of the shared static list, so later copies no longer
	 * touch it.
	 */
	public void dispose()
	{
		pasteLinkButtons.remove(pasteLinkButton);
	}
}
