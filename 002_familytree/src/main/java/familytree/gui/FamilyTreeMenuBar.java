/*
 * Builds the application's main menu bar in one constructor pass. Each menu choice becomes one
 * call, or a short fixed sequence of calls, on the FamilyTreeController passed in. Check box items
 * take their starting state from FamilyTreeSettings before their listeners are attached, so
 * building the bar does not echo those settings back. The max width and zoom radio items, by
 * contrast, are selected after their listeners exist and go through updateMaxWidth and updateZoom,
 * which turn an item's label back into a number. Items whose enabled or selected state must change
 * later are kept in fields and handed out through getters, and the Test menu and debug panel item
 * exist only in development mode.
 */
package familytree.gui;

import arcommon.StringUtil;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.other.MyJCheckBoxMenuItem;
import arcommon.ui.other.MyJRadioButtonMenuItem;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.data.Person;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A JMenuBar whose structure is fixed in the constructor; after that, the only state changes this
 * class makes itself come from updateMaxWidth, updateFullScreen and the listeners, while
 * everything else is changed by callers through the getters.
 */
public class FamilyTreeMenuBar extends JMenuBar {

	/**
	 * Fixed serial version for the Serializable contract that JMenuBar inherits through Component.
	 */
	private static final long serialVersionUID = 3330051079160604751L;

	/**
	 * Read by the private helpers updateMaxWidth and updateZoom. The anonymous listeners in the
	 * constructor resolve this name to the final constructor parameter instead, which is the same
	 * object once the first constructor line has stored it here.
	 */
	private FamilyTreeController familyTreeController;

	// File
	private JMenuItem saveJMenuItem;
	/**
	 * One item per file history slot, indexed from 0 to FILE_HISTORY_SIZE - 1 and created blank.
	 * Each item's listener passes its own index to loadHistoryFile, so slot i loads history entry
	 * i whatever text is later placed on it.
	 */
	private JMenuItem[] fileHistoryJMenuItem;
	
	// Edit
	private JMenuItem undoJMenuItem;
	private JMenuItem redoJMenuItem;
	private JMenuItem cutJMenuItem;
	private JMenuItem copyJMenuItem;
	private JMenuItem pasteJMenuItem;
	/**
	 * The create, delete, split, base person and gender items are fields rather than locals
	 * because their getters let other code switch them on and off; the plain Create item is a
	 * local and has no getter.
	 */
	private JMenuItem createMotherJMenuItem;
	private JMenuItem createFatherJMenuItem;
	private JMenuItem createParentsJMenuItem;
	private JMenuItem createSpouseJMenuItem;
	private JMenuItem createSiblingJMenuItem;
	private JMenuItem createSiblingWithNewMotherJMenuItem;
	private JMenuItem createSiblingWithNewFatherJMenuItem;
	private JMenuItem createChildJMenuItem;
	private JMenuItem createChildWithNewMotherJMenuItem;
	private JMenuItem createChildWithNewFatherJMenuItem;
	private JMenuItem deleteJMenuItem;
	private JMenuItem swapParentsJMenuItem;
	private JMenuItem splitPersonJMenuItem;
	private JMenuItem unsplitPersonJMenuItem;
	private JMenuItem resetBasePersonJMenuItem;
	private JMenuItem setSelectedAsBasePersonJMenuItem;
	private JMenuItem setGenderToFemaleJMenuItem;
	private JMenuItem setGenderToMaleJMenuItem;

	// Navigation
	private JMenuItem selectMotherJMenuItem;
	private JMenuItem selectFatherJMenuItem;
	private JMenuItem selectNextSiblingJMenuItem;
	private JMenuItem selectFirstChildJMenuItem;
	private JMenuItem selectLastChildJMenuItem;
	private JMenuItem selectNextCousinJMenuItem;
	private JMenuItem selectLeftJMenuItem;
	private JMenuItem selectRightJMenuItem;
	private JMenuItem selectLeftSpecialJMenuItem;
	private JMenuItem selectRightSpecialJMenuItem;
	private JMenuItem selectUpJMenuItem;
	private JMenuItem selectUpSpecialJMenuItem;
	private JMenuItem selectDownJMenuItem;
	private JMenuItem selectLastSelectionJMenuItem;
	private JMenuItem selectNextSelectionJMenuItem;
	private JMenuItem selectBasePersonJMenuItem;

	// View
	private MyJCheckBoxMenuItem showPersonListJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showPersonDetailsJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem detachPersonDetailsJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showMiniMapJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showSelectedRelationJCheckBoxMenuItem;
	/**
	 * Turns the width limit on and off, while the radio items in maxWidthMyJRadioButtonMenuItems
	 * pick its size; updateMaxWidth reads both together.
	 */
	private MyJCheckBoxMenuItem maxWidthJCheckBoxMenuItem;
	/**
	 * Filled in MAX_WIDTHS order, one item per value, each labelled with the plain decimal width,
	 * which updateMaxWidth parses back with StringUtil.stringToInt.
	 */
	private List<MyJRadioButtonMenuItem> maxWidthMyJRadioButtonMenuItems;
	private JMenuItem zoomInJMenuItem;
	private JMenuItem zoomOutJMenuItem;
	/**
	 * Filled in ZOOMS order, each labelled as the zoom times 100 cast to an int followed by a
	 * percent sign; updateZoom strips that sign and divides by 100 to get the value back.
	 */
	private List<MyJRadioButtonMenuItem> zoomMyJRadioButtonMenuItems;
	/**
	 * Uses an action listener, not an item listener, and gets no start state from settings;
	 * updateFullScreen sets its check mark from the real full screen mode.
	 */
	private MyJCheckBoxMenuItem fullScreenMyJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showFamilyRelationJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showDegreeTitleJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showFullNameJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showNicknameJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showBirthNameJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showGenderJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showBirthDeathJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showBirthDeathIconsJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem splitDatesJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showFullDateJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showAgeJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showAgeOfDeadPersonsOnlyJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showBirthDeathPlaceJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showPlaceOfBurialJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showDeathIconJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showLinksJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showShowPanelJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showShowEditJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem showShowNavigationJCheckBoxMenuItem;
	/**
	 * Created only in development mode and stays null otherwise; no getter exposes it.
	 */
	private MyJCheckBoxMenuItem showDebugPanelJCheckBoxMenuItem;
	
	// Functions
	private MyJCheckBoxMenuItem autoUpdateRelationJCheckBoxMenuItem;
	private JMenuItem resetRelationJMenuItem;
	private JMenuItem updateRelationJMenuItem;
	private JMenuItem showNumberOfFamilyRelationsJMenuItem;
	private MyJCheckBoxMenuItem validateDataJCheckBoxMenuItem;
	private MyJCheckBoxMenuItem autoCheckGenderJCheckBoxMenuItem;
	/**
	 * Enabled exactly while auto update gender is off; the Auto update gender listener keeps that
	 * rule after construction.
	 */
	private JMenuItem updateGenderMenuItem;
	private MyJCheckBoxMenuItem autoUpdateGenderJCheckBoxMenuItem;
	private JMenuItem splitOnParentSiblingsFromBasePersonJMenuItem;
	private JMenuItem splitOnParentSiblingsFromSelctionJMenuItem;
	private JMenuItem smartSplitFromBasePersonJMenuItem;
	private JMenuItem smartSplitFromSelectionJMenuItem;
	private JMenuItem showShortestRouteToBasePersonJMenuItem;
	private JMenuItem googleSelectedPersonsJMenuItem;
	/**
	 * Starts disabled; getDisplayNextMessages is the handle other code uses to enable it.
	 */
	private JMenuItem displayNextMessages;
	
	// Test
	private MyJCheckBoxMenuItem autoCheckLayoutJCheckBoxMenuItem;

	/**
	 * Builds every menu in a fixed order, each item inside its own brace block so locals such as
	 * loadJMenuItem can reuse a name in a fresh scope. The parameter is final because the
	 * anonymous listeners capture it. Item order inside the File menu matters to
	 * getFileHistorySeparator, which expects a separator directly after the last history item, and
	 * the order of setState before addItemListener on check boxes decides whether the starting
	 * state reaches the controller.
	 */
	public FamilyTreeMenuBar(final FamilyTreeController familyTreeController) {
		this.familyTreeController = familyTreeController;

		{
			// File
			JMenu fileJMenu = new JMenu("File");
			// Menus appear on the bar in the order they are added: File, Edit, Navigation, View,
			// Functions, then Test in development mode.
			add(fileJMenu);

			{
				JMenuItem newJMenuItem = new JMenuItem("New");
				fileJMenu.add(newJMenuItem);
				// ActionEvent.CTRL_MASK has the same bit value as the InputEvent modifier that
				// KeyStroke.getKeyStroke expects, so it works as the modifier here; every Ctrl
				// accelerator in this class is built the same way.
				newJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
				newJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.newFile();
					}
				});
			}

			{
				JMenuItem loadJMenuItem = new JMenuItem("Load...");
				fileJMenu.add(loadJMenuItem);
				// Ctrl+L loads a file, while Alt+L in the View menu toggles the person list; the
				// modifier alone tells them apart.
				loadJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK));
				loadJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.load();
					}
				});
			}

			{
				// The braces give this block its own scope, so reusing the local name
				// loadJMenuItem does not clash with the Load item above; this item has no
				// accelerator.
				JMenuItem loadJMenuItem = new JMenuItem("Load old format...");
				fileJMenu.add(loadJMenuItem);
				loadJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.loadOldFormat();
					}
				});
			}

			{
				saveJMenuItem = new JMenuItem("Save");
				fileJMenu.add(saveJMenuItem);
				saveJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
				// Save starts disabled and nothing in this class enables it; it stays off until a
				// caller uses getSaveJMenuItem.
				saveJMenuItem.setEnabled(false);
				saveJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.save();
					}
				});
			}

			{
				// Save as stays enabled from the start, unlike Save, so a tree can be written to a
				// new file even while Save is off.
				JMenuItem saveAsJMenuItem = new JMenuItem("Save as...");
				fileJMenu.add(saveAsJMenuItem);
				saveAsJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.saveAs();
					}
				});
			}

			fileJMenu.addSeparator();

			{
				JMenuItem importJMenuItem = new JMenuItem("Import...");
				fileJMenu.add(importJMenuItem);
				importJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.importFamilyTree();
					}
				});
			}

			{
				JMenuItem importFromOldFormatJMenuItem = new JMenuItem("Import from old format...");
				fileJMenu.add(importFromOldFormatJMenuItem);
				importFromOldFormatJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.importFromOldFormat();
					}
				});
			}

			{
				JMenuItem importJMenuItem = new JMenuItem("Export...");
				fileJMenu.add(importJMenuItem);
				importJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.export();
					}
				});
			}

			fileJMenu.addSeparator();

			// The history items sit between two separators, and getFileHistorySeparator relies on
			// the one added after this loop.
			fileHistoryJMenuItem = new JMenuItem[FamilyTreeConstants.FILE_HISTORY_SIZE];
			{
				// With a FILE_HISTORY_SIZE of zero no history items are made, and
				// getFileHistorySeparator would then fail when it reads index -1 of the empty
				// array.
				for (int i = 0; i < fileHistoryJMenuItem.length; i++) {
					// Items are created with no text; their text is set from outside through
					// getFileHistoryJMenuItem.
					JMenuItem jMenuItem = new JMenuItem();
					fileJMenu.add(jMenuItem);
					fileHistoryJMenuItem[i] = jMenuItem;
					// A separate final copy of i is needed because an anonymous class can capture
					// only final or effectively final locals, and i changes each pass; with it,
					// the third item loads index 2.
					final int index = i;
					jMenuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							familyTreeController.loadHistoryFile(index);
						}
					});
				}
			}

			// This separator must stay directly after the history items, because
			// getFileHistorySeparator returns the component that follows the last one.
			fileJMenu.addSeparator();

			{
				JMenuItem exitJMenuItem = new JMenuItem("Exit");
				fileJMenu.add(exitJMenuItem);
				exitJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Exit only asks the controller to close the application; no window or
						// process is touched in this class.
						familyTreeController.closeApplication();
					}
				});
			}
		}

		{
			// Edit
			JMenu editJMenu = new JMenu("Edit");
			add(editJMenu);

			{
				undoJMenuItem = new JMenuItem("Undo");
				editJMenu.add(undoJMenuItem);
				// Undo gets Ctrl+Z while Redo has no accelerator here.
				undoJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
				undoJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.undo();
					}
				});
			}

			{
				redoJMenuItem = new JMenuItem("Redo");
				editJMenu.add(redoJMenuItem);
				redoJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.redo();
					}
				});
			}

			editJMenu.addSeparator();

			{
				// Cut, Copy and Paste are kept in fields so their getters can switch them on and
				// off; none of them gets an accelerator here.
				cutJMenuItem = new JMenuItem("Cut");
				editJMenu.add(cutJMenuItem);
				cutJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.cut();
					}
				});
			}

			{
				copyJMenuItem = new JMenuItem("Copy");
				editJMenu.add(copyJMenuItem);
				copyJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.copy();
					}
				});
			}

			{
				pasteJMenuItem = new JMenuItem("Paste");
				editJMenu.add(pasteJMenuItem);
				pasteJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.paste();
					}
				});
			}

			editJMenu.addSeparator();

			{
				// The generic Create item is kept local: it gets Ctrl+R but no getter, so code
				// outside this class cannot disable it.
				JMenuItem createJMenuItem = new JMenuItem("Create");
				editJMenu.add(createJMenuItem);
				createJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
				createJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.create();
					}
				});
			}

			{
				createMotherJMenuItem = new JMenuItem("Create mother");
				editJMenu.add(createMotherJMenuItem);
				// Ctrl+M creates a mother; the same letter with Ctrl+Shift sets gender to male and
				// with Alt selects the mother, so these three accelerators stay apart only through
				// their modifiers.
				createMotherJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK));
				createMotherJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.createMother();
					}
				});
			}

			{
				createFatherJMenuItem = new JMenuItem("Create father");
				editJMenu.add(createFatherJMenuItem);
				// Ctrl+T creates a father, while Alt+T in the Navigation menu selects the father.
				createFatherJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.CTRL_MASK));
				createFatherJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.createFather();
					}
				});
			}

			{
				createParentsJMenuItem = new JMenuItem("Create parents");
				editJMenu.add(createParentsJMenuItem);
				// Ctrl+P creates both parents in one call, separate from the single mother and
				// father items.
				createParentsJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
				createParentsJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.createParents();
					}
				});
			}

			{
				// Create spouse has no accelerator, unlike the parent, sibling and child creation
				// items around it.
				createSpouseJMenuItem = new JMenuItem("Create spouse");
				editJMenu.add(createSpouseJMenuItem);
				createSpouseJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.createSpouse();
					}
				});
			}

			{
				createSiblingJMenuItem = new JMenuItem("Create sibling");
				editJMenu.add(createSiblingJMenuItem);
				createSiblingJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
				createSiblingJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.createSibling();
					}
				});
			}

			{
				createSiblingWithNewMotherJMenuItem = new JMenuItem("Create sibling with new mother");
				editJMenu.add(createSiblingWithNewMotherJMenuItem);
				createSiblingWithNewMotherJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.createSiblingWithNewMother();
					}
				});
			}

			{
				createSiblingWithNewFatherJMenuItem = new JMenuItem("Create sibling with new father");
				editJMenu.add(createSiblingWithNewFatherJMenuItem);
				createSiblingWithNewFatherJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.createSiblingWithNewFather();
					}
				});
			}

			{
				createChildJMenuItem = new JMenuItem("Create child");
				editJMenu.add(createChildJMenuItem);
				// Ctrl+H creates a child, while Alt+H in the Navigation menu selects the base
				// person.
				createChildJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.CTRL_MASK));
				createChildJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.createChild();
					}
				});
			}

			{
				createChildWithNewMotherJMenuItem = new JMenuItem("Create child with new mother");
				editJMenu.add(createChildWithNewMotherJMenuItem);
				createChildWithNewMotherJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Both child with new parent items pass true for both flags; no other flag
						// values are used from this menu.
						familyTreeController.createChildWithNewMother(true, true);
					}
				});
			}

			{
				createChildWithNewFatherJMenuItem = new JMenuItem("Create child with new father");
				editJMenu.add(createChildWithNewFatherJMenuItem);
				createChildWithNewFatherJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.createChildWithNewFather(true, true);
					}
				});
			}

			editJMenu.addSeparator();

			{
				deleteJMenuItem = new JMenuItem("Delete");
				editJMenu.add(deleteJMenuItem);
				// Delete is on Ctrl+D; Alt+D, Ctrl+Alt+D and Alt+Shift+D belong to View menu check
				// boxes.
				deleteJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
				deleteJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.delete();
					}
				});
			}

			{
				swapParentsJMenuItem = new JMenuItem("Swap parents");
				editJMenu.add(swapParentsJMenuItem);
				swapParentsJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.swapParents();
					}
				});
			}

			editJMenu.addSeparator();

			{
				splitPersonJMenuItem = new JMenuItem("Split person");
				editJMenu.add(splitPersonJMenuItem);
				splitPersonJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Split and unsplit act through the controller's selected person methods
						// and carry no accelerator.
						familyTreeController.splitSelectedPerson();
					}
				});
			}

			{
				unsplitPersonJMenuItem = new JMenuItem("Unsplit person");
				editJMenu.add(unsplitPersonJMenuItem);
				unsplitPersonJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.unsplitSelectedPerson();
					}
				});
			}

			editJMenu.addSeparator();

			{
				setSelectedAsBasePersonJMenuItem = new JMenuItem("Set selected as base person...");
				editJMenu.add(setSelectedAsBasePersonJMenuItem);
				setSelectedAsBasePersonJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The base person is set first so that autoUpdateRelation runs after the
						// change; Reset base person below keeps the same two step order.
						familyTreeController.setSelectedAsBasePerson();
						familyTreeController.autoUpdateRelation();
					}
				});
			}			
			
			{
				resetBasePersonJMenuItem = new JMenuItem("Reset base person...");
				editJMenu.add(resetBasePersonJMenuItem);
				resetBasePersonJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Same order as Set selected as base person: the reset happens before
						// autoUpdateRelation is called.
						familyTreeController.resetBasePerson();
						familyTreeController.autoUpdateRelation();
					}
				});
			}

			editJMenu.addSeparator();

			{
				setGenderToFemaleJMenuItem = new JMenuItem("Set gender to female");
				editJMenu.add(setGenderToFemaleJMenuItem);
				// Ctrl+Shift+F and Ctrl+Shift+M set the gender, and the Person.Gender value passed
				// is the only difference between the two items.
				setGenderToFemaleJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK
						| ActionEvent.SHIFT_MASK));
				setGenderToFemaleJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.setGender(Person.Gender.FEMALE);
					}
				});
			}

			{
				setGenderToMaleJMenuItem = new JMenuItem("Set gender to male");
				editJMenu.add(setGenderToMaleJMenuItem);
				setGenderToMaleJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK
						| ActionEvent.SHIFT_MASK));
				setGenderToMaleJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.setGender(Person.Gender.MALE);
					}
				});
			}

			editJMenu.addSeparator();

			{
				JMenuItem familyTreePropertiesJMenuItem = new JMenuItem("Family tree properties...");
				editJMenu.add(familyTreePropertiesJMenuItem);
				// F9 and F12 are bound with a modifier of 0, so the bare key triggers them.
				familyTreePropertiesJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
				familyTreePropertiesJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.openPropertyDialog();
					}
				});
			}

			{
				// Inside its own block this item reuses the local name
				// familyTreePropertiesJMenuItem, but it opens the settings dialog, not the
				// property dialog.
				JMenuItem familyTreePropertiesJMenuItem = new JMenuItem("Settings...");
				editJMenu.add(familyTreePropertiesJMenuItem);
				familyTreePropertiesJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
				familyTreePropertiesJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.openSettingsDialog();
					}
				});
			}
		}

		{
			// Navigation
			JMenu navigationJMenu = new JMenu("Navigation");
			add(navigationJMenu);

			{
				selectMotherJMenuItem = new JMenuItem("Select mother");
				navigationJMenu.add(selectMotherJMenuItem);
				selectMotherJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.ALT_MASK));
				selectMotherJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectMother();
					}
				});
			}

			{
				selectFatherJMenuItem = new JMenuItem("Select father");
				navigationJMenu.add(selectFatherJMenuItem);
				selectFatherJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.ALT_MASK));
				selectFatherJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectFather();
					}
				});
			}

			{
				selectNextSiblingJMenuItem = new JMenuItem("Select next sibling");
				navigationJMenu.add(selectNextSiblingJMenuItem);
				selectNextSiblingJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.ALT_MASK));
				selectNextSiblingJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectNextSibling();
					}
				});
			}
			
			{
				// First child, last child and next cousin have no accelerators.
				selectFirstChildJMenuItem = new JMenuItem("Select first child");
				navigationJMenu.add(selectFirstChildJMenuItem);
				selectFirstChildJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectFirstChild();
					}
				});
			}
			
			{
				selectLastChildJMenuItem = new JMenuItem("Select last child");
				navigationJMenu.add(selectLastChildJMenuItem);
				selectLastChildJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectLastChild();
					}
				});
			}
			
			{
				selectNextCousinJMenuItem = new JMenuItem("Select next cousin");
				navigationJMenu.add(selectNextCousinJMenuItem);
				selectNextCousinJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectNextCousin();
					}
				});
			}
			
			navigationJMenu.addSeparator();

			{
				// On the arrow keys Ctrl+Alt moves between siblings, adding Shift moves between
				// spouses, and plain Alt, further below, steps through the selection history.
				selectLeftJMenuItem = new JMenuItem("Select left sibling");
				navigationJMenu.add(selectLeftJMenuItem);
				selectLeftJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, ActionEvent.ALT_MASK
						| ActionEvent.CTRL_MASK));
				selectLeftJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectLeftSibling();
					}
				});
			}

			{
				selectRightJMenuItem = new JMenuItem("Select right sibling");
				navigationJMenu.add(selectRightJMenuItem);
				selectRightJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, ActionEvent.ALT_MASK
						| ActionEvent.CTRL_MASK));
				selectRightJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectRightSibling();
					}
				});
			}

			{
				selectLeftSpecialJMenuItem = new JMenuItem("Select left spouse");
				navigationJMenu.add(selectLeftSpecialJMenuItem);
				selectLeftSpecialJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, ActionEvent.ALT_MASK
						| ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
				selectLeftSpecialJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectLeftSpouse();
					}
				});
			}

			{
				selectRightSpecialJMenuItem = new JMenuItem("Select right spouse");
				navigationJMenu.add(selectRightSpecialJMenuItem);
				selectRightSpecialJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, ActionEvent.ALT_MASK
						| ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
				selectRightSpecialJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectRightSpouse();
					}
				});
			}

			{
				// The two Select up items differ only in the boolean passed to selectUp, false
				// here and true for the Shift variant.
				selectUpJMenuItem = new JMenuItem("Select up (Parent (mother first) / split top)");
				navigationJMenu.add(selectUpJMenuItem);
				selectUpJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, ActionEvent.ALT_MASK
						| ActionEvent.CTRL_MASK));
				selectUpJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectUp(false);
					}
				});
			}

			{
				selectUpSpecialJMenuItem = new JMenuItem("Select up (Parent (father first) / split top)");
				navigationJMenu.add(selectUpSpecialJMenuItem);
				selectUpSpecialJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, ActionEvent.ALT_MASK
						| ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
				selectUpSpecialJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectUp(true);
					}
				});
			}

			{
				// Select down has no Shift variant, so Ctrl+Alt+Shift+Down is left unbound by this
				// menu bar.
				selectDownJMenuItem = new JMenuItem("Select down (first child / split down)");
				navigationJMenu.add(selectDownJMenuItem);
				selectDownJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, ActionEvent.ALT_MASK
						| ActionEvent.CTRL_MASK));
				selectDownJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectDown();
					}
				});
			}

			navigationJMenu.addSeparator();

			{
				selectLastSelectionJMenuItem = new JMenuItem("Select last selection");
				navigationJMenu.add(selectLastSelectionJMenuItem);
				// Alt+Left and Alt+Right step back and forward through earlier selections; they
				// share the arrow keys with the sibling items and differ from them only by the
				// missing Ctrl.
				selectLastSelectionJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, ActionEvent.ALT_MASK));
				selectLastSelectionJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectLastSelection();
					}
				});
			}

			{
				selectNextSelectionJMenuItem = new JMenuItem("Select next selection");
				navigationJMenu.add(selectNextSelectionJMenuItem);
				selectNextSelectionJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, ActionEvent.ALT_MASK));
				selectNextSelectionJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectNextSelection();
					}
				});
			}

			navigationJMenu.addSeparator();

			{
				selectBasePersonJMenuItem = new JMenuItem("Select base person");
				navigationJMenu.add(selectBasePersonJMenuItem);
				// Alt+H jumps to the base person, the same person the Edit menu's base person
				// items set and reset.
				selectBasePersonJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.ALT_MASK));
				selectBasePersonJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.selectBasePerson();
					}
				});
			}
		}
		
		{
			// View
			JMenu viewJMenu = new JMenu("View");
			add(viewJMenu);

			{
				// Every View check box except Full screen gets its start state from settings
				// before its listener is added, so this setState does not notify the controller.
				showPersonListJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show person list");
				viewJMenu.add(showPersonListJCheckBoxMenuItem);
				showPersonListJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowPersonList());
				showPersonListJCheckBoxMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.ALT_MASK));
				showPersonListJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						// getState is read inside the listener rather than from the event, so the
						// controller receives the box's current check mark on both checking and
						// unchecking.
						familyTreeController.setShowPersonList(showPersonListJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showPersonDetailsJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show person details");
				viewJMenu.add(showPersonDetailsJCheckBoxMenuItem);
				showPersonDetailsJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowPersonDetails());
				showPersonDetailsJCheckBoxMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.ALT_MASK));
				showPersonDetailsJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowPersonDetails(showPersonDetailsJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				detachPersonDetailsJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Detach person details");
				viewJMenu.add(detachPersonDetailsJCheckBoxMenuItem);
				// Ctrl+Alt+D detaches person details, a plain Alt+D toggles showing them, and
				// Alt+Shift+D belongs to the mini map.
				detachPersonDetailsJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getDetachPersonDetails());
				detachPersonDetailsJCheckBoxMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.ALT_MASK
						| ActionEvent.CTRL_MASK));
				detachPersonDetailsJCheckBoxMenuItem.addItemListener(new ItemListener() {
					// Flag owned by this one listener instance; while it is set, further item
					// events on this box are ignored.
					private boolean ignore = false;
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						// Events arriving while the flag is set are dropped, so a change yields at
						// most one detachPersonDetails call until the queued reset below has run.
						if (ignore) {
							return;
						}
						ignore = true;
						// The new value is the stored setting inverted, not the box's state, so
						// the call flips whatever FamilyTreeSettings currently holds.
						familyTreeController.detachPersonDetails(!FamilyTreeSettings.load().getDetachPersonDetails());
						// The reset is queued on the event dispatch thread, so it runs after the
						// current event and after any events already waiting in the queue; only
						// then does the listener react again.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Reset flag
								ignore = false;
							}
						});
					}
				});
			}

			{
				showMiniMapJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show mini map");
				viewJMenu.add(showMiniMapJCheckBoxMenuItem);
				showMiniMapJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowMiniMap());
				showMiniMapJCheckBoxMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.ALT_MASK
						| ActionEvent.SHIFT_MASK));
				showMiniMapJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowMiniMap(showMiniMapJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showSelectedRelationJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show selected relation");
				viewJMenu.add(showSelectedRelationJCheckBoxMenuItem);
				showSelectedRelationJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowSelectedRelation());
				showSelectedRelationJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowSelectedRelation(showSelectedRelationJCheckBoxMenuItem.getState());
					}
				});
			}

			// The panel toggles live in their own Panels submenu inside View, added right after
			// the display toggles above.
			JMenu panelsJMenu = new JMenu("Panels");
			viewJMenu.add(panelsJMenu);

			{
				showShowPanelJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show show panel");
				panelsJMenu.add(showShowPanelJCheckBoxMenuItem);
				showShowPanelJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowShowPanel());
				showShowPanelJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowShowPanel(showShowPanelJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showShowEditJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show edit panel");
				panelsJMenu.add(showShowEditJCheckBoxMenuItem);
				showShowEditJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowEditPanel());
				showShowEditJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowEditPanel(showShowEditJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showShowNavigationJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show navigation panel");
				panelsJMenu.add(showShowNavigationJCheckBoxMenuItem);
				showShowNavigationJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowNavigationPanel());
				showShowNavigationJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowNavigationPanel(showShowNavigationJCheckBoxMenuItem.getState());
					}
				});
			}

			// Outside development mode the debug panel item is never created, so its field stays
			// null and the Panels submenu holds three items.
			if (FamilyTreeConstants.DEVELOPMENT_MODE) {
				{
					showDebugPanelJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show debug panel");
					panelsJMenu.add(showDebugPanelJCheckBoxMenuItem);
					showDebugPanelJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowDebugPanel());
					showDebugPanelJCheckBoxMenuItem.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent itemEvent) {
							familyTreeController.setShowDebugPanel(showDebugPanelJCheckBoxMenuItem.getState());
						}
					});
				}	
			}
						
			viewJMenu.addSeparator();

			{
				// Max width is a submenu that holds the on and off check box followed by one radio
				// item per allowed width.
				JMenu maxWidthJMenu = new JMenu("Max width");
				viewJMenu.add(maxWidthJMenu);

				{
					maxWidthJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Max width");
					maxWidthJMenu.add(maxWidthJCheckBoxMenuItem);
					maxWidthJCheckBoxMenuItem
							.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
					// The start state is set before the listener is attached, so loading it does
					// not call updateMaxWidth; the radio items' enabled state is first set when
					// the matching radio item is selected in the loop below.
					maxWidthJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getMaxWidth());
					maxWidthJCheckBoxMenuItem.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent itemEvent) {
							// Passing null tells updateMaxWidth to use whichever radio item is
							// currently selected; this fires for both checking and unchecking the
							// box.
							updateMaxWidth(null);
						}
					});
				}

				maxWidthMyJRadioButtonMenuItems = new ArrayList<MyJRadioButtonMenuItem>();
				// Records whether the stored width matched any radio label; if none does, no radio
				// item is selected.
				boolean found = false;
				{
					for (int i : FamilyTreeConstants.MAX_WIDTHS) {
						// The label is the bare number, so a width of 200 is shown as 200, which
						// is exactly what stringToInt reads back.
						MyJRadioButtonMenuItem maxWidthMyJRadioButtonMenuItem = new MyJRadioButtonMenuItem(i + "");
						maxWidthMyJRadioButtonMenuItems.add(maxWidthMyJRadioButtonMenuItem);
						maxWidthJMenu.add(maxWidthMyJRadioButtonMenuItem);
						maxWidthMyJRadioButtonMenuItem.addItemListener(new ItemListener() {
							@Override
							public void itemStateChanged(ItemEvent itemEvent) {
								if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
									updateMaxWidth(itemEvent);
								}
							}
						});
						// setSelected runs after the listener above is attached, so it fires
						// updateMaxWidth. The controller ignores it until its init, after which
						// FamilyTreeGuiMain sends the stored width.
						if (i == FamilyTreeSettings.load().getMaxWidthSize()) {
							maxWidthMyJRadioButtonMenuItem.setSelected(true);
							found = true;
						}
					}
				}
				if (!found) {
					// Only an error line on standard error results; the menu still builds, and
					// this loop sends no width to the controller.
					System.err.println("ERROR: maxWidth " + FamilyTreeSettings.load().getMaxWidthSize() + " was not found!");
				}
			}

			{
				JMenu zoomJMenu = new JMenu("Zoom");
				viewJMenu.add(zoomJMenu);

				{
					zoomInJMenuItem = new JMenuItem("Zoom in");
					zoomJMenu.add(zoomInJMenuItem);
					// VK_ADD and VK_SUBTRACT are the numeric keypad plus and minus keys, so these
					// accelerators respond to the keypad, not to the main keyboard's plus and
					// minus.
					zoomInJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, ActionEvent.CTRL_MASK));
					zoomInJMenuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							familyTreeController.zoomIn();
						}
					});
				}

				{
					zoomOutJMenuItem = new JMenuItem("Zoom out");
					zoomJMenu.add(zoomOutJMenuItem);
					zoomOutJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, ActionEvent.CTRL_MASK));
					zoomOutJMenuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							familyTreeController.zoomOut();
						}
					});
				}

				{
					// Zoom to full screen is a local with no getter, unlike Zoom in and Zoom out.
					JMenuItem zoomToFullScreenJMenuItem = new JMenuItem("Zoom to full screen");
					zoomJMenu.add(zoomToFullScreenJMenuItem);
					zoomToFullScreenJMenuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							familyTreeController.zoomToFullScreen();
						}
					});
				}

				zoomJMenu.addSeparator();

				// Built fresh here and filled in the same pass that adds the radio items to the
				// Zoom submenu, after the separator.
				zoomMyJRadioButtonMenuItems = new ArrayList<MyJRadioButtonMenuItem>();
				{
					for (float i : FamilyTreeConstants.ZOOMS) {
						// Example: a zoom of 1.5 gives the label 150%, and updateZoom turns that
						// back into 150 / 100 = 1.5. The int cast truncates, so a value such as
						// 0.333 is shown as 33% and would be read back as 0.33.
						MyJRadioButtonMenuItem zoomMyJRadioButtonMenuItem = new MyJRadioButtonMenuItem(((int) (i * 100)) + "%");
						zoomMyJRadioButtonMenuItems.add(zoomMyJRadioButtonMenuItem);
						zoomJMenu.add(zoomMyJRadioButtonMenuItem);
						zoomMyJRadioButtonMenuItem.addItemListener(new ItemListener() {
							@Override
							public void itemStateChanged(ItemEvent itemEvent) {
								updateZoom(itemEvent);
							}
						});
						// This is an exact float comparison. The stored zoom must equal one of
						// ZOOMS exactly, or no item is selected, and unlike max width no error is
						// printed. A match fires updateZoom through the listener above, which the
						// controller ignores until its init.
						if (i == FamilyTreeSettings.load().getZoom()) {
							zoomMyJRadioButtonMenuItem.setSelected(true);
						}
					}
				}

			}

			{
				fullScreenMyJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Full screen");
				viewJMenu.add(fullScreenMyJCheckBoxMenuItem);
				// F11 with no modifier toggles full screen, and updateFullScreen only syncs the
				// check mark afterwards.
				fullScreenMyJCheckBoxMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
				// Swing fires action events on a click or on the accelerator but not on
				// setSelected, so updateFullScreen can set the check mark without calling
				// toggleFullScreen again.
				fullScreenMyJCheckBoxMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.toggleFullScreen();
					}
				});
			}

			viewJMenu.addSeparator();

			// The presets are one shot actions; they neither read nor change any View check box in
			// this class.
			JMenu showPresetJMenu = new JMenu("Show presets");
			viewJMenu.add(showPresetJMenu);

			{
				JMenuItem showAllJMenuItem = new JMenuItem("Show all");
				showPresetJMenu.add(showAllJMenuItem);
				showAllJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.showAll();
					}
				});
			}

			{
				JMenuItem showAllJMenuItem = new JMenuItem("Show first name only");
				showPresetJMenu.add(showAllJMenuItem);
				showAllJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.showFirstNameOnly();
					}
				});
			}

			{
				JMenuItem showAllJMenuItem = new JMenuItem("Show full name only");
				showPresetJMenu.add(showAllJMenuItem);
				showAllJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.showFullNameOnly();
					}
				});
			}

			{
				// The display check boxes from here down share one pattern: settings give the
				// start state, and each change passes the box's new state to the matching
				// controller setter.
				showFamilyRelationJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show family relation");
				viewJMenu.add(showFamilyRelationJCheckBoxMenuItem);
				showFamilyRelationJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowFamilyRelation());
				showFamilyRelationJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowFamilyRelation(showFamilyRelationJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showDegreeTitleJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show degree / title");
				viewJMenu.add(showDegreeTitleJCheckBoxMenuItem);
				showDegreeTitleJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowDegreeTitle());
				showDegreeTitleJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowDegreeTitle(showDegreeTitleJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showFullNameJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show full name");
				viewJMenu.add(showFullNameJCheckBoxMenuItem);
				showFullNameJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowFullName());
				showFullNameJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowFullName(showFullNameJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showNicknameJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show nickname");
				viewJMenu.add(showNicknameJCheckBoxMenuItem);
				showNicknameJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowNickname());
				showNicknameJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowNickname(showNicknameJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showBirthNameJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show birth name");
				viewJMenu.add(showBirthNameJCheckBoxMenuItem);
				showBirthNameJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowBirthName());
				showBirthNameJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowBirthName(showBirthNameJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showGenderJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show gender");
				viewJMenu.add(showGenderJCheckBoxMenuItem);
				showGenderJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowGender());
				showGenderJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowGender(showGenderJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showBirthDeathJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show birth / death");
				viewJMenu.add(showBirthDeathJCheckBoxMenuItem);
				showBirthDeathJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowBirthDeath());
				showBirthDeathJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowBirthDeath(showBirthDeathJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showBirthDeathIconsJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show birth / death icons");
				viewJMenu.add(showBirthDeathIconsJCheckBoxMenuItem);
				showBirthDeathIconsJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowBirthDeathIcons());
				showBirthDeathIconsJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowBirthDeathIcons(showBirthDeathIconsJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				splitDatesJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Split dates");
				viewJMenu.add(splitDatesJCheckBoxMenuItem);
				splitDatesJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getSplitDates());
				splitDatesJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setSplitDates(splitDatesJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showFullDateJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show full date");
				viewJMenu.add(showFullDateJCheckBoxMenuItem);
				showFullDateJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowFullDate());
				showFullDateJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowFullDate(showFullDateJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showAgeJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show age");
				viewJMenu.add(showAgeJCheckBoxMenuItem);
				showAgeJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowAge());
				showAgeJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowAge(showAgeJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				// Shown next to Show age but stored and sent as its own setting; neither listener
				// touches the other box.
				showAgeOfDeadPersonsOnlyJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show age (Dead only)");
				viewJMenu.add(showAgeOfDeadPersonsOnlyJCheckBoxMenuItem);
				showAgeOfDeadPersonsOnlyJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowAgeOfDeadPersonsOnly());
				showAgeOfDeadPersonsOnlyJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowAgeOfDeadPersonsOnly(showAgeOfDeadPersonsOnlyJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showBirthDeathPlaceJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show birth / death place");
				viewJMenu.add(showBirthDeathPlaceJCheckBoxMenuItem);
				showBirthDeathPlaceJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowBirthDeathPlace());
				showBirthDeathPlaceJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowBirthDeathPlace(showBirthDeathPlaceJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showPlaceOfBurialJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show place of burial");
				viewJMenu.add(showPlaceOfBurialJCheckBoxMenuItem);
				showPlaceOfBurialJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowPlaceOfBurial());
				showPlaceOfBurialJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowPlaceOfBurial(showPlaceOfBurialJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showDeathIconJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show death icon");
				viewJMenu.add(showDeathIconJCheckBoxMenuItem);
				showDeathIconJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowDeathIcon());
				showDeathIconJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowDeathIcon(showDeathIconJCheckBoxMenuItem.getState());
					}
				});
			}

			{
				showLinksJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Show links");
				viewJMenu.add(showLinksJCheckBoxMenuItem);
				showLinksJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getShowLinks());
				showLinksJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						familyTreeController.setShowLinks(showLinksJCheckBoxMenuItem.getState());
					}
				});
			}
		}

		{
			// Functions
			JMenu functionsJMenu = new JMenu("Functions");
			add(functionsJMenu);

			{
				autoUpdateRelationJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Auto update relation");
				functionsJMenu.add(autoUpdateRelationJCheckBoxMenuItem);
				// All four check boxes in this menu write the new value into FamilyTreeSettings
				// themselves before calling the controller, unlike the View check boxes, which
				// hand the value straight to a controller setter.
				autoUpdateRelationJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getAutoUpdateRelation());
				autoUpdateRelationJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						// The setting is stored first so that anything reading FamilyTreeSettings
						// during updateEnabled and autoUpdateRelation sees the new value, and
						// updateEnabled runs before the relation update.
						FamilyTreeSettings.load().setAutoUpdateRelation(autoUpdateRelationJCheckBoxMenuItem.getState());
						familyTreeController.updateEnabled();
						familyTreeController.autoUpdateRelation();
					}
				});
			}

			{
				resetRelationJMenuItem = new JMenuItem("Reset relation");
				functionsJMenu.add(resetRelationJMenuItem);
				resetRelationJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Reset and Update relation are plain actions kept in fields so their
						// getters can enable or disable them.
						familyTreeController.resetRelation();
					}
				});
			}

			{
				updateRelationJMenuItem = new JMenuItem("Update relation");
				functionsJMenu.add(updateRelationJMenuItem);
				updateRelationJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.updateRelation();
					}
				});
			}

			{
				showNumberOfFamilyRelationsJMenuItem = new JMenuItem("Show number of family relations");
				functionsJMenu.add(showNumberOfFamilyRelationsJMenuItem);
				showNumberOfFamilyRelationsJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.showNumberOfFamilyRelations();
					}
				});
			}

			functionsJMenu.addSeparator();

			{
				autoCheckGenderJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Auto check gender");
				functionsJMenu.add(autoCheckGenderJCheckBoxMenuItem);
				autoCheckGenderJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getAutoCheckGender());
				autoCheckGenderJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						// As with auto update relation, the setting is written before updateData
						// runs.
						FamilyTreeSettings.load().setAutoCheckGender(autoCheckGenderJCheckBoxMenuItem.getState());
						familyTreeController.updateData();
					}
				});
			}

			{
				JMenuItem checkGenderMenuItem = new JMenuItem("Check gender");
				functionsJMenu.add(checkGenderMenuItem);
				checkGenderMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.checkGender();
					}
				});
			}

			{
				autoUpdateGenderJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Auto update gender");
				functionsJMenu.add(autoUpdateGenderJCheckBoxMenuItem);
				// setState runs before the listener is attached, so no event can reach the
				// listener while updateGenderMenuItem, created further down, is still null.
				autoUpdateGenderJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getAutoUpdateGender());
				autoUpdateGenderJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						FamilyTreeSettings.load().setAutoUpdateGender(autoUpdateGenderJCheckBoxMenuItem.getState());
						// Keeps Update gender enabled exactly when auto update is off, reading the
						// value back from settings just after writing it.
						updateGenderMenuItem.setEnabled(!FamilyTreeSettings.load().getAutoUpdateGender());
						// The boolean returned by the controller's autoUpdateGender decides
						// whether updateData follows.
						if (familyTreeController.autoUpdateGender()) {
							familyTreeController.updateData();
						}
					}
				});
			}

			{
				updateGenderMenuItem = new JMenuItem("Update gender");
				functionsJMenu.add(updateGenderMenuItem);
				// The start state follows the same rule the Auto update gender listener keeps.
				updateGenderMenuItem.setEnabled(!FamilyTreeSettings.load().getAutoUpdateGender());
				updateGenderMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The two flags are fixed for this item: true, then false.
						familyTreeController.updateGender(true, false);
					}
				});
			}

			functionsJMenu.addSeparator();

			{
				validateDataJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Validate data");
				functionsJMenu.add(validateDataJCheckBoxMenuItem);
				// The box is labelled Validate data but reads and writes the auto validate
				// setting.
				validateDataJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getAutoValidateData());
				validateDataJCheckBoxMenuItem.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent itemEvent) {
						FamilyTreeSettings.load().setAutoValidateData(validateDataJCheckBoxMenuItem.getState());
						familyTreeController.updateData();
					}
				});
			}

			{
				JMenuItem viewValidationErrorMenuItem = new JMenuItem("View validation error");
				functionsJMenu.add(viewValidationErrorMenuItem);
				viewValidationErrorMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.viewValidationError();
					}
				});
			}

			functionsJMenu.addSeparator();

			{
				// The split items from here on only delegate; nothing in this class asks for
				// confirmation or checks the selection first.
				JMenuItem removeAllSplitsMenuItem = new JMenuItem("Remove all splits...");
				functionsJMenu.add(removeAllSplitsMenuItem);
				removeAllSplitsMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.removeAllSplits();
					}
				});
			}

			{
				splitOnParentSiblingsFromBasePersonJMenuItem = new JMenuItem("Split on parent siblings from base person...");
				functionsJMenu.add(splitOnParentSiblingsFromBasePersonJMenuItem);
				splitOnParentSiblingsFromBasePersonJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.splitOnParentSiblingsFromBasePerson();
					}
				});
			}

			{
				splitOnParentSiblingsFromSelctionJMenuItem = new JMenuItem("Split on parent siblings from selection...");
				functionsJMenu.add(splitOnParentSiblingsFromSelctionJMenuItem);
				splitOnParentSiblingsFromSelctionJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.splitOnParentSiblingsFromSelection();
					}
				});
			}

			{
				// Kept local with no getter, unlike the base person and selection split items, so
				// this one cannot be disabled from outside.
				JMenuItem splitAllPersonsMenuItem = new JMenuItem("Split all persons with parent(s) and child / children...");
				functionsJMenu.add(splitAllPersonsMenuItem);
				splitAllPersonsMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.splitAllPersonsWithParentsAndChildren();
					}
				});

			}

			{
				smartSplitFromBasePersonJMenuItem = new JMenuItem("Smart split from base person...");
				functionsJMenu.add(smartSplitFromBasePersonJMenuItem);
				smartSplitFromBasePersonJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.smartSplitFromBasePerson();
					}
				});
			}

			{
				smartSplitFromSelectionJMenuItem = new JMenuItem("Smart split from selection...");
				functionsJMenu.add(smartSplitFromSelectionJMenuItem);
				smartSplitFromSelectionJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.smartSplitFromSelection();
					}
				});
			}

			functionsJMenu.addSeparator();
			
			{
				// A field with a getter, so other code can switch it on and off.
				showShortestRouteToBasePersonJMenuItem = new JMenuItem("Show shortest route to base person...");
				functionsJMenu.add(showShortestRouteToBasePersonJMenuItem);
				showShortestRouteToBasePersonJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.showShortestRouteToBasePerson();
					}
				});

			}

			{
				JMenuItem sortPersonsMenuItem = new JMenuItem("Sort persons");
				functionsJMenu.add(sortPersonsMenuItem);
				sortPersonsMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.sortPersons();
					}
				});

			}

			functionsJMenu.addSeparator();

			{
				// Only the controller call runs here; this class holds no browser or network code.
				googleSelectedPersonsJMenuItem = new JMenuItem("Google selected person(s)...");
				functionsJMenu.add(googleSelectedPersonsJMenuItem);
				googleSelectedPersonsJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.googleSelectedPersons();
					}
				});

			}

			{
				JMenuItem birthDatesMenuItem = new JMenuItem("Birth date calendar (External link)...");
				functionsJMenu.add(birthDatesMenuItem);
				birthDatesMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.createBirthDateCalendar();
					}
				});

			}

			functionsJMenu.addSeparator();

			{
				JMenuItem redisplayAllJMenuItem = new JMenuItem("Redisplay all messages");
				functionsJMenu.add(redisplayAllJMenuItem);
				redisplayAllJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.redisplayAllMessages();
					}
				});
			}

			{
				// The label names a count of 50, but displayNextMessages takes no argument, so how
				// many are shown is decided by the controller.
				displayNextMessages = new JMenuItem("Display next 50 messages");
				functionsJMenu.add(displayNextMessages);
				displayNextMessages.setEnabled(false);
				displayNextMessages.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.displayNextMessages();
					}
				});
			}

			{
				JMenuItem emptyJMenuItem = new JMenuItem("Hide messages");
				functionsJMenu.add(emptyJMenuItem);
				emptyJMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						familyTreeController.hideMessagesGui();
					}
				});
			}
		}

		// The whole Test menu is built only in development mode; otherwise
		// autoCheckLayoutJCheckBoxMenuItem stays null and its getter returns null.
		if (FamilyTreeConstants.DEVELOPMENT_MODE) {
			{
				// Test
				JMenu testJMenu = new JMenu("Test");
				add(testJMenu);

				{
					autoCheckLayoutJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Auto check layout");
					testJMenu.add(autoCheckLayoutJCheckBoxMenuItem);
					autoCheckLayoutJCheckBoxMenuItem.setState(FamilyTreeSettings.load().getAutoCheckLayout());
					autoCheckLayoutJCheckBoxMenuItem.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent itemEvent) {
							// The setting is written before startRelayout so that a relayout
							// started here sees the new value if it reads settings.
							FamilyTreeSettings.load().setAutoCheckLayout(autoCheckLayoutJCheckBoxMenuItem.getState());
							familyTreeController.startRelayout();
						}
					});
				}

				{
					JMenuItem testJMenuItem = new JMenuItem("Test");
					testJMenu.add(testJMenuItem);
					// Ctrl+Q is bound to the test action only in development mode, and in other
					// builds this menu bar leaves the key unbound.
					testJMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
					testJMenuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Test actions go through the controller's familyTreeControllerDebug
							// field directly rather than through a controller method.
							familyTreeController.familyTreeControllerDebug.test();
						}
					});
				}

				{
					JMenuItem saveLayoutErrorMenuItem = new JMenuItem("Save layout error");
					testJMenu.add(saveLayoutErrorMenuItem);
					saveLayoutErrorMenuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							familyTreeController.familyTreeControllerDebug.saveLayoutError();
						}
					});
				}

				{
					JMenuItem saveRenderErrorMenuItem = new JMenuItem("Save render error");
					testJMenu.add(saveRenderErrorMenuItem);
					saveRenderErrorMenuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							familyTreeController.familyTreeControllerDebug.saveRenderError();
						}
					});
				}
			}
		}
	}

	/**
	 * Callers use this to enable Save, which starts disabled.
	 */
	public JMenuItem getSaveJMenuItem() {
		return saveJMenuItem;
	}
	
	/**
	 * Returns the array itself, not a copy, so callers set text and visibility on the live menu
	 * items.
	 */
	public JMenuItem[] getFileHistoryJMenuItem() {
		return fileHistoryJMenuItem;
	}

	/**
	 * Finds the separator that follows the last history item by scanning the File menu's popup.
	 * Example: if the last history item is at position k among the popup's components, the
	 * component at k + 1 is returned, which is the separator added right after the history loop. A
	 * RuntimeException is thrown if the item is not found in its parent, and the cast fails if the
	 * next component is not a separator.
	 */
	public JPopupMenu.Separator getFileHistorySeparator() {
		JMenuItem jMenuItem = fileHistoryJMenuItem[fileHistoryJMenuItem.length - 1];
		// JMenu.add puts items into the menu's popup, so the item's parent is the JPopupMenu
		// holding the whole File menu.
		Component[] components = ((JPopupMenu) jMenuItem.getParent()).getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] == jMenuItem) {
				return (JPopupMenu.Separator) components[i + 1];
			}
		}
		throw new RuntimeException("Internal error");
	}
	
	public JMenuItem getUndoJMenuItem() {
		return undoJMenuItem;
	}

	public JMenuItem getRedoJMenuItem() {
		return redoJMenuItem;
	}

	public JMenuItem getCutJMenuItem() {
		return cutJMenuItem;
	}

	public JMenuItem getCopyJMenuItem() {
		return copyJMenuItem;
	}

	public JMenuItem getPasteJMenuItem() {
		return pasteJMenuItem;
	}

	/**
	 * Other code can change the detach state through this item; its listener ignores events until
	 * the queued reset after a detach has run.
	 */
	public MyJCheckBoxMenuItem getDetachPersonDetailsJCheckBoxMenuItem() {
		return detachPersonDetailsJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowMiniMapJCheckBoxMenuItem() {
		return showMiniMapJCheckBoxMenuItem;
	}

	public JMenuItem getCreateMotherJMenuItem() {
		return createMotherJMenuItem;
	}

	public JMenuItem getCreateFatherJMenuItem() {
		return createFatherJMenuItem;
	}

	public JMenuItem getCreateParentsJMenuItem() {
		return createParentsJMenuItem;
	}

	public JMenuItem getCreateSpouseJMenuItem() {
		return createSpouseJMenuItem;
	}

	public JMenuItem getCreateSiblingJMenuItem() {
		return createSiblingJMenuItem;
	}

	public JMenuItem getCreateSiblingWithNewMotherJMenuItem() {
		return createSiblingWithNewMotherJMenuItem;
	}

	public JMenuItem getCreateSiblingWithNewFatherJMenuItem() {
		return createSiblingWithNewFatherJMenuItem;
	}

	public JMenuItem getCreateChildJMenuItem() {
		return createChildJMenuItem;
	}

	public JMenuItem getCreateChildWithNewMotherJMenuItem() {
		return createChildWithNewMotherJMenuItem;
	}

	public JMenuItem getCreateChildWithNewFatherJMenuItem() {
		return createChildWithNewFatherJMenuItem;
	}

	public JMenuItem getDeleteJMenuItem() {
		return deleteJMenuItem;
	}

	public JMenuItem getSwapParentsJMenuItem() {
		return swapParentsJMenuItem;
	}

	public JMenuItem getSplitPersonJMenuItem() {
		return splitPersonJMenuItem;
	}

	public JMenuItem getUnsplitPersonJMenuItem() {
		return unsplitPersonJMenuItem;
	}
	
	public JMenuItem getSetSelectedAsBasePersonJMenuItem() {
		return setSelectedAsBasePersonJMenuItem;
	}

	public JMenuItem getResetBasePersonJMenuItem() {
		return resetBasePersonJMenuItem;
	}

	public JMenuItem getSetGenderToFemaleJMenuItem() {
		return setGenderToFemaleJMenuItem;
	}

	public JMenuItem getSetGenderToMaleJMenuItem() {
		return setGenderToMaleJMenuItem;
	}

	public JMenuItem getSelectMotherJMenuItem() {
		return selectMotherJMenuItem;
	}

	public JMenuItem getSelectFatherJMenuItem() {
		return selectFatherJMenuItem;
	}

	public JMenuItem getSelectNextSiblingJMenuItem() {
		return selectNextSiblingJMenuItem;
	}

	public JMenuItem getSelectFirstChildJMenuItem() {
		return selectFirstChildJMenuItem;
	}

	public JMenuItem getSelectLastChildJMenuItem() {
		return selectLastChildJMenuItem;
	}

	public JMenuItem getSelectNextCousinJMenuItem() {
		return selectNextCousinJMenuItem;
	}

	public JMenuItem getSelectLeftJMenuItem() {
		return selectLeftJMenuItem;
	}

	public JMenuItem getSelectRightJMenuItem() {
		return selectRightJMenuItem;
	}

	public JMenuItem getSelectLeftSpecialJMenuItem() {
		return selectLeftSpecialJMenuItem;
	}

	public JMenuItem getSelectRightSpecialJMenuItem() {
		return selectRightSpecialJMenuItem;
	}

	public JMenuItem getSelectUpJMenuItem() {
		return selectUpJMenuItem;
	}

	public JMenuItem getSelectUpSpecialJMenuItem() {
		return selectUpSpecialJMenuItem;
	}

	public JMenuItem getSelectDownJMenuItem() {
		return selectDownJMenuItem;
	}

	public JMenuItem getSelectLastSelectionJMenuItem() {
		return selectLastSelectionJMenuItem;
	}

	public JMenuItem getSelectNextSelectionJMenuItem() {
		return selectNextSelectionJMenuItem;
	}
	
	public JMenuItem getSelectBasePersonJMenuItem() {
		return selectBasePersonJMenuItem;
	}
	
	public MyJCheckBoxMenuItem getShowPersonListJCheckBoxMenuItem() {
		return showPersonListJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getMaxWidthJCheckBoxMenuItem() {
		return maxWidthJCheckBoxMenuItem;
	}

	/**
	 * Returns the live list, in MAX_WIDTHS order.
	 */
	public List<MyJRadioButtonMenuItem> getMaxWidthMyJRadioButtonMenuItems() {
		return maxWidthMyJRadioButtonMenuItems;
	}

	public JMenuItem getZoomInJMenuItem() {
		return zoomInJMenuItem;
	}

	public JMenuItem getZoomOutJMenuItem() {
		return zoomOutJMenuItem;
	}

	/**
	 * Returns the live list, in ZOOMS order.
	 */
	public List<MyJRadioButtonMenuItem> getZoomMyJRadioButtonMenuItems() {
		return zoomMyJRadioButtonMenuItems;
	}

	/**
	 * Syncs the width radio items with the Max width check box and forwards one width to the
	 * controller. A null event, from the check box, uses the currently selected radio item; a
	 * radio event uses the item that fired. Example: unchecking the box while the item labelled
	 * 300 is selected disables every radio item and calls setMaxWidth(false, 300).
	 */
	private void updateMaxWidth(ItemEvent itemEvent) {
		// getSelectedObjects returns null for an unselected button, so this is true exactly when
		// the box is checked.
		boolean maxWidth = maxWidthJCheckBoxMenuItem.getSelectedObjects() != null;
		for (MyJRadioButtonMenuItem maxWidthMyJRadioButtonMenuItem : maxWidthMyJRadioButtonMenuItems) {
			// The radio items are greyed out whenever the limit is off, but they keep their
			// selection.
			maxWidthMyJRadioButtonMenuItem.setEnabled(maxWidth);
		}
		for (MyJRadioButtonMenuItem maxWidthMyJRadioButtonMenuItem : maxWidthMyJRadioButtonMenuItems) {
			// Only an item's selection reaches here, not its deselection. Each event sends the
			// width of the item that fired it, so the controller gets one call per event.
			if (((itemEvent == null) && maxWidthMyJRadioButtonMenuItem.isSelected())
					|| ((itemEvent != null) && (itemEvent.getSource() == maxWidthMyJRadioButtonMenuItem))) {
				// With a null event and no radio item selected, no item matches and the controller
				// is not called at all.
				String text = maxWidthMyJRadioButtonMenuItem.getText();
				// The check box state travels with the parsed width, so the controller learns both
				// in one call.
				familyTreeController.setMaxWidth(maxWidth, StringUtil.stringToInt(text));
				break;
			}
		}
	}

	/**
	 * Sends the zoom of the radio item that fired, or with a null event the selected one, reading
	 * it from the label. Example: a source labelled 75% gives the substring 75, parsed as 75.0 and
	 * divided by 100 to 0.75.
	 */
	private void updateZoom(ItemEvent itemEvent) {
		for (MyJRadioButtonMenuItem zoomMyJRadioButtonMenuItem : zoomMyJRadioButtonMenuItems) {
			if (((itemEvent == null) && zoomMyJRadioButtonMenuItem.isSelected())
					|| ((itemEvent != null) && (itemEvent.getSource() == zoomMyJRadioButtonMenuItem))) {
				String text = zoomMyJRadioButtonMenuItem.getText();
				// Dropping the last character removes the percent sign that was appended when the
				// label was built.
				float zoom = StringUtil.stringToFloat(text.substring(0, text.length() - 1)) / 100;
				familyTreeController.setZoom(zoom);
				break;
			}
		}
	}

	/**
	 * Reads the real mode from GUIUtil, so the check mark follows full screen however it was
	 * entered; as the item reacts only to action events, setting it here does not toggle full
	 * screen.
	 */
	public void updateFullScreen() {
		fullScreenMyJCheckBoxMenuItem.setSelected(GUIUtil.inFullScreenMode());
	}

	public MyJCheckBoxMenuItem getShowFamilyRelationJCheckBoxMenuItem() {
		return showFamilyRelationJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowDegreeTitleJCheckBoxMenuItem() {
		return showDegreeTitleJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowFullNameJCheckBoxMenuItem() {
		return showFullNameJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowNicknameJCheckBoxMenuItem() {
		return showNicknameJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowBirthNameJCheckBoxMenuItem() {
		return showBirthNameJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowGenderJCheckBoxMenuItem() {
		return showGenderJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowBirthDeathJCheckBoxMenuItem() {
		return showBirthDeathJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowBirthDeathIconsJCheckBoxMenuItem() {
		return showBirthDeathIconsJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getSplitDatesJCheckBoxMenuItem() {
		return splitDatesJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowFullDateJCheckBoxMenuItem() {
		return showFullDateJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowAgeJCheckBoxMenuItem() {
		return showAgeJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowAgeOfDeadPersonsOnlyJCheckBoxMenuItem() {
		return showAgeOfDeadPersonsOnlyJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowBirthDeathPlaceJCheckBoxMenuItem() {
		return showBirthDeathPlaceJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowPlaceOfBurialJCheckBoxMenuItem() {
		return showPlaceOfBurialJCheckBoxMenuItem;
	}
	
	public MyJCheckBoxMenuItem getShowDeathIconJCheckBoxMenuItem() {
		return showDeathIconJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getShowLinksJCheckBoxMenuItem() {
		return showLinksJCheckBoxMenuItem;
	}

	public JMenuItem getResetRelationJMenuItem() {
		return resetRelationJMenuItem;
	}

	public JMenuItem getUpdateRelationJMenuItem() {
		return updateRelationJMenuItem;
	}

	public JMenuItem getShowNumberOfFamilyRelationsJMenuItem() {
		return showNumberOfFamilyRelationsJMenuItem;
	}

	public JMenuItem getSplitOnParentSiblingsFromBasePersonJMenuItem() {
		return splitOnParentSiblingsFromBasePersonJMenuItem;
	}
	
	public JMenuItem getSplitOnParentSiblingsFromSelctionJMenuItem() {
		return splitOnParentSiblingsFromSelctionJMenuItem;
	}

	public JMenuItem getSmartSplitFromBasePersonJMenuItem() {
		return smartSplitFromBasePersonJMenuItem;
	}
	
	public JMenuItem getSmartSplitFromSelectionJMenuItem() {
		return smartSplitFromSelectionJMenuItem;
	}
	
	public JMenuItem getShowShortestRouteToBasePersonJMenuItem() {
		return showShortestRouteToBasePersonJMenuItem;
	}

	public JMenuItem getGoogleSelectedPersonsJMenuItem() {
		return googleSelectedPersonsJMenuItem;
	}

	/**
	 * The item starts disabled; this getter is how it gets enabled once there are more messages to
	 * show.
	 */
	public JMenuItem getDisplayNextMessages() {
		return displayNextMessages;
	}

	public MyJCheckBoxMenuItem getAutoUpdateRelationJCheckBoxMenuItem() {
		return autoUpdateRelationJCheckBoxMenuItem;
	}

	public MyJCheckBoxMenuItem getValidateDataJCheckBoxMenuItem() {
		return validateDataJCheckBoxMenuItem;
	}

	/**
	 * Returns null outside development mode, since the Test menu and this item are never built
	 * there.
	 */
	public MyJCheckBoxMenuItem getAutoCheckLayoutJCheckBoxMenuItem() {
		return autoCheckLayoutJCheckBoxMenuItem;
	}	
}
