/*
 * Builds and runs the main window of the family tree editor. main sets up the application, the XML
 * field renames and undo support, then builds the frame on the Swing event thread. The constructor
 * creates one FamilyTreeController and passes it the menu bar, person list, tree panel, mini map
 * and person details component. It then fills four stacked bottom panels (display options, edit,
 * navigation, debug) whose controls mostly forward to that controller. updateCenterPanel arranges
 * the visible views in up to three split panes and restores their divider positions, and the
 * divider listeners store user moves, guarded by two ignore flags. A global key dispatcher adds
 * shortcuts and forwards keys from the detached details dialog to the menu bar, and dispose saves
 * the settings only when the whole application closes.
 */
package familytree.gui;

import abtupdatechecker.AbtUpdateChecker;

import arcommon.ApplicationUtil;
import arcommon.FileUtil;
import arcommon.MyTimer;
import arcommon.Util;
import arcommon.exception.ExceptionUtil;
import arcommon.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import arcommon.ui.component.MyJComboBox;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.other.MyJCheckBoxMenuItem;
import arcommon.ui.window.AbstractSettingsJFrame;
import arcommon.xml.XmlDeserializerMapper;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.data.Message;
import familytree.data.ParentsAndSpousesSortEnum;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.data.PersonPresentation;
import familytree.data.UndoManager;
import familytree.gui.detail.DetachPersonDetailsDialog;
import familytree.gui.detail.FamilyTreePersonComponent;
import familytree.layout.FamilyTreeLayoutDebug;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Main application frame. The public getters give code outside the constructor access to the
 * bottom panel controls. Inside this class most of those controls are configured only once, in the
 * constructor, and later changes to their visibility, selection or enabled state have to go
 * through these getters.
 */
public class FamilyTreeGuiMain extends AbstractSettingsJFrame {
	
	private static final long serialVersionUID = -6307737131299146097L;

	/**
	 * Order matters here: the application setup, the valid table ids and the XML renames are all
	 * registered before any window exists. The frame itself is only built later, inside the
	 * invokeLater task, so nothing in the constructor runs on the main thread.
	 */
	public static void main(final String[] args) {
		ApplicationUtil.initGuiApplication(
				FamilyTreeConstants.APPLICATION_NAME,
				FamilyTreeConstants.VERSION,
				FamilyTreeConstants.BUILD,
				FamilyTreeSettings.class);
		
		// Registers the table setting ids the settings base class accepts. The literal "Marriages"
		// is listed next to the two ids taken from FamilyTreeConstants, so a change to any table
		// id has to be mirrored in this array.
		AbstractSettingWithFrameDialogAndTableSettings.setValidTableSettingsIds(new String[] {"Marriages", FamilyTreeConstants.MARRIAGE_LINKS_TABLE_ID, FamilyTreeConstants.PERSON_LINKS_TABLE_ID});
		
		// Each call pairs an older field spelling with the current one for the given class, for
		// example nickName with nickname on Person. This lets XML that still uses the first
		// spelling be mapped onto the second field. The pairs are registered here, before the
		// window and its controller are created.
		XmlDeserializerMapper.addFieldRenameMapping(FamilyTreeSettings.class,					"loadLastUsedFileOnStartUp",	"loadLastUsedFileAtStartUp");
		XmlDeserializerMapper.addFieldRenameMapping(Person.class,								"nickName",						"nickname");
		XmlDeserializerMapper.addFieldRenameMapping(FamilyTreeSettings.class,					"showNickName",					"showNickname");
		XmlDeserializerMapper.addFieldRenameMapping(FamilyTreeSettings.class,					"autoSave",						"autosave");
		
		// Undo support is initialised once, before any frame or controller exists.
		UndoManager.init();
		
		// Swing components are created, sized and shown on the event dispatch thread rather than
		// on the thread that runs main.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final FamilyTreeGuiMain mainFrame = new FamilyTreeGuiMain();
				// init runs before setVisible, so the last file is loaded (or a new file created)
				// before the first setVisible call schedules its one-time deferred setup of the
				// details dialog and the split pane flags.
				mainFrame.init();
				mainFrame.setPreferredSize(new Dimension(1200, 575));
				mainFrame.setVisible(true);
			}
		});
		
	}
	
	/**
	 * The single controller shared by every panel, menu and button of this frame. It is created
	 * with a reference back to this frame and wired to the views through init in the constructor.
	 */
	private FamilyTreeController familyTreeController;
	private FamilyTreeMenuBar familyTreeMenuBar;
	private JPanel centerPanel;
	private JSplitPane rightJSplitPane;
	private JSplitPane leftJSplitPane;
	
	/**
	 * Guards the one-time deferred setup in setVisible. The first call sets it to true, whatever
	 * its argument, so later show or hide calls do not schedule that setup again.
	 */
	private boolean setVisibleInit = false;
	
	/**
	 * Flag that indicates if split pane changes should be ignored. This is when components in the split panes are removed/added.
	 */
	private boolean ignoreSplitPaneChanges;
	/**
	 * Flag that indicates if split pane changes should be ignored. This is when split pane positions are set on load.
	 */
	private boolean ignoreSplitPaneChangesOnLoad = true;
	
	private FamilyTreePersonListJPanel familyTreePersonListJPanel;
	private FamilyTreeJPanel familyTreeJPanel;
	private JPanel rightJPanel;
	/**
	 * Non-null only while the person details are shown in a separate dialog. detachPersonDetails
	 * replaces or clears it, dispose closes it, and the key dispatcher reads its focus state.
	 */
	private DetachPersonDetailsDialog detachPersonDetailsDialog;
	/**
	 * A second tree view shown above the person details. It is fixed to the first zoom step and
	 * takes its display options from the settings in the constructor.
	 */
	private FamilyTreeJPanel miniMapFamilyTreeJPanel;
	private JSplitPane miniMapPersonComponentJSplitPane;
	private FamilyTreePersonComponent familyTreePersonComponent;
	
	private JPanel bottomPanel;
	
	/** Show */
	private JPanel showPanel;
	private JCheckBox maxWidthJCheckBox;
	private MyJComboBox maxWidthSizeMyJComboBox;
	private JCheckBox showFamilyRelationJCheckBox;
	private JCheckBox showDegreeTitleJCheckBox;
	private JCheckBox showFullNameJCheckBox;
	private JCheckBox showNicknameJCheckBox;
	private JCheckBox showBirthNameJCheckBox;
	private JCheckBox showGenderJCheckBox;
	private JCheckBox showBirthDeathJCheckBox;
	private JCheckBox showBirthDeathIconsJCheckBox;
	private JCheckBox splitDatesJCheckBox;
	private JCheckBox showFullDateJCheckBox;
	private JCheckBox showAgeJCheckBox;
	private JCheckBox showAgeOfDeadPersonsOnlyJCheckBox;
	private JCheckBox showBirthDeathPlaceJCheckBox;
	private JCheckBox showPlaceOfBurialJCheckBox;
	private JCheckBox showDeathIconJCheckBox;
	private JCheckBox showLinksJCheckBox;
	
	/** Edit */
	private JPanel editPanel;
	private JButton createMotherJButton;
	private JButton createFatherJButton;
	private JButton createParentsJButton;
	private JButton createSpouseJButton;
	private JButton createSiblingJButton;
	private JButton createSiblingWithNewMotherJButton;
	private JButton createSiblingWithNewFatherJButton;
	private JButton createChildJButton;
	private JButton createChildWithNewMotherJButton;
	private JButton createChildWithNewFatherJButton;
	private JButton swapParentsJButton;
	private JButton splitPersonJButton;
	private JButton unsplitPersonJButton;
	private JButton deleteJButton;
	
	/** Navigation */
	private JPanel navigationPanel;
	private JButton selectMotherJButton;
	private JButton selectFatherJButton;
	private JButton selectNextSiblingJButton;
	private JButton selectFirstChildJButton;
	private JButton selectLastChildJButton;
	private JButton selectNextCousinJButton;
	private JButton selectLeftJButton;
	private JButton selectRightJButton;
	private JButton selectLeftSpecialJButton;
	private JButton selectRightSpecialJButton;
	private JButton selectUpJButton;
	private JButton selectUpSpecialJButton;
	private JButton selectDownJButton;
	private JButton selectLastSelectionJButton;
	private JButton selectNextSelectionJButton;
	private JButton selectBasePersonJButton;
	
	/** Debug */
	private JPanel debugPanel;
	private JCheckBox debugLayoutJCheckBox;
	private JCheckBox debugPersonRelationJCheckBox;
	private JButton stepJButton;
	private JCheckBox doStepJCheckBox;
	
	/**
	 * Static, so it outlives a single frame. init creates it, and a frame built later in the same
	 * run reuses it with its own controller.
	 */
	private static FamilyTreeUpdateHandler familyTreeUpdateHandler;
	
	public FamilyTreeGuiMain() {
		super(FamilyTreeConstants.TITLE);
		
		this.setIconImage(new ImageIcon(FamilyTreeConstants.APPLICATION_IMAGE_FULL_FILE_NAME).getImage());
		
		// The controller is created first because the menu bar and every panel below take it as
		// their callback target.
		familyTreeController = new FamilyTreeController(this);
		familyTreeMenuBar = new FamilyTreeMenuBar(familyTreeController);
		this.setJMenuBar(familyTreeMenuBar);
		
		this.getContentPane().setLayout(new BorderLayout());
		centerPanel = new JPanel();
		this.getContentPane().add(centerPanel, BorderLayout.CENTER);
		centerPanel.setLayout(new BorderLayout());

		// The anonymous subclass sends list clicks to the controller as the new selection and
		// search edits to the controller's search update.
		familyTreePersonListJPanel = new FamilyTreePersonListJPanel(familyTreeController) {
			private static final long serialVersionUID = -9136395327572576832L;
			@Override
			protected void onClick(final List<Person> persons) {
				familyTreeController.setSelectedPersons(persons);
			}
			@Override
			protected void onSearch() {
				familyTreeController.updateSearch();
			}
		};
		// Visibility is read from the settings now, because updateCenterPanel later counts the
		// visible panels to choose the layout.
		familyTreePersonListJPanel.setVisible(FamilyTreeSettings.load().getShowPersonList());
						
		rightJSplitPane = new JSplitPane();
		// A resize weight of 1 gives all extra width to the left side, which holds the tree, so
		// the right details column keeps its width when the window grows.
		rightJSplitPane.setResizeWeight(1);
		// Every divider move calls rightJSplitPaneMoved, which stores the position unless one of
		// the two ignore flags is set.
		rightJSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				rightJSplitPaneMoved(evt);
			}
		});
		
		leftJSplitPane = new JSplitPane();
		leftJSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				leftJSplitPaneMoved(evt);
			}
		});
		
		// Main tree view. Clicks select person presentations, and the end or failure of a layout
		// is reported to the controller.
		familyTreeJPanel = new FamilyTreeJPanel(familyTreeController) {
			private static final long serialVersionUID = -8490834186684612789L;
			@Override
			protected void onClick(final List<PersonPresentation> familyTreeJComponents) {
				familyTreeController.setSelectedPersonPresentations(familyTreeJComponents);
			}
			@Override
			protected void onLayoutDone() {
				familyTreeController.familyTreeLayoutDone();
			}
			@Override
			protected void onLayoutFailed(final Exception e) {
				familyTreeController.familyTreeLayoutFailed(e);
			}
		};
		
		/** Family Tree Panel Key Listener */
		familyTreeJPanel.addFamilyTreeJComponentKeyListener(new KeyAdapter() {
	    	@Override
	    	public void keyReleased(final KeyEvent e) {
	    		// Only plain Ctrl combinations get through: Shift or Alt held, or Ctrl not held,
	    		// returns before the switch. For example, Ctrl+C copies, while Ctrl+Shift+C does
	    		// nothing here. The check runs on key release, not on key press.
	    		if ((e.isShiftDown()) || (!e.isControlDown()) || (e.isAltDown())) {
					return;
				}
	    		
	    		switch (e.getKeyCode()) {
	    			case KeyEvent.VK_C:			familyTreeController.copy();				break;
	    			case KeyEvent.VK_V:			familyTreeController.paste();				break;
	    			case KeyEvent.VK_X:			familyTreeController.cut();					break;
	    		}
	    	}
	    });
		
		rightJPanel = new JPanel();
		rightJPanel.setLayout(new BorderLayout());
		
		// The mini map forwards clicks only. It does not override onLayoutDone or onLayoutFailed,
		// so only the main panel reports layout results to the controller.
		miniMapFamilyTreeJPanel = new FamilyTreeJPanel(familyTreeController) {
			private static final long serialVersionUID = 6283630311037860929L;
			@Override
			protected void onClick(final List<PersonPresentation> familyTreeJComponents) {
				familyTreeController.setSelectedPersonPresentations(familyTreeJComponents);
			}
		};
		miniMapFamilyTreeJPanel.setPreferredSize(new Dimension(200, 200));
		miniMapFamilyTreeJPanel.setVisible(FamilyTreeSettings.load().getShowMiniMap());
		miniMapFamilyTreeJPanel.setDoLayout(FamilyTreeSettings.load().getShowMiniMap()); // Don't calculate layout if not visible
		// The mini map always uses the first entry of ZOOMS. The saved zoom is applied to the main
		// view later, through familyTreeController.setZoom.
		miniMapFamilyTreeJPanel.setZoom(FamilyTreeConstants.ZOOMS[0]);
		// The mini map mirrors every display option of the main view. Its values are read from the
		// settings here because the checkboxes that set the main view are created only further
		// down.
		miniMapFamilyTreeJPanel.setShowFamilyRelation(FamilyTreeSettings.load().getShowFamilyRelation());
		miniMapFamilyTreeJPanel.setShowDegreeTitle(FamilyTreeSettings.load().getShowDegreeTitle());
		miniMapFamilyTreeJPanel.setShowFullName(FamilyTreeSettings.load().getShowFullName());
		miniMapFamilyTreeJPanel.setShowNickname(FamilyTreeSettings.load().getShowNickname());
		miniMapFamilyTreeJPanel.setShowBirthName(FamilyTreeSettings.load().getShowBirthName());
		miniMapFamilyTreeJPanel.setShowGender(FamilyTreeSettings.load().getShowGender());
		miniMapFamilyTreeJPanel.setShowBirthDeath(FamilyTreeSettings.load().getShowBirthDeath());
		miniMapFamilyTreeJPanel.setShowBirthDeathIcons(FamilyTreeSettings.load().getShowBirthDeathIcons());
		miniMapFamilyTreeJPanel.setSplitDates(FamilyTreeSettings.load().getSplitDates());
		miniMapFamilyTreeJPanel.setShowFullDate(FamilyTreeSettings.load().getShowFullDate());
		miniMapFamilyTreeJPanel.setShowAge(FamilyTreeSettings.load().getShowAge());
		miniMapFamilyTreeJPanel.setShowAgeOfDeadPersonsOnly(FamilyTreeSettings.load().getShowAgeOfDeadPersonsOnly());
		miniMapFamilyTreeJPanel.setShowBirthDeathPlace(FamilyTreeSettings.load().getShowBirthDeathPlace());
		miniMapFamilyTreeJPanel.setShowPlaceOfBurial(FamilyTreeSettings.load().getShowPlaceOfBurial());
		miniMapFamilyTreeJPanel.setShowDeathIcon(FamilyTreeSettings.load().getShowDeathIcon());
		// When max width is switched off, the MAX_WIDTH_NOT_SET constant is passed instead of the
		// saved size. The stored size then stays in the settings without being applied.
		if (!FamilyTreeSettings.load().getMaxWidth()) {
			miniMapFamilyTreeJPanel.setMaxWidth(FamilyTreeConstants.MAX_WIDTH_NOT_SET);
		} else {
			miniMapFamilyTreeJPanel.setMaxWidth(FamilyTreeSettings.load().getMaxWidthSize());
		}
		
		// A vertical split, so its left component is drawn on top: updateCenterPanel puts the mini
		// map there and the person details below it.
		miniMapPersonComponentJSplitPane = new JSplitPane();
		miniMapPersonComponentJSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		miniMapPersonComponentJSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				miniMapPersonComponentJSplitPaneMoved(evt);
			}
		});
		
		// The details component reports debug index changes, which are handed straight to the
		// controller.
		familyTreePersonComponent = new FamilyTreePersonComponent(familyTreeController) {
			private static final long serialVersionUID = 6918562115168313019L;
			@Override
			public void debugIndexChange(int cousinIndex) {
				familyTreeController.debugIndexChange(cousinIndex);
			}
		};
		familyTreePersonComponent.setVisible(FamilyTreeSettings.load().getShowPersonDetails());
		// The debug parts of the details appear only when the build is in development mode and the
		// debug panel setting is on. This is the same rule the debug panel below uses.
		familyTreePersonComponent.setDebugVisible(FamilyTreeConstants.DEVELOPMENT_MODE && FamilyTreeSettings.load().getShowDebugPanel());
		
		// The controller is wired to all five views after they exist and before the bottom panels
		// call controller setters such as setMaxWidth and setZoom.
		familyTreeController.init(familyTreeMenuBar, familyTreePersonListJPanel, familyTreeJPanel, miniMapFamilyTreeJPanel, familyTreePersonComponent);

		bottomPanel = new JPanel();
		// The Y-axis box stacks the show, edit, navigation and debug panels vertically below the
		// center, in the order they are added.
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
		this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		
		final int gap = 5;
		
		/** Show */
		{
			// A horizontal gap of 0 packs the many checkboxes tightly. The vertical gap of 5
			// separates the rows when the panel wraps.
			showPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, gap));
			bottomPanel.add(showPanel);
			GUIUtil.makePanelChangeSizeOnTooManyComponents(showPanel);
			showPanel.setVisible(FamilyTreeSettings.load().getShowShowPanel());
			
			maxWidthJCheckBox = new JCheckBox("Max width");
			showPanel.add(maxWidthJCheckBox);
			// The checkbox and the combo box both call updateMaxWidth, so the controller always
			// receives the on/off flag and the size together.
			maxWidthJCheckBox.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					updateMaxWidth();
				}
			});
			
			maxWidthSizeMyJComboBox = new MyJComboBox();
			showPanel.add(maxWidthSizeMyJComboBox);
			// Adds one combo item per entry of MAX_WIDTHS, boxed as Integer; updateMaxWidth relies
			// on that type when it casts the selected item back.
			for (final int width : FamilyTreeConstants.MAX_WIDTHS) {
				maxWidthSizeMyJComboBox.addItem(width);
			}
			// A JComboBox fires one event for deselecting the old item and another for selecting
			// the new one, so a single change can call updateMaxWidth twice with the same values.
			maxWidthSizeMyJComboBox.addItemListener(new ItemListener() {
				@Override public void itemStateChanged(final ItemEvent ie) {
					updateMaxWidth();
				}
			});
			
			// The saved max width and zoom are applied through the controller rather than directly
			// on the panels, and only after both max width controls exist.
			familyTreeController.setMaxWidth(FamilyTreeSettings.load().getMaxWidth(), FamilyTreeSettings.load().getMaxWidthSize());
			familyTreeController.setZoom(FamilyTreeSettings.load().getZoom());
			
			// Every display option below follows one pattern. The checkbox and the main view are
			// set directly from the settings at start-up, while user clicks go through a
			// controller setter.
			showFamilyRelationJCheckBox = new JCheckBox("Relation");
			showPanel.add(showFamilyRelationJCheckBox);
			showFamilyRelationJCheckBox.setSelected(FamilyTreeSettings.load().getShowFamilyRelation());
			familyTreeJPanel.setShowFamilyRelation(FamilyTreeSettings.load().getShowFamilyRelation());
			showFamilyRelationJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// getSelectedObjects() is non-null exactly when the box is checked, so this
					// passes the new checked state to the controller.
					familyTreeController.setShowFamilyRelation(showFamilyRelationJCheckBox.getSelectedObjects() != null);
				}
			});
			
			showDegreeTitleJCheckBox = new JCheckBox("Degree / title");
			showPanel.add(showDegreeTitleJCheckBox);
			showDegreeTitleJCheckBox.setSelected(FamilyTreeSettings.load().getShowDegreeTitle());
			familyTreeJPanel.setShowDegreeTitle(FamilyTreeSettings.load().getShowDegreeTitle());
			showDegreeTitleJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowDegreeTitle(showDegreeTitleJCheckBox.getSelectedObjects() != null);
				}
			});

			showFullNameJCheckBox = new JCheckBox("Full name");
			showPanel.add(showFullNameJCheckBox);
			showFullNameJCheckBox.setSelected(FamilyTreeSettings.load().getShowFullName());
			familyTreeJPanel.setShowFullName(FamilyTreeSettings.load().getShowFullName());
			showFullNameJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowFullName(showFullNameJCheckBox.getSelectedObjects() != null);
				}
			});

			showNicknameJCheckBox = new JCheckBox("Nickname");
			showPanel.add(showNicknameJCheckBox);
			showNicknameJCheckBox.setSelected(FamilyTreeSettings.load().getShowNickname());
			familyTreeJPanel.setShowNickname(FamilyTreeSettings.load().getShowNickname());
			showNicknameJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowNickname(showNicknameJCheckBox.getSelectedObjects() != null);
				}
			});
			
			showBirthNameJCheckBox = new JCheckBox("Birth name");
			showPanel.add(showBirthNameJCheckBox);
			showBirthNameJCheckBox.setSelected(FamilyTreeSettings.load().getShowBirthName());
			familyTreeJPanel.setShowBirthName(FamilyTreeSettings.load().getShowBirthName());
			showBirthNameJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowBirthName(showBirthNameJCheckBox.getSelectedObjects() != null);
				}
			});
			
			showGenderJCheckBox = new JCheckBox("Gender");
			showPanel.add(showGenderJCheckBox);
			showGenderJCheckBox.setSelected(FamilyTreeSettings.load().getShowGender());
			familyTreeJPanel.setShowGender(FamilyTreeSettings.load().getShowGender());
			showGenderJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowGender(showGenderJCheckBox.getSelectedObjects() != null);
				}
			});

			showBirthDeathJCheckBox = new JCheckBox("Birth / death");
			showPanel.add(showBirthDeathJCheckBox);
			showBirthDeathJCheckBox.setSelected(FamilyTreeSettings.load().getShowBirthDeath());
			familyTreeJPanel.setShowBirthDeath(FamilyTreeSettings.load().getShowBirthDeath());
			showBirthDeathJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowBirthDeath(showBirthDeathJCheckBox.getSelectedObjects() != null);
				}
			});

			showBirthDeathIconsJCheckBox = new JCheckBox("Icons");
			showPanel.add(showBirthDeathIconsJCheckBox);
			showBirthDeathIconsJCheckBox.setSelected(FamilyTreeSettings.load().getShowBirthDeathIcons());
			// Icons can be used only when Birth / death is shown and dates are split. For example,
			// Birth / death on with Split dates off leaves Icons disabled even if it is checked.
			showBirthDeathIconsJCheckBox.setEnabled(showBirthDeathJCheckBox.getSelectedObjects() != null && FamilyTreeSettings.load().getSplitDates());
			familyTreeJPanel.setShowBirthDeathIcons(FamilyTreeSettings.load().getShowBirthDeathIcons());
			showBirthDeathIconsJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowBirthDeathIcons(showBirthDeathIconsJCheckBox.getSelectedObjects() != null);
				}
			});

			splitDatesJCheckBox = new JCheckBox("Split dates");
			showPanel.add(splitDatesJCheckBox);
			splitDatesJCheckBox.setSelected(FamilyTreeSettings.load().getSplitDates());
			// From here down to Place of burial, each option depends on Birth / death being
			// checked. The enabled state is computed once, from the checkbox initialised just
			// above.
			splitDatesJCheckBox.setEnabled(showBirthDeathJCheckBox.getSelectedObjects() != null);
			familyTreeJPanel.setSplitDates(FamilyTreeSettings.load().getSplitDates());
			splitDatesJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setSplitDates(splitDatesJCheckBox.getSelectedObjects() != null);
				}
			});

			showFullDateJCheckBox = new JCheckBox("Full date");
			showPanel.add(showFullDateJCheckBox);
			showFullDateJCheckBox.setSelected(FamilyTreeSettings.load().getShowFullDate());
			showFullDateJCheckBox.setEnabled(showBirthDeathJCheckBox.getSelectedObjects() != null);
			familyTreeJPanel.setShowFullDate(FamilyTreeSettings.load().getShowFullDate());
			showFullDateJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowFullDate(showFullDateJCheckBox.getSelectedObjects() != null);
				}
			});

			showAgeJCheckBox = new JCheckBox("Age");
			showPanel.add(showAgeJCheckBox);
			showAgeJCheckBox.setSelected(FamilyTreeSettings.load().getShowAge());
			showAgeJCheckBox.setEnabled(showBirthDeathJCheckBox.getSelectedObjects() != null);
			familyTreeJPanel.setShowAge(FamilyTreeSettings.load().getShowAge());
			showAgeJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowAge(showAgeJCheckBox.getSelectedObjects() != null);
				}
			});

			showAgeOfDeadPersonsOnlyJCheckBox = new JCheckBox("Age (Dead only)");
			showPanel.add(showAgeOfDeadPersonsOnlyJCheckBox);
			showAgeOfDeadPersonsOnlyJCheckBox.setSelected(FamilyTreeSettings.load().getShowAgeOfDeadPersonsOnly());
			// Needs both Birth / death and Age checked; with Age unchecked, the dead-only option
			// is greyed out.
			showAgeOfDeadPersonsOnlyJCheckBox.setEnabled(showBirthDeathJCheckBox.getSelectedObjects() != null && showAgeJCheckBox.getSelectedObjects() != null);
			familyTreeJPanel.setShowAgeOfDeadPersonsOnly(FamilyTreeSettings.load().getShowAgeOfDeadPersonsOnly());
			showAgeOfDeadPersonsOnlyJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowAgeOfDeadPersonsOnly(showAgeOfDeadPersonsOnlyJCheckBox.getSelectedObjects() != null);
				}
			});

			showBirthDeathPlaceJCheckBox = new JCheckBox("Birth / death place");
			showPanel.add(showBirthDeathPlaceJCheckBox);
			showBirthDeathPlaceJCheckBox.setSelected(FamilyTreeSettings.load().getShowBirthDeathPlace());
			showBirthDeathPlaceJCheckBox.setEnabled(showBirthDeathJCheckBox.getSelectedObjects() != null);
			familyTreeJPanel.setShowBirthDeathPlace(FamilyTreeSettings.load().getShowBirthDeathPlace());
			showBirthDeathPlaceJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowBirthDeathPlace(showBirthDeathPlaceJCheckBox.getSelectedObjects() != null);
				}
			});

			showPlaceOfBurialJCheckBox = new JCheckBox("Place of burial");
			showPanel.add(showPlaceOfBurialJCheckBox);
			showPlaceOfBurialJCheckBox.setSelected(FamilyTreeSettings.load().getShowPlaceOfBurial());
			showPlaceOfBurialJCheckBox.setEnabled(showBirthDeathJCheckBox.getSelectedObjects() != null);
			familyTreeJPanel.setShowPlaceOfBurial(FamilyTreeSettings.load().getShowPlaceOfBurial());
			showPlaceOfBurialJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowPlaceOfBurial(showPlaceOfBurialJCheckBox.getSelectedObjects() != null);
				}
			});
			
			// Unlike the date options, the Death option is always enabled, whatever Birth / death
			// is set to.
			showDeathIconJCheckBox = new JCheckBox("Death");
			showPanel.add(showDeathIconJCheckBox);
			showDeathIconJCheckBox.setSelected(FamilyTreeSettings.load().getShowDeathIcon());
			familyTreeJPanel.setShowDeathIcon(FamilyTreeSettings.load().getShowDeathIcon());
			showDeathIconJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowDeathIcon(showDeathIconJCheckBox.getSelectedObjects() != null);
				}
			});
			
			showLinksJCheckBox = new JCheckBox("Links");
			showPanel.add(showLinksJCheckBox);
			showLinksJCheckBox.setSelected(FamilyTreeSettings.load().getShowLinks());
			familyTreeJPanel.setShowLinks(FamilyTreeSettings.load().getShowLinks());
			showLinksJCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					familyTreeController.setShowLinks(showLinksJCheckBox.getSelectedObjects() != null);
				}
			});
		}
		
		/** Edit */
		{
			editPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			bottomPanel.add(editPanel);
			editPanel.setVisible(FamilyTreeSettings.load().getShowEditPanel());
			GUIUtil.makePanelChangeSizeOnTooManyComponents(editPanel);

			JButton button = new JButton("Create");
			editPanel.add(button);
			
			// The margin keeps the default top and bottom of the first button but shrinks left and
			// right to 2 pixels. This one Insets object is shared by every edit button so more of
			// them fit on a row.
			final Insets margin = button.getMargin();
			final Insets buttonMargin = new Insets(margin.top, 2, margin.bottom, 2);
			button.setMargin(buttonMargin);

			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.create();
				}
			});
			
			createMotherJButton = new JButton("Create mother");
			editPanel.add(createMotherJButton);
			createMotherJButton.setMargin(buttonMargin);

			createMotherJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.createMother();
				}
			});
			
			createFatherJButton = new JButton("Create father");
			editPanel.add(createFatherJButton);
			createFatherJButton.setMargin(buttonMargin);
			
			createFatherJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.createFather();
				}
			});
			
			createParentsJButton = new JButton("Create parents");
			editPanel.add(createParentsJButton);
			createParentsJButton.setMargin(buttonMargin);
			
			createParentsJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.createParents();
				}
			});
			
			createSpouseJButton = new JButton("Create spouse");
			editPanel.add(createSpouseJButton);
			createSpouseJButton.setMargin(buttonMargin);
			
			createSpouseJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.createSpouse();
				}
			});
			
			createSiblingJButton = new JButton("Create sibling");
			editPanel.add(createSiblingJButton);
			createSiblingJButton.setMargin(buttonMargin);
			
			createSiblingJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.createSibling();
				}
			});
			
			createSiblingWithNewMotherJButton = new JButton("Sibling (new m.)");
			editPanel.add(createSiblingWithNewMotherJButton);
			createSiblingWithNewMotherJButton.setMargin(buttonMargin);
			
			createSiblingWithNewMotherJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.createSiblingWithNewMother();
				}
			});
			
			createSiblingWithNewFatherJButton = new JButton("Sibling (new f.)");
			createSiblingWithNewFatherJButton.setMargin(buttonMargin);
			editPanel.add(createSiblingWithNewFatherJButton);
			
			createSiblingWithNewFatherJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.createSiblingWithNewFather();
				}
			});
			
			createChildJButton = new JButton("Create child");
			editPanel.add(createChildJButton);
			createChildJButton.setMargin(buttonMargin);
			
			createChildJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.createChild();
				}
			});
			
			createChildWithNewMotherJButton = new JButton("Child (new m.)");
			editPanel.add(createChildWithNewMotherJButton);
			createChildWithNewMotherJButton.setMargin(buttonMargin);
			
			createChildWithNewMotherJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					// Both flags are passed as true here. The sibling variants above call their
					// controller methods with no arguments.
					familyTreeController.createChildWithNewMother(true, true);
				}
			});
			
			createChildWithNewFatherJButton = new JButton("Child (new f.)");
			editPanel.add(createChildWithNewFatherJButton);
			createChildWithNewFatherJButton.setMargin(buttonMargin);
			
			createChildWithNewFatherJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.createChildWithNewFather(true, true);
				}
			});
			
			swapParentsJButton = new JButton("Swap parents");
			editPanel.add(swapParentsJButton);
			swapParentsJButton.setMargin(buttonMargin);
			// Starts disabled, like Split person, Unsplit person and Delete below. Nothing in this
			// class enables these four again, so any later enabling has to go through their
			// getters.
			swapParentsJButton.setEnabled(false);
			
			swapParentsJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.swapParents();
				}
			});
			
			splitPersonJButton = new JButton("Split person");
			editPanel.add(splitPersonJButton);
			splitPersonJButton.setMargin(buttonMargin);
			splitPersonJButton.setEnabled(false);
			
			splitPersonJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.splitSelectedPerson();
				}
			});
			
			unsplitPersonJButton = new JButton("Unsplit person");
			editPanel.add(unsplitPersonJButton);
			unsplitPersonJButton.setMargin(buttonMargin);
			unsplitPersonJButton.setEnabled(false);
			
			unsplitPersonJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.unsplitSelectedPerson();
				}
			});
			
			deleteJButton = new JButton("Delete");
			editPanel.add(deleteJButton);
			deleteJButton.setMargin(buttonMargin);
			deleteJButton.setEnabled(false);
			
			deleteJButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.delete();
				}
			});
			
			
		}
		
		/** Navigation */
		{
			navigationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			bottomPanel.add(navigationPanel);
			navigationPanel.setVisible(FamilyTreeSettings.load().getShowNavigationPanel());
			GUIUtil.makePanelChangeSizeOnTooManyComponents(navigationPanel);

			// One local variable is reused for every navigation button. The chained assignments
			// also store each button in its field so its getter can return it.
			JButton button;
			
			// The margin is taken from a throwaway JButton because this block has no button yet.
			// It is then reduced to 2 pixels on the left and right, as in the edit panel.
			final Insets margin = new JButton().getMargin();
			final Insets buttonMargin = new Insets(margin.top, 2, margin.bottom, 2);

			button = selectMotherJButton = new JButton("Select mother");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectMother();
				}
			});
			
			button = selectFatherJButton = new JButton("Select father");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectFather();
				}
			});
			
			button = selectNextSiblingJButton = new JButton("Select next sibling");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectNextSibling();
				}
			});
			
			button = selectFirstChildJButton = new JButton("Select first child");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectFirstChild();
				}
			});
			
			button = selectLastChildJButton = new JButton("Select last child");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectLastChild();
				}
			});
			
			button = selectNextCousinJButton = new JButton("Select next cousin");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectNextCousin();
				}
			});
			
			button = selectLeftJButton = new JButton("Select left sibling");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectLeftSibling();
				}
			});
			
			button = selectRightJButton = new JButton("Select right sibling");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectRightSibling();
				}
			});
			
			button = selectLeftSpecialJButton = new JButton("Select left spouse");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectLeftSpouse();
				}
			});
			
			button = selectRightSpecialJButton = new JButton("Select right spouse");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectRightSpouse();
				}
			});
			
			button = selectUpJButton = new JButton("Select up (Parent (mother first) / split top)");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					// false selects the mother first and true, on the next button, the father
					// first, matching the labels. The Linux arrow handling passes the Shift state
					// in the same way.
					familyTreeController.selectUp(false);
				}
			});
			
			button = selectUpSpecialJButton = new JButton("Select up (Parent (father first) / split top)"); 
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectUp(true);
				}
			});
			
			button = selectDownJButton = new JButton("Select down (first child / split down)");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectDown();
				}
			});

			button = selectLastSelectionJButton = new JButton("Select last selection");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectLastSelection();
				}
			});
			
			button = selectNextSelectionJButton = new JButton("Select next selection");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectNextSelection();
				}
			});
			
			button = selectBasePersonJButton = new JButton("Select base person");
			navigationPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.selectBasePerson();
				}
			});
		}
		
		/** Debug */
		{
			debugPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			bottomPanel.add(debugPanel);
			GUIUtil.makePanelChangeSizeOnTooManyComponents(debugPanel);
			// The same rule as the details debug area: the panel is visible only in development
			// mode with the debug setting on, but its controls are built either way.
			debugPanel.setVisible(FamilyTreeConstants.DEVELOPMENT_MODE && FamilyTreeSettings.load().getShowDebugPanel());
			
			JButton button;
			
			// A zero margin keeps the long row of debug buttons compact.
			final Insets buttonMargin = new Insets(0, 0, 0, 0);
			
			button = new JButton("Do relayout");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.startRelayout();
				}
			});
			
			button = stepJButton = new JButton("Step");
			debugPanel.add(button);
			// Step stays disabled until setStepButtonEnabled(true) is called.
			button.setEnabled(false);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					FamilyTreeLayoutDebug.step();
				}
			});
			
			doStepJCheckBox = new JCheckBox("Do step");
			debugPanel.add(doStepJCheckBox);
			doStepJCheckBox.setMargin(buttonMargin);
			
			doStepJCheckBox.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					FamilyTreeLayoutDebug.setDoStep(doStepJCheckBox.getSelectedObjects() != null);
				}
			});
			
			button = new JButton("Do simple layout");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					// The debug actions call the controller's familyTreeControllerDebug field
					// directly instead of going through controller methods.
					familyTreeController.familyTreeControllerDebug.doSimpleLayout();
				}
			});
			
			debugLayoutJCheckBox = new JCheckBox("Debug layout");
			debugPanel.add(debugLayoutJCheckBox);
			debugLayoutJCheckBox.setMargin(buttonMargin);
			
			// Debug layout is restored from the settings and applied to the main view only, not to
			// the mini map. Debug person relation below is not restored and always starts
			// unchecked.
			debugLayoutJCheckBox.setSelected(FamilyTreeSettings.load().getDebugLayout());
			familyTreeJPanel.setDebugLayout(FamilyTreeSettings.load().getDebugLayout());
			debugLayoutJCheckBox.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeJPanel.setDebugLayout(debugLayoutJCheckBox.getSelectedObjects() != null);
				}
			});
			
			debugPersonRelationJCheckBox = new JCheckBox("Debug person relation");
			debugPanel.add(debugPersonRelationJCheckBox);
			debugPersonRelationJCheckBox.setMargin(buttonMargin);
			
			debugPersonRelationJCheckBox.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeJPanel.setDebugPersonRelation(debugPersonRelationJCheckBox.getSelectedObjects() != null);
				}
			});
			
			button = new JButton("Debug relation");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.debugRelation();
				}
			});
			
			button = new JButton("Toggle files");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.toggleFiles();
				}
			});
			
			button = new JButton("First file");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.firstFile();
				}
			});
			
			button = new JButton("Previous file");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.previousFile();
				}
			});
			
			button = new JButton("Next file");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.nextFile();
				}
			});
			
			button = new JButton("Next error");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.toggleOpenNextErrorFile();
				}
			});
			
			button = new JButton("Next id");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.toggleIdCheckFile();
				}
			});
			
			button = new JButton("First setting");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.firstSetting(true);
				}
			});
			
			button = new JButton("Next setting");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.viewNextSetting();
				}
			});
			
			button = new JButton("Next set error");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.toggleSettingCheckFile();
				}
			});
			
			button = new JButton("Log set errors");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					// The two Log set errors buttons differ only in this argument: true for the
					// plain button and false for the one labelled (cont).
					familyTreeController.familyTreeControllerDebug.toggleLogAllSettingErrors(true);
				}
			});
			
			button = new JButton("Log set errors (cont)");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.toggleLogAllSettingErrors(false);
				}
			});
			
			button = new JButton("MLE (ONE)");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					// The three MLE buttons pass ONE, START and MAX of MinimizeLayoutErrorsEnum to
					// the same toggle method.
					familyTreeController.familyTreeControllerDebug.toggleMinimizeLayoutErrors(FamilyTreeControllerDebug.MinimizeLayoutErrorsEnum.ONE);
				}
			});
			
			button = new JButton("MLE (START)");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.toggleMinimizeLayoutErrors(FamilyTreeControllerDebug.MinimizeLayoutErrorsEnum.START);
				}
			});
			
			button = new JButton("MLE (MAX)");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.toggleMinimizeLayoutErrors(FamilyTreeControllerDebug.MinimizeLayoutErrorsEnum.MAX);
				}
			});
			
			button = new JButton("Check layout");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.checkLayout();
				}
			});
			
			button = new JButton("Add name to missing");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.addNameToMissing();
				}
			});
			
			button = new JButton("Add gender to missing");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.addGenderToMissing();
				}
			});
			
			button = new JButton("Add random persons");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.addRandomPersons();
				}
			});
			
			button = new JButton("Suppress all warnings");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.suppressAllWarnings();
				}
			});
			
			button = new JButton("Save current layout");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.saveCurrentLayout();
				}
			});
			
			button = new JButton("Compare layout");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.compareLayout();
				}
			});
			
			button = new JButton("Test");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.test();
				}
			});
			
			button = new JButton("Toggle split");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.toggleSplit();
				}
			});
			
			button = new JButton("Save layout error");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.saveLayoutError();
				}
			});
			
			button = new JButton("Save render error");
			debugPanel.add(button);
			button.setMargin(buttonMargin);
			
			button.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					familyTreeController.familyTreeControllerDebug.saveRenderError();
				}
			});
		}
		
		// Title and file history are filled in once the menu bar and all panels are in place.
		familyTreeController.updateTitle();
		familyTreeController.updateFileHistory();
		
		// Static references give FamilyTreeLayoutDebug access to this frame and to the main tree
		// view. A frame built later overwrites them.
		FamilyTreeLayoutDebug.familyTreeGuiMain = this;
		FamilyTreeLayoutDebug.familyTreeJPanel = familyTreeJPanel;
		
		// updateCenterPanel sets and clears ignoreSplitPaneChanges by itself.
		// ignoreSplitPaneChangesOnLoad stays true until after the first setVisible, so the divider
		// positions applied now are not written back to the settings.
		ignoreSplitPaneChanges = true;
		updateCenterPanel();
		
		/**
		 * Init FamilyTreeUpdateHandler.
		 */
		if (familyTreeUpdateHandler != null) {
			// The handler is created in init, which runs after this constructor, so the field is
			// still null for the first frame. A frame built later in the same run points the
			// existing handler at its new controller.
			familyTreeUpdateHandler.setFamilyTreeController(familyTreeController);
		}
		
		// Registered with the global focus manager, so it sees key events for every window of the
		// application, including the detached details dialog. dispose removes it again.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);
	}
	
	private void init() {
		boolean load = false;
		// Three conditions must all hold: the load-at-start-up flag is set, a file name is stored,
		// and that file still exists. If any of them fails, or load returns false or throws, a new
		// file is created instead.
		if (FamilyTreeSettings.load().getLoadLastUsedFileAtStartUp() && FamilyTreeSettings.load().getFileName() != null && FileUtil.exists(FamilyTreeSettings.load().getFileName())) {
			try {
				load = familyTreeController.load(FamilyTreeSettings.load().getFileName());
			} catch (final Exception e) {
				// The exception is shown and logged but not rethrown, which leaves load false so
				// the fallback below creates a new file.
				ExceptionUtil.printLogAndShowException(e);
			}
		}
		if (!load) {
			familyTreeController.createNewFileOnInit();
		}
		
		// A missing parent sort order, for example in a settings file that lacks this value,
		// defaults to mothers first.
		if (FamilyTreeSettings.load().getParentSort() == null) {
			FamilyTreeSettings.load().setParentSort(ParentsAndSpousesSortEnum.MOTHERS_FIRST);
		}
		
		/** Check for temp files of the settings file and the current file. */
		final List<String> fileNames = new ArrayList<String>();
		// The settings file is always checked for temp files; the data file is checked only when a
		// file name is stored.
		fileNames.add(FamilyTreeConstants.getSettingsFileName());
		if (FamilyTreeSettings.load().getFileName() != null) {
			fileNames.add(FamilyTreeSettings.load().getFileName());
		}
		FileUtil.checkForTempFiles(fileNames);
		
		/** Delay the request focus on the first name field a little. */
		MyTimer.addActionListener(10, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A one-shot listener: it removes itself on its first tick, so focus is requested
				// only once after the window has been built.
				MyTimer.removeActionListener(this);
				// The comment area is asked for focus first and the first name field second, so
				// the first name field is left with the focus.
				familyTreePersonComponent.commentJTextAreaRequestFocus();
				familyTreePersonComponent.firstNameRequestFocus();
			}
		});
		
		// The update handler is created only here, after the file has been loaded, and kept in the
		// static field. The background update check reports to it.
		familyTreeUpdateHandler = new FamilyTreeUpdateHandler(familyTreeController);
		AbtUpdateChecker.checkForUpdatesInTheBackground(familyTreeUpdateHandler);
	}
	
	private void leftJSplitPaneMoved(final PropertyChangeEvent evt) {
		// Skipped while panels are being rearranged or during start-up, so only divider moves made
		// by the user after loading are stored.
		if (ignoreSplitPaneChanges || ignoreSplitPaneChangesOnLoad) {
			return;
		}
		FamilyTreeSettings.load().setLeftSplitPanePosition(leftJSplitPane.getDividerLocation());
	}
	
	private void rightJSplitPaneMoved(final PropertyChangeEvent evt) {
		if (ignoreSplitPaneChanges || ignoreSplitPaneChangesOnLoad) {
			return;
		}
		// Stores the current divider location, read from the split pane itself rather than from
		// the event.
		FamilyTreeSettings.load().setRightSplitPanePosition(rightJSplitPane.getDividerLocation());
	}

	private void miniMapPersonComponentJSplitPaneMoved(PropertyChangeEvent evt) {
		if (ignoreSplitPaneChanges || ignoreSplitPaneChangesOnLoad) {
			return;
		}
		// Stored as a separate setting from the left and right panes; updateCenterPanel reads all
		// three back.
		FamilyTreeSettings.load().setMiniMapPersonComponentSplitPanePosition(miniMapPersonComponentJSplitPane.getDividerLocation());
	}
	
	public void updateCenterPanel() {
		// The center layout is chosen by how many side panels share the main window with the tree:
		// zero, one or two.
		int panelCount = 0;
		if (familyTreePersonListJPanel.isVisible()) {
			panelCount++;
		}
		// The details take a place in the main window only when they are shown and not detached; a
		// detached dialog holds rightJPanel instead.
		if (familyTreePersonComponent.isVisible() && !FamilyTreeSettings.load().getDetachPersonDetails()) {
			panelCount++;
		}
		// Set before any component is moved, because moving components and resetting dividers fire
		// divider location events that must not be stored.
		ignoreSplitPaneChanges = true;
		// Everything is removed first because a Swing component can have only one parent; the
		// split panes below add the components back in the chosen arrangement.
		centerPanel.removeAll();
		
		// Example: list shown and details hidden gives a count of 1 and the layout [list | tree].
		// Both shown gives 2 and the nested layout [[list | tree] | right panel]. Neither gives 0
		// and the tree alone.
		switch (panelCount) {
			case 0:
				centerPanel.add(familyTreeJPanel, BorderLayout.CENTER);
				break;
				
			case 1:
				if (familyTreePersonListJPanel.isVisible()) {
					leftJSplitPane.setLeftComponent(familyTreePersonListJPanel);
					leftJSplitPane.setRightComponent(familyTreeJPanel);
					
					centerPanel.add(leftJSplitPane, BorderLayout.CENTER);
					
				} else {
					// Count 1 without the list means only the details are shown, so the tree goes
					// on the left and rightJPanel on the right.
					rightJSplitPane.setLeftComponent(familyTreeJPanel);
					rightJSplitPane.setRightComponent(rightJPanel);
					
					centerPanel.add(rightJSplitPane, BorderLayout.CENTER);
				}
				break;
				
			case 2:
				leftJSplitPane.setLeftComponent(familyTreePersonListJPanel);
				leftJSplitPane.setRightComponent(familyTreeJPanel);
				
				// The left split pane is nested inside the right one, so the tree sits between the
				// list and the details.
				rightJSplitPane.setLeftComponent(leftJSplitPane);
				rightJSplitPane.setRightComponent(rightJPanel);
				
				centerPanel.add(rightJSplitPane, BorderLayout.CENTER);
				break;
		}
		
		// rightJPanel is rebuilt whenever the details are visible or detached, since the detached
		// dialog was given this same panel. When both are false, its old content is left in place.
		if (familyTreePersonComponent.isVisible() || FamilyTreeSettings.load().getDetachPersonDetails()) {
			rightJPanel.removeAll();
			
			// With the mini map shown, it goes on top of the details in the vertical split;
			// otherwise the details fill rightJPanel alone.
			if (miniMapFamilyTreeJPanel.isVisible()) {
				rightJPanel.add(miniMapPersonComponentJSplitPane, BorderLayout.CENTER);
				miniMapPersonComponentJSplitPane.setLeftComponent(miniMapFamilyTreeJPanel);
				miniMapPersonComponentJSplitPane.setRightComponent(familyTreePersonComponent);
			} else {
				rightJPanel.add(familyTreePersonComponent, BorderLayout.CENTER);
			}
			rightJPanel.validate();
		}
		
		centerPanel.validate();
		
		// Divider locations are restored after validate, while ignoreSplitPaneChanges is still
		// true, so the listeners do not store them back. Split panes that are not currently shown
		// also get their saved positions.
		leftJSplitPane.setDividerLocation(FamilyTreeSettings.load().getLeftSplitPanePosition());
		rightJSplitPane.setDividerLocation(FamilyTreeSettings.load().getRightSplitPanePosition());
		miniMapPersonComponentJSplitPane.setDividerLocation(FamilyTreeSettings.load().getMiniMapPersonComponentSplitPanePosition());
		
		// Cleared only now, so any divider move made after this point is stored as a user change
		// (once the load flag is cleared too).
		ignoreSplitPaneChanges = false;
	}
	
	public void detachPersonDetails(final boolean detach) {
		// The public form always rebuilds the layout; only the start-up path in setVisible skips
		// that.
		detachPersonDetails(detach, false);
	}
	
	private void detachPersonDetails(final boolean detach, final boolean skipUpdate) {
		// Any existing dialog is closed with notification off, so closing it does not report back
		// as if the user had closed it. Repeated calls with true therefore replace the dialog
		// instead of stacking new ones.
		if (detachPersonDetailsDialog != null) {
			detachPersonDetailsDialog.setNotifyOnClose(false);
			detachPersonDetailsDialog.dispose();
			detachPersonDetailsDialog = null;
		}
		
		if (detach) {
			// The dialog receives rightJPanel, so the mini map and the details move into the
			// dialog.
			detachPersonDetailsDialog = new DetachPersonDetailsDialog(familyTreeController, rightJPanel);
			detachPersonDetailsDialog.setVisible(true);
		} else if (!skipUpdate) {
			// When the details are reattached, the tree view is told its size changed before the
			// center panel is rebuilt.
			familyTreeJPanel.sizeChanged();
		}
		
		// skipUpdate is true only on the start-up path in setVisible, where the constructor has
		// already built the center layout.
		if (!skipUpdate) {
			updateCenterPanel();
		}
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		
		// The deferred setup below runs only once, on the first call of setVisible, whatever the
		// argument.
		if (!setVisibleInit) {
			setVisibleInit = true;
			
			/** Run after the pending events of making the window visible have been processed. */
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The details' enabled state is updated first. Then the saved detach state is
					// applied with skipUpdate true, so a dialog opens only if the details are both
					// shown and detached.
					familyTreeController.updatePersonDetailsEnabled();
			
					detachPersonDetails(FamilyTreeSettings.load().getShowPersonDetails() && FamilyTreeSettings.load().getDetachPersonDetails(), true);
					
					// A second invokeLater lets the divider events from the first layout pass
					// arrive while ignoreSplitPaneChangesOnLoad is still true; only moves after
					// that are stored.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							ignoreSplitPaneChangesOnLoad = false;
						}
					});
				}
			});
		}
	}

	private void updateMaxWidth() {
		// Reads both controls together. The cast works because only Integer items are ever added,
		// and a combo box with no selection passes null as the size.
		final boolean maxWidth = maxWidthJCheckBox.getSelectedObjects() != null;
		final Integer maxWidthSize = (Integer) maxWidthSizeMyJComboBox.getSelectedItem();
		
		familyTreeController.setMaxWidth(maxWidth, maxWidthSize);
	}

	/**
	 * Defaults to true, so closing the frame closes the application unless
	 * setApplicationClosing(false) is called first.
	 */
	private boolean applicationClosing = true;
	
	@Override
	public void windowClosing(WindowEvent e) {
		// When only the window is closing, the base class handling is skipped completely.
		if (!applicationClosing) {
			return;
		}
		super.windowClosing(e);
	}
	
	protected boolean canClose() {
		// Saves first if the controller decides it should, then returns the result of asking the
		// user about unsaved changes.
		familyTreeController.saveOnCloseIfApplicationIsClosed();
		
		return familyTreeController.askForFileToBeSavedIfChanged();
	}

	/**
	 * Sees every key event of the application before normal dispatch. It only adds side effects,
	 * because each path returns false and the event continues on its normal route.
	 */
	private KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
		// The copy sent to the menu bar. When that copy comes back through this dispatcher, it is
		// recognised by identity and not forwarded again.
		private KeyEvent ignoreEvent;
        // True for one timer tick after the focus toggle, so key events in that gap pass through
        // untouched.
        private boolean skipEvent;
		// Set after a Linux arrow navigation so that the next event is let through untouched. It
		// is cleared by that event's early return or by the timer, whichever comes first.
		private boolean ignoreNextEvent;
        
		@Override
		public boolean dispatchKeyEvent(final KeyEvent e) {
			if (ignoreEvent == e || skipEvent || ignoreNextEvent) {
				ignoreNextEvent = false;
				return false;
			}
			
			/** Person list search (CTRL + F). */
			if (e.getKeyCode() == KeyEvent.VK_F && !e.isShiftDown() && e.isControlDown() && !e.isAltDown()) {
				// Ctrl+F first shows a hidden person list through the controller, then focuses its
				// search field.
				if (!FamilyTreeSettings.load().getShowPersonList()) {
					familyTreeController.setShowPersonList(true);
				}
				familyTreePersonListJPanel.requestFocusOnSearchMyJTextField();
			}
			
			/** Make visible without animation (ALT + S). */
			if (e.getKeyCode() == KeyEvent.VK_S && !e.isShiftDown() && !e.isControlDown() && e.isAltDown()) {
				// Animation is switched off for this one makeVisible call and switched back on
				// afterwards.
				familyTreeJPanel.setDoAnimateToVisible(false);
				familyTreeJPanel.makeVisible();
				familyTreeJPanel.setDoAnimateToVisible(true);
			}
			
			/** Toggle focus between family tree and first name text field (ALT GR + TAB or CTRL + ALT + TAB). */
			if ((e.getKeyCode() == KeyEvent.VK_TAB && e.isAltGraphDown())
				|| (e.getKeyCode() == KeyEvent.VK_TAB && e.isControlDown() && e.isAltDown())) {
				// Toggles focus: from the tree to the first name field, otherwise back to the
				// tree.
				if (familyTreeJPanel.hasFamilyTreeJComponentFocus()) {
					familyTreePersonComponent.firstNameRequestFocus();
				} else {
					familyTreeJPanel.requestFocusOnFamilyTreeJComponentInWindow();
				}
				// Key events are ignored until the timer tick below, while the focus change is
				// still settling.
				skipEvent = true;
				/** Wait for focus to be updated. */
				MyTimer.addActionListener(10, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						MyTimer.removeActionListener(this);
						skipEvent = false;
					}
				});
			}

			/** On Linux, arrow keys (and keypad arrow keys) with modifiers are handled here. */
			final boolean fixLinuxArrowProblem = Util.isLinuxOS() && (e.getKeyCode() == KeyEvent.VK_LEFT 
			                                       || e.getKeyCode() == KeyEvent.VK_RIGHT
			                                       || e.getKeyCode() == KeyEvent.VK_UP
			                                       || e.getKeyCode() == KeyEvent.VK_DOWN
			                                       || e.getKeyCode() == KeyEvent.VK_KP_LEFT
			                                       || e.getKeyCode() == KeyEvent.VK_KP_RIGHT
			                                       || e.getKeyCode() == KeyEvent.VK_KP_UP
			                                       || e.getKeyCode() == KeyEvent.VK_KP_DOWN);
			// True when the detached details dialog has focus. It decides both the Alt+arrow
			// history navigation and the forwarding to the menu bar below.
			final boolean personDetailsFocused = detachPersonDetailsDialog != null && detachPersonDetailsDialog.isFocused();
			
			/** Navigate family tree (CTRL + ALT or ALT GR with arrows, ALT + left/right for last/next selection). */
			if (fixLinuxArrowProblem && (e.isAltDown() || e.isControlDown() || e.isShiftDown() || e.isAltGraphDown())) {
				switch (e.getKeyCode()) {
					case KeyEvent.VK_LEFT:
					case KeyEvent.VK_KP_LEFT:
						// Java precedence groups this as (Ctrl and Alt) or AltGr. Shift switches
						// the target from sibling to spouse.
						if (e.isControlDown() && e.isAltDown() || e.isAltGraphDown()) {
							if (e.isShiftDown()) {
								familyTreeController.selectLeftSpouse();
							} else {
								familyTreeController.selectLeftSibling();
							}
						}
						// Plain Alt+Left steps back in the selection history only when the
						// detached dialog has focus or the keypad arrow is used; in any other case
						// nothing happens here.
						if (e.isAltDown() && !e.isControlDown() && !e.isAltGraphDown() && !e.isShiftDown()) {
							if (personDetailsFocused || e.getKeyCode() == KeyEvent.VK_KP_LEFT) {
								familyTreeController.selectLastSelection();
							}
						}
						break;
						
					case KeyEvent.VK_RIGHT:
					case KeyEvent.VK_KP_RIGHT:
						if (e.isControlDown() && e.isAltDown() || e.isAltGraphDown()) {
							if (e.isShiftDown()) {
								familyTreeController.selectRightSpouse();
							} else {
								familyTreeController.selectRightSibling();
							}
						}
						// The mirror of the Alt+Left rule: it steps forward in the selection
						// history under the same conditions.
						if (e.isAltDown() && !e.isControlDown() && !e.isAltGraphDown() && !e.isShiftDown()) {
							if (personDetailsFocused || e.getKeyCode() == KeyEvent.VK_KP_RIGHT) {
								familyTreeController.selectNextSelection();
							}
						}
						break;
						
					case KeyEvent.VK_UP:
					case KeyEvent.VK_KP_UP:
						if (e.isControlDown() && e.isAltDown() || e.isAltGraphDown()) {
							// Shift passes true, which selects the father first, like the Select
							// up (father first) button.
							familyTreeController.selectUp(e.isShiftDown());
						}
						break;
						
					case KeyEvent.VK_DOWN:
					case KeyEvent.VK_KP_DOWN:
						if (e.isControlDown() && e.isAltDown() || e.isAltGraphDown()) {
							familyTreeController.selectDown();
						}
						break;
						 
					default:
						// Cannot be reached, because the Linux arrow flag is true only for the
						// eight arrow codes handled above.
						throw new RuntimeException("Unknown key: " + e);
				}
				// The navigation is done, so the menu accelerators of the same keys must not do it again.
				if (e.isControlDown() && e.isAltDown() || e.isAltGraphDown()) {
					e.consume();
				}
				
			    // Whatever key event comes next is let through untouched; the timer clears the
			    // flag if no event arrives first.
			    ignoreNextEvent = true;
			    MyTimer.addActionListener(2, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						MyTimer.removeActionListener(this);
						ignoreNextEvent = false;
					}
				});
			}
			
			/** Forward key events from the focused detached person details dialog to the menu bar. */
			if (!fixLinuxArrowProblem && e.getKeyCode() != KeyEvent.VK_Z && !e.isConsumed() && !isFocused() && personDetailsFocused) {
				// The copy takes the menu bar as its source for dispatchEvent. Keeping the
				// reference lets the identity check at the top skip it when it passes through
				// again.
				ignoreEvent = new KeyEvent(familyTreeMenuBar, e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
				familyTreeMenuBar.dispatchEvent(ignoreEvent);
			}

			return false;
		}
	};
	
	@Override
	public void dispose() {
		// The dispatcher is global, so it has to be removed here or it would keep acting for a
		// disposed frame.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
		
		familyTreeController.removeAutosave(); 
		
		// The dialog is closed with notification off, as in detachPersonDetails, so its closing
		// does not report back.
		if (detachPersonDetailsDialog != null) {
			detachPersonDetailsDialog.setNotifyOnClose(false);
			detachPersonDetailsDialog.dispose();
		}
		
		// Everything above runs on every dispose; the steps below run only when the application
		// itself is closing.
		super.dispose();
		
		/** This must also be checked because window close event also disposes the window. */
		if (!applicationClosing) {
			return;
		}
		
		// In full-screen mode, the right divider position is adjusted through the controller
		// before the settings are saved.
		if (GUIUtil.inFullScreenMode()) {
			familyTreeController.adjustRightSplitPanePosition();
		}
		
		// The settings are saved only when the application closes, not when just this window is
		// disposed.
		FamilyTreeSettings.save();
		
		// Stops the shared timer behind the delayed focus requests and the key flag resets above.
		MyTimer.stopDefaultTimer();
	}

	/**
	 * The getters below return the controls exactly as created in the constructor and do no extra
	 * work.
	 */
	public MyJCheckBoxMenuItem getShowPersonListJCheckBoxMenuItem() {
		return familyTreeMenuBar.getShowPersonListJCheckBoxMenuItem();
	}
	
	public JPanel getShowPanel() {
		return showPanel;
	}

	public JCheckBox getMaxWidthJCheckBox() {
		return maxWidthJCheckBox;
	}

	public MyJComboBox getMaxWidthSizeMyJComboBox() {
		return maxWidthSizeMyJComboBox;
	}

	public JCheckBox getShowFamilyRelationJCheckBox() {
		return showFamilyRelationJCheckBox;
	}
	
	public JCheckBox getShowDegreeTitleJCheckBox() {
		return showDegreeTitleJCheckBox;
	}
	
	public JCheckBox getShowFullNameJCheckBox() {
		return showFullNameJCheckBox;
	}
	
	public JCheckBox getShowNicknameJCheckBox() {
		return showNicknameJCheckBox;
	}
	
	public JCheckBox getShowBirthNameJCheckBox() {
		return showBirthNameJCheckBox;
	}
	
	public JCheckBox getShowGenderJCheckBox() {
		return showGenderJCheckBox;
	}
	
	public JCheckBox getShowBirthDeathJCheckBox() {
		return showBirthDeathJCheckBox;
	}

	public JCheckBox getShowBirthDeathIconsJCheckBox() {
		return showBirthDeathIconsJCheckBox;
	}
	
	public JCheckBox getSplitDatesJCheckBox() {
		return splitDatesJCheckBox;
	}

	public JCheckBox getShowFullDateJCheckBox() {
		return showFullDateJCheckBox;
	}

	public JCheckBox getShowAgeJCheckBox() {
		return showAgeJCheckBox;
	}

	public JCheckBox getShowAgeOfDeadPersonsOnlyJCheckBox() {
		return showAgeOfDeadPersonsOnlyJCheckBox;
	}

	public JCheckBox getShowBirthDeathPlaceJCheckBox() {
		return showBirthDeathPlaceJCheckBox;
	}

	public JCheckBox getShowPlaceOfBurialJCheckBox() {
		return showPlaceOfBurialJCheckBox;
	}

	public JCheckBox getShowDeathIconJCheckBox() {
		return showDeathIconJCheckBox;
	}
	
	public JCheckBox getShowLinksJCheckBox() {
		return showLinksJCheckBox;
	}
	
	public JPanel getEditPanel() {
		return editPanel;
	}

	public JButton getCreateMotherJButton() {
		return createMotherJButton;
	}

	public JButton getCreateFatherJButton() {
		return createFatherJButton;
	}

	public JButton getCreateParentsJButton() {
		return createParentsJButton;
	}

	public JButton getCreateSpouseJButton() {
		return createSpouseJButton;
	}

	public JButton getCreateSiblingJButton() {
		return createSiblingJButton;
	}

	public JButton getCreateSiblingWithNewMotherJButton() {
		return createSiblingWithNewMotherJButton;
	}

	public JButton getCreateSiblingWithNewFatherJButton() {
		return createSiblingWithNewFatherJButton;
	}

	public JButton getCreateChildJButton() {
		return createChildJButton;
	}

	public JButton getCreateChildWithNewMotherJButton() {
		return createChildWithNewMotherJButton;
	}

	public JButton getCreateChildWithNewFatherJButton() {
		return createChildWithNewFatherJButton;
	}

	public JButton getSwapParentsJButton() {
		return swapParentsJButton;
	}

	public JButton getSplitPersonJButton() {
		return splitPersonJButton;
	}

	public JButton getUnsplitPersonJButton() {
		return unsplitPersonJButton;
	}

	public JButton getDeleteJButton() {
		return deleteJButton;
	}

	public JPanel getNavigationPanel() {
		return navigationPanel;
	}

	public JButton getSelectMotherJButton() {
		return selectMotherJButton;
	}

	public JButton getSelectFatherJButton() {
		return selectFatherJButton;
	}

	public JButton getSelectNextSiblingJButton() {
		return selectNextSiblingJButton;
	}

	public JButton getSelectFirstChildJButton() {
		return selectFirstChildJButton;
	}

	public JButton getSelectLastChildJButton() {
		return selectLastChildJButton;
	}

	public JButton getSelectNextCousinJButton() {
		return selectNextCousinJButton;
	}

	public JButton getSelectLeftJButton() {
		return selectLeftJButton;
	}

	public JButton getSelectRightJButton() {
		return selectRightJButton;
	}

	public JButton getSelectLeftSpecialJButton() {
		return selectLeftSpecialJButton;
	}

	public JButton getSelectRightSpecialJButton() {
		return selectRightSpecialJButton;
	}

	public JButton getSelectUpJButton() {
		return selectUpJButton;
	}

	public JButton getSelectUpSpecialJButton() {
		return selectUpSpecialJButton;
	}

	public JButton getSelectDownJButton() {
		return selectDownJButton;
	}

	public JButton getSelectLastSelectionJButton() {
		return selectLastSelectionJButton;
	}

	public JButton getSelectNextSelectionJButton() {
		return selectNextSelectionJButton;
	}

	public JButton getSelectBasePersonJButton() {
		return selectBasePersonJButton;
	}
	
	public JPanel getDebugPanel() {
		return debugPanel;
	}
	
	/**
	 * Enabling Step also checks Debug layout, but only the checkbox: its listener does not fire on
	 * setSelected, so the tree's debug flag is not changed here. Disabling Step leaves both
	 * untouched.
	 */
	public void setStepButtonEnabled(final boolean stepButtonEnabled) {
		stepJButton.setEnabled(stepButtonEnabled);
		if (stepButtonEnabled) {
			debugLayoutJCheckBox.setSelected(true);
			
			/** Update person details for all selected persons, when doing layout step. */
			familyTreeController.updatePersonDetails();
		}
	}

	/**
	 * If applicationClosing is false then only close the window, but keep the application running. 
	 */
	public void setApplicationClosing(boolean applicationClosing) {
		this.applicationClosing = applicationClosing;
	}

	/**
	 * Leaving full screen goes through the controller's toggle, so it assumes full screen is on
	 * when this is called.
	 */
	protected void cancelFullScreen() {
		familyTreeController.toggleFullScreen();
	}

	/**
	 * Delegates to the controller, which receives the person list, base person and messages to
	 * restore.
	 */
	public void setPersonListBeforeFullScreen(final PersonList personList, final Person basePerson, final List<Message> messages) {
		familyTreeController.setPersonListBeforeFullScreen(personList, basePerson, messages);
	}

	/**
	 * Only the menu bar is updated here; the panels are left as they are.
	 */
	public void updateFullScreen() {
		familyTreeMenuBar.updateFullScreen();
	}
	
}
