/*
 * Debug and test tooling that works through the controller it is given. It can step through the
 * tree files in a directory, cycle through every combination of layout settings, and shrink a tree
 * to the persons behind its layout errors. It can also compare and save layouts, fix up data and
 * create link templates. beforeFamilyTreeLayoutDone records the error count of a finished layout.
 * afterFamilyTreeLayoutDone and familyTreeLayoutFailed then read the active mode flags and start
 * the next file, setting or removal, which asks for another layout, so each mode advances one
 * layout at a time. stop() is the shared exit: it clears every mode flag and restores the
 * auto-check settings saved when a mode began.
 */
package familytree.gui;

import arcommon.ClipboardUtil;
import arcommon.DateUtil;
import arcommon.FileUtil;
import arcommon.MyTimer;
import arcommon.ReflectionUtil;
import arcommon.StringUtil;
import arcommon.Util;
import arcommon.exception.ExceptionUtil;
import arcommon.net.NetUtil;
import arcommon.persistens.SerializableUtil;
import arcommon.ui.component.MyJTextArea;
import arcommon.ui.other.GUIUtil;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.data.Link;
import familytree.data.LinkList;
import familytree.data.Marriage;
import familytree.data.Message;
import familytree.data.ParentsAndSpousesSortEnum;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.data.PersonPresentation;
import familytree.data.PersonPresentationList;
import familytree.data.PersonRelationPresentation;
import familytree.data.debug.RandomPersonGenerator;
import familytree.export.HtmlExporter;
import familytree.gui.detail.LinkCreateUpdateDialog;
import familytree.layout.FamilyTreeLayoutManager;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Debug helper for FamilyTreeController.
 */
public class FamilyTreeControllerDebug {
	/**
	 * Every action in this class reads or changes state through this controller: its person list,
	 * settings, messages, panels and menu bar.
	 */
	private FamilyTreeController familyTreeController;

	/**
	 * Bare file name used by toggleFiles, test and checkFamilyTreesDataFileSettings to recognise
	 * the personal tree file by suffix.
	 */
	public static final String MY_FAMILY_TREE_FILE_NAME_PART_ONLY = "My family tree.xml";
	/**
	 * Relative to the working directory, so the same directory is also the fallback for saveError
	 * and the one scanned by checkFamilyTreesDataFileSettings.
	 */
	public static final String FULL_MY_FAMILY_TREE_FILE_NAME_CURRENT_OS = "Family Trees" + File.separator + MY_FAMILY_TREE_FILE_NAME_PART_ONLY;

	public FamilyTreeControllerDebug(FamilyTreeController familyTreeController) {
		this.familyTreeController = familyTreeController;
	}

//======================================================================================================================
private List<Message> debugRelationMessages = new ArrayList<Message>();
	/**
	 * Kept so the next openFile call can hide the previous "Loading file" message instead of
	 * stacking them.
	 */
	private Message openFileMessage;

	/**
	 * Checks test data in which each person's first name is expected to equal the family relation
	 * computed by updateRelation; each mismatch becomes an ERROR message tied to that person.
	 * Messages from the previous run are hidden first, so repeated runs show only current results.
	 */
	public void debugRelation() {
		// Pending detail edits are stored and the file saved before relations are recalculated, so
		// the check sees the latest edits.
		familyTreeController.savePersonDetailsIfChanged();
		familyTreeController.save();
		familyTreeController.updateRelation();
		for (Message message : debugRelationMessages) {
			message.hide();
		}
		debugRelationMessages.clear();
		boolean ok = true;
		for (Person person : familyTreeController.getPersonList()) {
			// A null name or relation counts as a mismatch, even when both are null.
			if (person.getFirstName() != null && person.getFamilyRelation() != null && person.getFirstName().equals(person.getFamilyRelation())) {
				//ok
			} else {
				// The ok flag doubles as a guard, so the header line is printed once, before the
				// first mismatch only.
				if (ok) {
					ok = false;
					System.out.println("debugRelation():");
				}
				String text = "debugRelation(): Error: \"" + person.getFirstName() + "\" != \"" + person.getFamilyRelation() + "\"";
				System.out.println("  " + text);
				Message message = new Message(text, person, Message.MessageType.ERROR);
				familyTreeController.addMessage(message);
				debugRelationMessages.add(message);
			}
		}
		// With no mismatches, a single INFO message is shown; it is also tracked so the next run
		// hides it.
		if (ok) {
			String text = "debugRelation(): No errors found";
			System.out.println(text);
			Message message = new Message(text, null, Message.MessageType.INFO);
			familyTreeController.addMessage(message);
			debugRelationMessages.add(message);
		}
	}

	/**
	 * Switches between the default relation file and the personal tree file; declining the save
	 * prompt cancels the switch.
	 */
	public void toggleFiles() {
		if (!familyTreeController.askForFileToBeSavedIfChanged()) {
			return;
		}
		String fileNameA = FamilyTreeConstants.DEFAULT_FULL_RELATION_FILE_NAME_CURRENT_OS;
		String fileNameB = FULL_MY_FAMILY_TREE_FILE_NAME_CURRENT_OS;
		// Loads file B only when file A is the one open; any other state, including no file name,
		// loads file A.
		if (familyTreeController.isFileNameSet() && FamilyTreeSettings.load().getFileName().equals(fileNameA)) {
			familyTreeController.load(fileNameB);
		} else {
			// Automatic gender updating is turned off before loading file A and is not restored
			// when switching back.
			FamilyTreeSettings.load().setAutoUpdateGender(false);
			familyTreeController.load(fileNameA);
		}
	}

	/**
	 * Absolute index 0, so this always opens the first file the directory listing returns.
	 */
	public void firstFile() {
		openFile(0, false);
	}

	public void previousFile() {
		openFile(-1, true);
	}

	public void nextFile() {
		openFile(1, true);
	}

	/**
	 * nearFileIndex is an offset from the current file when relative is true, else an absolute
	 * index. Out-of-range results wrap around: with 5 files and the current one at index 4,
	 * nextFile computes 5, reports the last file, calls stop() and opens index 0; previousFile
	 * from index 0 computes -1 and opens index 4.
	 */
	private void openFile(int nearFileIndex, boolean relative) {
		if (!familyTreeController.askForFileToBeSavedIfChanged()) {
			return;
		}
		// The open file is read from the saved settings rather than the controller, and its
		// directory defines the set of files to step through.
		String currentFile = FamilyTreeSettings.load().getFileName();
		if (currentFile == null) {
			GUIUtil.showErrorMessage("No file");
			stop();
			return;
		}
		List<String> files = FileUtil.findAllFilesInDirectory(FileUtil.calculatePath(currentFile), false);
		// With one file there is nothing to step to, so any running mode is stopped.
		if (files.size() == 1) {
			GUIUtil.showErrorMessage("Only one file in directory");
			stop();
			return;
		}

		int index;
		int fileIndex = files.indexOf(currentFile);
		// When the current file is not in the listing, the offset is meaningless, so the first
		// file is opened and any running mode ends.
		if (fileIndex == -1) {
			GUIUtil.showErrorMessage("File was not found in directory");
			index = 0;
			stop();
		} else {
			if (relative) {
				index = fileIndex + nearFileIndex;
			} else {
				index = nearFileIndex;
			}
		}
		// Reaching the end of the directory ends a logAllSettingErrors run, which is why its end
		// line is logged here before stop() clears the flag.
		if (index >= files.size()) {
			GUIUtil.showInformation("Last file in directory");
			if (logAllSettingErrors) {
				logSettingLine("End of logAllSettingErrors() " + new Date());
			}
			stop();
			index = 0;
		}
		// Stepping back past the start wraps to the last file without calling stop().
		if (index < 0) {
			GUIUtil.showInformation("First file in directory");
			index = files.size() - 1;
		}
		currentFile = files.get(index);
		System.out.println("Loading file " + currentFile);
		// The shown index is 0-based while the total is a count, so the last of 5 files reads "4 /
		// 5".
		String message = "Loading file " + index + " / " + files.size() + " \"" + currentFile + "\"";
		if (openFileMessage != null) {
			openFileMessage.hide();
		}
		openFileMessage = new Message(message, null, Message.MessageType.INFO);
		familyTreeController.addMessage(openFileMessage);
		// Per-file error count and timer restart here; nextSetting uses them to give up on a file
		// after too many errors or too long.
		if (logAllSettingErrors) {
			logSettingLine("File loaded: " + currentFile);
			thisFileSettingsStart = System.nanoTime();
			thisFileSettingsErrorCount = 0;
		}
		familyTreeController.load(currentFile);
	}

	/**
	 * Keeps the menu checkbox and the stored setting in step; changing only one would leave the
	 * menu showing the wrong state.
	 */
	private void setAutoCheckLayout(boolean value) {
		familyTreeController.familyTreeMenuBar.getAutoCheckLayoutJCheckBoxMenuItem().setSelected(value);
		FamilyTreeSettings.load().setAutoCheckLayout(value);
	}

	private void setAutoValidateData(boolean value) {
		familyTreeController.familyTreeMenuBar.getValidateDataJCheckBoxMenuItem().setSelected(value);
		FamilyTreeSettings.load().setAutoValidateData(value);
	}

	/**
	 * Values from before a check mode began; stop() writes them back.
	 */
	private boolean lastAutoCheckLayout;
	private boolean lastAutoValidateData;

	/**
	 * Must run before a mode's first step: layout checking must be on for
	 * beforeFamilyTreeLayoutDone to count errors, and data validation is switched off while files
	 * and settings are cycled.
	 */
	private void startErrorCheck() {
		lastAutoCheckLayout = FamilyTreeSettings.load().getAutoCheckLayout();
		setAutoCheckLayout(true);
		lastAutoValidateData = FamilyTreeSettings.load().getAutoValidateData();
		setAutoValidateData(false);
	}

	/**
	 * Settings are restored only when a mode was active, so calling stop() while idle does not
	 * overwrite the user's current choices with stale saved values. lastLayoutErrorsCount and the
	 * minimize counters are left as they are.
	 */
	private void stop() {
		if (openNextFile || doIdCheck || doSettingCheck || minimizeLayoutErrors || logAllSettingErrors) {
			System.out.println("Stop");
			familyTreeController.addMessage("Stop", Message.MessageType.INFO);
			setAutoCheckLayout(lastAutoCheckLayout);
			setAutoValidateData(lastAutoValidateData);
		}
		openNextFile = false;
		doIdCheck = false;
		doSettingCheck = false;
		logAllSettingErrors = false;
		lastIdPersonPresentationList = null;
		minimizeLayoutErrors = false;
	}

	//================================================================================================================
	// openNextErrorFile
	private boolean openNextFile = false;

	/**
	 * Starts a run that loads file after file until one produces layout errors;
	 * beforeFamilyTreeLayoutDone calls stop() on errors, so the run halts with that file loaded.
	 */
	public void toggleOpenNextErrorFile() {
		if (!openNextFile) {
			startErrorCheck();
			nextErrorFile();
		} else {
			stop();
		}
	}

	/**
	 * The flag is set before loading, so the layout that follows the load sees the mode as active
	 * and afterFamilyTreeLayoutDone moves on again.
	 */
	private void nextErrorFile() {
		openNextFile = true;
		nextFile();
	}

	//================================================================================================================
	// idCheck
	private boolean doIdCheck = false;
	/**
	 * The layout captured on the previous pass; compared with the next one by compareLayouts.
	 */
	private PersonPresentationList lastIdPersonPresentationList;

	public void toggleIdCheckFile() {
		if (!doIdCheck) {
			nextIdLayout();
		} else {
			stop();
		}
	}

	/**
	 * Returns false when the tree is empty or when compareLayouts finds a difference, which has
	 * already called stop().
	 */
	private boolean nextIdLayout() {
		boolean makerror = true;
		doIdCheck = true;
		if (familyTreeController.getPersonList().size() == 0) {
			return false;
		}
		if (makerror && lastIdPersonPresentationList != null) {
			if (!compareLayouts(lastIdPersonPresentationList)) {
				return false;
			}
		}
		lastIdPersonPresentationList = familyTreeController.familyTreeJPanel.getPersonPresentationList();
		if (lastIdPersonPresentationList != null) {
			throw new RuntimeException("Not implemented");
		}
		return true;
	}

	/**
	 * Compares the first list.size() entries of the current layout with the given one using
	 * fullEquals, then the relations the same way. Extra entries in the current layout are
	 * ignored: a saved layout of 3 persons matches a current one of 4 whose first 3 are fully
	 * equal. Any difference calls stop(), which also ends a running mode.
	 */
	private boolean compareLayouts(PersonPresentationList list) {
		PersonPresentationList newPersonPresentationList = familyTreeController.familyTreeJPanel.getPersonPresentationList();
		if (newPersonPresentationList.size() < list.size()) {
			System.out.println("Diff founded (size " + newPersonPresentationList.size() + " < " + list.size() + ")");
			stop();
			return false;
		}
		for (int i = 0; i < list.size(); i++) {
			PersonPresentation a = list.get(i);
			PersonPresentation b = newPersonPresentationList.get(i);
			if (!a.fullEquals(b)) {
				System.out.println("Diff founded " + b);
				stop();
				return false;
			}
		}
		List<PersonRelationPresentation> aPersonRelations = list.getPersonRelations();
		List<PersonRelationPresentation> bPersonRelations = newPersonPresentationList.getPersonRelations();
		if (bPersonRelations.size() < aPersonRelations.size()) {
			System.out.println("Diff founded (relations size " + bPersonRelations.size() + " < " + aPersonRelations.size() + ")");
			stop();
			return false;
		}
		for (int i = 0; i < aPersonRelations.size(); i++) {
			PersonRelationPresentation a = aPersonRelations.get(i);
			PersonRelationPresentation b = bPersonRelations.get(i);
			if (!a.fullEquals(b)) {
				System.out.println("Diff founded " + b);
				stop();
				return false;
			}
		}
		return true;
	}

	//================================================================================================================
	// settingCheck, logging and optimization of layout
	private boolean doSettingCheck = false;
	/**
	 * When set, every layout error or failure for each setting and file is written to the
	 * zoom-specific log file.
	 */
	private boolean logAllSettingErrors = false;
	/**
	 * One message object is reused and updated in place, so the setting display does not pile up.
	 */
	private Message settingMessage;
	/**
	 * Errors logged for the file now open; an exception counts as one error.
	 */
	private int thisFileSettingsErrorCount;
	private long thisFileSettingsStart;
	private boolean minimizeLayoutErrors;
	/**
	 * Result of the last finished layout: the number of layout errors, -1 when layout checking was
	 * off, 1 after a failed layout, and -2 before any layout has finished in a logAllSettingErrors
	 * run.
	 */
	private int lastLayoutErrorsCount;
	private boolean lastLayoutFailed;
	/**
	 * Reference count for the minimize search; START and MAX treat any result below it as
	 * improved.
	 */
	private int startLayoutErrorsCount;
	/**
	 * Position in the person list of the next person to try removing; it advances only when a
	 * removal is undone.
	 */
	private int minimizeLayoutErrorsRemoveIndex;
	private int minimizeLayoutErrorsSizeAtStart;
	private MinimizeLayoutErrorsEnum minimizeLayoutErrorsSearchType;

	/**
	 * Advances a single setting and relayouts; the flag is cleared afterwards so the following
	 * layout does not keep cycling.
	 */
	public void viewNextSetting() {
		nextSetting();
		doSettingCheck = false;
	}

	public void toggleSettingCheckFile() {
		if (!doSettingCheck) {
			doSettingCheck = true;
			startErrorCheck();
			nextSetting();
		} else {
			stop();
		}
	}

	/**
	 * Moves to the next of the 192 layout setting combinations (3 parent sorts times 2^6 flags)
	 * and relayouts. After the last combination it opens the next file.
	 */
	private void nextSetting() {
		long thisFileSettingsTime = System.nanoTime() - thisFileSettingsStart;
		// More than 50 errors or more than 5 minutes on this file
		if (logAllSettingErrors && (thisFileSettingsErrorCount > 50 || thisFileSettingsTime > 300000000000L)) {
			int settingsNumber = getSettingsNumber();
			String setting = settingsNumber + ", " + FamilyTreeSettings.load().layoutSettingsToString();
			String message = "Next because of: Errors: " + thisFileSettingsErrorCount + ", Time: " + DateUtil.nanoTimeDiffToString(thisFileSettingsTime, true) + ", Setting: " + setting;
			System.out.println(message);
			logSettingLine(message);
			firstSetting(false);
			nextFile();
			return; // <=
		}
		ParentsAndSpousesSortEnum oldParentSort = FamilyTreeSettings.load().getParentSort();
		ParentsAndSpousesSortEnum parentSort;
		// Parent sort is the fastest-changing digit: IN_ORDER, MOTHERS_FIRST, FATHERS_FIRST, then
		// back to IN_ORDER.
		switch (oldParentSort) {
			case IN_ORDER:
				parentSort = ParentsAndSpousesSortEnum.MOTHERS_FIRST;
				break;
			case MOTHERS_FIRST:
				parentSort = ParentsAndSpousesSortEnum.FATHERS_FIRST;
				break;
			case FATHERS_FIRST:
				parentSort = ParentsAndSpousesSortEnum.IN_ORDER;
				break;
			default:
				throw new RuntimeException("Unknown parentSort " + oldParentSort);
		}
		FamilyTreeSettings.load().setParentSort(parentSort);
		boolean done = false;
		// Steps through all combinations: a setting that flips back to true carries over to the next one
		if (parentSort == ParentsAndSpousesSortEnum.IN_ORDER) {
			FamilyTreeSettings.load().setUseTheLongestChainIfPossible(!FamilyTreeSettings.load().getUseTheLongestChainIfPossible());
			if (FamilyTreeSettings.load().getUseTheLongestChainIfPossible()) {
				FamilyTreeSettings.load().setMergeSingleSpousesAndSibling(!FamilyTreeSettings.load().getMergeSingleSpousesAndSibling());
				if (FamilyTreeSettings.load().getMergeSingleSpousesAndSibling()) {
					FamilyTreeSettings.load().setMergeFullTrees(!FamilyTreeSettings.load().getMergeFullTrees());
					if (FamilyTreeSettings.load().getMergeFullTrees()) {
						FamilyTreeSettings.load().setMergeParentTrees(!FamilyTreeSettings.load().getMergeParentTrees());
						if (FamilyTreeSettings.load().getMergeParentTrees()) {
							FamilyTreeSettings.load().setAdjustLayoutOfSimpleRelation(!FamilyTreeSettings.load().getAdjustLayoutOfSimpleRelation());
							if (FamilyTreeSettings.load().getAdjustLayoutOfSimpleRelation()) {
								FamilyTreeSettings.load().setSameSpaceInFullGeneration(!FamilyTreeSettings.load().getSameSpaceInFullGeneration());
								// Reaching this point means every flag is true again, the state
								// firstSetting sets, so all combinations have been visited.
								if (FamilyTreeSettings.load().getSameSpaceInFullGeneration()) {
									done = true;
								}
							}
						}
					}
				}
			}
		}
		updateSettingMessage();
		if (done) {
			// The local switch is always true here, so a finished cycle always goes on to the next
			// file.
			boolean useNextFile = true;
			if (useNextFile) {
				nextFile();
			} else {
				System.out.println("Done");
				doSettingCheck = false;
				familyTreeController.startRelayout();
			}
		} else {
			familyTreeController.startRelayout();
		}
	}

	/**
	 * Sets setting number 0 (IN_ORDER with every flag true), the start of the cycle that
	 * nextSetting steps through.
	 */
	public void firstSetting(boolean startRelayout) {
		FamilyTreeSettings.load().setParentSort(ParentsAndSpousesSortEnum.IN_ORDER);
		FamilyTreeSettings.load().setUseTheLongestChainIfPossible(true);
		FamilyTreeSettings.load().setMergeSingleSpousesAndSibling(true);
		FamilyTreeSettings.load().setMergeFullTrees(true); // (mergeFullTrees)
		FamilyTreeSettings.load().setMergeParentTrees(true); //(mergeParentTrees)
		FamilyTreeSettings.load().setAdjustLayoutOfSimpleRelation(true); //(adjustLayoutOfSimpleRelation)
		FamilyTreeSettings.load().setSameSpaceInFullGeneration(true); //(sameSpaceInFullGeneration)
		updateSettingMessage();
		if (startRelayout) {
			familyTreeController.startRelayout();
		}
	}

	/**
	 * Shows the setting number and text; the single message object is created on first use and
	 * updated afterwards.
	 */
	private void updateSettingMessage() {
		int settingsNumber = getSettingsNumber();
		String settingText = settingsNumber + ", " + FamilyTreeSettings.load().layoutSettingsToString();
		if (settingMessage == null) {
			settingMessage = new Message(settingText, null, Message.MessageType.INFO);
		} else {
			settingMessage.setMessage(settingText);
		}
		familyTreeController.addMessage(settingMessage);
	}

	/**
	 * Encodes the current combination as a number from 0 to 191: parent sort gives 0 to 2, and
	 * each flag that is false adds 3, 6, 12, 24, 48 or 96 in order. For example, MOTHERS_FIRST
	 * with only the longest-chain flag false gives 1 + 3 = 4, and everything false with
	 * FATHERS_FIRST gives 2 + 189 = 191.
	 */
	private int getSettingsNumber() {
		int settingsNumber = 0;
		int sufix = 3;
		switch (FamilyTreeSettings.load().getParentSort()) {
			case IN_ORDER:
				settingsNumber = 0;
				break;
			case MOTHERS_FIRST:
				settingsNumber = 1;
				break;
			case FATHERS_FIRST:
				settingsNumber = 2;
				break;
		}
		if (!FamilyTreeSettings.load().getUseTheLongestChainIfPossible()) {
			settingsNumber += sufix;
		}
		sufix *= 2;
		if (!FamilyTreeSettings.load().getMergeSingleSpousesAndSibling()) {
			settingsNumber += sufix;
		}
		sufix *= 2;
		if (!FamilyTreeSettings.load().getMergeFullTrees()) {
			settingsNumber += sufix; //(mergeFullTrees)
		}
		sufix *= 2;
		if (!FamilyTreeSettings.load().getMergeParentTrees()) {
			settingsNumber += sufix; //(mergeParentTrees)
		}
		sufix *= 2;
		if (!FamilyTreeSettings.load().getAdjustLayoutOfSimpleRelation()) {
			settingsNumber += sufix; //(adjustLayoutOfSimpleRelation)
		}
		sufix *= 2;
		if (!FamilyTreeSettings.load().getSameSpaceInFullGeneration()) {
			settingsNumber += sufix; //(sameSpaceInFullGeneration)
		}
		sufix *= 2;
		return settingsNumber;
	}

	/**
	 * With firstFile true, the run starts from setting 0 on the first file of the directory;
	 * otherwise it restarts timing and relayouts the file already open. Calling it while running
	 * stops it.
	 */
	public void toggleLogAllSettingErrors(boolean firstFile) {
		if (!logAllSettingErrors) {
			logSettingLine("Start of logAllSettingErrors() " + new Date() + " (fromStart: " + firstFile + ")");
			logAllSettingErrors = true;
			if (firstFile) {
				startErrorCheck();
				firstSetting(false);
				openFile(0, false);
			} else {
				startErrorCheck();
				thisFileSettingsStart = System.nanoTime();
				thisFileSettingsErrorCount = 0;
				familyTreeController.startRelayout();
			}
			// -2 marks that no layout has finished yet; the timer relayouts once one has
			lastLayoutErrorsCount = -2;
			// Polls on MyTimer and removes itself inside the callback, so only one extra relayout
			// is started after the first layout completes.
			MyTimer.addActionListener(10, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (lastLayoutErrorsCount == -2) {
						System.out.println("lastLayoutErrorsCount == -2");
					} else {
						MyTimer.removeActionListener(this);
						familyTreeController.startRelayout();
					}
				}
			});
		} else {
			stop();
		}
	}

	/**
	 * Writes one block per layout: the setting line, then the indented stack trace and/or error
	 * messages. Both feed the per-file error count that nextSetting compares with 50.
	 */
	private void logSettingErrors(List<Message> errors, Exception exception) {
		List<String> lines = new ArrayList<String>();
		int settingsNumber = getSettingsNumber();
		lines.add("  Setting: " + settingsNumber + ", " + FamilyTreeSettings.load().layoutSettingsToString());
		if (exception != null) {
			thisFileSettingsErrorCount++;
			// Tabs are replaced and each line is indented so the trace nests under its setting
			// line in the log.
			for (String line : ExceptionUtil.exceptionToString(exception).split(System.getProperty("line.separator"))) {
				lines.add("    " + line.replace("\t", "  "));
			}
		}
		if (errors != null) {
			thisFileSettingsErrorCount += errors.size();
			for (Message message : errors) {
				lines.add("    " + message.getMessagePersonReplaced());
			}
		}
		logSettingLines(lines);
	}

	/**
	 * Wraps a single line so all log writes go through one path and one file name.
	 */
	private void logSettingLine(String line) {
		List<String> lines = new ArrayList<String>();
		lines.add(line);
		logSettingLines(lines);
	}

	private void logSettingLines(List<String> lines) {
		// The zoom percentage names the log, so runs at different zooms go to different files:
		// zoom 1.0 gives 100.0, and removing ".0" leaves "Setting errors for zoom 100.log".
		String fileName = "Setting errors for zoom " + ("" + (FamilyTreeSettings.load().getZoom() * 100)).replace(".0", "") + ".log";
		// Linux and Mac pass an explicit UTF-8 charset; Windows uses the FileUtil default; any
		// other OS type throws.
		switch (Util.getOSType()) {
			case WINDOWS:
				FileUtil.writeLinesToFile(fileName, lines, true);
				break;
			case LINUX:
			case MAC:
				FileUtil.writeLinesToFile(fileName, lines, true, "UTF-8");
				break;
			default:
				throw new RuntimeException("Unknown OS type: " + Util.getOSType());
		}
	}

	/**
	 * Chooses when a removal counts as improving things in minimizeLayoutErrors: ONE only when
	 * errors reach zero; START when the count drops below the count at the start; MAX likewise,
	 * but the reference is raised whenever the count is at or above it.
	 */
	public enum MinimizeLayoutErrorsEnum {
		ONE,
		START,
		MAX
	}

	//================================================================================================================
	// minimizeLayoutErrors
	private boolean removed = false;
	/**
	 * Layout stored by saveCurrentLayout for compareLayout; null until the first save.
	 */
	private PersonPresentationList savedPersonPresentationList;

	/**
	 * While minimizing, undo is called once per kept person, so the "Undo" message is suppressed
	 * to avoid flooding the message list.
	 */
	public void afterUndo() {
		if (!minimizeLayoutErrors) {
			familyTreeController.addMessage("Undo", Message.MessageType.INFO);
		}
	}

	/**
	 * Runs layout checking on the finished layout and records the error count that the modes later
	 * act on. While minimizing, messages are shown only near the end of the list, when removeIndex
	 * + 3 exceeds the person count: with 10 persons, indexes 8 and 9 show them and 0 to 7 do not.
	 */
	public void beforeFamilyTreeLayoutDone(PersonPresentationList personPresentationList) {
		lastLayoutFailed = false;
		if (FamilyTreeSettings.load().getAutoCheckLayout()) {
			List<Message> errors = FamilyTreeLayoutManager.checkLayout(personPresentationList);
			if (!minimizeLayoutErrors || (minimizeLayoutErrorsRemoveIndex + 3 > familyTreeController.getPersonList().size())) {
				familyTreeController.addMessages(errors);
			}
			lastLayoutErrorsCount = errors.size();
			if (logAllSettingErrors && errors.size() > 0) {
				logSettingErrors(errors, null);
			}
			// An error stops the open-next-error-file and setting-check modes, leaving the faulty
			// file and setting in place to inspect; logAllSettingErrors keeps going.
			if (errors.size() > 0) {
				if (openNextFile || doSettingCheck) {
					stop();
				}
			}
		} else {
			// -1 is not zero, so with checking off minimizeLayoutErrors does not count this layout
			// as fixed.
			lastLayoutErrorsCount = -1;
		}
	}

	/**
	 * Advances every active mode after a successful layout; more than one mode can be active and
	 * all are advanced in this order.
	 */
	public void afterFamilyTreeLayoutDone() {
		boolean ready = true;
		if (doIdCheck) {
			// With the id check active, the next error file is opened only when nextIdLayout
			// reports false.
			ready = !nextIdLayout();
		}
		if (ready && openNextFile) {
			nextErrorFile();
		}
		if (doSettingCheck || logAllSettingErrors) {
			nextSetting();
		}
		if (minimizeLayoutErrors) {
			minimizeLayoutErrors();
		}
	}

	/**
	 * A failed layout counts as one error. While minimizing, the search continues; when logging,
	 * the exception is logged and the next setting tried; otherwise every mode stops.
	 */
	public void familyTreeLayoutFailed(Exception exception) {
		lastLayoutFailed = true;
		lastLayoutErrorsCount = 1;
		if (minimizeLayoutErrors) {
			minimizeLayoutErrors();
		} else if (logAllSettingErrors) {
			logSettingErrors(null, exception);
			nextSetting();
		} else {
			stop();
		}
	}

	/**
	 * Needs a layout with errors or a failure already recorded. The auto-check values are saved
	 * without changing them, so stop() can write them back. Calling it again while running stops
	 * the search.
	 */
	public void toggleMinimizeLayoutErrors(MinimizeLayoutErrorsEnum minimizeLayoutErrorsSearchType) {
		this.minimizeLayoutErrorsSearchType = minimizeLayoutErrorsSearchType;
		if (!minimizeLayoutErrors) {
			lastAutoCheckLayout = FamilyTreeSettings.load().getAutoCheckLayout();
			lastAutoValidateData = FamilyTreeSettings.load().getAutoValidateData();
			minimizeLayoutErrors = true;
			// Nothing to minimize when the last layout was clean, so the mode is ended at once
			// through stop().
			if (lastLayoutErrorsCount > 0 || lastLayoutFailed) {
				//OK
			} else {
				System.out.println("No errors => Stop");
				stop();
				return;
			}
			minimizeLayoutErrorsRemoveIndex = 0;
			minimizeLayoutErrorsSizeAtStart = familyTreeController.getPersonList().size();
			startLayoutErrorsCount = lastLayoutErrorsCount;
			// Clears the selection before persons are removed, so the selection never holds a
			// removed person.
			familyTreeController.setSelectedPerson(null);
			minimizeLayoutErrors();
		} else {
			stop();
		}
	}

	/**
	 * Each call handles the result of the previous removal or undo, then starts the next one; the
	 * layout that follows re-enters here through the layout callbacks. Example in START mode with
	 * 3 starting errors: removing person 0 gives 2 errors, 2 < 3, so the removal is undone and the
	 * index moves to 1, keeping that person because it mattered.
	 */
	private void minimizeLayoutErrors() {
		if (!minimizeLayoutErrors) {
			familyTreeController.updateTitle();
		} else {
			if (lastLayoutErrorsCount == 0 || (lastLayoutErrorsCount < startLayoutErrorsCount && (minimizeLayoutErrorsSearchType == MinimizeLayoutErrorsEnum.START || minimizeLayoutErrorsSearchType == MinimizeLayoutErrorsEnum.MAX))) {
				// Errors vanishing without a pending removal mean nothing is left to undo, so the
				// search ends.
				if (removed) {
					removed = false;
					minimizeLayoutErrorsRemoveIndex++;
					familyTreeController.undo();
				} else {
					System.out.println("!removed");
					stop();
				}
			} else {
				// Every remaining person has been tried, so only the persons that keep the errors
				// are left; the count of deleted persons is reported.
				if (minimizeLayoutErrorsRemoveIndex >= familyTreeController.getPersonList().size()) {
					System.out.println("Done (Deleted: " + (minimizeLayoutErrorsSizeAtStart - familyTreeController.getPersonList().size()) + ")");
					minimizeLayoutErrors = false;
					familyTreeController.updateTitle();
					familyTreeController.familyTreeJPanel.sizeChanged();
				} else {
					if (minimizeLayoutErrorsSearchType == MinimizeLayoutErrorsEnum.MAX) {
						// In MAX mode the reference follows the highest count seen, so later
						// removals are judged against it.
						if (lastLayoutErrorsCount >= startLayoutErrorsCount) {
							startLayoutErrorsCount = lastLayoutErrorsCount;
						}
					}
					removed = true;
					// The index is not advanced after a removal, because the next person shifts
					// into this position.
					Person person = familyTreeController.getPersonList().get(minimizeLayoutErrorsRemoveIndex);
					if (familyTreeController.selectedPerson == person) {
						familyTreeController.setSelectedPerson(null);
					}
					familyTreeController.getPersonList().remove(person);
					System.out.println("minimizeLayoutErrorsRemoveIndex: " + minimizeLayoutErrorsRemoveIndex + " / " + familyTreeController.getPersonList().size() + ", lastLayoutErrorsCount: " + lastLayoutErrorsCount + " (" + startLayoutErrorsCount + ")  " + minimizeLayoutErrorsSearchType);
				}
			}
		}
	}

	//================================================================================================================
	// saveLayoutError
	public void saveLayoutError() {
		// The trailing space becomes part of the file name, giving names such as "Layout error 005
		// ...".
		saveError("Layout error ");
	}

	public void saveRenderError() {
		saveError("Render error ");
	}

	/**
	 * Saves a copy of the tree under the next free number for the prefix. The name records the
	 * source file and the current layout settings, and a title is asked for before saving.
	 */
	private void saveError(String prefix) {
		String settingSufix = " settings ";
		String path;
		if (FamilyTreeSettings.load().getFileName() != null) {
			path = FileUtil.calculatePath(FamilyTreeSettings.load().getFileName());
		} else {
			path = "Family Trees" + File.separator;
		}
		String fileNamePrefix = prefix;
		List<String> files = FileUtil.findAllFilesInDirectory(path + fileNamePrefix + "*.*", false);
		int fileNumber = 1;
		for (String fileName : files) {
			// Reads the three characters after the prefix as the number; the new number is one
			// more than the highest found, or 1 when none exist. With files 002 and 004 present it
			// uses 005.
			int number = StringUtil.stringToInt(FileUtil.calculateFileName(fileName).substring(fileNamePrefix.length(), fileNamePrefix.length() + 3).trim());
			if (fileNumber <= number) {
				fileNumber = number + 1;
			}
		}
		DecimalFormat decimalFormat = new DecimalFormat("000");
		String newFileNamePrefix = path + fileNamePrefix + decimalFormat.format(fileNumber);

		String currentFileName = newFileNamePrefix;
		if (FamilyTreeSettings.load().getFileName() != null) {
			String settingsFileName = FileUtil.calculateFileNameNoExtension(FamilyTreeSettings.load().getFileName());
			// When the open file is itself a saved error case, its name is cut back to the prefix
			// and number, then anything from " settings " on is dropped. Saving from "Layout error
			// 004 from Tree settings X" gives "Layout error 005 from Layout error 004 settings
			// <current settings>.xml".
			if (settingsFileName.startsWith(prefix)) {
				int n1 = prefix.length();
				boolean ok = true;
				for (int i1 = n1; i1 < n1 + 3; i1++) {
					if (!Character.isDigit(settingsFileName.charAt(i1))) {
						ok = false;
						break;
					}
				}
				if (ok) {
					settingsFileName = settingsFileName.substring(0, n1 + 3);
				}
			}
			int p1 = settingsFileName.indexOf(settingSufix);
			if (p1 != -1) {
				settingsFileName = settingsFileName.substring(0, p1);
			}
			currentFileName += " from " + settingsFileName;
		}
		currentFileName += settingSufix + FamilyTreeSettings.load().layoutSettingsToString();
		currentFileName += ".xml";
		// The copy gets backups off and default retention values, so saving it does not touch the
		// settings of the loaded tree.
		PersonList personList = familyTreeController.getPersonList().deepClone(false);
		personList.setBackupOnSave(false);
		personList.setBackupFileNumber(0);
		personList.setDeleteOldBackupFiles(false);
		personList.setDeleteAfterDays(FamilyTreeConstants.DEFAULT_DELETE_AFTER_DAYS);
		personList.setKeepNumberOfVersions(FamilyTreeConstants.DEFAULT_KEEP_NUMBER_OF_VERSIONS);
		personList.setKeepVersionsForDays(FamilyTreeConstants.DEFAULT_KEEP_VERSIONS_FOR_DAYS);

		String oldTitle = personList.getTitle();
		if (oldTitle == null) {
			oldTitle = "";
		}
		String title = JOptionPane.showInputDialog(GUIUtil.getFocusedWindow(), "Enter title:", oldTitle);
		// Cancelling the title dialog returns null, and nothing is saved.
		if (title == null) {
			return;
		}
		personList.setTitle(title);

		SerializableUtil.saveObjectToFileAsXML(currentFileName, personList);
		GUIUtil.showInformation("File \"" + currentFileName + "\" saved");
	}

	//================================================================================================================
	// saveCurrentLayout, compareLayout
	public void saveCurrentLayout() {
		// Keeps the current layout list for a later compareLayout; only this reference is stored.
		savedPersonPresentationList = familyTreeController.familyTreeJPanel.getPersonPresentationList();
		GUIUtil.showInformation("Current layout saved");
	}

	public void compareLayout() {
		if (savedPersonPresentationList == null) {
			GUIUtil.showErrorMessage("No saved layout!");
			return;
		}
		// compareLayouts calls stop() on a difference, so comparing also ends any running mode.
		boolean equals = compareLayouts(savedPersonPresentationList);
		GUIUtil.showInformation("Equals: " + equals);
	}

	//================================================================================================================
	// copyNameOfSelectedPersons
	public void copyNameOfSelectedPersonsToClipboard(boolean withId) {
		// Joins names in selection order with ", ", except that the last is joined with " og ":
		// three persons give "A, B og C". With an empty selection the clipboard is left unchanged.
		String names = "";
		for (int i = 0; i < familyTreeController.selectedPersons.size(); i++) {
			Person person = familyTreeController.selectedPersons.get(i);
			if (names.length() > 0) {
				if (i + 1 < familyTreeController.selectedPersons.size()) {
					names += ", ";
				} else {
					names += " og ";
				}
			}
			// With ids, the birth name is never included and "#id" follows each name, which lets
			// each person be told apart.
			String name = person.fullName(FamilyTreeSettings.load().getShowNickname(), !withId && FamilyTreeSettings.load().getShowBirthName(), true);
			names += name;
			if (withId) {
				names += "#" + person.getId();
			}
		}
		if (names.length() > 0) {
			ClipboardUtil.writeTextToClipboard(names);
		}
	}

	/**
	 * The console gets the full list; the dialog shows at most the configured number of lines.
	 */
	public void checkLayout() {
		List<Message> errors = FamilyTreeLayoutManager.checkLayout(familyTreeController.familyTreeJPanel.getPersonPresentationList());
		if (errors.size() > 0) {
			String text = Message.messagesToString(errors);
			System.out.println("Layout errors:");
			System.out.println(text);
			GUIUtil.showErrorMessage(StringUtil.onlyFirstLinesOf(text, FamilyTreeConstants.MAXIMUM_NUMBER_OF_LINES_IN_MESSAGE_BOX));
		} else {
			GUIUtil.showInformation("No layout errors found");
		}
	}

	/**
	 * Gives each person with a missing or empty first name the lowest number not already used as a
	 * first name. The counter never goes back, so the names are unique: with "1" and "Anna"
	 * present, two unnamed persons get "2" and "3".
	 */
	public void addNameToMissing() {
		familyTreeController.savePersonDetailsIfChanged();
		Set<String> firstNameSet = new HashSet<String>();
		for (Person person : familyTreeController.getPersonList()) {
			if (person.getFirstName() != null && person.getFirstName().length() > 0) {
				firstNameSet.add(person.getFirstName());
			}
		}
		int counter = 1;
		for (Person person : familyTreeController.getPersonList()) {
			if (person.getFirstName() == null || person.getFirstName().length() == 0) {
				String counterAsString = "" + counter;
				while (firstNameSet.contains(counterAsString)) {
					counter++;
					counterAsString = "" + counter;
				}
				firstNameSet.add(counterAsString);
				person.setFirstName(counterAsString);
			}
		}
		familyTreeController.updatePersonDetails();
		familyTreeController.startRelayout();
	}

	/**
	 * Sets FEMALE on every person whose gender is missing; persons already FEMALE keep it, and
	 * other genders are not touched.
	 */
	public void addGenderToMissing() {
		familyTreeController.savePersonDetailsIfChanged();
		for (Person person : familyTreeController.getPersonList()) {
			if (person.getGender() == null || person.getGender() == Person.Gender.FEMALE) {
				person.setGender(Person.Gender.FEMALE);
			}
		}
		familyTreeController.updatePersonDetails();
		familyTreeController.startRelayout();
	}

	/**
	 * Adds generated persons to the open list and relayouts so they appear.
	 */
	public void addRandomPersons() {
		RandomPersonGenerator.addRandomPersons(familyTreeController.getPersonList());
		familyTreeController.startRelayout();
	}

	/**
	 * Adds a suppression, keyed by the message text with the person substituted, for each message
	 * tied to a person. Messages without a person, those already suppressed and those starting
	 * with "Layout error: " are skipped, so layout errors stay visible.
	 */
	public void suppressAllWarnings() {
		for (Message message : familyTreeController.allMessages) {
			if (message.getPerson() == null) {
				continue; // <=
			}
			Person person = message.getPerson();
			String personAsString = message.getMessagePersonReplaced();
			if (person.isSuppressed(personAsString)) {
				continue; // <=
			}
			if (personAsString.startsWith("Layout error: ")) {
				continue; // <=
			}
			person.addSuppression(personAsString);
		}
	}

	/**
	 * Applies the simple layout to both the main panel and the mini map so they keep matching.
	 */
	public void doSimpleLayout() {
		familyTreeController.familyTreeJPanel.doSimpleLayout();
		familyTreeController.miniMapFamilyTreeJPanel.doSimpleLayout();
	}

	/**
	 * Checks the backup, retention and changelog settings of every tree file in the directory
	 * against fixed values. Special files get backups, 50 days, 10 versions, 180 days and a
	 * 1000-entry changelog limit; other files get none, 1, 3, 1 and 0. Some mismatches are fixed
	 * and saved at once, each fix saving the file again; others are only reported.
	 */
	private void checkFamilyTreesDataFileSettings() {
		System.out.println("checkFamilyTreesDataFileSettings()...");
		String[] specialFileNames = new String[] {"Andeby", "Det Danske Kongehus", "Matator", FileUtil.calculateFileNameNoExtension(MY_FAMILY_TREE_FILE_NAME_PART_ONLY), "Import test 003", "Glücksborgernes stamtræ", "Gorm den gamles efterslægt", "Oldenborgernes stamtræ"};
		boolean[] specialFilesFound = new boolean[specialFileNames.length]; // All elements initialized by false
		String suffix = ".xml";
		List<String> files = FileUtil.findAllFilesInDirectory("Family Trees" + File.separator, false);
		boolean errorFound = false;
		for (String fileName : files) {
			boolean special = false;
			for (int i = 0; i < specialFileNames.length; i++) {
				// A file is special when its name, with separator and ".xml", matches an entry;
				// this also records which special files exist.
				if (fileName.endsWith(File.separator + specialFileNames[i] + suffix)) {
					special = true;
					specialFilesFound[i] = true;
					break;
				}
			}
			boolean myFamilyTree = fileName.endsWith(File.separator + MY_FAMILY_TREE_FILE_NAME_PART_ONLY);
			// Set by the first problem found in a file, so the file name is printed once; it also
			// marks the run as failed, including for problems that were fixed.
			boolean isCurrentFile = false;
			PersonList personList = PersonList.loadPersonListFromXmlFile(fileName);
			if (personList.getVersion() != PersonList.CURRENT_VERSION_NUMBER) {
				if (!isCurrentFile) {
					isCurrentFile = true;
					System.out.println(FileUtil.calculateFileName(fileName));
				}
				System.out.println("personList.getVersion() != PersonList.CURRENT_VERSION_NUMBER" + personList.getVersion() + " != " + PersonList.CURRENT_VERSION_NUMBER);
			}
			if (personList.getBackupOnSave() != special) {
				if (!isCurrentFile) {
					isCurrentFile = true;
					System.out.println(FileUtil.calculateFileName(fileName));
				}
				System.out.println("  getBackupOnSave(): " + personList.getBackupOnSave() + " -> " + special);
				personList.setBackupOnSave(special);
				SerializableUtil.saveObjectToFileAsXML(fileName, personList);
				System.out.println("    fixed!");
			}
			if (personList.getDeleteOldBackupFiles() != special) {
				if (!isCurrentFile) {
					isCurrentFile = true;
					System.out.println(FileUtil.calculateFileName(fileName));
				}
				System.out.println("  getDeleteOldBackupFiles(): " + personList.getDeleteOldBackupFiles() + " NOT FIXED!");
			}
			int daysToDelete = 1;
			if (special) {
				daysToDelete = 50;
			}
			if (personList.getDeleteAfterDays() != daysToDelete) {
				if (!isCurrentFile) {
					isCurrentFile = true;
					System.out.println(FileUtil.calculateFileName(fileName));
				}
				System.out.println("  getDeleteAfterDays(): " + personList.getDeleteAfterDays() + " -> " + daysToDelete);
				personList.setDeleteAfterDays(daysToDelete);
				SerializableUtil.saveObjectToFileAsXML(fileName, personList);
				System.out.println("    fixed!");
			}

			int numberOfVersionsKeep = 3;
			if (special) {
				numberOfVersionsKeep = 10;
			}
			if (personList.getKeepNumberOfVersions() != numberOfVersionsKeep) {
				if (!isCurrentFile) {
					isCurrentFile = true;
					System.out.println(FileUtil.calculateFileName(fileName));
				}
				System.out.println("  getKeepNumberOfVersions(): " + personList.getKeepNumberOfVersions() + " -> " + numberOfVersionsKeep);
				personList.setKeepNumberOfVersions(numberOfVersionsKeep);
				SerializableUtil.saveObjectToFileAsXML(fileName, personList);
				System.out.println("    fixed!");
			}
			int keepVersionsForDays = 1;
			if (special) {
				keepVersionsForDays = 180;//Half a year
			}
			if (personList.getKeepVersionsForDays() != keepVersionsForDays) {
				if (!isCurrentFile) {
					isCurrentFile = true;
					System.out.println(FileUtil.calculateFileName(fileName));
				}
				System.out.println("  getKeepVersionsForDays(): " + personList.getKeepVersionsForDays() + " -> " + keepVersionsForDays);
				personList.setKeepVersionsForDays(keepVersionsForDays);
				SerializableUtil.saveObjectToFileAsXML(fileName, personList);
				System.out.println("    fixed!");
			}
			if (personList.getBackupFileNumber() != 0) {
				if (!special) {
					if (!isCurrentFile) {
						isCurrentFile = true;
						System.out.println(FileUtil.calculateFileName(fileName));
					}
					System.out.println("  getBackupFileNumber(): " + personList.getBackupFileNumber() + " NOT FIXED ");
				}
			}

			// The changelog limit is expected to be off only for the personal tree file.
			boolean expected = !myFamilyTree;
			if (personList.getUseChangelogLimit() != expected) {
				if (!isCurrentFile) {
					isCurrentFile = true;
					System.out.println(FileUtil.calculateFileName(fileName));
				}
				System.out.println("  getUseChangelogLimit(): " + personList.getUseChangelogLimit() + " -> " + expected);
				personList.setUseChangelogLimit(expected);
				SerializableUtil.saveObjectToFileAsXML(fileName, personList);
				System.out.println("    fixed!");
			}

			int changeLogLimit = 0;
			if (special) {
				changeLogLimit = 1000;
			}
			if (personList.getChangelogLimit() != changeLogLimit) {
				if (!isCurrentFile) {
					isCurrentFile = true;
					System.out.println(FileUtil.calculateFileName(fileName));
				}
				System.out.println("  getChangelogLimit(): " + personList.getChangelogLimit() + " -> " + changeLogLimit);
				personList.setChangelogLimit(changeLogLimit);
				SerializableUtil.saveObjectToFileAsXML(fileName, personList);
				System.out.println("    fixed!");
			}
			// Non-special files are expected to carry no changelog entries; this is only reported.
			if (changeLogLimit == 0) {
				if (personList.getChangelog() != null && personList.getChangelog().size() > 0) {
					if (!isCurrentFile) {
						isCurrentFile = true;
						System.out.println(FileUtil.calculateFileName(fileName));
					}
					System.out.println("  personList.getChangelog().size()(): " + personList.getChangelog().size() + " NOT FIXED");
				}
			}
			if (isCurrentFile) {
				errorFound = true;
			}
		}

		// Any backup file whose path does not contain a special file name is an error.
		files = FileUtil.findAllFilesInDirectory("Family Trees" + File.separator + FamilyTreeConstants.BACKUP_PATH + File.separator, false);
		for (String fileName : files) {
			boolean special = false;
			for (int i = 0; i < specialFileNames.length; i++) {
				if (fileName.contains(File.separator + specialFileNames[i])) {
					special = true;
					break;
				}
			}
			if (!special) {
				System.out.println("Backup exists for non special file. File name " + fileName);
				errorFound = true;
			}
		}

		for (int i = 0; i < specialFilesFound.length; i++) {
			if (!specialFilesFound[i]) {
				System.out.println("!specialFilesFound[i]" + ". File name " + "\"" + specialFileNames[i] + "\"");
				errorFound = true;
			}
		}
		// Throws only after every file has been checked and reported, so one run lists all the
		// problems.
		if (errorFound) {
			throw new RuntimeException("checkFamilyTreesDataFileSettings(): errorFound");
		}
		System.out.println("..checkFamilyTreesDataFileSettings()");
	}

	//================================================================================================================
	//----------------------------------------------------------------------------------------------------------------
	// BEGIN createBirthLink, createKonfirmationLink and createDeathLink

	public void createBirthLink() {
		// Fills in a birth record template; the question marks are placeholders for the user to
		// edit in the dialog.
		createLink("Kirkeblad (Født)", "? Sogn, Bog 19? FKVD - 19? FKVD, Side ? (?), Nummer ?, Række ?", null);
	}

	public void createKonfirmationLink() {
		createLink("Kirkeblad (Konfirmation)", "? Sogn, Bog 19? FKVD - 19? FKVD, Side ? (?), Nummer ?, Række ?", null);
	}

	public void createDeathLink() {
		createLink("Kirkeblad (Død)", "? Sogn, Bog 19? FKVD - 19? FKVD, Side ? (?), Nummer ?, Række ?", null);
	}

	public void createAddressLink() {
		createLink("Adresse (?)", null, null);
	}

	public void createEjendomshandelLink() {
		createLink("Ejendomshandel (?)", "? Sogn, Bog ? Them ???, Matr.nr. ??, Side ?? (??)\n"
				+ "Købt: ??-??-19??, Nummer ?\n"
				+ "Solgt: ??-??-19??, Nummer ?", null);
	}

	public void createFolketaellingLink() {
		createLink("Folketælling (????)", "? Sogn, Folketælling ????, Side ? (?), Række ?", null);
	}

	//======================================================================================================================

	public int createMarriageLink(LinkList validationPersonList) {
		// Unlike the other templates, this adds the link to the given list and returns its index
		// there.
		return createLink("Kirkeblad", "? Sogn, Bog 19? FKVD - 19? FKVD, Side ? (?), Nummer ?, Række ?", validationPersonList);
	}

	//----------------------------------------------------------------------------------------------------------------
	// BEGIN createLink

	/**
	 * Moves the focus to the "Notes" field of the newest window and puts the caret at the start.
	 */
	private void setFocusHack() {
		// Takes the last window from Frame.getWindows(), expecting it to be the newly opened link
		// dialog, and casts its "Notes" child to MyJTextArea.
		Window[] windows = Frame.getWindows();
		final MyJTextArea component = (MyJTextArea) GUIUtil.findChildComponentWithName(windows[windows.length - 1], "Notes");
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				component.requestFocusInWindow();
			}
		});
		// select(0, 0) runs now and puts the caret at the start, while the focus request is queued
		// to run later.
		component.select(0, 0);
	}

	/**
	 * Opens a dialog to create a link, using a URL from the clipboard if there is one.
	 *
	 * @param displayText
	 * @param note
	 * @param validationPersonList list to add the link to; null adds it to the selected person
	 *
	 * @return linkIndex to link or -1 on cancel
	 */
	private int createLink(String displayText, String note, LinkList validationPersonList) {
		String clipboardText = ClipboardUtil.readTextFromClipboard();
		String url = "http://";
		if (clipboardText != null && clipboardText.startsWith("http")) {
			url = clipboardText;
			String searchFor = "https://www.google.dk/maps/place/";
			// For a maps place URL, the part from "/data=" on is cut off, together with one
			// character before it. If no note was given, the URL-decoded place segment between the
			// prefix and "/@" becomes the note.
			if (url.startsWith(searchFor)) {
				int p1 = url.indexOf("/data=");
				if (p1 != -1) {
					url = url.substring(0, p1 - 1);
				}
				if (note == null) {
					p1 = url.indexOf("/@");
					if (p1 != -1) {
						String temp = url.substring(searchFor.length(), p1);
						note = NetUtil.decodeUrlFormData(temp);
					}
				}
			}
		}
		Link link = new Link(displayText, false, url, note);
		// Queued rather than run now, because setFocusHack looks up the last window, which is only
		// the dialog after the next lines create it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setFocusHack();
			}
		});
		LinkCreateUpdateDialog dialog = new LinkCreateUpdateDialog(link);
		if (dialog.getOkPressed()) {
			// With no list given, a selected person is required; the link is appended to it and
			// the person component is pointed at the new link.
			if (validationPersonList != null) {
				validationPersonList.add(link);
				return validationPersonList.size() - 1;
			} else {
				familyTreeController.selectedPerson.addLink(link);

				int linkIndex = familyTreeController.selectedPerson.getLinks().size() - 1;
				familyTreeController.familyTreePersonComponent.setLinkIndex(linkIndex);
				return linkIndex;
			}
		}
		// Not OK
		return -1;
	}

	//------------------------------------------------------------------------------------
	// BEGIN checkIfAllLinksCanBeDownloaded

	private Thread downloadCheckThread;

	/**
	 * Runs the download check on one low-priority daemon thread. A second call while it is running
	 * does nothing, so checks never overlap.
	 */
	private void checkIfAllLinksCanBeDownloaded() {
		if (downloadCheckThread != null && downloadCheckThread.isAlive()) {
			System.out.println("checkIfAllLinksCanBeDownloaded: downloadCheckThread aready running => return");
		} else {
			downloadCheckThread = new Thread("Download check thread") {
				@Override
				public void run() {
					checkIfAllLinksCanBeDownloadedLocal();
					// The field is cleared only if it still refers to this thread, so it never
					// clears the reference to a newer thread.
					if (this == downloadCheckThread) {
						downloadCheckThread = null;
					}
				}
			};
			downloadCheckThread.setDaemon(true);
			downloadCheckThread.setPriority(Thread.MIN_PRIORITY);
			downloadCheckThread.start();
		}
	}

	/**
	 * Tries every link of every person, then of every marriage, and prints the failed ones at the
	 * end. An empty person list or marriage list is handled.
	 */
	private void checkIfAllLinksCanBeDownloadedLocal() {
		if (familyTreeController.getPersonList() == null) {
			return; // <=
		}
		System.out.println("checkIfAllLinksCanBeDownloaded...");
		List<Link> failed = new ArrayList<Link>();
		for (int n = 0; n < familyTreeController.getPersonList().size(); n++) {
			Person person = familyTreeController.getPersonList().get(n);
			List<Link> links = person.getLinks();
			if (links != null && links.size() != 0) {
				System.out.println("checkIfAllLinksCanBeDownloaded: Person: " + person + " (" + n + " / " + familyTreeController.getPersonList().size() + ")");
				for (Link link : links) {
					checkLink(failed, person, link);
				}
			}
		}
		List<Marriage> marriages = familyTreeController.getPersonList().getMarriages();
		if (marriages != null) {
			for (int n = 0; n < marriages.size(); n++) {
				Marriage marriage = marriages.get(n);

				List<Link> links = marriage.getLinks();
				if (links != null && links.size() != 0) {
					System.out.println("checkIfAllLinksCanBeDownloaded: Marriage: " + marriage + " (" + n + " / " + marriages.size() + ")");
					for (Link link : links) {
						checkLink(failed, marriage, link);
					}
				}
			}
		}
		System.out.println("checkIfAllLinksCanBeDownloaded: failedLinks:");
		for (Link link : failed) {
			System.out.println("checkIfAllLinksCanBeDownloaded:   " + link);
		}
		System.out.println("...checkIfAllLinksCanBeDownloaded");
	}

	/**
	 * Email and phone links are not downloaded. Any exception counts as a failure and is logged,
	 * and an error message with a time to live is added. For a marriage, the message is tied to
	 * the bride, because messages take a Person.
	 */
	private void checkLink(List<Link> failed, Object object, Link link) {
		System.out.println("checkIfAllLinksCanBeDownloaded:   Link: " + link.getDisplayText());
		try {
			String url = link.getUrl();
			if (!link.isEmail() && !link.isPhoneNumber()) {
				NetUtil.downloadContentOf(url); //Do download and check the result
			}
		} catch (Exception exception) {
			System.out.println("checkIfAllLinksCanBeDownloaded: CheckLink failed:");
			if (object instanceof Person) {
				Person person = (Person) object;
				System.out.println("checkIfAllLinksCanBeDownloaded:   Person: " + person);
			}
			if (object instanceof Marriage) {
				Marriage marriage = (Marriage) object;
				System.out.println("checkIfAllLinksCanBeDownloaded:   Marriage: " + marriage);
			}
			System.out.println("checkIfAllLinksCanBeDownloaded:   " + link.getDisplayText());
			System.out.println("checkIfAllLinksCanBeDownloaded:     " + link.getUrl());
			exception.printStackTrace();
			Person person;
			if (object instanceof Person) {
				person = (Person) object;
			} else {
				person = ((Marriage) object).getBride();
			}
			Message message = new Message("Link download failed: " + link.getDisplayText() + "  " + link.getUrl(), person, Message.MessageType.ERROR);
			message.setTimeToLive(2000);
			familyTreeController.addMessage(message);

			failed.add(link);
		}
	}

	//======================================================================================================================

	public void toggleSplit() {
		// Switches the list between the old and new split types: OLD becomes new, and any other
		// type other than NONE becomes old. With no splits nothing changes. The list is marked
		// changed so the switch is saved.
		System.out.println("toggleSplit()...");
		PersonList.SplitType splitType = familyTreeController.getPersonList().getSplitType(false);
		if (splitType == PersonList.SplitType.NONE) {
			System.out.println("No splits found");
			System.out.println("...toggleSplit()");
			return;
		}

		boolean doNewSplit = splitType == PersonList.SplitType.OLD;
		System.out.println("doNewSplit: " + doNewSplit);
		familyTreeController.getPersonList().setSplitType(doNewSplit);
		familyTreeController.getPersonList().getSplitType(true);
		familyTreeController.getPersonList().markAsChanged();
		System.out.println("...toggleSplit() (doNewSplit: " + doNewSplit + ")");
		familyTreeController.startRelayout();
	}

	//======================================================================================================================
	public void test() {
		// Runs file-specific checks chosen by the suffix of the open file; with no file open the
		// name becomes "NOT SET", so no suffix matches.
		System.out.println("Test()");
		familyTreeController.addMessage("Test()", Message.MessageType.INFO);

		String fileName = FamilyTreeSettings.load().getFileName();
		if (fileName == null) {
			fileName = "NOT SET";
		}
		if (fileName.endsWith(MY_FAMILY_TREE_FILE_NAME_PART_ONLY)) {
			doAllMyFamilyTreeExtraValidation();
			setupAddExtraEventsCallBack();
		}
		// For these test files, pending edits are saved first so the HTML export includes them;
		// changelog and inline script are off and statistics on.
		if (fileName.endsWith("Child1.xml") || fileName.endsWith("Event.xml") || fileName.endsWith("Marriage test7.xml") || fileName.endsWith("Swap spouses.xml")) {
			setupAddExtraEventsCallBack();
			familyTreeController.savePersonDetailsIfChanged();
			HtmlExporter.HtmlExporterOptions htmlExporterOptions = new HtmlExporter.HtmlExporterOptions();
			htmlExporterOptions.exportToFileName = "/home/someuser/Family Tree/Temp Html export/C - Test67/Test of " + FileUtil.calculateFileNameNoExtension(fileName) + ".html";
			htmlExporterOptions.createChangelog = false;
			htmlExporterOptions.changelogInOwnFile = false;
			htmlExporterOptions.createStatistics = true;
			htmlExporterOptions.includeJavaScriptInHtml = false;
			familyTreeController.exportToHtml(false, htmlExporterOptions);
		}
		if (fileName.endsWith("Import test 003.xml")) {
			for (Person person : familyTreeController.getPersonList()) {
				if (person.getLinks().size() != 1) {
					System.out.println(person);
				}
				System.out.println(person.getId() + "," + person.fullName(true, true, true) + "," + person.getBirthDateString() + "," + person.getDateOfDeathString() + "," + person.getFamilyRelation() + "," + (person.getLinks().size() > 0 ? person.getLinks().get(0).getDisplayUrl() : ""));
			}
		}
		// The sub-image generation also runs when the settings file name contains "Mem", whichever
		// tree is open.
		boolean subImageTest = FamilyTreeConstants.getSettingsFileName().contains("Mem");
		if (fileName.endsWith("Sub image test.xml") || subImageTest) {
			callFamilyTreeControllerMyFamilytree("generateToSendFiles");
		}
	}

	/**
	 * Runs the personal-tree checks in order; checkFamilyTreesDataFileSettings throws when it
	 * finds problems, so later steps then do not run.
	 */
	private void doAllMyFamilyTreeExtraValidation() {
		callFamilyTreeControllerMyFamilytree("myFamilyTreeExtraDataValidation");

		Class<?> familyTreeListMissingUrlsClass = ReflectionUtil.loadClass("familytree.myfamilytree.FamilyTreeListMissingUrls");
		// Calls the loaded class's static main with one null argument as its args array.
		ReflectionUtil.invokeStaticMethod(familyTreeListMissingUrlsClass, "main", new Object[] {null});

		Class<?> familyTreeListToDoLinksClass = ReflectionUtil.loadClass("familytree.myfamilytree.FamilyTreeListToDoLinks");
		ReflectionUtil.invokeStaticMethod(familyTreeListToDoLinksClass, "main", new Object[] {null});

		checkFamilyTreesDataFileSettings();

		// The link download check runs only when this local flag is set, and it is false here.
		boolean doDownLoadTest = false;
		if (doDownLoadTest) {
			checkIfAllLinksCanBeDownloaded();
		} else {
			Util.printMessageWithSourceLine("checkIfAllLinksCanBeDownloaded() skipped");
		}
	}

	private void setupAddExtraEventsCallBack() {
		callFamilyTreeControllerMyFamilytree("setupAddExtraEventsCallBack");
	}

	/**
	 * Loads the class by name at run time and sets its static controller field before invoking the
	 * method, so the method runs against this controller. Reversing the two steps would run the
	 * method with the previous field value.
	 */
	private void callFamilyTreeControllerMyFamilytree(String methodName) {
		Class<?> familyTreeControllerMyFamilytreeClass = ReflectionUtil.loadClass("familytree.myfamilytree.FamilyTreeControllerMyFamilytree");
		ReflectionUtil.setStaticFieldValue(familyTreeControllerMyFamilytreeClass, "familyTreeController", familyTreeController);
		ReflectionUtil.invokeStaticMethod(familyTreeControllerMyFamilytreeClass, methodName, new Object[0]);
	}
}
