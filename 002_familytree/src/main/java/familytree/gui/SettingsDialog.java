/*
 * Presents the program's settings in an OK/Cancel dialog and writes the user's choices back
 * through FamilyTreeSettings.load(). createCenterComponent builds each control and fills it from
 * the stored settings. validateDialogData checks that a non-empty relations file name names an
 * existing file. save copies the state of every control back through the matching setter. Debug
 * and trace controls are built and saved only when FamilyTreeConstants.DEVELOPMENT_MODE is set,
 * and both methods test that same flag, so the two must stay in step. A separate "Reset file
 * history..." button clears the history as soon as it is clicked, outside save.
 */
package familytree.gui;

import arcommon.FileUtil;
import arcommon.ui.component.FileNameJComponent;
import arcommon.ui.component.LabelFieldJComponent;
import arcommon.ui.component.NumberFieldJComponent;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.window.AbstractOKCancelSettingsJDialog;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.data.ParentsAndSpousesSortEnum;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Extends the shared OK/Cancel settings dialog by overriding three hooks below: the centre
 * component, the validation check and the save step.
 */
public class SettingsDialog extends AbstractOKCancelSettingsJDialog {

    /**
     * Kept only so the reset-history listener can tell the controller to update its file history;
     * no other method in this class reads it.
     */
    private FamilyTreeController familyTreeController;

    // General
    private JCheckBox saveOnCloseJCheckBox;
    private JCheckBox autosaveJCheckBox;
    private JCheckBox loadLastUsedFileAtStartUpJCheckBox;
    private JCheckBox showWelcomeMessageJCheckBox;
    private JCheckBox autoSelectFirstPersonJCheckBox;
    private JCheckBox deactivateAutoSelectFirstPersonJCheckBox;
    private JCheckBox showSearchMatchCauseJCheckBox;
    /**
     * Number fields for the undo and selection history limits; createCenterComponent sets their
     * bounds from FamilyTreeConstants, and save narrows their values to int.
     */
    private NumberFieldJComponent undoLimitNumberFieldJComponent;
    private NumberFieldJComponent selectionHistoryLimitNumberFieldJComponent;
    /**
     * Holds the relations file name; validateDialogData rejects a non-empty name whose file does
     * not exist, while a null or empty name is accepted.
     */
    private FileNameJComponent relationsFileFileNameJComponent;
    /**
     * Groups the three parent sort radio buttons so that selecting one deselects the others; if
     * the stored sort is null, none of them starts selected.
     */
    private ButtonGroup parentSortButtonGroup;
    private JRadioButton inOrderJRadioButton;
    private JRadioButton mothersFirstJRadioButton;
    private JRadioButton fathersFirstJRadioButton;

    // Layout
    private JCheckBox useTheLongestChainIfPossibleJCheckBox;
    private JCheckBox mergeSingleSpousesAndSiblingJCheckBox;
    private JCheckBox mergeFullTreesJCheckBox;
    private JCheckBox mergeParentTreesJCheckBox;
    private JCheckBox adjustLayoutOfSimpleRelationJCheckBox;
    private JCheckBox sameSpaceInFullGenerationJCheckBox;
    private JCheckBox spaceBetweenFullTreesJCheckBox;
    private JCheckBox spaceBetweenParentTreesJCheckBox;
    private JCheckBox spaceBetweenHalfSiblingsJCheckBox;
    private JCheckBox spaceBetweenSingleSpousesJCheckBox;
    private JCheckBox layoutAllPersonsWithSameWidthJCheckBox;

    // Debug
    private JCheckBox doNotChangePersonYSpaceJCheckBox;
    /**
     * The debug and trace fields from here down are assigned only in development mode and stay
     * null otherwise, which is why save reads them under the same flag.
     */
    private JCheckBox doNotMoveChildLinesUpAndCalculateYSpaceJCheckBox;
    private JCheckBox doNotMoveOverlappingPersonsJCheckBox;
    private JCheckBox doNotMoveOverlappingLinesJCheckBox;
    private JCheckBox doNotSpreadParentAndChildLinesEvenlyJCheckBox;
    private JCheckBox doNotMoveParentHierarchyJCheckBox;
    private JCheckBox doNotMoveSplitDownDownToSplitTopJCheckBox;
    private JCheckBox doNotReportXDiffErrorsJCheckBox;
    /**
     * Unlike the other check boxes, the trace boxes are not added one by one;
     * createCenterComponent gathers them into labelled rows with addLabelField.
     */
    private JCheckBox tracePersonXCheckBox;
    private JCheckBox tracePersonXStepCheckBox;
    private JCheckBox tracePersonYCheckBox;
    private JCheckBox tracePersonYStepCheckBox;
    private JCheckBox traceMotherXCheckBox;
    private JCheckBox traceFatherXCheckBox;
    private JCheckBox traceParentLineYCheckBox;
    private JCheckBox traceCenterLineXCheckBox;
    private JCheckBox traceChildLineYCheckBox;
    private JCheckBox traceUpdateLineJCheckBox;
    private JCheckBox traceLayoutParentsAndSpousesJCheckBox;
    private JCheckBox traceMoveParentsJCheckBox;
    private JCheckBox traceLayoutChildrenJCheckBox;
    private JCheckBox traceMoveFullTreeRightJCheckBox;
    private JCheckBox traceMoveOverlappingPersonsJCheckBox;
    private JCheckBox traceMoveOverlappingLinesJCheckBox;
    private JCheckBox traceMoveOverlappingParentLinesJCheckBox;
    private JCheckBox traceMoveOverlappingCenterLinesJCheckBox;
    private JCheckBox traceMoveOverlappingChildLinesJCheckBox;
    private JCheckBox traceMoveOverlappingMotherAndFatherLinesJCheckBox;
    private JCheckBox traceUpdateMinPersonWidthJCheckBox;
    private JCheckBox traceRemoveSingleSpousesHasSiblingJCheckBox;
    private JCheckBox traceMergeMoveGroupsJCheckBox;
    private JCheckBox traceSetPersonRelationGuiFieldsJCheckBox;
    private JCheckBox traceSetUseParentLineJCheckBox;
    private JCheckBox traceCorrectMissingParentAndChildIndicesJCheckBox;
    private JCheckBox traceSpreadParentAndChildLinesEvenlyJCheckBox;
    private JCheckBox traceAddCheckLayoutDataJCheckBox;
    private JCheckBox traceMoveSplitDownDownToSplitTopJCheckBox;

    /**
     * Fixed serialization id, needed because Swing dialogs are Serializable through their
     * component superclasses.
     */
    private static final long serialVersionUID = 3047205572587813936L;

    /**
     * Passes the dialog title to the base class and stores the controller before the inherited
     * createComponents runs, then adds the reset button as an extra button.
     */
    public SettingsDialog(FamilyTreeController familyTreeController) {
        super("Settings");
        this.familyTreeController = familyTreeController;
        createComponents();

        // Declared final so the anonymous listener below can capture it and disable this same
        // button after a reset.
        final JButton resetJButton = new JButton("Reset file history...");
        addExtraButton(resetJButton);

        // Starts disabled when no file history exists, so the button can be clicked only when
        // there is something to reset.
        resetJButton.setEnabled(FamilyTreeSettings.load().fileHistoryExists());
        resetJButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The reset is applied to the settings at once when clicked, not held back until
                // save, so it happens whether the dialog is later confirmed or not.
                FamilyTreeSettings.load().resetFileHistory();
                // The outer-qualified name reaches the dialog's field from inside the anonymous
                // class; the controller is told to update its file history right after the reset.
                SettingsDialog.this.familyTreeController.updateFileHistory();
                // Disabling here matches the rule used at construction: with the history just
                // reset, the button is switched off.
                resetJButton.setEnabled(false);
                // Confirms the reset to the user; this is the last step of the listener.
                GUIUtil.showInformation("The file history was reset");
            }
        });
    }

    /**
     * Builds the whole form as one LabelFieldJComponent, section by section. Each control is
     * created, added to the form and then set from the stored value, so the form opens showing the
     * current settings. The fields assigned here are the ones validateDialogData and save read
     * later.
     */
    @Override
    protected Component createCenterComponent() {
        LabelFieldJComponent labelFieldJComponent = new LabelFieldJComponent();

        // Each titled border starts a new section of the form; the General section holds the save,
        // start-up, search and limit options.
        labelFieldJComponent.addTitledBorder("General");

        // Same three steps for each check box in this method: create it, add it to the form, then
        // select it from the stored boolean.
        saveOnCloseJCheckBox = new JCheckBox("Save on close");
        labelFieldJComponent.addCheckBox(saveOnCloseJCheckBox);
        saveOnCloseJCheckBox.setSelected(FamilyTreeSettings.load().getSaveOnClose());

        autosaveJCheckBox = new JCheckBox("Autosave");
        labelFieldJComponent.addCheckBox(autosaveJCheckBox);
        autosaveJCheckBox.setSelected(FamilyTreeSettings.load().getAutosave());

        loadLastUsedFileAtStartUpJCheckBox = new JCheckBox("Load last used file at start up");
        labelFieldJComponent.addCheckBox(loadLastUsedFileAtStartUpJCheckBox);
        loadLastUsedFileAtStartUpJCheckBox.setSelected(FamilyTreeSettings.load().getLoadLastUsedFileAtStartUp());

        showWelcomeMessageJCheckBox = new JCheckBox("Show welcome message");
        labelFieldJComponent.addCheckBox(showWelcomeMessageJCheckBox);
        showWelcomeMessageJCheckBox.setSelected(FamilyTreeSettings.load().getShowWelcomeMessage());

        // This option and the next one are read and stored separately; nothing here disables the
        // second box when the first is cleared.
        autoSelectFirstPersonJCheckBox = new JCheckBox("Auto select first person from search when currently selected disappears");
        labelFieldJComponent.addCheckBox(autoSelectFirstPersonJCheckBox);
        autoSelectFirstPersonJCheckBox.setSelected(FamilyTreeSettings.load().getAutoSelectFirstPerson());

        deactivateAutoSelectFirstPersonJCheckBox = new JCheckBox("Deactivate \"Auto select first person from search when currently selected disappears\" when selecting outside search");
        labelFieldJComponent.addCheckBox(deactivateAutoSelectFirstPersonJCheckBox);
        deactivateAutoSelectFirstPersonJCheckBox.setSelected(FamilyTreeSettings.load().getDeactivateAutoSelectFirstPerson());

        showSearchMatchCauseJCheckBox = new JCheckBox("Show search match cause");
        labelFieldJComponent.addCheckBox(showSearchMatchCauseJCheckBox);
        showSearchMatchCauseJCheckBox.setSelected(FamilyTreeSettings.load().getShowSearchMatchCause());

        // The number field shares its row with an empty label. In every multi-component
        // addLabelField call in this method, the final int is the index of the array's last
        // element, here 1 for two elements.
        undoLimitNumberFieldJComponent = new NumberFieldJComponent();
        labelFieldJComponent.addLabelField("Undo limt", new JComponent[]{undoLimitNumberFieldJComponent, new JLabel()}, 1);
        undoLimitNumberFieldJComponent.setNumber(FamilyTreeSettings.load().getUndoLimit());
        // Overrides only the width, fixing it at 75 pixels, while keeping the height the field
        // computes for itself.
        undoLimitNumberFieldJComponent.setPreferredSize(new Dimension(75, undoLimitNumberFieldJComponent.getPreferredSize().height));
        // The bounds come from FamilyTreeConstants; the selection history field below gets the
        // same treatment with its own pair of constants.
        undoLimitNumberFieldJComponent.setMinimum(FamilyTreeConstants.MIN_UNDO_LIMIT);
        undoLimitNumberFieldJComponent.setMaximum(FamilyTreeConstants.MAX_UNDO_LIMIT);

        // Built exactly like the undo limit field: a two-element row, a width of 75 and bounds
        // from FamilyTreeConstants.
        selectionHistoryLimitNumberFieldJComponent = new NumberFieldJComponent();
        labelFieldJComponent.addLabelField("Selection history limt", new JComponent[]{selectionHistoryLimitNumberFieldJComponent, new JLabel()}, 1);
        selectionHistoryLimitNumberFieldJComponent.setNumber(FamilyTreeSettings.load().getSelectionHistoryLimit());
        selectionHistoryLimitNumberFieldJComponent.setPreferredSize(new Dimension(75, selectionHistoryLimitNumberFieldJComponent.getPreferredSize().height));
        selectionHistoryLimitNumberFieldJComponent.setMinimum(FamilyTreeConstants.MIN_SELECTION_HISTORY_LIMIT);
        selectionHistoryLimitNumberFieldJComponent.setMaximum(FamilyTreeConstants.MAX_SELECTION_HISTORY_LIMIT);

        // Starts with the stored relations file name, which may be null or empty;
        // validateDialogData accepts either.
        relationsFileFileNameJComponent = new FileNameJComponent(FamilyTreeSettings.load().getRelationFileName(), true);
        labelFieldJComponent.addLabelField("Relations file", relationsFileFileNameJComponent);
        // The default file name pattern for this field is taken from FamilyTreeConstants.
        relationsFileFileNameJComponent.setDefaultFileNamePattern(FamilyTreeConstants.DEFAULT_RELATION_FILE_NAME_PATTERN);

        // Layout
        labelFieldJComponent.addTitledBorder("Layout");

        // The three radio buttons below and the ordinal switch both assume the enum has exactly
        // three constants. Failing here at build time keeps a fourth constant from being left
        // without a button.
        if (ParentsAndSpousesSortEnum.values().length != 3) {
            throw new RuntimeException("Internal error");
        }

        // A plain panel that places the three radio buttons side by side, so they fit in one row
        // of the form.
        JPanel parentSortJPanel = new JPanel();

        parentSortButtonGroup = new ButtonGroup();

        // Each radio button is added to both the panel, for layout, and the button group, for
        // mutual exclusion.
        inOrderJRadioButton = new JRadioButton("In order");
        parentSortJPanel.add(inOrderJRadioButton);
        parentSortButtonGroup.add(inOrderJRadioButton);

        mothersFirstJRadioButton = new JRadioButton("Mothers first");
        parentSortJPanel.add(mothersFirstJRadioButton);
        parentSortButtonGroup.add(mothersFirstJRadioButton);

        fathersFirstJRadioButton = new JRadioButton("Fathers first");
        parentSortJPanel.add(fathersFirstJRadioButton);
        parentSortButtonGroup.add(fathersFirstJRadioButton);

        // The panel and an empty label make up the row's two components, again with 1 as the last
        // index.
        labelFieldJComponent.addLabelField("Parent sort", new JComponent[]{parentSortJPanel, new JLabel("")}, 1);

        // The stored sort decides which button starts selected; a null value leaves all three
        // unselected.
        ParentsAndSpousesSortEnum parentSort = FamilyTreeSettings.load().getParentSort();

        if (parentSort != null) {
            // Maps by ordinal, so the enum must be declared in the order IN_ORDER, MOTHERS_FIRST,
            // FATHERS_FIRST for the button selected here to match the constant save writes back.
            // For example, a stored MOTHERS_FIRST with ordinal 1 selects "Mothers first", and save
            // then finds that button selected and stores MOTHERS_FIRST again.
            switch (parentSort.ordinal()) {
            case 0:
                inOrderJRadioButton.setSelected(true);
                break;
            case 1:
                mothersFirstJRadioButton.setSelected(true);
                break;
            case 2:
                fathersFirstJRadioButton.setSelected(true);
                break;
            // Cannot be reached while the length check above holds, because a three-constant enum
            // has only the ordinals 0, 1 and 2.
            default:
                throw new RuntimeException("Unknown parentSort.ordinal()");
            }
        }

        // Layout section: each box mirrors one boolean setting, read here through its getter and
        // written in save through the setter with the same name stem.
        useTheLongestChainIfPossibleJCheckBox = new JCheckBox("Use the longest chain if possible");
        labelFieldJComponent.addCheckBox(useTheLongestChainIfPossibleJCheckBox);
        useTheLongestChainIfPossibleJCheckBox.setSelected(FamilyTreeSettings.load().getUseTheLongestChainIfPossible());

        mergeSingleSpousesAndSiblingJCheckBox = new JCheckBox("Merge single spouses and sibling");
        labelFieldJComponent.addCheckBox(mergeSingleSpousesAndSiblingJCheckBox);
        mergeSingleSpousesAndSiblingJCheckBox.setSelected(FamilyTreeSettings.load().getMergeSingleSpousesAndSibling());

        mergeFullTreesJCheckBox = new JCheckBox("Merge full trees");
        labelFieldJComponent.addCheckBox(mergeFullTreesJCheckBox);
        mergeFullTreesJCheckBox.setSelected(FamilyTreeSettings.load().getMergeFullTrees());

        mergeParentTreesJCheckBox = new JCheckBox("Merge parent trees");
        labelFieldJComponent.addCheckBox(mergeParentTreesJCheckBox);
        mergeParentTreesJCheckBox.setSelected(FamilyTreeSettings.load().getMergeParentTrees());

        adjustLayoutOfSimpleRelationJCheckBox = new JCheckBox("Adjust layout of simple relation");
        labelFieldJComponent.addCheckBox(adjustLayoutOfSimpleRelationJCheckBox);
        adjustLayoutOfSimpleRelationJCheckBox.setSelected(FamilyTreeSettings.load().getAdjustLayoutOfSimpleRelation());

        sameSpaceInFullGenerationJCheckBox = new JCheckBox("Same space in full generation");
        labelFieldJComponent.addCheckBox(sameSpaceInFullGenerationJCheckBox);
        sameSpaceInFullGenerationJCheckBox.setSelected(FamilyTreeSettings.load().getSameSpaceInFullGeneration());

        spaceBetweenFullTreesJCheckBox = new JCheckBox("Space between full trees");
        labelFieldJComponent.addCheckBox(spaceBetweenFullTreesJCheckBox);
        spaceBetweenFullTreesJCheckBox.setSelected(FamilyTreeSettings.load().getSpaceBetweenFullTrees());

        // The caption says "parent tree" but the box is bound to the SpaceBetweenParentTrees
        // getter and setter.
        spaceBetweenParentTreesJCheckBox = new JCheckBox("Space between parent tree");
        labelFieldJComponent.addCheckBox(spaceBetweenParentTreesJCheckBox);
        spaceBetweenParentTreesJCheckBox.setSelected(FamilyTreeSettings.load().getSpaceBetweenParentTrees());

        spaceBetweenHalfSiblingsJCheckBox = new JCheckBox("Space between half siblings");
        labelFieldJComponent.addCheckBox(spaceBetweenHalfSiblingsJCheckBox);
        spaceBetweenHalfSiblingsJCheckBox.setSelected(FamilyTreeSettings.load().getSpaceBetweenHalfSiblings());

        spaceBetweenSingleSpousesJCheckBox = new JCheckBox("Space between single spouses");
        labelFieldJComponent.addCheckBox(spaceBetweenSingleSpousesJCheckBox);
        spaceBetweenSingleSpousesJCheckBox.setSelected(FamilyTreeSettings.load().getSpaceBetweenSingleSpouses());

        // The last Layout option; everything added after this point belongs to the
        // development-only Debug section.
        layoutAllPersonsWithSameWidthJCheckBox = new JCheckBox("Layout all persons with same width");
        labelFieldJComponent.addCheckBox(layoutAllPersonsWithSameWidthJCheckBox);
        layoutAllPersonsWithSameWidthJCheckBox.setSelected(FamilyTreeSettings.load().getLayoutAllPersonsWithSameWidth());

        // Debug
        if (FamilyTreeConstants.DEVELOPMENT_MODE) {
            // Outside development mode this whole block is skipped, so neither the Debug section
            // nor the trace rows appear, and their fields stay null.
            labelFieldJComponent.addTitledBorder("Debug");

            // The debug boxes are added one by one like the earlier ones, each bound to the getter
            // and setter whose names match the field.
            doNotChangePersonYSpaceJCheckBox = new JCheckBox("DEBUG: Don't change person Y space");
            labelFieldJComponent.addCheckBox(doNotChangePersonYSpaceJCheckBox);
            doNotChangePersonYSpaceJCheckBox.setSelected(FamilyTreeSettings.load().getDoNotChangePersonYSpace());

            doNotMoveChildLinesUpAndCalculateYSpaceJCheckBox = new JCheckBox("DEBUG: Don't move child lines up and calculate y space");
            labelFieldJComponent.addCheckBox(doNotMoveChildLinesUpAndCalculateYSpaceJCheckBox);
            doNotMoveChildLinesUpAndCalculateYSpaceJCheckBox.setSelected(FamilyTreeSettings.load().getDoNotMoveChildLinesUpAndCalculateYSpace());

            doNotMoveOverlappingPersonsJCheckBox = new JCheckBox("DEBUG: Don't move overlapping persons");
            labelFieldJComponent.addCheckBox(doNotMoveOverlappingPersonsJCheckBox);
            doNotMoveOverlappingPersonsJCheckBox.setSelected(FamilyTreeSettings.load().getDoNotMoveOverlappingPersons());

            doNotMoveOverlappingLinesJCheckBox = new JCheckBox("DEBUG: Don't move overlapping lines");
            labelFieldJComponent.addCheckBox(doNotMoveOverlappingLinesJCheckBox);
            doNotMoveOverlappingLinesJCheckBox.setSelected(FamilyTreeSettings.load().getDoNotMoveOverlappingLines());

            doNotSpreadParentAndChildLinesEvenlyJCheckBox = new JCheckBox("DEBUG: Don't spread parent and child lines evenly");
            labelFieldJComponent.addCheckBox(doNotSpreadParentAndChildLinesEvenlyJCheckBox);
            doNotSpreadParentAndChildLinesEvenlyJCheckBox.setSelected(FamilyTreeSettings.load().getDoNotSpreadParentAndChildLinesEvenly());

            doNotMoveParentHierarchyJCheckBox = new JCheckBox("DEBUG: Don't move parent hierarchy");
            labelFieldJComponent.addCheckBox(doNotMoveParentHierarchyJCheckBox);
            doNotMoveParentHierarchyJCheckBox.setSelected(FamilyTreeSettings.load().getDoNotMoveParentHierarchy());

            doNotMoveSplitDownDownToSplitTopJCheckBox = new JCheckBox("DEBUG: Don't move \"split down\" down to \"split top\"");
            labelFieldJComponent.addCheckBox(doNotMoveSplitDownDownToSplitTopJCheckBox);
            doNotMoveSplitDownDownToSplitTopJCheckBox.setSelected(FamilyTreeSettings.load().getDoNotMoveSplitDownDownToSplitTop());

            doNotReportXDiffErrorsJCheckBox = new JCheckBox("DEBUG: Don't report X diff errors");
            labelFieldJComponent.addCheckBox(doNotReportXDiffErrorsJCheckBox);
            doNotReportXDiffErrorsJCheckBox.setSelected(FamilyTreeSettings.load().getDoNotReportXDiffErrors());

            // A blank row that separates the debug switches above from the trace rows below.
            labelFieldJComponent.addLabelField(null, new JLabel(" "));

            // Trace
            tracePersonXCheckBox = new JCheckBox("Person x");
            // From here on, each trace box is created and set from the stored value first, then
            // added together with the rest of its group as one labelled row.
            tracePersonXCheckBox.setSelected(FamilyTreeSettings.load().getTracePersonX());

            tracePersonXStepCheckBox = new JCheckBox("Person x step");
            tracePersonXStepCheckBox.setSelected(FamilyTreeSettings.load().getTracePersonXStep());

            tracePersonYCheckBox = new JCheckBox("Person y");
            tracePersonYCheckBox.setSelected(FamilyTreeSettings.load().getTracePersonY());

            tracePersonYStepCheckBox = new JCheckBox("Person y step");
            tracePersonYStepCheckBox.setSelected(FamilyTreeSettings.load().getTracePersonYStep());

            // The four Person trace boxes form one row, with 3 as the index of the last element.
            labelFieldJComponent.addLabelField("TRACE (Person): ", new JComponent[]{tracePersonXCheckBox, tracePersonXStepCheckBox, tracePersonYCheckBox, tracePersonYStepCheckBox}, 3);

            // The Relation group has five boxes, so its row below passes 4.
            traceMotherXCheckBox = new JCheckBox("Mother x");
            traceMotherXCheckBox.setSelected(FamilyTreeSettings.load().getTraceMotherX());

            traceFatherXCheckBox = new JCheckBox("Father x");
            traceFatherXCheckBox.setSelected(FamilyTreeSettings.load().getTraceFatherX());

            traceParentLineYCheckBox = new JCheckBox("Parent line y");
            traceParentLineYCheckBox.setSelected(FamilyTreeSettings.load().getTraceParentLineY());

            traceCenterLineXCheckBox = new JCheckBox("Center line x");
            traceCenterLineXCheckBox.setSelected(FamilyTreeSettings.load().getTraceCenterLineX());

            traceChildLineYCheckBox = new JCheckBox("Child line y");
            traceChildLineYCheckBox.setSelected(FamilyTreeSettings.load().getTraceChildLineY());

            labelFieldJComponent.addLabelField("TRACE (Relation): ", new JComponent[]{traceMotherXCheckBox, traceFatherXCheckBox, traceParentLineYCheckBox, traceCenterLineXCheckBox, traceChildLineYCheckBox}, 4);

            // This box has no caption of its own: the row label "TRACE Update line" names it, and
            // the one-element array uses 0 as its last index.
            traceUpdateLineJCheckBox = new JCheckBox();
            traceUpdateLineJCheckBox.setSelected(FamilyTreeSettings.load().getTraceUpdateLine());

            labelFieldJComponent.addLabelField("TRACE Update line", new JComponent[]{traceUpdateLineJCheckBox}, 0);

            // The captions in the Layout trace group are shortened, and the field names give the
            // full setting each box is bound to.
            traceLayoutParentsAndSpousesJCheckBox = new JCheckBox("Layout parents");
            traceLayoutParentsAndSpousesJCheckBox.setSelected(FamilyTreeSettings.load().getTraceLayoutParentsAndSpouses());

            traceMoveParentsJCheckBox = new JCheckBox("Move parents");
            traceMoveParentsJCheckBox.setSelected(FamilyTreeSettings.load().getTraceMoveParents());

            traceLayoutChildrenJCheckBox = new JCheckBox("Layout children");
            traceLayoutChildrenJCheckBox.setSelected(FamilyTreeSettings.load().getTraceLayoutChildren());

            traceMoveFullTreeRightJCheckBox = new JCheckBox("Move full tree right");
            traceMoveFullTreeRightJCheckBox.setSelected(FamilyTreeSettings.load().getTraceMoveFullTreeRight());

            labelFieldJComponent.addLabelField("TRACE (Layout): ", new JComponent[]{traceLayoutParentsAndSpousesJCheckBox, traceMoveParentsJCheckBox, traceLayoutChildrenJCheckBox, traceMoveFullTreeRightJCheckBox}, 3);

            // The Overlapping group's captions leave out the shared prefix that the row label
            // supplies.
            traceMoveOverlappingPersonsJCheckBox = new JCheckBox("Persons");
            traceMoveOverlappingPersonsJCheckBox.setSelected(FamilyTreeSettings.load().getTraceMoveOverlappingPersons());

            traceMoveOverlappingLinesJCheckBox = new JCheckBox("Lines");
            traceMoveOverlappingLinesJCheckBox.setSelected(FamilyTreeSettings.load().getTraceMoveOverlappingLines());

            traceMoveOverlappingParentLinesJCheckBox = new JCheckBox("Parent lines");
            traceMoveOverlappingParentLinesJCheckBox.setSelected(FamilyTreeSettings.load().getTraceMoveOverlappingParentLines());

            traceMoveOverlappingCenterLinesJCheckBox = new JCheckBox("Center lines");
            traceMoveOverlappingCenterLinesJCheckBox.setSelected(FamilyTreeSettings.load().getTraceMoveOverlappingCenterLines());

            traceMoveOverlappingChildLinesJCheckBox = new JCheckBox("Child lines");
            traceMoveOverlappingChildLinesJCheckBox.setSelected(FamilyTreeSettings.load().getTraceMoveOverlappingChildLines());

            traceMoveOverlappingMotherAndFatherLinesJCheckBox = new JCheckBox("Mother and father lines");
            traceMoveOverlappingMotherAndFatherLinesJCheckBox.setSelected(FamilyTreeSettings.load().getTraceMoveOverlappingMotherAndFatherLines());

            // The widest trace row: six boxes, so the last index is 5.
            labelFieldJComponent.addLabelField("TRACE (Overlapping): ", new JComponent[]{traceMoveOverlappingPersonsJCheckBox, traceMoveOverlappingLinesJCheckBox, traceMoveOverlappingParentLinesJCheckBox, traceMoveOverlappingCenterLinesJCheckBox, traceMoveOverlappingChildLinesJCheckBox, traceMoveOverlappingMotherAndFatherLinesJCheckBox}, 5);

            // The Miscellaneous 1 group's five boxes end up in one row with last index 4.
            traceUpdateMinPersonWidthJCheckBox = new JCheckBox("Update min width");
            traceUpdateMinPersonWidthJCheckBox.setSelected(FamilyTreeSettings.load().getTraceUpdateMinPersonWidth());

            traceRemoveSingleSpousesHasSiblingJCheckBox = new JCheckBox("Remove single spouses");
            traceRemoveSingleSpousesHasSiblingJCheckBox.setSelected(FamilyTreeSettings.load().getTraceRemoveSingleSpousesHasSibling());

            traceMergeMoveGroupsJCheckBox = new JCheckBox("Merge move groups");
            traceMergeMoveGroupsJCheckBox.setSelected(FamilyTreeSettings.load().getTraceMergeMoveGroups());

            traceSetPersonRelationGuiFieldsJCheckBox = new JCheckBox("Set GUI fields");
            traceSetPersonRelationGuiFieldsJCheckBox.setSelected(FamilyTreeSettings.load().getTraceSetPersonRelationGuiFields());

            traceSetUseParentLineJCheckBox = new JCheckBox("Set Use parent line");
            traceSetUseParentLineJCheckBox.setSelected(FamilyTreeSettings.load().getTraceSetUseParentLine());

            labelFieldJComponent.addLabelField("TRACE (Miscellaneous 1): ", new JComponent[]{traceUpdateMinPersonWidthJCheckBox, traceRemoveSingleSpousesHasSiblingJCheckBox, traceMergeMoveGroupsJCheckBox, traceSetPersonRelationGuiFieldsJCheckBox, traceSetUseParentLineJCheckBox}, 4);

            // The Miscellaneous 2 captions are abbreviated; the field names show which setting
            // each box controls.
            traceCorrectMissingParentAndChildIndicesJCheckBox = new JCheckBox("Correct m. indices");
            traceCorrectMissingParentAndChildIndicesJCheckBox.setSelected(FamilyTreeSettings.load().getTraceCorrectMissingParentAndChildIndices());

            traceSpreadParentAndChildLinesEvenlyJCheckBox = new JCheckBox("Spread evenly");
            traceSpreadParentAndChildLinesEvenlyJCheckBox.setSelected(FamilyTreeSettings.load().getTraceSpreadParentAndChildLinesEvenly());

            traceAddCheckLayoutDataJCheckBox = new JCheckBox("Add check layout data");
            traceAddCheckLayoutDataJCheckBox.setSelected(FamilyTreeSettings.load().getTraceAddCheckLayoutData());

            traceMoveSplitDownDownToSplitTopJCheckBox = new JCheckBox("Split to split");
            traceMoveSplitDownDownToSplitTopJCheckBox.setSelected(FamilyTreeSettings.load().getTraceMoveSplitDownDownToSplitTop());

            // The last trace row, with four boxes and last index 3; after it the form is complete.
            labelFieldJComponent.addLabelField("TRACE (Miscellaneous 2): ", new JComponent[]{traceCorrectMissingParentAndChildIndicesJCheckBox, traceSpreadParentAndChildLinesEvenlyJCheckBox, traceAddCheckLayoutDataJCheckBox, traceMoveSplitDownDownToSplitTopJCheckBox}, 3);
        }

        // Returned to the base dialog as its centre component. Every field used later by
        // validateDialogData and save has been assigned by now, except the debug and trace fields
        // outside development mode.
        return labelFieldJComponent;
    }

    /**
     * Checks only the relations file; the number fields, radio buttons and check boxes are not
     * validated here.
     */
    @Override
    protected boolean validateDialogData() {
        // The current text of the field is read at validation time, so it reflects any edits the
        // user made.
        String fileName = relationsFileFileNameJComponent.getFileName();

        // Null and empty names pass, so the relations file is optional. For example, "" returns
        // true, while a non-empty name whose file is missing shows an error.
        if ((fileName != null) && (fileName.length() > 0) && !FileUtil.exists(fileName)) {
            GUIUtil.showErrorMessage("Relations file \"" + fileName + "\" doesn't exist");
            // Moves focus to the relations file field so the user can correct it; returning false
            // reports the data as not valid.
            relationsFileFileNameJComponent.requestFocus();
            return false;
        }

        // Reached when the name is null, empty or names an existing file.
        return true;
    }

    /**
     * Writes every control back through FamilyTreeSettings.load(), calling it again for each
     * setter rather than keeping a reference in the dialog. The writes follow the same order and
     * grouping as createCenterComponent.
     */
    @Override
    protected void save() {
        // getSelectedObjects() returns null for an unselected button and a non-null array for a
        // selected one, so each comparison gives the check box's selected state as a boolean.
        FamilyTreeSettings.load().setSaveOnClose(saveOnCloseJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setAutosave(autosaveJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setLoadLastUsedFileAtStartUp(loadLastUsedFileAtStartUpJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setShowWelcomeMessage(showWelcomeMessageJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setAutoSelectFirstPerson(autoSelectFirstPersonJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setDeactivateAutoSelectFirstPerson(deactivateAutoSelectFirstPersonJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setShowSearchMatchCause(showSearchMatchCauseJCheckBox.getSelectedObjects() != null);
        // The field's number is cast to int before it is passed to the setter; the selection
        // history limit on the next line is handled the same way.
        FamilyTreeSettings.load().setUndoLimit((int) undoLimitNumberFieldJComponent.getNumber());
        FamilyTreeSettings.load().setSelectionHistoryLimit((int) selectionHistoryLimitNumberFieldJComponent.getNumber());
        // Stored as entered, including a null or empty name, which validateDialogData let through.
        FamilyTreeSettings.load().setRelationFileName(relationsFileFileNameJComponent.getFileName());

        // The buttons are tested in declaration order and the final else is a fall-back. If no
        // button is selected, as happens when the stored sort was null, FATHERS_FIRST is saved.
        if (inOrderJRadioButton.getSelectedObjects() != null) {
            FamilyTreeSettings.load().setParentSort(ParentsAndSpousesSortEnum.IN_ORDER);
        } else if (mothersFirstJRadioButton.getSelectedObjects() != null) {
            FamilyTreeSettings.load().setParentSort(ParentsAndSpousesSortEnum.MOTHERS_FIRST);
        } else {
            FamilyTreeSettings.load().setParentSort(ParentsAndSpousesSortEnum.FATHERS_FIRST);
        }

        // The Layout booleans are written in the same order their boxes were built, one setter per
        // box.
        FamilyTreeSettings.load().setUseTheLongestChainIfPossible(useTheLongestChainIfPossibleJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setMergeSingleSpousesAndSibling(mergeSingleSpousesAndSiblingJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setMergeFullTrees(mergeFullTreesJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setMergeParentTrees(mergeParentTreesJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setAdjustLayoutOfSimpleRelation(adjustLayoutOfSimpleRelationJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setSameSpaceInFullGeneration(sameSpaceInFullGenerationJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setSpaceBetweenFullTrees(spaceBetweenFullTreesJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setSpaceBetweenParentTrees(spaceBetweenParentTreesJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setSpaceBetweenHalfSiblings(spaceBetweenHalfSiblingsJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setSpaceBetweenSingleSpouses(spaceBetweenSingleSpousesJCheckBox.getSelectedObjects() != null);
        FamilyTreeSettings.load().setLayoutAllPersonsWithSameWidth(layoutAllPersonsWithSameWidthJCheckBox.getSelectedObjects() != null);

        // Debug
        if (FamilyTreeConstants.DEVELOPMENT_MODE) {
            // Guarded by the same flag as in createCenterComponent. Outside development mode these
            // fields are null and these settings are not written, so they keep their stored
            // values.
            FamilyTreeSettings.load().setDoNotChangePersonYSpace(doNotChangePersonYSpaceJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setDoNotMoveChildLinesUpAndCalculateYSpace(doNotMoveChildLinesUpAndCalculateYSpaceJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setDoNotMoveOverlappingPersons(doNotMoveOverlappingPersonsJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setDoNotMoveOverlappingLines(doNotMoveOverlappingLinesJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setDoNotSpreadParentAndChildLinesEvenly(doNotSpreadParentAndChildLinesEvenlyJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setDoNotMoveParentHierarchy(doNotMoveParentHierarchyJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setDoNotMoveSplitDownDownToSplitTop(doNotMoveSplitDownDownToSplitTopJCheckBox.getSelectedObjects() != null);
            // The last of the eight debug switches; the trace settings follow.
            FamilyTreeSettings.load().setDoNotReportXDiffErrors(doNotReportXDiffErrorsJCheckBox.getSelectedObjects() != null);

            // Trace
            FamilyTreeSettings.load().setTracePersonX(tracePersonXCheckBox.getSelectedObjects() != null);
            // The trace settings are written one per box, through the setters that match the
            // getters used when the form was built.
            FamilyTreeSettings.load().setTracePersonXStep(tracePersonXStepCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTracePersonY(tracePersonYCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTracePersonYStep(tracePersonYStepCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceMotherX(traceMotherXCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceFatherX(traceFatherXCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceParentLineY(traceParentLineYCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceCenterLineX(traceCenterLineXCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceChildLineY(traceChildLineYCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceUpdateLine(traceUpdateLineJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceLayoutParentsAndSpouses(traceLayoutParentsAndSpousesJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceMoveParents(traceMoveParentsJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceLayoutChildren(traceLayoutChildrenJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceMoveFullTreeRight(traceMoveFullTreeRightJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceMoveOverlappingPersons(traceMoveOverlappingPersonsJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceMoveOverlappingLines(traceMoveOverlappingLinesJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceMoveOverlappingParentLines(traceMoveOverlappingParentLinesJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceMoveOverlappingCenterLines(traceMoveOverlappingCenterLinesJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceMoveOverlappingChildLines(traceMoveOverlappingChildLinesJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceMoveOverlappingMotherAndFatherLines(traceMoveOverlappingMotherAndFatherLinesJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceUpdateMinPersonWidth(traceUpdateMinPersonWidthJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceRemoveSingleSpousesHasSibling(traceRemoveSingleSpousesHasSiblingJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceMergeMoveGroups(traceMergeMoveGroupsJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceSetPersonRelationGuiFields(traceSetPersonRelationGuiFieldsJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceSetUseParentLine(traceSetUseParentLineJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceCorrectMissingParentAndChildIndices(traceCorrectMissingParentAndChildIndicesJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceSpreadParentAndChildLinesEvenly(traceSpreadParentAndChildLinesEvenlyJCheckBox.getSelectedObjects() != null);
            FamilyTreeSettings.load().setTraceAddCheckLayoutData(traceAddCheckLayoutDataJCheckBox.getSelectedObjects() != null);
            // The last trace write; save returns nothing, and every control created in
            // createCenterComponent has now been written back.
            FamilyTreeSettings.load().setTraceMoveSplitDownDownToSplitTop(traceMoveSplitDownDownToSplitTopJCheckBox.getSelectedObjects() != null);
        }
    }
}
