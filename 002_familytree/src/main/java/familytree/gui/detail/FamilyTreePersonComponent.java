/*
 * Swing detail panel that shows one Person's fields for editing and writes them back into the
 * model. setPerson first flushes edits for the previous person through save(), then loads the new
 * one with updateComponentFromPerson, which fills the fields, enables them, and refreshes the
 * marriages table, the links panel and the parent combo boxes. Edits go back to the model on Enter
 * in a text field, on combo changes, before each marriage, link or development-mode action, and on
 * Ctrl+S. Ctrl+S also writes the file when that save is what first marks the PersonList changed.
 * The viewedPerson field is the state every listener reads; while it is null the fields are
 * cleared and disabled. Below the form sit a filtered list of errors and warnings with suppress
 * controls, and a debug list whose prominence is toggled by double-click and kept in
 * FamilyTreeSettings.
 */
package familytree.gui.detail;

import arcommon.StringUtil;
import arcommon.persistens.MyJTableSettings;
import arcommon.ui.component.CreateUpdateDeleteButtonBarJComponent;
import arcommon.ui.component.LabelFieldJComponent;
import arcommon.ui.component.MyJComboBox;
import arcommon.ui.component.MyJList;
import arcommon.ui.component.MyJTableWithSettings;
import arcommon.ui.component.MyJTextArea;
import arcommon.ui.component.MyJTextField;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.other.HighlightCaret;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.data.Link;
import familytree.data.Marriage;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.data.PersonPresentation;
import familytree.data.comparators.PersonDisplayStringComparator;
import familytree.gui.FamilyTreeController;
import familytree.util.FamilyTreeUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Three children are added to this panel, in this order: the label/field form, the error-warning
 * panel and the debug list. Their sizes and positions are left to FamilyTreePersonLayoutManager,
 * which also holds the favor-debug flag flipped by toggleDebugVisible.
 */
public class FamilyTreePersonComponent extends JPanel
{
	private static final long serialVersionUID = -4913223629784908777L;

	private FamilyTreeController familyTreeController;

	/**
	 * Set through setPersonList. Until then, the parent combo boxes hold at most the current
	 * parent and "<None>". The Ctrl+S handler reads its changed flag, so it must be set before the
	 * user can press Ctrl+S.
	 */
	private PersonList personList;

	private FamilyTreePersonLayoutManager familyTreePersonLayoutManager;

	private JLabel familyRelationJLabel;

	private MyJTextField degreeMyJTextField;
	private MyJTextField titleMyJTextField;
	private MyJTextField nicknameMyJTextField;
	private MyJTextField firstNameMyJTextField;
	private MyJTextField middleNameMyJTextField;
	private MyJTextField lastNameMyJTextField;
	private MyJTextField birthNameMyJTextField;
	private MyJComboBox genderMyJComboBox;

	private FamilyTreeDateJComponent birthDateFamilyTreeDateJComponent;
	private MyJTextField birthPlaceMyJTextField;

	private FamilyTreeDateJComponent dateOfDeathFamilyTreeDateJComponent;
	private MyJTextField placeOfDeathMyJTextField;

	private FamilyTreeDateJComponent dateOfBurialFamilyTreeDateJComponent;
	private MyJTextField placeOfBurialMyJTextField;

	private PersonComboBox motherPersonComboBox;
	private PersonComboBox fatherPersonComboBox;

	private MyJTableWithSettings marriagesJTable;
	private AbstractTableModel marriagesTableModel;
	private CreateUpdateDeleteButtonBarJComponent marriagesCreateUpdateDeleteButtonBarJComponent;

	private MyJTextArea commentJTextArea;

	private LinkListModifyPanel linkListModifyPanel;
	private JButton copyNameButton;
	private JButton copyNameWithIdButton;
	private JButton createBirthLinkButton;
	private JButton createKonfirmationLinkButton;
	private JButton createDeathLinkButton;
	private JButton createFolketaellingLinkButton;
	private JButton createAddressLinkButton;
	private JButton createEjendomshandelLinkButton;

	/**
	 * The unfiltered list last passed to setErrorWarnings. updateErrorWarnings filters it on each
	 * refresh, so suppressed entries can be shown or hidden again without asking the caller for a
	 * new list.
	 */
	private List<String> errorWarnings;

	private JPanel errorWarningsJPanel;

	private MyJList errorWarningsMyJList;

	private JCheckBox showSuppressedErrorWarningsJCheckBox;

	private JButton suppressErrorWarningsJButton;

	private JButton unsuppressErrorWarningsJButton;

	private MyJList debugJMyJList;

	/**
	 * The person whose values the form shows and to which every save writes. Null means no person
	 * is selected: fields are cleared and disabled, and the save paths are guarded by
	 * saveIfChanged.
	 */
	private Person viewedPerson;

	/**
	 * Id of the person the fields were last filled from, or -1 after a clear.
	 * updateComponentFromPerson compares it with viewedPerson's id to tell a switch to another
	 * person from a refresh of the same one.
	 */
	private int lastVieadedPersonId = -1;

	public FamilyTreePersonComponent(FamilyTreeController familyTreeController)
	{
		this.familyTreeController = familyTreeController;

		// Shared by the gender and parent combo boxes, so each selection change writes the whole
		// form back at once. Swing fires item events for programmatic selection changes too, so
		// this listener also runs while the form is being filled.
		ItemListener saveListener = new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				save();
			}
		};

		KeyAdapter keyAdapter = new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Matches S with Ctrl held, whatever other modifiers are also down, because only
				// the Ctrl bit of the extended modifiers is compared.
				if (e.getKeyCode() == KeyEvent.VK_S && (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK)
				{
					boolean changedBefore = personList.getChanged();

					save();

					boolean changedAfter = personList.getChanged();

					// The file is written only when this save turned the list from unchanged to
					// changed. Example: list clean, user edits a name and presses Ctrl+S:
					// changedBefore is false and changedAfter is true, so the controller saves. If
					// the list was already marked changed, nothing is written to disk.
					if (!changedBefore && changedAfter)
					{
						// changed status changed, save to file
						FamilyTreeSettings familyTreeSettings = FamilyTreeSettings.load();
						if (familyTreeSettings.getFileName() != null)
						{
							// got file name => save to file
							familyTreeController.save();
						}
					}
				}
			}
		};

		familyTreePersonLayoutManager = new FamilyTreePersonLayoutManager();
		this.setLayout(familyTreePersonLayoutManager);

		// Every labelled field of the person is stacked in this one component. The minimum size
		// set here is the form's own floor inside the custom layout.
		LabelFieldJComponent labelFieldJComponent = new LabelFieldJComponent();
		this.add(labelFieldJComponent);
		labelFieldJComponent.setMinimumSize(new Dimension(15, 150));

		familyRelationJLabel = new JLabel();
		labelFieldJComponent.addLabelField("Family relation", familyRelationJLabel);

		degreeMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("Degree", degreeMyJTextField);
		setupMyJTextField(keyAdapter, degreeMyJTextField);
		titleMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("Title", titleMyJTextField);
		setupMyJTextField(keyAdapter, titleMyJTextField);
		titleMyJTextField.addKeyListener(keyAdapter);
		nicknameMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("Nickname", nicknameMyJTextField);
		setupMyJTextField(keyAdapter, nicknameMyJTextField);
		nicknameMyJTextField.addKeyListener(keyAdapter);
		firstNameMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("First name", firstNameMyJTextField);
		setupMyJTextField(keyAdapter, firstNameMyJTextField);
		firstNameMyJTextField.addKeyListener(keyAdapter);
		middleNameMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("Middle name", middleNameMyJTextField);
		setupMyJTextField(keyAdapter, middleNameMyJTextField);
		middleNameMyJTextField.addKeyListener(keyAdapter);
		lastNameMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("Last name", lastNameMyJTextField);
		setupMyJTextField(keyAdapter, lastNameMyJTextField);
		lastNameMyJTextField.addKeyListener(keyAdapter);
		birthNameMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("Birth name", birthNameMyJTextField);
		setupMyJTextField(keyAdapter, birthNameMyJTextField);
		birthNameMyJTextField.addKeyListener(keyAdapter);

		// Items are added in Person.Gender declaration order, so a combo index equals an enum
		// ordinal. updateComponentFromPerson and save(Person) both rely on this mapping, so the
		// item list must not be reordered or filtered.
		genderMyJComboBox = new MyJComboBox();
		labelFieldJComponent.addLabelField("Gender", genderMyJComboBox);
		genderMyJComboBox.addItemListener(saveListener);
		genderMyJComboBox.addKeyListener(keyAdapter);
		Person.Gender[] genders = Person.Gender.values();
		for (int i = 0; i < genders.length; i++)
		{
			genderMyJComboBox.addItem(StringUtil.firstCharUpperCase(genders[i].toString().toLowerCase()));
		}

		// The save override writes to the outer viewedPerson field as it is when save is called,
		// not to the person passed to the constructor, which is still null here. setPerson later
		// hands each date component the current person.
		birthDateFamilyTreeDateJComponent = new FamilyTreeDateJComponent(viewedPerson, true, "Select a birth date")
		{
			private static final long serialVersionUID = 385613341623331270L;

			@Override
			protected void save(String dateString)
			{
				viewedPerson.setBirthDateString(dateString);
			}
		};
		labelFieldJComponent.addLabelField("Birth date", birthDateFamilyTreeDateJComponent);
		setupMyJTextField(keyAdapter, birthDateFamilyTreeDateJComponent.getDateMyJTextField());
		birthDateFamilyTreeDateJComponent.addKeyListener(keyAdapter);
		birthPlaceMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("Birth place", birthPlaceMyJTextField);
		setupMyJTextField(keyAdapter, birthPlaceMyJTextField);
		birthPlaceMyJTextField.addKeyListener(keyAdapter);

		dateOfDeathFamilyTreeDateJComponent = new FamilyTreeDateJComponent(viewedPerson, true, "Select date of death")
		{
			private static final long serialVersionUID = 6517855405705891028L;

			@Override
			protected void save(String dateString)
			{
				viewedPerson.setDateOfDeathString(dateString);
			}
		};
		labelFieldJComponent.addLabelField("Date of death", dateOfDeathFamilyTreeDateJComponent);
		setupMyJTextField(keyAdapter, dateOfDeathFamilyTreeDateJComponent.getDateMyJTextField());
		dateOfDeathFamilyTreeDateJComponent.addKeyListener(keyAdapter);
		placeOfDeathMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("Place of death", placeOfDeathMyJTextField);
		setupMyJTextField(keyAdapter, placeOfDeathMyJTextField);

		dateOfBurialFamilyTreeDateJComponent = new FamilyTreeDateJComponent(viewedPerson, true, "Select date of burial")
		{
			private static final long serialVersionUID = 6517855405705891028L;

			@Override
			protected void save(String dateString)
			{
				viewedPerson.setDateOfBurialString(dateString);
			}
		};
		labelFieldJComponent.addLabelField("Date of burial", dateOfBurialFamilyTreeDateJComponent);
		setupMyJTextField(keyAdapter, dateOfBurialFamilyTreeDateJComponent.getDateMyJTextField());
		dateOfBurialFamilyTreeDateJComponent.addKeyListener(keyAdapter);
		placeOfBurialMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("Place of burial", placeOfBurialMyJTextField);
		setupMyJTextField(keyAdapter, placeOfBurialMyJTextField);

		motherPersonComboBox = new PersonComboBox(true);
		labelFieldJComponent.addLabelField("Mother", motherPersonComboBox);
		motherPersonComboBox.addItemListener(saveListener);
		motherPersonComboBox.addKeyListener(keyAdapter);
		fatherPersonComboBox = new PersonComboBox(true);
		labelFieldJComponent.addLabelField("Father", fatherPersonComboBox);
		fatherPersonComboBox.addItemListener(saveListener);
		fatherPersonComboBox.addKeyListener(keyAdapter);

		JPanel marriagesJPanel = new JPanel();
		labelFieldJComponent.addLabelField("Marriages", marriagesJPanel);
		marriagesJPanel.setPreferredSize(new Dimension(75, 125));
		marriagesJPanel.setLayout(new BorderLayout());

		// Read-only model over getMarriages(). Each call re-reads the marriages of the viewed
		// person (or of its split-down person), so fireTableDataChanged is enough to show any
		// change in the model.
		marriagesTableModel = new AbstractTableModel()
		{
			private static final long serialVersionUID = 440364151810719170L;

			@Override
			public int getColumnCount()
			{
				return 3;
			}

			@Override
			public int getRowCount()
			{
				// No person, or a person with no marriage list, gives zero rows, so the table is
				// empty rather than failing.
				List<Marriage> marriages = getMarriages();
				if (marriages == null)
					return 0;
				return marriages.size();
			}

			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}

			@Override
			public Class<?> getColumnClass(int column)
			{
				return String.class;
			}

			@Override
			public Object getValueAt(int row, int column)
			{
				// Column 0 is the bride, 1 the groom and 2 the marriage dates, each turned into a
				// string. A column outside 0..2 throws.
				Marriage marriage = getMarriage(row);
				switch (column)
				{
					case 0:
						return marriage.getBride().toDisplayString();
					case 1:
						return marriage.getGroom().toDisplayString();
					case 2:
						return marriage.datesToString();
					default:
						throw new RuntimeException("Unknown columnIndex " + column);
				}
			}

			@Override
			public void setValueAt(Object value, int row, int column)
			{
				throw new RuntimeException("Not implemented");
			}

			@Override
			public String getColumnName(int columnIndex)
			{
				switch (columnIndex)
				{
					case 0:
						return "Bride";
					case 1:
						return "Groom";
					case 2:
						return "Date";
					default:
						throw new RuntimeException("Unknown columnIndex " + columnIndex);
				}
			}
		};
		// Initial column widths, in order: bride 100, groom 100, dates 73.
		MyJTableSettings marriagesSettings = new MyJTableSettings(new int[] { 100, 100, 73 });
		marriagesJTable = new MyJTableWithSettings("Marriages", marriagesTableModel, marriagesSettings);
		marriagesJPanel.add(marriagesJTable, BorderLayout.CENTER);
		marriagesJTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		Insets noMarginInsets = new Insets(0, 0, 0, 0);
		// The create, update and delete handlers each call save() first, so edits in the form
		// reach the model before the marriage dialog reads the viewed person.
		marriagesCreateUpdateDeleteButtonBarJComponent = new CreateUpdateDeleteButtonBarJComponent(noMarginInsets)
		{
			private static final long serialVersionUID = -657370027249391973L;

			// A female viewed person is fixed as bride and a male one as groom. Any other gender
			// fixes neither side, so the dialog leaves both open.
			private Person getForceBride()
			{
				if (viewedPerson.getGender() == Person.Gender.FEMALE)
					return viewedPerson;
				else
					return null;
			}

			private Person getForceGroom()
			{
				if (viewedPerson.getGender() == Person.Gender.MALE)
					return viewedPerson;
				else
					return null;
			}

			// On OK the new marriage is added to the PersonList and the table is refreshed. On
			// cancel the method returns before anything changes.
			public void createPressed()
			{
				save();

				MarriageCreateUpdateDialog dialog = new MarriageCreateUpdateDialog(familyTreeController, viewedPerson, getForceBride(), getForceGroom());
				if (!dialog.getOkPressed())
					return;

				personList.addMarriage(dialog.getMarriage());

				fireMarriagesTableDataChanged();

				// After the add, the last row of the table is selected.
				List<Marriage> marriages = getMarriages();
				if (marriages != null)
					setSelectMarriageIndex(marriages.size() - 1);
			}

			public void updatePressed()
			{
				save();

				int index = getSelectedMarriageIndex();

				Marriage oldMarriage = getMarriage(index);

				// The dialog edits a clone. Only on OK is the original overwritten through set, so
				// cancelling leaves the stored marriage as it was.
				Marriage newMarriage = (Marriage) oldMarriage.clone();

				// The sides are matched by identity, not equality, against the person whose
				// marriages the table shows: the split-down person when one exists. When neither
				// side matches, the bride side is forced to the viewed person.
				Person shownPerson = (viewedPerson.getSplitDownPerson() != null ? viewedPerson.getSplitDownPerson() : viewedPerson);
				Person forceBride = (newMarriage.getBride() == shownPerson ? viewedPerson : null);
				Person forceGroom = (newMarriage.getGroom() == shownPerson ? viewedPerson : null);

				// Example: the viewed person is a split whose split-down person is neither bride
				// nor groom of this marriage. Both forced values are then null, so the viewed
				// person is fixed as bride.
				if (forceBride == null && forceGroom == null)
					forceBride = viewedPerson;

				MarriageCreateUpdateDialog dialog = new MarriageCreateUpdateDialog(familyTreeController, viewedPerson, newMarriage, forceBride, forceGroom);
				if (!dialog.getOkPressed())
					return;

				oldMarriage.set(newMarriage);

				fireMarriagesTableDataChanged();
			}

			// Removes the selected marriage from the PersonList. The refresh that follows then
			// clamps the table selection to the shorter list.
			public void deletePressed()
			{
				save();

				int index = getSelectedMarriageIndex();

				Marriage marriage = getMarriage(index);

				personList.removeMarriage(marriage);

				fireMarriagesTableDataChanged();
			}
		};
		marriagesJPanel.add(marriagesCreateUpdateDeleteButtonBarJComponent, BorderLayout.SOUTH);
		marriagesCreateUpdateDeleteButtonBarJComponent.connectJTable(marriagesJTable);

		commentJTextArea = new MyJTextArea();
		labelFieldJComponent.addLabelField("Comment", commentJTextArea);
		commentJTextArea.setPreferredSize(new Dimension(75, 100));
		commentJTextArea.setEnabled(false);
		commentJTextArea.setWrapStyleWord(true);
		commentJTextArea.setLineWrap(true);
		commentJTextArea.addKeyListener(keyAdapter);
		commentJTextArea.setCaret(new HighlightCaret());

		// All link operations go straight to viewedPerson. getLinks returns null with no person
		// shown, and the panel's save hook routes to this component's save so edits are stored
		// before a link change.
		linkListModifyPanel = new LinkListModifyPanel(FamilyTreeConstants.PERSON_LINKS_TABLE_ID)
		{
			private static final long serialVersionUID = 9216693658518341827L;

			@Override
			public void save()
			{
				FamilyTreePersonComponent.this.save();
			}

			@Override
			public List<Link> getLinks()
			{
				if (viewedPerson == null)
					return null;
				else
					return viewedPerson.getLinks();
			}

			@Override
			public void addLink(Link link)
			{
				viewedPerson.addLink(link);
			}

			@Override
			public boolean removeLink(Link link)
			{
				return viewedPerson.removeLink(link);
			}

			@Override
			public int moveLink(int indexFrom, int indexTo)
			{
				return viewedPerson.moveLink(indexFrom, indexTo);
			}
		};
		labelFieldJComponent.addLabelField("Links", linkListModifyPanel);
		linkListModifyPanel.setPreferredSize(new Dimension(75, 175));
		// Development-mode buttons, created only in that mode. Each starts disabled until
		// setFieldsEnabled turns it on, and each saves the form before calling its controller
		// debug action.
		if (FamilyTreeConstants.DEVELOPMENT_MODE)
		{
			copyNameButton = new JButton("Copy name");
			linkListModifyPanel.addExtraButton(copyNameButton);
			copyNameButton.setEnabled(false);
			copyNameButton.setMargin(linkListModifyPanel.getButtonInsets());
			copyNameButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save();
					familyTreeController.familyTreeControllerDebug.copyNameOfSelectedPersonsToClipboard(false);
				}
			});
			copyNameWithIdButton = new JButton("Copy name with id");
			linkListModifyPanel.addExtraButton(copyNameWithIdButton);
			copyNameWithIdButton.setEnabled(false);
			copyNameWithIdButton.setMargin(linkListModifyPanel.getButtonInsets());
			copyNameWithIdButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save();
					familyTreeController.familyTreeControllerDebug.copyNameOfSelectedPersonsToClipboard(true);
				}
			});
			createBirthLinkButton = new JButton("Birth");
			linkListModifyPanel.addExtraButton(createBirthLinkButton);
			createBirthLinkButton.setEnabled(false);
			createBirthLinkButton.setMargin(linkListModifyPanel.getButtonInsets());
			createBirthLinkButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save();
					familyTreeController.familyTreeControllerDebug.createBirthLink();
				}
			});
			createKonfirmationLinkButton = new JButton("Konf");
			linkListModifyPanel.addExtraButton(createKonfirmationLinkButton);
			createKonfirmationLinkButton.setEnabled(false);
			createKonfirmationLinkButton.setMargin(linkListModifyPanel.getButtonInsets());
			createKonfirmationLinkButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save();
					familyTreeController.familyTreeControllerDebug.createKonfirmationLink();
				}
			});
			createDeathLinkButton = new JButton("Death");
			linkListModifyPanel.addExtraButton(createDeathLinkButton);
			createDeathLinkButton.setEnabled(false);
			createDeathLinkButton.setMargin(linkListModifyPanel.getButtonInsets());
			createDeathLinkButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save();
					familyTreeController.familyTreeControllerDebug.createDeathLink();
				}
			});
			createFolketaellingLinkButton = new JButton("Folk");
			linkListModifyPanel.addExtraButton(createFolketaellingLinkButton);
			createFolketaellingLinkButton.setEnabled(false);
			createFolketaellingLinkButton.setMargin(linkListModifyPanel.getButtonInsets());
			createFolketaellingLinkButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save();
					familyTreeController.familyTreeControllerDebug.createFolketaellingLink();
				}
			});
			createAddressLinkButton = new JButton("Adresse");
			linkListModifyPanel.addExtraButton(createAddressLinkButton);
			createAddressLinkButton.setEnabled(false);
			createAddressLinkButton.setMargin(linkListModifyPanel.getButtonInsets());
			createAddressLinkButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save();
					familyTreeController.familyTreeControllerDebug.createAddressLink();
				}
			});
			createEjendomshandelLinkButton = new JButton("Ejendomshandel");
			linkListModifyPanel.addExtraButton(createEjendomshandelLinkButton);
			createEjendomshandelLinkButton.setEnabled(false);
			createEjendomshandelLinkButton.setMargin(linkListModifyPanel.getButtonInsets());
			createEjendomshandelLinkButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save();
					familyTreeController.familyTreeControllerDebug.createEjendomshandelLink();
				}
			});
		}

		// Hidden or shown by setErrorWarnings according to whether the list it was given has any
		// entries. The selection listener keeps the Suppress and Unsuppress buttons in step with
		// the selected entry.
		errorWarningsJPanel = new JPanel();
		this.add(errorWarningsJPanel);
		errorWarningsJPanel.setLayout(new BorderLayout());
		errorWarningsJPanel.setMinimumSize(new Dimension(50, 75));
		errorWarningsMyJList = new MyJList();
		errorWarningsJPanel.add(errorWarningsMyJList, BorderLayout.CENTER);
		errorWarningsMyJList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				updateErrorWarningButtonsEnabled();
			}
		});
		JPanel errorWarningButtonsJPanel = new JPanel();
		errorWarningsJPanel.add(errorWarningButtonsJPanel, BorderLayout.SOUTH);
		errorWarningButtonsJPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		showSuppressedErrorWarningsJCheckBox = new JCheckBox("Show suppressed");
		errorWarningButtonsJPanel.add(showSuppressedErrorWarningsJCheckBox);
		// The checkbox starts from the stored setting. On a click the new state is written to the
		// settings object and the list is filtered again.
		FamilyTreeSettings familyTreeSettings = FamilyTreeSettings.load();
		showSuppressedErrorWarningsJCheckBox.setSelected(familyTreeSettings.getShowSuppressedErrorWarnings());
		showSuppressedErrorWarningsJCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				FamilyTreeSettings familyTreeSettings = FamilyTreeSettings.load();
				familyTreeSettings.setShowSuppressedErrorWarnings(showSuppressedErrorWarningsJCheckBox.isSelected());
				updateErrorWarnings();
			}
		});
		Insets noInsets = new Insets(0, 0, 0, 0);
		suppressErrorWarningsJButton = new JButton("Suppress");
		errorWarningButtonsJPanel.add(suppressErrorWarningsJButton);
		suppressErrorWarningsJButton.setMargin(noInsets);
		suppressErrorWarningsJButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				eventSuppressActionPerformed(e);
			}
		});
		unsuppressErrorWarningsJButton = new JButton("Unsuppress");
		errorWarningButtonsJPanel.add(unsuppressErrorWarningsJButton);
		unsuppressErrorWarningsJButton.setMargin(noInsets);
		unsuppressErrorWarningsJButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				eventUnsuppressActionPerformed(e);
			}
		});

		debugJMyJList = new MyJList();
		this.add(debugJMyJList);
		debugJMyJList.setMinimumSize(new Dimension(50, 75));
		// Selecting an entry is passed to debugIndexChange only while a person is shown.
		debugJMyJList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (viewedPerson == null)
				{
					return;
				}

				debugIndexChange(debugJMyJList.getSelectedIndex());
			}
		});
		// A double-click flips whether the layout favors the debug list. The choice is stored in
		// the settings.
		debugJMyJList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					toggleDebugVisible();
				}
			}
		});
		// If the settings ask for the debug view, one toggle is queued on the event thread so it
		// runs after construction has finished.
		if (FamilyTreeSettings.load().getViewDebugFieldsOnly())
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					toggleDebugVisible();
				}
			});

		// The form starts disabled because no person is shown yet.
		setFieldsEnabled(false);
	}

	/**
	 * Marriages come from the split-down person when there is one, otherwise from the viewed
	 * person. The result is a new ArrayList, so callers index a snapshot that later edits of the
	 * person's own list do not change.
	 */
	private List<Marriage> getMarriages()
	{
		if (viewedPerson == null)
			return null;
		Person person = viewedPerson;
		if (person.getSplitDownPerson() != null)
			person = person.getSplitDownPerson();
		List<Marriage> marriages = person.getMarriages();
		if (marriages == null)
			return null;
		else
			return new ArrayList<Marriage>(marriages);
	}

	/**
	 * Returns null when no person is shown. Otherwise the index must be a valid row, since
	 * List.get throws for anything else, including -1 when no row is selected.
	 */
	private Marriage getMarriage(int index)
	{
		List<Marriage> marriages = getMarriages();
		if (marriages == null)
			return null;
		return marriages.get(index);
	}

	private int getSelectedMarriageIndex()
	{
		return marriagesJTable.getSelectedRow();
	}

	private void setSelectMarriageIndex(int index)
	{
		marriagesJTable.getSelectionModel().setSelectionInterval(index, index);
	}

	private void fireMarriagesTableDataChanged()
	{
		// The selected row is read before fireTableDataChanged, because a JTable clears its
		// selection when all of its data is reported changed.
		int selectedMarriageIndex = getSelectedMarriageIndex();
		marriagesTableModel.fireTableDataChanged();
		int rowCount = marriagesTableModel.getRowCount();
		// Clamps to the last remaining row. Example: row 2 was selected and a delete leaves 2
		// rows, so row 1 is selected. With no rows left the index becomes -1.
		if (selectedMarriageIndex >= rowCount)
			selectedMarriageIndex = rowCount - 1;
		setSelectMarriageIndex(selectedMarriageIndex);
	}

	/**
	 * Pressing Enter in the field saves the form, and Ctrl+S is handled through keyAdapter. The
	 * Ctrl+H accelerator is removed from each field set up here.
	 */
	private void setupMyJTextField(KeyAdapter keyAdapter, MyJTextField myJTextField)
	{
		myJTextField.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				save();
			}
		});
		myJTextField.addKeyListener(keyAdapter);
		GUIUtil.removeAccelerator(myJTextField, KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK);
	}

	public void setPerson(Person person)
	{
		// Flushes the form into the outgoing person before viewedPerson is replaced. Without this,
		// edits that had not been saved yet would be lost, or would later be written to the new
		// person.
		saveIfChanged();

		viewedPerson = person;
		birthDateFamilyTreeDateJComponent.setPerson(viewedPerson);
		dateOfDeathFamilyTreeDateJComponent.setPerson(viewedPerson);
		dateOfBurialFamilyTreeDateJComponent.setPerson(viewedPerson);
		updateComponentFromPerson();
	}

	/**
	 * With no person, every field is cleared. Otherwise each field is filled from viewedPerson. In
	 * both cases the method then sets the enabled state, refreshes the marriages and links, and
	 * rebuilds the parent combo boxes.
	 */
	public void updateComponentFromPerson()
	{
		if (viewedPerson == null)
		{
			familyRelationJLabel.setText("");

			degreeMyJTextField.setText("");
			titleMyJTextField.setText("");
			nicknameMyJTextField.setText("");
			firstNameMyJTextField.setText("");
			middleNameMyJTextField.setText("");
			lastNameMyJTextField.setText("");
			birthNameMyJTextField.setText("");
			genderMyJComboBox.setSelectedItem(null);
			birthDateFamilyTreeDateJComponent.setDate("");
			birthPlaceMyJTextField.setText("");
			dateOfDeathFamilyTreeDateJComponent.setDate("");
			placeOfDeathMyJTextField.setText("");
			dateOfBurialFamilyTreeDateJComponent.setDate("");
			placeOfBurialMyJTextField.setText("");
			motherPersonComboBox.setSelectedItem(null);
			fatherPersonComboBox.setSelectedItem(null);

			commentJTextArea.setText("");

			lastVieadedPersonId = -1;
			// Clearing also forgets the last id, so the next person shown counts as a switch.
			debugJMyJList.removeAll();
		}
		else
		{
			// True when another person is shown, false when the same person is only being
			// refreshed. It is passed to the field setters, and it decides whether the carets are
			// moved.
			boolean changed = (lastVieadedPersonId != viewedPerson.getId());

			String s;

			FamilyTreeSettings familyTreeSettings = FamilyTreeSettings.load();
			// The relation is computed only when auto-update is on in the settings. Otherwise the
			// label shows "<Not calculated>".
			if (familyTreeSettings.getAutoUpdateRelation())
				s = viewedPerson.getFamilyRelation();
			else
				s = "<Not calculated>";
			// Development mode appends the id. Example: relation "Grandfather" and id 42 give
			// "Grandfather (Id: 42)". A null or empty relation gives just "(Id: 42)".
			if (FamilyTreeConstants.DEVELOPMENT_MODE)
			{
				if (s == null)
					s = "";
				if (s.length() > 0)
					s += " ";
				s += "(Id: " + viewedPerson.getId() + ")";
			}
			familyRelationJLabel.setText(s);

			setTextInMyJTextField(degreeMyJTextField, viewedPerson.getDegree(), changed);

			setTextInMyJTextField(titleMyJTextField, viewedPerson.getTitle(), changed);

			setTextInMyJTextField(nicknameMyJTextField, viewedPerson.getNickname(), changed);

			setTextInMyJTextField(firstNameMyJTextField, viewedPerson.getFirstName(), changed);

			setTextInMyJTextField(middleNameMyJTextField, viewedPerson.getMiddleName(), changed);

			setTextInMyJTextField(lastNameMyJTextField, viewedPerson.getLastName(), changed);

			setTextInMyJTextField(birthNameMyJTextField, viewedPerson.getBirthName(), changed);

			// A null gender is shown as UNKNOWN. Selection is by ordinal, which matches the
			// combo's item order.
			Person.Gender gender = viewedPerson.getGender();
			if (gender != null)
				genderMyJComboBox.setSelectedIndex(gender.ordinal());
			else
				genderMyJComboBox.setSelectedIndex(Person.Gender.UNKNOWN.ordinal());

			birthDateFamilyTreeDateJComponent.setDate(viewedPerson.getBirthDateString(), changed, changed);

			setTextInMyJTextField(birthPlaceMyJTextField, viewedPerson.getBirthPlace(), changed);

			dateOfDeathFamilyTreeDateJComponent.setDate(viewedPerson.getDateOfDeathString(), changed, changed);

			setTextInMyJTextField(placeOfDeathMyJTextField, viewedPerson.getPlaceOfDeath(), changed);

			dateOfBurialFamilyTreeDateJComponent.setDate(viewedPerson.getDateOfBurialString(), changed, changed);

			setTextInMyJTextField(placeOfBurialMyJTextField, viewedPerson.getPlaceOfBurial(), changed);

			motherPersonComboBox.setSelected(viewedPerson.getMother());
			fatherPersonComboBox.setSelected(viewedPerson.getFather());

			setTextInMyJTextArea(commentJTextArea, viewedPerson.getComment(), changed);

			lastVieadedPersonId = viewedPerson.getId();
		}

		// The enabled state is set after the values, so setFieldsEnabled sees the new viewedPerson
		// when it colours the gender combo.
		setFieldsEnabled(viewedPerson != null);

		fireMarriagesTableDataChanged();
		// With nothing selected after the refresh, the first marriage is picked whenever the table
		// has any rows.
		if (getSelectedMarriageIndex() == -1)
		{
			// With nothing selected after a refresh, the first marriage is selected if the
			// table shows any.
			boolean sel = (marriagesTableModel.getRowCount() > 0);
			setSelectMarriageIndex(sel ? 0 : -1);
		}

		// The links panel reads the current person through getLinks.
		linkListModifyPanel.updateLinks();

		buildComboBoxes();
	}

	/**
	 * Fills the area from viewedPerson.getComment(). On a switch to another person the caret goes
	 * to the start, so the top of the comment is visible.
	 */
	private void setTextInMyJTextArea(MyJTextArea myJTextArea, String text, boolean changed)
	{
		myJTextArea.setText(viewedPerson.getComment(), changed, changed);
		if (changed)
			myJTextArea.setCaretPosition(0);
	}

	/**
	 * On a person switch the caret goes to the end of the text. Example: "Anna" puts it at 4. When
	 * the text is null the caret is left where it was.
	 */
	private void setTextInMyJTextField(MyJTextField myJTextField, String text, boolean changed)
	{
		myJTextField.setText(text, changed, changed);
		if (changed && text != null)
			myJTextField.setCaretPosition(text.length());
	}

	/**
	 * The list is stored unfiltered. The panel is visible only for a non-null, non-empty list.
	 */
	public void setErrorWarnings(List<String> errorWarnings)
	{
		this.errorWarnings = errorWarnings;
		errorWarningsJPanel.setVisible((this.errorWarnings != null && this.errorWarnings.size() > 0));
		// The panel's grandparent is laid out again so the space of the hidden or shown panel is
		// given to its siblings. The check skips this while the panel is not yet inside such a
		// hierarchy.
		if (errorWarningsJPanel.getParent() != null && errorWarningsJPanel.getParent().getParent() != null)
		{
			errorWarningsJPanel.getParent().getParent().invalidate();
			errorWarningsJPanel.getParent().getParent().validate();
		}
		updateErrorWarnings();
	}

	/**
	 * Rebuilds the visible list from errorWarnings and tries to keep the previously selected
	 * index. With no earlier selection, the first entry is selected.
	 */
	private void updateErrorWarnings()
	{
		boolean showSuppressedErrorWarnings = showSuppressedErrorWarningsJCheckBox.isSelected();

		int selectedIndex = errorWarningsMyJList.getSelectedIndex();
		errorWarningsMyJList.removeAll();
		if (errorWarnings != null)
		{
			for (Iterator<String> i = errorWarnings.iterator(); i.hasNext();)
			{
				String errorOrWarning = i.next();
				// Suppressed entries are listed only when the checkbox is ticked. The suppression
				// state of each entry is read from viewedPerson.
				if (showSuppressedErrorWarnings || !viewedPerson.isSuppressed(errorOrWarning))
				{
					errorWarningsMyJList.add(errorOrWarning);
				}
			}
		}
		if (selectedIndex == -1)
		{
			selectedIndex = 0;
		}
		errorWarningsMyJList.setSelectedIndex(selectedIndex);

		updateErrorWarningButtonsEnabled();
	}

	/**
	 * Suppress is enabled only for a selected entry that is not suppressed, and Unsuppress only
	 * for one that is. With no selection, both are disabled.
	 */
	private void updateErrorWarningButtonsEnabled()
	{
		String selectedValue = errorWarningsMyJList.getSelectedValue();
		boolean suppressed = viewedPerson != null && viewedPerson.isSuppressed(selectedValue);
		suppressErrorWarningsJButton.setEnabled(selectedValue != null && !suppressed);
		unsuppressErrorWarningsJButton.setEnabled(selectedValue != null && suppressed);
	}

	/**
	 * Pending edits are saved before the suppression is added. The buttons are enabled only while
	 * an entry is selected, so the null check guards a state those buttons do not allow.
	 */
	private void eventSuppressActionPerformed(ActionEvent e)
	{
		saveIfChanged();

		String selectedValue = errorWarningsMyJList.getSelectedValue();
		if (selectedValue == null)
			throw new RuntimeException("selectedValue == null");
		viewedPerson.addSuppression(selectedValue);
	}

	/**
	 * Mirrors eventSuppressActionPerformed, but removes the selected entry's suppression from
	 * viewedPerson.
	 */
	private void eventUnsuppressActionPerformed(ActionEvent e)
	{
		saveIfChanged();

		String selectedValue = errorWarningsMyJList.getSelectedValue();
		if (selectedValue == null)
			throw new RuntimeException("selectedValue == null");
		viewedPerson.removeSuppression(selectedValue);
	}

	public int getCommentSelectionStart()
	{
		return commentJTextArea.getSelectionStart();
	}

	public int getCommentSelectionEnd()
	{
		return commentJTextArea.getSelectionEnd();
	}

	public void setCommentSelection(int selectionStart, int selectionEnd)
	{
		commentJTextArea.select(selectionStart, selectionEnd);
	}

	public void commentJTextAreaRequestFocus()
	{
		commentJTextArea.requestFocus();
	}

	public int getLinkIndex()
	{
		return linkListModifyPanel.getSelectLinkIndex();
	}

	public void setLinkIndex(int linkIndex)
	{
		linkListModifyPanel.setSelectLinkIndex(linkIndex);
	}

	public int getMarriageIndex()
	{
		return marriagesJTable.getSelectedRow();
	}

	public void setMarriageIndex(int row)
	{
		marriagesJTable.setSelectedIndex(row);
	}

	public int getSuppressedErrorOrWarningIndex()
	{
		return errorWarningsMyJList.getSelectedIndex();
	}

	public void setSuppressedErrorOrWarningIndex(int index)
	{
		errorWarningsMyJList.setSelectedIndex(index);
		updateErrorWarningButtonsEnabled();
	}

	/**
	 * Each debug entry becomes one line: its text followed by each of its rectangles as formatted
	 * by FamilyTreeUtil.rectangleToString.
	 */
	public void setDebugData(ArrayList<PersonPresentation.DebugData> debugDataList, int selectedDebugIndex)
	{
		debugJMyJList.removeAll();
		if (debugDataList != null)
		{
			for (Iterator<PersonPresentation.DebugData> i = debugDataList.iterator(); i.hasNext();)
			{
				PersonPresentation.DebugData debugData = i.next();

				String s = debugData.text;
				List<Rectangle> rectangles = debugData.rectangles;
				if (rectangles != null)
				{
					for (Iterator<Rectangle> j = rectangles.iterator(); j.hasNext();)
					{
						Rectangle r = j.next();
						s += " " + FamilyTreeUtil.rectangleToString(r);
					}
				}

				debugJMyJList.add(s);
			}
		}

		// The requested index is applied only if it is below the number of items, so a stale index
		// from a longer list is ignored.
		if (selectedDebugIndex < debugJMyJList.getItemCount())
		{
			debugJMyJList.setSelectedIndex(selectedDebugIndex);
			debugJMyJList.ensureIndexIsVisible(selectedDebugIndex);
		}
	}

	public int getDebugIndex()
	{
		return debugJMyJList.getSelectedIndex();
	}

	/**
	 * Flips the layout's favor flag, stores the new value as the view-debug-fields-only setting,
	 * and lays the panel out again at once.
	 */
	private void toggleDebugVisible()
	{
		boolean visibleDebugMyJList = !familyTreePersonLayoutManager.getFavorDebugMyJList();
		familyTreePersonLayoutManager.setFavorDebugMyJList(visibleDebugMyJList);
		FamilyTreeSettings familyTreeSettings = FamilyTreeSettings.load();
		familyTreeSettings.setViewDebugFieldsOnly(visibleDebugMyJList);
		this.invalidate();
		this.validate();
		this.doLayout();
	}

	/**
	 * Despite the name, this saves whenever a person is shown. It makes no check for changes; it
	 * only skips the call when viewedPerson is null.
	 */
	public void saveIfChanged()
	{
		if (viewedPerson == null)
			return;
		save();
	}

	/**
	 * Requires a non-null viewedPerson. The form fields are written to the viewed person and also
	 * to its split-down and split-top persons when they exist, so all of them hold the same
	 * values.
	 */
	private void save()
	{
		save(viewedPerson);
		// Parents are set only on the viewed person, never on the split persons.
		viewedPerson.setMother(motherPersonComboBox.getSelected());
		viewedPerson.setFather(fatherPersonComboBox.getSelected());
		if (viewedPerson.getSplitDownPerson() != null)
			save(viewedPerson.getSplitDownPerson());
		if (viewedPerson.getSplitTopPerson() != null)
			save(viewedPerson.getSplitTopPerson());
	}

	/**
	 * Copies every form field except the parents into the given person. The gender is taken as the
	 * enum value at the combo's selected index, which works because the combo was filled in enum
	 * order.
	 */
	private void save(Person person)
	{
		person.setDegree(degreeMyJTextField.getText());
		person.setTitle(titleMyJTextField.getText());
		person.setNickname(nicknameMyJTextField.getText());
		person.setFirstName(firstNameMyJTextField.getText());
		person.setMiddleName(middleNameMyJTextField.getText());
		person.setLastName(lastNameMyJTextField.getText());
		person.setBirthName(birthNameMyJTextField.getText());
		int genderSelectedIndex = genderMyJComboBox.getSelectedIndex();
		person.setGender(Person.Gender.values()[genderSelectedIndex]);
		person.setBirthDateString(birthDateFamilyTreeDateJComponent.getDate());
		person.setBirthPlace(birthPlaceMyJTextField.getText());
		person.setDateOfDeathString(dateOfDeathFamilyTreeDateJComponent.getDate());
		person.setPlaceOfDeath(placeOfDeathMyJTextField.getText());
		person.setDateOfBurialString(dateOfBurialFamilyTreeDateJComponent.getDate());
		person.setPlaceOfBurial(placeOfBurialMyJTextField.getText());
		person.setComment(commentJTextArea.getText());
	}

	public void debugIndexChange(final int selectedIndex)
	{
		// do nothing
	}

	/**
	 * Also decides the gender combo's colour: it turns red when the viewed person is recorded as
	 * some child's mother while male, or as a child's father while female. The first such child
	 * found ends the search.
	 */
	public void setFieldsEnabled(boolean enabled)
	{
		degreeMyJTextField.setEnabled(enabled);
		titleMyJTextField.setEnabled(enabled);
		nicknameMyJTextField.setEnabled(enabled);
		firstNameMyJTextField.setEnabled(enabled);
		middleNameMyJTextField.setEnabled(enabled);
		lastNameMyJTextField.setEnabled(enabled);
		birthNameMyJTextField.setEnabled(enabled);
		genderMyJComboBox.setEnabled(enabled && viewedPerson != null);
		genderMyJComboBox.setForeground(Color.BLACK);
		if (viewedPerson != null && viewedPerson.getChildren() != null && viewedPerson.getChildren().size() > 0)
		{
			for (Iterator<Person> i = viewedPerson.getChildren().iterator(); i.hasNext();)
			{
				Person myChild = i.next();
				if (myChild.getMother() == viewedPerson && viewedPerson.getGender() == Person.Gender.MALE)
				{
					genderMyJComboBox.setForeground(Color.RED);
					break;
				}
				else if (myChild.getFather() == viewedPerson && viewedPerson.getGender() == Person.Gender.FEMALE)
				{
					genderMyJComboBox.setForeground(Color.RED);
					break;
				}
			}
		}
		birthDateFamilyTreeDateJComponent.setEnabled(enabled);
		birthPlaceMyJTextField.setEnabled(enabled);
		dateOfDeathFamilyTreeDateJComponent.setEnabled(enabled);
		placeOfDeathMyJTextField.setEnabled(enabled);
		dateOfBurialFamilyTreeDateJComponent.setEnabled(enabled);
		placeOfBurialMyJTextField.setEnabled(enabled);
		// The parent combos stay disabled for a person that has a split-top person, even when
		// enabled is true.
		motherPersonComboBox.setEnabled(enabled && viewedPerson != null && viewedPerson.getSplitTopPerson() == null);
		fatherPersonComboBox.setEnabled(enabled && viewedPerson != null && viewedPerson.getSplitTopPerson() == null);
		marriagesJTable.setEnabled(enabled);
		marriagesCreateUpdateDeleteButtonBarJComponent.setEnabled(enabled);
		commentJTextArea.setEnabled(enabled);
		linkListModifyPanel.setEnabled(enabled);
		// The development-mode buttons are null outside that mode, hence the checks.
		if (copyNameButton != null)
			copyNameButton.setEnabled(enabled);
		if (copyNameWithIdButton != null)
			copyNameWithIdButton.setEnabled(enabled);
		if (createBirthLinkButton != null)
			createBirthLinkButton.setEnabled(enabled);
		if (createKonfirmationLinkButton != null)
			createKonfirmationLinkButton.setEnabled(enabled);
		if (createDeathLinkButton != null)
			createDeathLinkButton.setEnabled(enabled);
		if (createFolketaellingLinkButton != null)
			createFolketaellingLinkButton.setEnabled(enabled);
		if (createAddressLinkButton != null)
			createAddressLinkButton.setEnabled(enabled);
		if (createEjendomshandelLinkButton != null)
			createEjendomshandelLinkButton.setEnabled(enabled);
	}

	/**
	 * Returns early if the combo boxes have not been created yet. Each combo is rebuilt around the
	 * current parent of its kind, or null when no person is shown.
	 */
	private void buildComboBoxes()
	{
		if (motherPersonComboBox == null)
			return;

		Person mother = (viewedPerson == null ? null : viewedPerson.getMother());
		Person father = (viewedPerson == null ? null : viewedPerson.getFather());

		buildComboBoxes(motherPersonComboBox, mother, father, Person.Gender.FEMALE);
		buildComboBoxes(fatherPersonComboBox, father, mother, Person.Gender.MALE);
	}

	/**
	 * The second argument is the person to show as selected. The gender chooses between the
	 * valid-mother and valid-father candidate lists of viewedPerson.
	 */
	private void buildComboBoxes(PersonComboBox personComboBox, Person mother, Person father, Person.Gender gender)
	{
		personComboBox.removeAll();

		boolean addedSlected = false;

		if (personList != null && viewedPerson != null)
		{
			List<Person> sortedList;
			if (gender == Person.Gender.FEMALE)
				sortedList = viewedPerson.getValidMothers();
			else
				sortedList = viewedPerson.getValidFathers();

			// Candidates are ordered by display string, so the combo lists them by how they read.
			Collections.sort(sortedList, new PersonDisplayStringComparator());

			for (Iterator<Person> i = sortedList.iterator(); i.hasNext();)
			{
				Person person = i.next();
				// The current parent is matched by identity and marked selected where it appears
				// among the candidates.
				personComboBox.addPerson(person, mother == person);
				if (mother == person)
					addedSlected = true;
			}
		}

		// A current parent that is not among the valid candidates, or is present while no person
		// list is set, is still added with " (Invalid)" after its name and selected. This way the
		// existing link is shown rather than dropped.
		if (!addedSlected && mother != null)
		{
			personComboBox.addPerson(mother, " (Invalid)", true);
			addedSlected = true;
		}

		// "<None>" is always added last. It is selected only when no person entry was.
		personComboBox.addMessage("<None>", !addedSlected);
	}

	/**
	 * @param personList
	 *            the personList to set
	 */
	public void setPersonList(PersonList personList)
	{
		this.personList = personList;

		buildComboBoxes();
	}

	public void firstNameRequestFocus()
	{
		firstNameMyJTextField.requestFocus();
	}

	/**
	 * Shows or hides the debug list, then lays the panel out again. Hiding it while the settings
	 * still ask for the debug-only view also flips the favor flag through toggleDebugVisible,
	 * which writes the setting back.
	 */
	public void setDebugVisible(boolean debugVisible)
	{
		debugJMyJList.setVisible(debugVisible);
		this.invalidate();
		this.validate();
		this.doLayout();

		FamilyTreeSettings familyTreeSettings = FamilyTreeSettings.load();
		if (!debugVisible && familyTreeSettings.getViewDebugFieldsOnly())
			toggleDebugVisible();
	}
}
