/*
 * Collects export settings in a Swing dialog and hands the chosen export to FamilyTreeController.
 * The constructor records whether persons are selected, builds the components, and shows the
 * dialog. createCenterComponent fills every control from FamilyTreeSettings. The type combo and
 * several check boxes call updateEnabled to grey out options that do not apply, and a type change
 * also calls updateFileName. validateDialogData checks the expanded target file; save then
 * dispatches on the type index to the controller and writes the options back to
 * FamilyTreeSettings.
 */
package familytree.export;

import arcommon.FileUtil;
import arcommon.ui.component.FileNameJComponent;
import arcommon.ui.component.LabelFieldJComponent;
import arcommon.ui.component.MyJComboBox;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.window.AbstractOKCancelSettingsJDialog;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.gui.FamilyTreeController;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ExportOptionsJDialog extends AbstractOKCancelSettingsJDialog {

	/**
	 * These indices must match the order in which createCenterComponent adds the combo items
	 * (HTML, Image, Family tree, Text, Old format family tree). Both switch statements and the
	 * stored export type index depend on that order.
	 */
	private static final int EXPORT_TYPE_HTML = 0;
	private static final int EXPORT_TYPE_IMAGE = 1;
	private static final int EXPORT_TYPE_FAMILY_TREE = 2;
	private static final int EXPORT_TYPE_TEXT = 3;
	private static final int EXPORT_TYPE_OLD_FORMAT_FAMILY_TREE = 4;

	private FamilyTreeController familyTreeController;
	/**
	 * Captured once, at construction. When false, the "Selected only" box is unchecked and
	 * disabled, and getSelectedOnly returns false whatever the box shows.
	 */
	private boolean personsSelected;

	private MyJComboBox exportTypeMyJComboBox;
	private FileNameJComponent fileNameFileNameJComponent;
	private JCheckBox selectedOnlyJCheckBox;
	private JCheckBox onePersonPerFileJCheckBox;
	private JCheckBox overviewImageJCheckBox;
	private JCheckBox withPersonImagesJCheckBox;
	private JCheckBox includeImagesInHtmlJCheckBox;
	private JCheckBox includeJavaScriptInHtmlJCheckBox;
	private JCheckBox createStatisticsJCheckBox;
	private JCheckBox statisticsInOwnFileJCheckBox;
	private JCheckBox oneStatisticPerFileJCheckBox;
	private JCheckBox createChangelogJCheckBox;
	private JCheckBox changelogInOwnFileJCheckBox;
	private JCheckBox openAfterExportJCheckBox;

	private static final long serialVersionUID = -5944473640714911676L;


	public ExportOptionsJDialog(FamilyTreeController familyTreeController) {
		super("Export options");
		this.familyTreeController = familyTreeController;
		// Assigned before createComponents because createCenterComponent reads personsSelected to
		// set up the "Selected only" box.
		this.personsSelected = this.familyTreeController.isPersonsSelected();

		createComponents();

		setVisible(true);
	}

	@Override
	protected Component createCenterComponent() {
		LabelFieldJComponent centerJPanel = new LabelFieldJComponent();

		exportTypeMyJComboBox = new MyJComboBox();
		centerJPanel.addLabelField("Export type", exportTypeMyJComboBox);
		exportTypeMyJComboBox.addItem("HTML");
		exportTypeMyJComboBox.addItem("Image");
		exportTypeMyJComboBox.addItem("Family tree");
		exportTypeMyJComboBox.addItem("Text");
		exportTypeMyJComboBox.addItem("Old format family tree");
		// A type change both re-evaluates which options are enabled and swaps in that type's
		// remembered file name and default pattern.
		exportTypeMyJComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateEnabled();
				updateFileName();
			}
		});
		exportTypeMyJComboBox.setSelectedIndex(FamilyTreeSettings.load().getExportTypeIndex());

		fileNameFileNameJComponent = new FileNameJComponent("", false);
		centerJPanel.addLabelField("File name", fileNameFileNameJComponent);
		// The placeholders named in these labels are expanded through modifyFileName. The
		// expansion happens before validation and export, not in the text field.
		centerJPanel.addLabelField(null, new JLabel("(%BP% will be replaced by the name of the base person)"));
		centerJPanel.addLabelField(null, new JLabel("(%F% will be replaced by the file name)"));
		centerJPanel.addLabelField(null, new JLabel("(%S% will be replaced by number of selected person)"));

		selectedOnlyJCheckBox = new JCheckBox("Selected only");
		centerJPanel.addCheckBox(selectedOnlyJCheckBox);
		// The stored preference is restored only when there is a selection to restrict to.
		// Otherwise the box is forced off.
		if (personsSelected) {
			selectedOnlyJCheckBox.setSelected(FamilyTreeSettings.load().getExportSelectedOnly());
		} else {
			selectedOnlyJCheckBox.setSelected(false);
		}
		selectedOnlyJCheckBox.setEnabled(personsSelected);
		selectedOnlyJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});

		onePersonPerFileJCheckBox = new JCheckBox("One person per file");
		centerJPanel.addCheckBox(onePersonPerFileJCheckBox);
		onePersonPerFileJCheckBox.setSelected(FamilyTreeSettings.load().getExportOnePersonPerFile());

		overviewImageJCheckBox = new JCheckBox("With overview image");
		centerJPanel.addCheckBox(overviewImageJCheckBox);
		overviewImageJCheckBox.setSelected(FamilyTreeSettings.load().getExportOverviewImage());
		overviewImageJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});

		withPersonImagesJCheckBox = new JCheckBox("With person images");
		centerJPanel.addCheckBox(withPersonImagesJCheckBox);
		withPersonImagesJCheckBox.setSelected(FamilyTreeSettings.load().getExportWithPersonImages());
		withPersonImagesJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});

		includeImagesInHtmlJCheckBox = new JCheckBox("Include images in html");
		centerJPanel.addCheckBox(includeImagesInHtmlJCheckBox);
		includeImagesInHtmlJCheckBox.setSelected(FamilyTreeSettings.load().getExportIncludeImagesInHtml());

		includeJavaScriptInHtmlJCheckBox = new JCheckBox("Include JavaScript in html");
		centerJPanel.addCheckBox(includeJavaScriptInHtmlJCheckBox);
		includeJavaScriptInHtmlJCheckBox.setSelected(FamilyTreeSettings.load().getExportIncludeJavaScriptInHtml());

		createStatisticsJCheckBox = new JCheckBox("Create statistics");
		centerJPanel.addCheckBox(createStatisticsJCheckBox);
		createStatisticsJCheckBox.setSelected(FamilyTreeSettings.load().getExportStatistics());
		createStatisticsJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});

		statisticsInOwnFileJCheckBox = new JCheckBox("Statistics in own file");
		centerJPanel.addCheckBox(statisticsInOwnFileJCheckBox);
		statisticsInOwnFileJCheckBox.setSelected(FamilyTreeSettings.load().getExportStatisticsInOwnFile());
		statisticsInOwnFileJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});

		oneStatisticPerFileJCheckBox = new JCheckBox("One statistic per file");
		centerJPanel.addCheckBox(oneStatisticPerFileJCheckBox);
		oneStatisticPerFileJCheckBox.setSelected(FamilyTreeSettings.load().getExportOneStatisticPerFile());

		createChangelogJCheckBox = new JCheckBox("Create changelog");
		centerJPanel.addCheckBox(createChangelogJCheckBox);
		// When the tree has no changelog, both changelog boxes start unchecked, whatever the
		// stored setting says.
		createChangelogJCheckBox.setSelected(familyTreeController.hasChangelog() && FamilyTreeSettings.load().getExportCreateChangelog());
		createChangelogJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});

		changelogInOwnFileJCheckBox = new JCheckBox("Changelog in own file");
		centerJPanel.addCheckBox(changelogInOwnFileJCheckBox);
		changelogInOwnFileJCheckBox.setSelected(familyTreeController.hasChangelog() && FamilyTreeSettings.load().getExportChangelogInOwnFile());
		changelogInOwnFileJCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});

		openAfterExportJCheckBox = new JCheckBox("Open after export");
		centerJPanel.addCheckBox(openAfterExportJCheckBox);
		openAfterExportJCheckBox.setSelected(FamilyTreeSettings.load().getExportOpenAfterExport());

		// Runs once after every check box exists, so that the initial enabled states and the file
		// name match the restored export type.
		updateEnabled();
		updateFileName();

		return centerJPanel;
	}

	/**
	 * All option boxes apply only to HTML, so each one is disabled for the other types. Some boxes
	 * also depend on others, and a box counts as checked when getSelectedObjects() is non-null.
	 * Disabling a box does not uncheck it, so save reapplies the same dependencies when it builds
	 * HtmlExporterOptions.
	 */
	private void updateEnabled() {
		boolean isHtml = exportTypeMyJComboBox.getSelectedIndex() == EXPORT_TYPE_HTML;
		onePersonPerFileJCheckBox.setEnabled(isHtml);
		overviewImageJCheckBox.setEnabled(isHtml);
		withPersonImagesJCheckBox.setEnabled(isHtml);
		// "Include images in html" needs at least one image source. With both "With person images"
		// and "With overview image" unchecked, it is greyed out even for HTML.
		includeImagesInHtmlJCheckBox.setEnabled(isHtml && (withPersonImagesJCheckBox.getSelectedObjects() != null || overviewImageJCheckBox.getSelectedObjects() != null));
		includeJavaScriptInHtmlJCheckBox.setEnabled(isHtml);
		createStatisticsJCheckBox.setEnabled(isHtml);
		// "One statistic per file" needs both "Create statistics" and "Statistics in own file" to
		// be checked.
		statisticsInOwnFileJCheckBox.setEnabled(isHtml && createStatisticsJCheckBox.getSelectedObjects() != null);
		oneStatisticPerFileJCheckBox.setEnabled(isHtml && createStatisticsJCheckBox.getSelectedObjects() != null && statisticsInOwnFileJCheckBox.getSelectedObjects() != null);
		boolean selectedOnly = getSelectedOnly();
		// Changelog options are unavailable when exporting only the selected persons. Creating a
		// changelog also requires that the tree has one.
		createChangelogJCheckBox.setEnabled(isHtml && familyTreeController.hasChangelog() && !selectedOnly);
		changelogInOwnFileJCheckBox.setEnabled(isHtml && createChangelogJCheckBox.getSelectedObjects() != null && !selectedOnly);
		openAfterExportJCheckBox.setEnabled(isHtml);
	}

	/**
	 * Overwrites the file name field with the last name stored for the selected type, so text
	 * typed before switching type is discarded. It also sets the default pattern. An index outside
	 * 0 to 4 throws a RuntimeException.
	 */
	private void updateFileName() {
		int selectedIndex = exportTypeMyJComboBox.getSelectedIndex();
		switch (selectedIndex) {
			case EXPORT_TYPE_HTML:
				fileNameFileNameJComponent.setFileName(FamilyTreeSettings.load().getExportHtmlFileName());
				fileNameFileNameJComponent.setDefaultFileNamePattern(FamilyTreeConstants.EXPORT_HTML_FILE_NAME_PATTERN);
				break;
			case EXPORT_TYPE_IMAGE:
				fileNameFileNameJComponent.setFileName(FamilyTreeSettings.load().getExportImageFileName());
				fileNameFileNameJComponent.setDefaultFileNamePattern(FamilyTreeConstants.EXPORT_IMAGE_FILE_NAME_PATTERN);
				break;
			case EXPORT_TYPE_FAMILY_TREE:
				fileNameFileNameJComponent.setFileName(FamilyTreeSettings.load().getExportFileName());
				fileNameFileNameJComponent.setDefaultFileNamePattern(FamilyTreeConstants.FAMILY_TREE_FILE_NAME_PATTERN);
				break;
			case EXPORT_TYPE_TEXT:
				fileNameFileNameJComponent.setFileName(FamilyTreeSettings.load().getExportTextFileName());
				fileNameFileNameJComponent.setDefaultFileNamePattern(FamilyTreeConstants.EXPORT_TEXT_FILE_NAME_PATTERN);
				break;
			case EXPORT_TYPE_OLD_FORMAT_FAMILY_TREE:
				fileNameFileNameJComponent.setFileName(FamilyTreeSettings.load().getExportOldFormatFileName());
				fileNameFileNameJComponent.setDefaultFileNamePattern(FamilyTreeConstants.OLD_FORMAT_FAMILY_TREE_FILE_NAME_PATTERN);
				break;
			default:
				throw new RuntimeException("Unknown selectedIndex " + selectedIndex);
		}
	}

	/**
	 * Returns true only when persons were selected at construction and the box is checked.
	 */
	private boolean getSelectedOnly() {
		boolean selectedOnly = false;
		if (personsSelected) {
			selectedOnly = selectedOnlyJCheckBox.getSelectedObjects() != null;
		}
		return selectedOnly;
	}

	/**
	 * Expands the placeholders through the controller, passing true and the current selected-only
	 * state. The expanded name is what gets checked and exported, while the raw text is what save
	 * stores.
	 */
	private String modifyFileName(String fileName) {
		boolean selectedOnly = getSelectedOnly();
		return familyTreeController.modifyFileName(fileName, true, selectedOnly);
	}

	/**
	 * Returns false and keeps the dialog data unaccepted in three cases. The first is a null or
	 * empty name, after focusing the field and showing an error. The second is when
	 * FileUtil.checkForExistsAndWarm returns false for the expanded name. The third is when the
	 * expanded file is not writable.
	 */
	@Override
	protected boolean validateDialogData() {
		String fileName = fileNameFileNameJComponent.getFileName();
		if (fileName == null || fileName.length() == 0) {
			fileNameFileNameJComponent.requestFocusInWindow();
			GUIUtil.showErrorMessage("Enter a file name to export");
			return false;
		} else {
			String modifyFileName = modifyFileName(fileName);

			if (!FileUtil.checkForExistsAndWarm(modifyFileName)) {
				return false;
			}
			if (!FileUtil.getWritable(modifyFileName)) {
				GUIUtil.showErrorMessage("File \"" + modifyFileName + "\" is not writable");
				return false;
			}
			return true;
		}
	}

	/**
	 * Runs the export for the selected type using the expanded file name, then persists the raw
	 * file name for that type and all option states.
	 */
	@Override
	protected void save() {
		String fileName = fileNameFileNameJComponent.getFileName();
		String modifyFileName = modifyFileName(fileName);
		boolean selectedOnly = getSelectedOnly();
		int selectedIndex = exportTypeMyJComboBox.getSelectedIndex();
		switch (selectedIndex) {
			case EXPORT_TYPE_HTML:
				HtmlExporter.HtmlExporterOptions options = new HtmlExporter.HtmlExporterOptions();
				options.exportToFileName = modifyFileName;
				options.onePersonPerFile = onePersonPerFileJCheckBox.getSelectedObjects() != null;
				options.overviewImage = overviewImageJCheckBox.getSelectedObjects() != null;
				options.withPersonImages = withPersonImagesJCheckBox.getSelectedObjects() != null;
				// A checked but disabled box must not take effect, so this flag is true only when
				// person images or the overview image are also requested. This mirrors the rule in
				// updateEnabled.
				options.includeImagesInHtml = includeImagesInHtmlJCheckBox.getSelectedObjects() != null
						&& (options.withPersonImages || options.overviewImage);
				options.includeJavaScriptInHtml = includeJavaScriptInHtmlJCheckBox.getSelectedObjects() != null;
				options.createStatistics = createStatisticsJCheckBox.getSelectedObjects() != null;
				// The statistics sub-options are ANDed with their parent boxes for the same
				// reason. For example, "Statistics in own file" left checked while "Create
				// statistics" is off yields false.
				options.statisticsInOwnFile = createStatisticsJCheckBox.getSelectedObjects() != null && statisticsInOwnFileJCheckBox.getSelectedObjects() != null;
				options.oneStatisticPerFile = createStatisticsJCheckBox.getSelectedObjects() != null && oneStatisticPerFileJCheckBox.getSelectedObjects() != null
						&& statisticsInOwnFileJCheckBox.getSelectedObjects() != null;
				// Recomputed from hasChangelog and selectedOnly rather than trusting the box, so a
				// stale checked state has no effect. changelogInOwnFile then inherits this result.
				options.createChangelog = createChangelogJCheckBox.getSelectedObjects() != null && familyTreeController.hasChangelog() && !selectedOnly;
				options.changelogInOwnFile = options.createChangelog && changelogInOwnFileJCheckBox.getSelectedObjects() != null;
				options.openAfterExport = openAfterExportJCheckBox.getSelectedObjects() != null;

				familyTreeController.exportToHtml(selectedOnly, options);

				// Stores the unexpanded name, such as one containing %BP%, so the placeholders are
				// expanded afresh on the next export.
				FamilyTreeSettings.load().setExportHtmlFileName(fileName);
				break;
			case EXPORT_TYPE_IMAGE:
				familyTreeController.exportToImage(selectedOnly, modifyFileName);
				FamilyTreeSettings.load().setExportImageFileName(fileName);
				break;
			case EXPORT_TYPE_FAMILY_TREE:
				familyTreeController.exportFamilyTree(selectedOnly, modifyFileName);
				FamilyTreeSettings.load().setExportFileName(fileName);
				break;
			case EXPORT_TYPE_TEXT:
				familyTreeController.exportToText(selectedOnly, modifyFileName);
				FamilyTreeSettings.load().setExportTextFileName(fileName);
				break;
			case EXPORT_TYPE_OLD_FORMAT_FAMILY_TREE:
				familyTreeController.exportToOldFormat(selectedOnly, modifyFileName);
				FamilyTreeSettings.load().setExportOldFormatFileName(fileName);
				break;
			default:
				throw new RuntimeException("Unknown selectedIndex " + selectedIndex);
		}

		// The raw check box states are saved regardless of export type or enabled state, so HTML
		// preferences survive an export of another type.
		FamilyTreeSettings.load().setExportTypeIndex(exportTypeMyJComboBox.getSelectedIndex());
		// Skipped without a selection, because the box was forced off and saving it would erase
		// the stored preference.
		if (personsSelected) {
			FamilyTreeSettings.load().setExportSelectedOnly(selectedOnlyJCheckBox.getSelectedObjects() != null);
		}
		FamilyTreeSettings.load().setExportOnePersonPerFile(onePersonPerFileJCheckBox.getSelectedObjects() != null);
		FamilyTreeSettings.load().setExportOverviewImage(overviewImageJCheckBox.getSelectedObjects() != null);
		FamilyTreeSettings.load().setExportWithPersonImages(withPersonImagesJCheckBox.getSelectedObjects() != null);
		FamilyTreeSettings.load().setExportIncludeImagesInHtml(includeImagesInHtmlJCheckBox.getSelectedObjects() != null);
		FamilyTreeSettings.load().setExportIncludeJavaScriptInHtml(includeJavaScriptInHtmlJCheckBox.getSelectedObjects() != null);
		FamilyTreeSettings.load().setExportStatistics(createStatisticsJCheckBox.getSelectedObjects() != null);
		FamilyTreeSettings.load().setExportStatisticsInOwnFile(statisticsInOwnFileJCheckBox.getSelectedObjects() != null);
		FamilyTreeSettings.load().setExportOneStatisticPerFile(oneStatisticPerFileJCheckBox.getSelectedObjects() != null);
		// Skipped without a changelog for the same reason: the boxes were forced unchecked at
		// setup.
		if (familyTreeController.hasChangelog()) {
			FamilyTreeSettings.load().setExportCreateChangelog(createChangelogJCheckBox.getSelectedObjects() != null);
			FamilyTreeSettings.load().setExportChangelogInOwnFile(changelogInOwnFileJCheckBox.getSelectedObjects() != null);
		}
		FamilyTreeSettings.load().setExportOpenAfterExport(openAfterExportJCheckBox.getSelectedObjects() != null);
	}

}
