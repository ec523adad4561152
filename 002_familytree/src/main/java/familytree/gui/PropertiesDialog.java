/*
 * Shows a person list's settings in an OK/Cancel dialog and writes them back only in save().
 * createCenterComponent fills the title, base person, backup retention, comment and
 * changelog-limit fields from the list and shows the changelog and edit time; the constructor then
 * adds the Copy, Save as, Reset, Open link and, in development mode only, Modify buttons. Unlike
 * the fields, these changelog buttons act on the person list at once, not through save().
 * updateEnabled ties the enabled state of buttons and fields to whether a changelog exists and to
 * the checkboxes, and is re-run after every change that affects them. updateBackupLabels and
 * updateItemsJLabel switch the unit labels between singular and plural as the number fields
 * change.
 */
package familytree.gui;

import arcommon.ClipboardUtil;
import arcommon.FileUtil;
import arcommon.StringUtil;
import arcommon.net.NetUtil;
import arcommon.ui.component.LabelFieldJComponent;
import arcommon.ui.component.MyJList;
import arcommon.ui.component.MyJTextArea;
import arcommon.ui.component.MyJTextField;
import arcommon.ui.component.NumberFieldJComponent;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.window.AbstractOKCancelSettingsJDialog;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.gui.detail.PersonComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Dialog to display and edit the properties of a person list.
 */
public class PropertiesDialog extends AbstractOKCancelSettingsJDialog
{
  /** The person list to display and edit. */
  private PersonList personList;

  /** Used to layout the GUI components. */
  private LabelFieldJComponent labelFieldJComponent;

	/** Displays and edits the title of the person list. */
	private MyJTextField titleMyJTextField;

	/** Displays and edits the base person of the person list. */
	private PersonComboBox basePersonComboBox;

	/** Displays and edits whether files will be backuped on save. */
	private JCheckBox backupOnSaveJCheckBox;

	/** Indicates whether old backup files shall be deleted. */
	private JCheckBox deleteOldBackupFilesJCheckBox;

	/** Displays and edits a number of days after which backup files shall be deleted. */
	private NumberFieldJComponent deleteAfterDaysNumberFieldJComponent;

	/** Displays "days, but keep". */
	private JLabel daysJLabel;

	/** Displays and edits the number of backup versions that shall be kept. */
	private NumberFieldJComponent keepNumberOfVersionsNumberFieldJComponent;

	/** Displays "version for". */
	private JLabel versionJLabel;

	/** Displays and edits the number of days for which the backup versions shall be kept. */
	private NumberFieldJComponent keepVersionsForDaysNumberFieldJComponent;

	/** Displays "day(s) after that". */
	private JLabel daysJLabel2;

  /** Displays and edits the comment of the person list. */
  private MyJTextArea commentJTextArea;

  /** Displays the changelog of the person list. */
  private MyJList changelogMyJList;

	/** Indicates whether the changelog shall be limited. */
	private JCheckBox useChangelogLimitJCheckBox;

	/** Displays and edits the number of lines to which the changelog shall be limited. */
	private NumberFieldJComponent changelogLimitNumberFieldJComponent;

	/** Displays "item(s)". */
	private JLabel itemsJLabel;

	/** Displays the edit time of the person list. */
  private JLabel editTimeJLabel;

	/** Copies the changelog to the clipboard. */
	private JButton copyJButton;

	/** Saves the changelog to a file. */
	private JButton saveAsJButton;

	/** Resets/removes the change log. */
	private JButton resetJButton;

	/** Opens a link contained in the comment in the browser. */
	private JButton openLinkJButton;

	/** Modifies the changelog. */
	private JButton modifyJButton;

  /** The serial version uid. */
	private static final long serialVersionUID = -6181494374444286486L;

	// ================================================================================================================

  /**
   * Constructor.
   *
   * @param personList the person list to display and edit.
   */
  public PropertiesDialog(PersonList personList)
  {
    super("Family tree properties");

    this.personList = personList;

    // Must run before the button wiring below, because the caret listener is attached to
    // commentJTextArea and updateEnabled reads the checkboxes and number fields.
    this.createComponents();

  	/*
  	 * Copy.
  	 */
		this.copyJButton = new JButton("Copy");
		this.addExtraButton(this.copyJButton);
		this.copyJButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The lines are joined with "\n" and no trailing newline, so ["a", "b"] becomes "a\nb";
        // the button is enabled only while the changelog is non-null and non-empty.
        List<String> changelog = PropertiesDialog.this.personList.getChangelog();
        String text = "";
        for (String line : changelog)
        {
          if (text.length() > 0)
            text += "\n";
          text += line;
        }
        ClipboardUtil.writeTextToClipboard(text);
        GUIUtil.showInformation("The changelog was copied to the clipboard");
      }
    });

  	/*
  	 * Save as.
  	 */
		this.saveAsJButton = new JButton("Save as...");
		this.addExtraButton(this.saveAsJButton);
		this.saveAsJButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The last used changelog file name is offered as the default; a null result means the
        // selection was cancelled.
        String fileName = GUIUtil.selectAFile(FamilyTreeSettings.load().getChangelogFileName(), false, "Save changelog as", "Save");
        if (fileName == null)
          return;
        // A false result aborts the save before the remembered file name is changed.
        if (!FileUtil.checkForExistsAndWarm(fileName))
          return;
        
      	FamilyTreeSettings.load().setChangelogFileName(fileName);

      	// Written with the false flag and the CHANGELOG_SAVE_AS_ENCODING constant, without
      	// changing the person list.
      	FileUtil.writeLinesToFile(fileName, PropertiesDialog.this.personList.getChangelog(), false, FamilyTreeConstants.CHANGELOG_SAVE_AS_ENCODING);
      }
    });

  	/*
  	 * Reset.
  	 */
		this.resetJButton = new JButton("Reset...");
		this.addExtraButton(this.resetJButton);
		this.resetJButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
      	// Only YES continues; both No and Cancel leave the changelog untouched.
      	if (GUIUtil.showYesNoCancelDialog("Reset / remove the ENTIRE changelog?") != GUIUtil.YesNoDialogAnswer.YES)
      		return;

        PropertiesDialog.this.personList.resetChangelog();
        // The list view and button states are refreshed from the person list's changelog after the
        // reset.
        PropertiesDialog.this.updateChangelog();
        PropertiesDialog.this.updateEnabled();
      }
    });

  	/*
  	 * Open link.
  	 */
		this.openLinkJButton = new JButton("Open (Comment selected) link...");
		this.addExtraButton(this.openLinkJButton);
		// Starts disabled; the caret listener below enables it only while getCurrentLink finds a
		// link at the caret.
		this.openLinkJButton.setEnabled(false);
		this.openLinkJButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        NetUtil.openBrowserWithDialog(PropertiesDialog.this.getCurrentLink());
      }
    });

		// Every caret move re-runs the link search on the current comment text, including unsaved
		// edits.
		this.commentJTextArea.addCaretListener(new CaretListener()
    {
      @Override
      public void caretUpdate(CaretEvent e)
      {
    		String currentLink = PropertiesDialog.this.getCurrentLink();
        PropertiesDialog.this.openLinkJButton.setEnabled(currentLink != null);
      }
    });

  	/*
  	 * Modify.
  	 */
  	if (FamilyTreeConstants.DEVELOPMENT_MODE)
  	{
  		// Created only in development mode, so modifyJButton stays null otherwise and
  		// updateEnabled checks for that.
  		this.modifyJButton = new JButton("Modify...");
  		this.addExtraButton(this.modifyJButton);
  		this.modifyJButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
        	// Two stages: the first click asks for confirmation, enables the otherwise disabled
        	// changelog list and relabels the button "Delete"; every later click deletes the
        	// selected line.
        	if (!PropertiesDialog.this.changelogMyJList.isEnabled())
        	{
            if (GUIUtil.showYesNoCancelDialog("Modify the changelog?") != GUIUtil.YesNoDialogAnswer.YES)
              return;
            
            PropertiesDialog.this.modifyJButton.setText("Delete");
            PropertiesDialog.this.changelogMyJList.setEnabled(true);
        	}
        	else
        	{
        		int index = PropertiesDialog.this.changelogMyJList.getSelectedIndex();
        		if (index == -1)
        		{
        			GUIUtil.showErrorMessage("No line selected");
        			return;
        		}
        		
            // The same index is removed from the person list's changelog and from the view so both
            // stay aligned; when the last line goes, resetChangelog is called, and the list is
            // marked changed at once rather than in save().
            PropertiesDialog.this.personList.getChangelog().remove(index);
        		if (PropertiesDialog.this.personList.getChangelog().size() == 0)
        			PropertiesDialog.this.personList.resetChangelog();
        		PropertiesDialog.this.changelogMyJList.removeItem(index);
            PropertiesDialog.this.personList.markAsChanged();
        		PropertiesDialog.this.updateEnabled();
        	}
        }
      });
  	}
  	
  	// Runs once all extra buttons exist, so the initial enabled states cover them; the Apply
  	// button is added last.
  	this.updateEnabled();
  	this.addApplyButton();
  }

  // ================================================================================================================
  
  /**
   * Creates the properties components.  
   * 
   * @return the properties component.
   */
  @Override
  protected Component createCenterComponent()
  {
  	/*
  	 * Title.
  	 */
  	this.labelFieldJComponent = new LabelFieldJComponent();
  	
		this.titleMyJTextField = new MyJTextField();
		this.labelFieldJComponent.addLabelField("Title", this.titleMyJTextField);
		// Each field is filled from the person list here, and its value only goes back to the list
		// in save().
		this.titleMyJTextField.setText(this.personList.getTitle());

		JLabel label = new JLabel("(\"%BP%\" will be replaced by the name of the base person)");
		// A null label puts the placeholder hint on its own row below the title field.
		this.labelFieldJComponent.addLabelField(null, label);

		/*
		 * Base person.
		 */
		this.basePersonComboBox = new PersonComboBox(true);
		this.labelFieldJComponent.addLabelField("Base person", this.basePersonComboBox);

  	// Persons are matched by identity; each one is added and selected if it is the base person,
  	// and the "<None>" entry is selected only when no person matched, for example when the base
  	// person is null.
  	Person basePerson = this.personList.getBasePerson();
  	boolean basePersonFound = false;
  	for (Person person : this.personList)
    {
      this.basePersonComboBox.addPerson(person, person == basePerson);
    	if (person == basePerson)
      	basePersonFound = true;
    }
  	this.basePersonComboBox.addMessage("<None>", !basePersonFound);
  	
  	/*
  	 * Backup.
  	 */
  	this.backupOnSaveJCheckBox = new JCheckBox("Backup on save");
  	this.labelFieldJComponent.addCheckBox(this.backupOnSaveJCheckBox);
  	this.backupOnSaveJCheckBox.setSelected(this.personList.getBackupOnSave());
  	// Toggling backup changes whether the delete-old-backups options may be edited.
  	this.backupOnSaveJCheckBox.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        PropertiesDialog.this.updateEnabled();
      }
    });

  	/*
  	 * Backup options.
  	 */
  	this.deleteOldBackupFilesJCheckBox = new JCheckBox("Delete old backup files after");
  	this.deleteOldBackupFilesJCheckBox.setSelected(this.personList.getDeleteOldBackupFiles());
  	this.deleteOldBackupFilesJCheckBox.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        PropertiesDialog.this.updateEnabled();
      }
    });

  	this.deleteAfterDaysNumberFieldJComponent = new NumberFieldJComponent();
  	this.deleteAfterDaysNumberFieldJComponent.setNumber(this.personList.getDeleteAfterDays());
  	// Days before deletion are limited to 1 to 365.
  	this.deleteAfterDaysNumberFieldJComponent.setMinimum(1);
  	this.deleteAfterDaysNumberFieldJComponent.setMaximum(365);
  	this.deleteAfterDaysNumberFieldJComponent.setPreferredSize(new Dimension(50, this.deleteAfterDaysNumberFieldJComponent.getPreferredSize().height));
  	// Number-field actions only refresh the singular/plural wording; the values are read again in
  	// save().
  	this.deleteAfterDaysNumberFieldJComponent.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
      	PropertiesDialog.this.updateBackupLabels();
      }
    });

  	this.daysJLabel = new JLabel("day(s), but keep");
  	this.daysJLabel.setBorder(new EmptyBorder(0, 3, 0, 3));

  	this.keepNumberOfVersionsNumberFieldJComponent = new NumberFieldJComponent();
  	this.keepNumberOfVersionsNumberFieldJComponent.setNumber(this.personList.getKeepNumberOfVersions());
  	// At least one and at most 1000 versions can be kept.
  	this.keepNumberOfVersionsNumberFieldJComponent.setMinimum(1);
  	this.keepNumberOfVersionsNumberFieldJComponent.setMaximum(1000);
  	this.keepNumberOfVersionsNumberFieldJComponent.setPreferredSize(new Dimension(50, this.keepNumberOfVersionsNumberFieldJComponent.getPreferredSize().height));
  	this.keepNumberOfVersionsNumberFieldJComponent.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
      	PropertiesDialog.this.updateBackupLabels();
      }
    });

  	this.versionJLabel = new JLabel("version(s) for");
  	this.versionJLabel.setBorder(new EmptyBorder(0, 3, 0, 3));

  	this.keepVersionsForDaysNumberFieldJComponent = new NumberFieldJComponent();
  	this.keepVersionsForDaysNumberFieldJComponent.setNumber(this.personList.getKeepVersionsForDays());
  	this.keepVersionsForDaysNumberFieldJComponent.setMinimum(1);
  	this.keepVersionsForDaysNumberFieldJComponent.setMaximum(365);
  	this.keepVersionsForDaysNumberFieldJComponent.setPreferredSize(new Dimension(50, this.keepVersionsForDaysNumberFieldJComponent.getPreferredSize().height));
  	this.keepVersionsForDaysNumberFieldJComponent.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
      	PropertiesDialog.this.updateBackupLabels();
      }
    });

  	this.daysJLabel2 = new JLabel("day(s) after that");
  	this.daysJLabel2.setBorder(new EmptyBorder(0, 3, 0, 3));

  	// The checkbox and the six number fields and labels form one row, so they read as a single
  	// sentence.
  	this.labelFieldJComponent.addCheckBox(this.deleteOldBackupFilesJCheckBox,
  			new JComponent[] {this.deleteAfterDaysNumberFieldJComponent, this.daysJLabel, this.keepNumberOfVersionsNumberFieldJComponent, this.versionJLabel, this.keepVersionsForDaysNumberFieldJComponent, this.daysJLabel2}, 5);
  	
  	/*
  	 * Comment.
  	 */
		this.commentJTextArea = new MyJTextArea();
		this.labelFieldJComponent.addLabelField("Comment", this.commentJTextArea);
		this.commentJTextArea.setPreferredSize(new Dimension(75, 250));
		this.commentJTextArea.setText(this.personList.getComment());

		/*
		 * Changelog.
		 */
		this.changelogMyJList = new MyJList();
		this.labelFieldJComponent.addLabelField("Changelog", this.changelogMyJList);
		// Kept disabled so lines can't be selected; only the development-mode Modify button
		// enables it.
		this.changelogMyJList.setEnabled(false);
		this.changelogMyJList.setPreferredSize(new Dimension(75, 75));
		this.updateChangelog();
		
  	this.useChangelogLimitJCheckBox = new JCheckBox("Limit changelog to");
  	this.useChangelogLimitJCheckBox.setSelected(this.personList.getUseChangelogLimit());
  	this.useChangelogLimitJCheckBox.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        PropertiesDialog.this.updateEnabled();
      }
    });

  	this.changelogLimitNumberFieldJComponent = new NumberFieldJComponent();
  	this.changelogLimitNumberFieldJComponent.setNumber(this.personList.getChangelogLimit());
  	this.changelogLimitNumberFieldJComponent.setPreferredSize(new Dimension(75, this.changelogLimitNumberFieldJComponent.getPreferredSize().height));
  	// The limit is bounded by the MIN_CHANGELOG_LIMIT and MAX_CHANGELOG_LIMIT constants.
  	this.changelogLimitNumberFieldJComponent.setMinimum(FamilyTreeConstants.MIN_CHANGELOG_LIMIT);
  	this.changelogLimitNumberFieldJComponent.setMaximum(FamilyTreeConstants.MAX_CHANGELOG_LIMIT);
  	this.changelogLimitNumberFieldJComponent.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
      	PropertiesDialog.this.updateItemsJLabel();
      }
    });

  	// Runs here because all three backup number fields and their labels now exist; it replaces the
  	// initial "(s)" label texts.
  	this.updateBackupLabels();

  	this.itemsJLabel = new JLabel("item(s)");
  	this.itemsJLabel.setBorder(new EmptyBorder(0, 3, 0, 3));
  	// Must follow the creation of itemsJLabel, which it changes.
  	this.updateItemsJLabel();

  	this.labelFieldJComponent.addCheckBox(this.useChangelogLimitJCheckBox,
  			new JComponent[] {this.changelogLimitNumberFieldJComponent, this.itemsJLabel}, 1);

		/*
		 * Edit time.
		 */
		this.updateEditTime();
		
		// This component becomes the dialog's center, and updateEditTime has already added the
		// edit time row to it.
		return this.labelFieldJComponent;
  }

  // ================================================================================================================
  
  /**
   * Updates the changelog.
   */
  private void updateChangelog()
  {
    List<String> changelog = this.personList.getChangelog();
    // The list view is cleared and refilled each time, so repeated calls don't duplicate lines; a
    // null changelog leaves it empty.
    this.changelogMyJList.removeAll();
    if (changelog != null)
    	this.changelogMyJList.addAll(this.personList.getChangelog());
    
    // Queued with invokeLater so the scroll runs after the just-added items have been processed,
    // leaving the newest, last lines in view.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
      	PropertiesDialog.this.changelogMyJList.scrollToTheBottom();
      }
    });
  }

  // ================================================================================================================

  /**
   * Updates the edit time.
   */
  private void updateEditTime()
  {
  	// A null display string adds no row; the label is created and added on the first non-null
  	// value and reused later, so calls from save() do not add a second row.
  	String editTimeDisplayString = this.personList.getEditTimeDisplayString();
		if (editTimeDisplayString != null)
		{
			if (this.editTimeJLabel == null)
			{
				this.editTimeJLabel = new JLabel();
				this.labelFieldJComponent.addLabelField("Edit time", this.editTimeJLabel);
			}

  		this.editTimeJLabel.setText(editTimeDisplayString);
		}
  }

  // ================================================================================================================

  /**
   * Updates the enabled state of the components. 
   */
  private void updateEnabled()
	{
		// A changelog counts only when it is non-null and holds at least one line; the copy, save,
		// reset and modify buttons follow it.
		boolean hasChangelog = this.personList.getChangelog() != null && this.personList.getChangelog().size() > 0;
  	this.copyJButton.setEnabled(hasChangelog);
  	this.saveAsJButton.setEnabled(hasChangelog);
  	this.resetJButton.setEnabled(hasChangelog);
  	if (this.modifyJButton != null)
  		this.modifyJButton.setEnabled(hasChangelog);
  	
  	// The delete options stay editable with backup off when the person list reports that backup
  	// files might exist, and the number fields also need the delete checkbox to be selected.
  	boolean backupEnabled = this.backupOnSaveJCheckBox.isSelected() || this.personList.backupFilesMightExist();
  	this.deleteOldBackupFilesJCheckBox.setEnabled(backupEnabled);
  	boolean backupEnabled2 = backupEnabled && this.deleteOldBackupFilesJCheckBox.isSelected();
  	this.deleteAfterDaysNumberFieldJComponent.setEnabled(backupEnabled2);
  	this.daysJLabel.setEnabled(backupEnabled2);
  	this.keepNumberOfVersionsNumberFieldJComponent.setEnabled(backupEnabled2);
   	this.versionJLabel.setEnabled(backupEnabled2);
  	this.keepVersionsForDaysNumberFieldJComponent.setEnabled(backupEnabled2);
   	this.daysJLabel2.setEnabled(backupEnabled2);
   	
   	// The limit field and its label follow only their own checkbox.
   	this.changelogLimitNumberFieldJComponent.setEnabled(this.useChangelogLimitJCheckBox.isSelected());
   	this.itemsJLabel.setEnabled(this.useChangelogLimitJCheckBox.isSelected());
	}

  // ================================================================================================================

  /**
   * Updates the label next to the "limit changelog" number field.
   */
  private void updateItemsJLabel()
	{
  	// Only exactly 1 gives the singular, so 2 shows "items"; the text is set on creation and on
  	// each action of the limit field.
  	if (this.changelogLimitNumberFieldJComponent.getNumber() == 1)
  		this.itemsJLabel.setText("item");
  	else
  		this.itemsJLabel.setText("items");
	}

  // ================================================================================================================

  /**
   * Updates the labels next to the backup fields.
   */
  private void updateBackupLabels()
	{
  	// Each of the three labels is singular only for the value 1, e.g. 7 days, 1 version, 30 days
  	// reads "days, but keep", "version for", "days after that".
  	if (this.deleteAfterDaysNumberFieldJComponent.getNumber() == 1)
  		this.daysJLabel.setText("day, but keep");
  	else
  		this.daysJLabel.setText("days, but keep");

  	if (this.keepNumberOfVersionsNumberFieldJComponent.getNumber() == 1)
  		this.versionJLabel.setText("version for");
  	else
  		this.versionJLabel.setText("versions for");

  	if (this.keepVersionsForDaysNumberFieldJComponent.getNumber() == 1)
  		this.daysJLabel2.setText("day after that");
  	else
  		this.daysJLabel2.setText("days after that");
	}

  // ================================================================================================================

  /**
   * Retrieves the link under the current caret. 
   *
   * @return the link under the current caret, or null if none.
   */
	private String getCurrentLink()
	{
		// Each protocol in VALID_LINK_PROTOCOLS is tried in order, and the first one whose link
		// reaches the caret is returned.
		int caretPosition = this.commentJTextArea.getCaretPosition();
		String text = this.commentJTextArea.getText();
		
		for (int i = 0; i < FamilyTreeConstants.VALID_LINK_PROTOCOLS.length; i++)
		{
			// lastIndexOf with the caret as start finds the nearest occurrence that begins at or
			// before the caret.
			int index = text.lastIndexOf(FamilyTreeConstants.VALID_LINK_PROTOCOLS[i], caretPosition);
			if (index == -1)
				continue;

			String url = text.substring(index);
			// The link ends at the first character outside the class; inside the brackets ")-?" is
			// a range, so digits and characters such as ",", ";", "<" and ">" also count as part
			// of the link.
			int endIndex = StringUtil.indexOfFirstRegExpMatch(url, "[^a-zA-Z/:_%#.()-?=&@]");
			// With no ending character found the link runs to the end of the text.
			if (endIndex == -1)
				endIndex = url.length();
			
			// Accepts a caret anywhere in the link or just after it: a link starting at 4 and 7
			// characters long matches carets 4 to 11, while caret 12 gets null from this protocol.
			if (index + endIndex >= caretPosition)
				return url.substring(0, endIndex);
		}
		
		// Null when no protocol occurs before the caret or no link reaches it, which keeps the
		// Open link button disabled.
		return null;
	}

  // ================================================================================================================

	/**
   * Saves the properties.
   */
  @Override
  protected void save()
  {
  	// All field values are written back here; until then, edits in the fields leave the person
  	// list unchanged.
  	this.personList.setTitle(this.titleMyJTextField.getText());
  	this.personList.setBasePerson(this.basePersonComboBox.getSelected());
  	
  	this.personList.setBackupOnSave(this.backupOnSaveJCheckBox.isSelected());
  	this.personList.setDeleteOldBackupFiles(this.deleteOldBackupFilesJCheckBox.isSelected());
  	// The number fields' values are cast to int for the person list setters.
  	this.personList.setDeleteAfterDays((int) this.deleteAfterDaysNumberFieldJComponent.getNumber());
  	this.personList.setKeepNumberOfVersions((int) this.keepNumberOfVersionsNumberFieldJComponent.getNumber());
  	this.personList.setKeepVersionsForDays((int) this.keepVersionsForDaysNumberFieldJComponent.getNumber());
  	
    this.personList.setComment(this.commentJTextArea.getText());
    this.personList.setUseChangelogLimit(this.useChangelogLimitJCheckBox.isSelected());
    this.personList.setChangelogLimit((int) this.changelogLimitNumberFieldJComponent.getNumber());

    // The changelog view, edit time row and enabled states are refreshed from the person list
    // after it is updated.
    this.updateChangelog();
  	this.updateEditTime();
  	this.updateEnabled();
  }

  // ================================================================================================================

}
