/*
 * Drives a Swing family tree editor from one shared state: the current PersonList, the selection
 * with its back-and-forward history, the clipboard and several message lists. It pushes that state
 * into the menu bar, the person list panel, the main and mini-map tree panels and the detail
 * component, which init must supply before anything else runs. Edits to the list reach a change
 * callback that queues a single changeDone per burst on the event thread; it records undo,
 * revalidates, refreshes messages and starts a relayout. familyTreeLayoutDone then reorders
 * children and remaps the selection. File, export, navigation and split actions all build on this
 * state.
 */
package familytree.gui;

import arcommon.ClipboardUtil;
import arcommon.FileUtil;
import arcommon.MyTimer;
import arcommon.ProcessUtil;
import arcommon.StringUtil;
import arcommon.Util;
import arcommon.exception.ExceptionUtil;
import arcommon.net.NetUtil;
import arcommon.persistens.SerializableUtil;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.other.MyJRadioButtonMenuItem;
import arcommon.ui.window.SimpleProgressJDialog;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeDate;
import familytree.data.FamilyTreeSettings;
import familytree.data.Marriage;
import familytree.data.Message;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.data.PersonPresentation;
import familytree.data.PersonPresentationList;
import familytree.data.PersonRelation;
import familytree.data.UndoManager;
import familytree.data.comparators.PersonPresentationXComparator;
import familytree.export.ExportImageJDialog;
import familytree.export.ExportOptionsJDialog;
import familytree.export.HtmlExporter;
import familytree.export.TextExporter;
import familytree.gui.detail.FamilyTreePersonComponent;
import familytree.util.FamilyTreeUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Controller class
 *
 */
public class FamilyTreeController {
    /**
     * The main window; toggleFullScreen disposes it and replaces this reference with a freshly
     * built window, so other code must not keep the old instance.
     */
    private FamilyTreeGuiMain familyTreeGuiMain;
    /**
     * The widget references are null until init runs; setMaxWidth and setZoom test
     * familyTreeJPanel for null because the menu bar can call them while it is still being built,
     * and every other method assumes init has already been called.
     */
    FamilyTreeMenuBar familyTreeMenuBar;
    private FamilyTreePersonListJPanel familyTreePersonListJPanel;
    FamilyTreeJPanel familyTreeJPanel;
    FamilyTreeJPanel miniMapFamilyTreeJPanel;
    FamilyTreePersonComponent familyTreePersonComponent;
    /**
     * The list being edited. New file, load, undo, redo and the full-screen handover each replace
     * it; the new-file, load and full-screen paths attach changedCallBack to the new list so its
     * edits reach changeDone.
     */
    private PersonList personList;
    /**
     * Selection state kept together by setSelectedPersonPresentations: selectedPersons is an
     * unmodifiable, duplicate-free list in selection order, and selectedPerson and
     * selectedPersonPresentation are the first entries, or null when nothing is selected.
     */
    Person selectedPerson;
    PersonPresentation selectedPersonPresentation;
    List<Person> selectedPersons;
    /**
     * Past selections, oldest first; selectionHistoryIndex points at the entry for the current
     * selection and is -1 after a reset, so going back needs an index above 0 and going forward an
     * index below the last position.
     */
    private List<List<PersonPresentation>> selectionHistory;
    private int selectionHistoryIndex;
    /**
     * Current messages whose person has marked that text as suppressed; displayNextMessages leaves
     * these out of the panel.
     */
    private List<Message> suppressedMessages = new ArrayList<>();
    /**
     * Messages already handed to the tree panel, so later passes neither repeat them nor lose
     * track of ones that become solved or suppressed.
     */
    private List<Message> displayedMessages = new ArrayList<>();
    /**
     * Every message from the latest validation pass in updateData, suppressed ones included; the
     * detail view and redisplay read from it.
     */
    List<Message> allMessages = new ArrayList<>();
    /**
     * Notices raised while loading that are not validation results; hideMessages hides them
     * together with displayedMessages.
     */
    private List<Message> loadMessages = new ArrayList<>();
    /**
     * Persons held by cut or copy as a cloned list; null means Paste is disabled.
     */
    private PersonList clipboard;
    /**
     * True from the first change callback until the queued changeDone starts, so a burst of edits
     * in one event schedules just one changeDone.
     */
    private boolean changeInProgress;
    /**
     * Set around edits the controller makes itself (relation and gender updates, marking a
     * restored undo state as changed) so the callback updates only the Save menu and does not
     * start another changeDone pass.
     */
    private boolean ignoreChange;
    /**
     * Set by newFile; the next layout-done clears the messages shown in the tree panel and resets
     * it.
     */
    private boolean newFileCreated;
    /**
     * Guards showWelcomeMessage so the welcome text is offered at most once per controller.
     */
    private boolean welcomeMessageShown;
    private PersonList.ChangedCallBack changedCallBack;
    /**
     * Tick counters for the autosave timer listener; resetAutosave restores both to their starting
     * values.
     */
    private int saveIfChangedCount;
    private int autosaveCount;
    /**
     * Non-null exactly while the autosave listener is registered with MyTimer.
     */
    private ActionListener autosaveActionListener;
    /**
     * The last zoom notice; setZoom edits its text while it is still alive instead of stacking new
     * notices.
     */
    private Message zoomMessage;
    /**
     * State of the zoom-to-fit loop driven from familyTreeLayoutDone; the count stops the loop
     * after about 500 extra steps.
     */
    private boolean adjustZoomToFullScreenInProgress;
    private int adjustZoomToFullScreenCount;
    public FamilyTreeControllerDebug familyTreeControllerDebug;
    /**
     * The error notice saying more messages are pending; only one exists at a time and it is
     * hidden before a new one is added.
     */
    private Message limitMessage;

    /**
     * Constructs this object
     */
    public FamilyTreeController(FamilyTreeGuiMain familyTreeGuiMain) {
        this.familyTreeGuiMain = familyTreeGuiMain;
        // Called on each change of the current person list. Calls from other threads are dropped
        // entirely, the Save menu is refreshed even for changes the controller makes itself, and
        // those self-made changes (ignoreChange) stop there.
        this.changedCallBack = new PersonList.ChangedCallBack() {
            public void changed() {
                if (!SwingUtilities.isEventDispatchThread())
                    return;
                updateSaveMenu();
                if (ignoreChange)
                    return;
                // Only the first change of a burst queues changeDone; the flag is cleared inside
                // the Runnable before changeDone runs, so edits made during changeDone queue
                // another pass. Example: three field setters in one click give one changeDone
                // call.
                if (!changeInProgress)
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            changeInProgress = false;
                            changeDone();
                        }
                    }
                    );
                changeInProgress = true;
            }
        };
        this.familyTreeControllerDebug = new FamilyTreeControllerDebug(this);
    }

    /**
     * Call when the change is done after a change
     */
    private void changeDone() {
        // Relations are refreshed first so the undo snapshot, validation and relayout all see
        // consistent family links; resetting the changelog level closes the level the edit actions
        // opened with increaseChangelogLevel.
        personList.updatePersonRelationsIfDirty();
        personList.resetChangelogLevel();
        updateEnabled();
        // The undo snapshot is taken once per changeDone pass, after the whole burst of edits.
        UndoManager.addUndo(personList);
        updateUndoRedoEnabled();
        updateData();
        // For lists above 500 persons the list panel is rebuilt here; otherwise it is refreshed by
        // updatePersonList or when the layout completes.
        if (personList.size() > 500)
            familyTreePersonListJPanel.setPersonList(personList);
        startRelayout();
    }

    /**
     * Updates relations if auto update relations => Checks for gender errors
     */
    public void updateData() {
        // Relation and gender updates run before validation so messages describe the derived
        // values; both run under ignoreChange and therefore do not start a new change pass.
        autoUpdateRelation();
        autoUpdateGender();
        updateTitle();
        // Raw list of Message objects from the enabled checks; the settings decide whether gender
        // checks, content checks, both or neither run.
        List messages = new ArrayList();
        if (FamilyTreeSettings.load().getAutoCheckGender())
            messages.addAll(personList.validateGender(true, true));
        if (FamilyTreeSettings.load().getAutoValidateData())
            messages.addAll(personList.validateContent());
        // Find suppressed messages
        suppressedMessages.clear();
        // A message counts as suppressed when its person has suppressed the message text with the
        // person name filled in; messages without a person are never suppressed.
        for (Message message : (List<Message>)messages) {
            Person person = message.getPerson();
            if (person != null && person.isSuppressed(message.getMessagePersonReplaced()))
                suppressedMessages.add(message);
        }
        // Update messages for displayed messages
        Iterator<Message> iterator = displayedMessages.iterator();
        // Reconciles the screen with the new results: a message still produced but now suppressed
        // gets " => suppressed", one no longer produced is dropped from displayedMessages and gets
        // " => solved" unless already marked. Both turn into INFO with time to live capped at 38,
        // so a solved error shown with 100 left fades with 38. Matching relies on Message
        // equality.
        while (iterator.hasNext()) {
            Message message = iterator.next();
            boolean changed = false;
            if (suppressedMessages.contains(message)) {
                message.setMessage(message.getMessage() + " => suppressed");
                changed = true;
            }
            if (!messages.contains(message)) {
                iterator.remove();
                if (!changed) {
                    changed = true;
                    message.setMessage(message.getMessage() + " => solved");
                }
            }
            if (changed) {
                message.setMessageType(Message.MessageType.INFO);
                if (message.getTimeToLive() > 38)
                    message.setTimeToLive(38);
            }
        }
        // Flags are cleared on every person and set again by updateWarningError from the current
        // messages, so persons whose problems are gone lose their markers.
        for (Person person : personList) {
            person.setWarning(false);
            person.setError(false);
        }
        for (Message message : (List<Message>)messages)
            message.updateWarningError();
        // allMessages becomes a fresh copy; displayNextMessages then adds those neither suppressed
        // nor already on screen.
        allMessages = new ArrayList(messages);
        // Add actual messages
        displayNextMessages();
        // Pending detail edits are written back before the detail component reloads from the
        // person.
        savePersonDetailsIfChanged();
        updatePersonDetails();
    }

    /**
     * Returns true if there is a changelog
     */
    public boolean hasChangelog() {
        // A missing list and a null or empty changelog both report false.
        if (personList == null)
            return false;
        List changelog = personList.getChangelog();
        return (changelog != null) && (changelog.size() > 0);
    }

    /**
     * Initializes object
     */
    public void init(FamilyTreeMenuBar familyTreeMenuBar, FamilyTreePersonListJPanel familyTreePersonListJPanel, FamilyTreeJPanel familyTreeJPanel, FamilyTreeJPanel miniMapFamilyTreeJPanel, FamilyTreePersonComponent familyTreePersonComponent) {
        // Must run before any selection, menu, message or layout method; the widgets are stored
        // without checks.
        this.familyTreeMenuBar = familyTreeMenuBar;
        this.familyTreePersonListJPanel = familyTreePersonListJPanel;
        this.familyTreeJPanel = familyTreeJPanel;
        this.miniMapFamilyTreeJPanel = miniMapFamilyTreeJPanel;
        this.familyTreePersonComponent = familyTreePersonComponent;
    }

    /**
     * Update save menu
     */
    private void updateSaveMenu() {
        // An unnamed file (null or empty name) keeps Save disabled, since save needs a name and
        // Save As covers that case; otherwise Save follows the list's changed flag.
        if ((FamilyTreeSettings.load().getFileName() == null) || FamilyTreeSettings.load().getFileName().equals(""))
            familyTreeMenuBar.getSaveJMenuItem().setEnabled(false);
        else
            familyTreeMenuBar.getSaveJMenuItem().setEnabled(personList.getChanged());
    }

    /**
     * Updates title
     */
    public void updateTitle() {
        // Example: a named, changed file whose list has size 12 and sizeNoSplit 10 gets the title,
        // " - ", the file name, "*" and " (10+2)"; an unnamed changed file gets " (Changed)"
        // instead. The edit time follows in brackets when available, and development mode appends
        // the settings file name in braces.
        String title = FamilyTreeConstants.TITLE;
        if ((FamilyTreeSettings.load().getFileName() != null) && (FamilyTreeSettings.load().getFileName().length() > 0)) {
            title += " - " + FileUtil.calculateFileName(FamilyTreeSettings.load().getFileName());
            if ((personList != null) && personList.getChanged())
                title += "*";
        } else if ((personList != null) && personList.getChanged())
            title += " (Changed)";
        if ((personList != null) && (personList.size() > 0)) {
            title += " (" + personList.sizeNoSplit();
            if (personList.size() != personList.sizeNoSplit())
                title += "+" + (personList.size() - personList.sizeNoSplit());
            title += ")";
        }
        if (personList != null) {
            String editTimeDisplayString = personList.getEditTimeDisplayString();
            if (editTimeDisplayString != null)
                title += " [" + editTimeDisplayString + "]";
        }
        title += " (Version: 1.0.22 (Build: 951))";
        if (FamilyTreeConstants.DEVELOPMENT_MODE)
            title += " {" + FileUtil.calculateFileNameNoExtension(FamilyTreeConstants.getSettingsFileName()) + "}";
        familyTreeGuiMain.setTitle(title);
    }

    /**
     * Returns if any person is selected
     */
    public boolean isPersonsSelected() {
        return (selectedPerson != null);
    }

    /**
     * Set selected person
     */
    public void setSelectedPerson(Person person) {
        // A null person clears the selection; otherwise a one-element list goes through the same
        // path as a multi-selection and is added to the history.
        if (person == null) {
            setSelectedPersons(null);
            return;
        }
        List<Person> persons = new ArrayList<>();
        persons.add(person);
        setSelectedPersons(persons);
    }

    /**
     * Set the selected persons
     */
    public void setSelectedPersons(List<Person> persons) {
        setSelectedPersons(persons, true);
    }

    /**
     * Set the selected persons
     */
    private void setSelectedPersons(List<Person> persons, boolean addToHistory) {
        // Null clears the selection. Persons are mapped to their presentations in the tree panel's
        // list; before the panel has a list, a temporary PersonPresentationList over the current
        // persons is used so the mapping still works.
        if (persons == null) {
            setSelectedPersonPresentations(null);
            return;
        }
        PersonPresentationList personPresentationList = familyTreeJPanel.getPersonPresentationList();
        if (personPresentationList == null)
            personPresentationList = new PersonPresentationList(personList);
        List<PersonPresentation> personPresentations = new ArrayList<>();
        for (Person person : persons)
            personPresentations.add(personPresentationList.mapPerson(person, true));
        setSelectedPersonPresentations(personPresentations, addToHistory);
    }

    /**
     * Set the selected person presentation
     */
    public void setSelectedPersonPresentation(PersonPresentation personPresentation) {
        // Null clears the selection through setSelectedPersons; a non-null presentation becomes a
        // one-element selection that is added to the history.
        if (personPresentation == null) {
            setSelectedPersons(null);
            return;
        }
        List<PersonPresentation> personPresentations = new ArrayList<>();
        personPresentations.add(personPresentation);
        setSelectedPersonPresentations(personPresentations, true);
    }

    /**
     * Set the selected persons
     */
    public void setSelectedPersonPresentations(List<PersonPresentation> personPresentations) {
        setSelectedPersonPresentations(personPresentations, true);
    }

    /**
     * Set the selected persons
     */
    public void setSelectedPersonPresentations(List<PersonPresentation> personPresentations, boolean addToHistory) {
        // Every presentation must belong to the current person list; one left over from a replaced
        // list, for example from before an undo or a load, throws instead of showing persons that
        // are no longer edited.
        if (personPresentations != null) {
            for (PersonPresentation personPresentation : personPresentations) {
                if (personPresentation.getPerson().getPersonList() != personList)
                    throw new RuntimeException("person.getPersonList() != personList");
            }
        }
        // With both settings on, selecting persons that the list panel's current search does not
        // show switches auto-select-first-person off for good and tells the user.
        if (FamilyTreeSettings.load().getDeactivateAutoSelectFirstPerson() && FamilyTreeSettings.load().getAutoSelectFirstPerson() && (personPresentations != null)) {
            if (!familyTreePersonListJPanel.isPersonViewed(personPresentations)) {
                FamilyTreeSettings.load().setAutoSelectFirstPerson(false);
                addMessage("The \"Auto select first person from search when currently selected disappears\" has been deactivated", Message.MessageType.INFO);
            }
        }
        // Pending edits are saved while the detail component still shows the previous person.
        savePersonDetailsIfChanged();
        List<PersonPresentation> localSelectedPersonPresentations = null;
        List<Person> localSelectedPersons = null;
        // Presentations keep their order; persons are collected through a LinkedHashSet because
        // one person can appear in more than one presentation, so duplicates collapse while
        // first-seen order stays. Both results are unmodifiable views.
        if (personPresentations != null) {
            localSelectedPersonPresentations = Collections.unmodifiableList(personPresentations);
            LinkedHashSet<Person> linkedPerons = new LinkedHashSet<>();
            for (PersonPresentation personPresentation : personPresentations)
                linkedPerons.add(personPresentation.getPerson());
            localSelectedPersons = Collections.unmodifiableList(new ArrayList<>(linkedPerons));
        }
        // An empty list leaves selectedPersons empty but selectedPerson and
        // selectedPersonPresentation null, which the enable checks treat as nothing selected.
        selectedPersons = localSelectedPersons;
        selectedPerson = null;
        selectedPersonPresentation = null;
        if ((personPresentations != null) && (personPresentations.size() > 0)) {
            if (personPresentations.get(0) == null)
                throw new RuntimeException("persons.get(0) == null");
            selectedPerson = localSelectedPersons.get(0);
            selectedPersonPresentation = personPresentations.get(0);
        }
        // The four views get the same selection: the list panel by persons, the detail component
        // the first person, both tree panels by presentations.
        familyTreePersonListJPanel.setSelectedPersons(localSelectedPersons);
        familyTreePersonComponent.setPerson(selectedPerson);
        familyTreeJPanel.setSelectedPersons(localSelectedPersonPresentations);
        miniMapFamilyTreeJPanel.setSelectedPersons(localSelectedPersonPresentations);
        // A selection is recorded only when requested and when it differs from the current entry
        // (List.equals). Entries after the current one are dropped first, then the oldest are
        // trimmed to the limit. Example with limit 3: A,B,C at index 2 plus D gives A,B,C,D,
        // trimmed to B,C,D at index 2; A,B,C at index 0 plus D gives A,D at index 1.
        if (addToHistory && (selectedPersons != null)) {
            // Add to selection history
            boolean addSelection = true;
            if (selectionHistory.size() > 0)
                addSelection = !selectionHistory.get(selectionHistoryIndex).equals(personPresentations);
            if (addSelection) {
                if (selectionHistory.size() > selectionHistoryIndex + 1) {
                    // Drop the selections after the current one
                    int count = selectionHistoryIndex + 1;
                    selectionHistory = new ArrayList<List<PersonPresentation>>(selectionHistory.subList(0, count));
                }
                selectionHistory.add(personPresentations);
                if (selectionHistory.size() > FamilyTreeSettings.load().getSelectionHistoryLimit()) {
                    int count = selectionHistory.size() - FamilyTreeSettings.load().getSelectionHistoryLimit();
                    selectionHistory = new ArrayList<List<PersonPresentation>>(selectionHistory.subList(count, selectionHistory.size()));
                }
                selectionHistoryIndex = selectionHistory.size() - 1;
            }
        }
        // Derived parts of the detail view and the menus are refreshed last, once the new
        // selection is fully stored.
        updateErrorWarnings();
        updateSearch();
        updateDebugData();
        updateEnabled();
    }

    /**
     * Updates search textbox
     */
    public void updateSearch() {
        // Restores the editor state kept per presentation (comment selection, link, marriage and
        // suppressed-message indexes) that savePersonDetailsIfChanged stored, so returning to a
        // person puts the editor back where it was.
        if (selectedPersonPresentation == null)
            return;
        int commentSelectionStart = selectedPersonPresentation.getCommentSelectionStart();
        int commentSelectionEnd = selectedPersonPresentation.getCommentSelectionEnd();
        familyTreePersonComponent.setCommentSelection(commentSelectionStart, commentSelectionEnd);
        int linkIndex = selectedPersonPresentation.getLinkIndex();
        familyTreePersonComponent.setLinkIndex(linkIndex);
        int marriageIndex = selectedPersonPresentation.getMarriageIndex();
        familyTreePersonComponent.setMarriageIndex(marriageIndex);
        int suppressedErrorAndWarningIndex = selectedPersonPresentation.getSuppressedErrorOrWarningIndex();
        familyTreePersonComponent.setSuppressedErrorOrWarningIndex(suppressedErrorAndWarningIndex);
    }

    /**
     * Reset selection history
     */
    private void resetSelectionHistory() {
        // Index -1 with an empty list, so the first recorded selection lands at index 0.
        selectionHistory = new ArrayList<>();
        selectionHistoryIndex = -1;
    }

    /**
     * Select last selection
     */
    public void selectLastSelection() {
        // Stepping never goes below the first entry; the stored presentations are mapped into the
        // current presentation list, and addToHistory is false so moving through the history does
        // not add entries.
        if (selectionHistoryIndex <= 0)
            return;
        selectionHistoryIndex--;
        setSelectedPersonPresentations(mapToCorrectPersonList(selectionHistory.get(selectionHistoryIndex)), false);
    }

    /**
     * Select next selection
     */
    public void selectNextSelection() {
        // Stops at the newest entry; otherwise the same as selectLastSelection in the other
        // direction.
        if (selectionHistoryIndex >= (selectionHistory.size() - 1))
            return;
        selectionHistoryIndex++;
        setSelectedPersonPresentations(mapToCorrectPersonList(selectionHistory.get(selectionHistoryIndex)), false);
    }

    /**
     * Returns the person presentations in the list of correct list
     */
    private List<PersonPresentation> mapToCorrectPersonList(List<PersonPresentation> personPresentations) {
        // Without a presentation list in the panel the stored presentations are returned
        // unchanged; otherwise each is mapped to its counterpart in the current list without
        // creating new ones.
        PersonPresentationList personPresentationList = familyTreeJPanel.getPersonPresentationList();
        if (personPresentationList == null)
            return personPresentations;
        return personPresentationList.mapPersonPresentationsInThisListNoCreate(personPresentations);
    }

    /**
     * Updates errors and warnings
     */
    private void updateErrorWarnings() {
        // Messages for a split copy are attached to its split top person, so the lookup switches
        // to that person. allMessages is used, so suppressed messages still show in the detail
        // view; matching is by identity.
        List<String> messages = new ArrayList<>();
        if (selectedPersonPresentation != null) {
            Person person = selectedPersonPresentation.getPerson();
            if (person.getSplitTopPerson() != null)
                // Use the split top person
                person = person.getSplitTopPerson();
            for (Message message : allMessages) {
                if (message.getPerson() == person)
                    messages.add(message.getMessagePersonReplaced());
            }
        }
        familyTreePersonComponent.setErrorWarnings(messages);
    }

    /**
     * Update debug data
     */
    private void updateDebugData() {
        // With no selection, null data and index -1 clear the debug view.
        ArrayList<PersonPresentation.DebugData> debugData = null;
        int debugIndex = -1;
        if (selectedPersonPresentation != null) {
            debugData = selectedPersonPresentation.getDebugData();
            debugIndex = selectedPersonPresentation.getDebugIndex();
        }
        familyTreePersonComponent.setDebugData(debugData, debugIndex);
    }

    /**
     * Update enabled
     */
    public void updateEnabled() {
        // Each action has a toolbar button and a menu item that share one condition. Creating
        // parents or a spouse is blocked on a split copy, a presentation with a split top person.
        familyTreeMenuBar.getCutJMenuItem().setEnabled(selectedPersonPresentation != null);
        familyTreeMenuBar.getCopyJMenuItem().setEnabled(selectedPersonPresentation != null);
        familyTreeMenuBar.getPasteJMenuItem().setEnabled(clipboard != null);
        familyTreeGuiMain.getCreateMotherJButton().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getMother() == null) && (selectedPersonPresentation.getSplitTopPerson() == null));
        familyTreeMenuBar.getCreateMotherJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getMother() == null) && (selectedPersonPresentation.getSplitTopPerson() == null));
        familyTreeGuiMain.getCreateFatherJButton().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getFather() == null) && (selectedPersonPresentation.getSplitTopPerson() == null));
        familyTreeMenuBar.getCreateFatherJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getFather() == null) && (selectedPersonPresentation.getSplitTopPerson() == null));
        familyTreeGuiMain.getCreateParentsJButton().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getMother() == null) && (selectedPersonPresentation.getFather() == null) && (selectedPersonPresentation.getSplitTopPerson() == null));
        familyTreeMenuBar.getCreateParentsJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getMother() == null) && (selectedPersonPresentation.getFather() == null) && (selectedPersonPresentation.getSplitTopPerson() == null));
        familyTreeGuiMain.getCreateSpouseJButton().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getSplitTopPerson() == null));
        familyTreeMenuBar.getCreateSpouseJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getSplitTopPerson() == null));
        // A new sibling needs at least one parent to share. A sibling with a new mother needs a
        // father, because createSiblingWithNewMother builds the child from the father; the
        // new-father variant needs a mother.
        familyTreeGuiMain.getCreateSiblingJButton().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getMother() != null) || (selectedPersonPresentation.getFather() != null)));
        familyTreeMenuBar.getCreateSiblingJMenuItem().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getMother() != null) || (selectedPersonPresentation.getFather() != null)));
        familyTreeGuiMain.getCreateSiblingWithNewMotherJButton().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getFather() != null));
        familyTreeMenuBar.getCreateSiblingWithNewMotherJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getFather() != null));
        familyTreeGuiMain.getCreateSiblingWithNewFatherJButton().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getMother() != null));
        familyTreeMenuBar.getCreateSiblingWithNewFatherJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getMother() != null));
        // Children cannot be added from a presentation that has a split-down person.
        familyTreeGuiMain.getCreateChildJButton().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getSplitDownPerson() == null));
        familyTreeMenuBar.getCreateChildJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getSplitDownPerson() == null));
        // The selected person's last child decides whether a child with a new parent can be
        // created and whether the gender may change.
        Person lastChild = getLastChild();
        // Child with new mother: allowed for anyone not female, and for a female only when her
        // last child has a father to take over. Example: a woman with no children gets it
        // disabled, a man with no children enabled. The father variant mirrors this for males and
        // mothers.
        familyTreeGuiMain.getCreateChildWithNewMotherJButton().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getSplitDownPerson() == null) && ((selectedPersonPresentation.getGender() != Person.Gender.FEMALE) || ((lastChild != null) && (lastChild.getFather() != null))));
        familyTreeMenuBar.getCreateChildWithNewMotherJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getSplitDownPerson() == null) && ((selectedPersonPresentation.getGender() != Person.Gender.FEMALE) || ((lastChild != null) && (lastChild.getFather() != null))));
        familyTreeGuiMain.getCreateChildWithNewFatherJButton().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getSplitDownPerson() == null) && ((selectedPersonPresentation.getGender() != Person.Gender.MALE) || ((lastChild != null) && (lastChild.getMother() != null))));
        familyTreeMenuBar.getCreateChildWithNewFatherJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getSplitDownPerson() == null) && ((selectedPersonPresentation.getGender() != Person.Gender.MALE) || ((lastChild != null) && (lastChild.getMother() != null))));
        // Swapping needs at least one parent on the presentation.
        familyTreeGuiMain.getSwapParentsJButton().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getMother() != null) || (selectedPersonPresentation.getFather() != null)));
        familyTreeMenuBar.getSwapParentsJMenuItem().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getMother() != null) || (selectedPersonPresentation.getFather() != null)));
        // Splitting needs a person not split yet that has at least one parent and has children or
        // marriages.
        boolean enabled = (selectedPerson != null) && (!(selectedPerson.isSplit())) && ((selectedPersonPresentation.getMother() != null) || (selectedPersonPresentation.getFather() != null)) && ((selectedPerson.getChildren() != null) || (selectedPerson.getMarriages() != null));
        familyTreeGuiMain.getSplitPersonJButton().setEnabled(enabled);
        familyTreeMenuBar.getSplitPersonJMenuItem().setEnabled(enabled);
        familyTreeGuiMain.getUnsplitPersonJButton().setEnabled((selectedPerson != null) && (selectedPerson.isSplit()));
        familyTreeMenuBar.getUnsplitPersonJMenuItem().setEnabled((selectedPerson != null) && (selectedPerson.isSplit()));
        familyTreeGuiMain.getDeleteJButton().setEnabled(selectedPersonPresentation != null);
        familyTreeMenuBar.getDeleteJMenuItem().setEnabled(selectedPersonPresentation != null);
        // Set-as-base is offered only when the selection is not already the base person; reset
        // only when a base person exists.
        familyTreeMenuBar.getSetSelectedAsBasePersonJMenuItem().setEnabled((selectedPersonPresentation != null) && (!(personList.isBasePerson(selectedPerson))));
        familyTreeMenuBar.getResetBasePersonJMenuItem().setEnabled(personList.getBasePerson() != null);
        // Gender changes are limited only through the last child: its mother may not become male
        // and its father may not become female.
        boolean canBecomeFemale = true;
        boolean canBecomeMale = true;
        if (lastChild != null) {
            // A parent of the last child can't change to the opposite gender
            if (lastChild.getMother() == selectedPerson)
                canBecomeMale = false;
            if (lastChild.getFather() == selectedPerson)
                canBecomeFemale = false;
        }
        familyTreeMenuBar.getSetGenderToFemaleJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getGender() != Person.Gender.FEMALE) && canBecomeFemale);
        familyTreeMenuBar.getSetGenderToMaleJMenuItem().setEnabled((selectedPersonPresentation != null) && (selectedPersonPresentation.getGender() != Person.Gender.MALE) && canBecomeMale);
        // Selecting a parent falls back to the split top person's parent, matching selectMother
        // and selectFather.
        familyTreeGuiMain.getSelectMotherJButton().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getMother() != null) || ((selectedPersonPresentation.getSplitTopPerson() != null) && (selectedPersonPresentation.getSplitTopPerson().getMother() != null))));
        familyTreeMenuBar.getSelectMotherJMenuItem().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getMother() != null) || ((selectedPersonPresentation.getSplitTopPerson() != null) && (selectedPersonPresentation.getSplitTopPerson().getMother() != null))));
        familyTreeGuiMain.getSelectFatherJButton().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getFather() != null) || ((selectedPersonPresentation.getSplitTopPerson() != null) && (selectedPersonPresentation.getSplitTopPerson().getFather() != null))));
        familyTreeMenuBar.getSelectFatherJMenuItem().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getFather() != null) || ((selectedPersonPresentation.getSplitTopPerson() != null) && (selectedPersonPresentation.getSplitTopPerson().getFather() != null))));
        // getNextSibling wraps around, so it is non-null whenever there are at least two siblings
        // or half-siblings.
        familyTreeGuiMain.getSelectNextSiblingJButton().setEnabled((selectedPersonPresentation != null) && (getNextSibling(true) != null));
        familyTreeMenuBar.getSelectNextSiblingJMenuItem().setEnabled((selectedPersonPresentation != null) && (getNextSibling(true) != null));
        familyTreeGuiMain.getSelectFirstChildJButton().setEnabled((selectedPersonPresentation != null) && (getFirstChild() != null));
        familyTreeMenuBar.getSelectFirstChildJMenuItem().setEnabled((selectedPersonPresentation != null) && (getFirstChild() != null));
        familyTreeGuiMain.getSelectLastChildJButton().setEnabled((selectedPersonPresentation != null) && (getLastChild() != null));
        familyTreeMenuBar.getSelectLastChildJMenuItem().setEnabled((selectedPersonPresentation != null) && (getLastChild() != null));
        familyTreeGuiMain.getSelectNextCousinJButton().setEnabled((selectedPersonPresentation != null) && (getNextCousin() != null));
        familyTreeMenuBar.getSelectNextCousinJMenuItem().setEnabled((selectedPersonPresentation != null) && (getNextCousin() != null));
        // Left and right do not wrap, so each is disabled at its end of the X-sorted row; spouses
        // follow the same rule.
        familyTreeGuiMain.getSelectLeftJButton().setEnabled(getSibling(-1, false) != null);
        familyTreeMenuBar.getSelectLeftJMenuItem().setEnabled(getSibling(-1, false) != null);
        familyTreeGuiMain.getSelectRightJButton().setEnabled(getSibling(1, false) != null);
        familyTreeMenuBar.getSelectRightJMenuItem().setEnabled(getSibling(1, false) != null);
        familyTreeGuiMain.getSelectLeftSpecialJButton().setEnabled(getSpouse(-1, false) != null);
        familyTreeMenuBar.getSelectLeftSpecialJMenuItem().setEnabled(getSpouse(-1, false) != null);
        familyTreeGuiMain.getSelectRightSpecialJButton().setEnabled(getSpouse(1, false) != null);
        familyTreeMenuBar.getSelectRightSpecialJMenuItem().setEnabled(getSpouse(1, false) != null);
        // Up works through a split top person or any parent, the same cases selectUp handles.
        familyTreeGuiMain.getSelectUpJButton().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getSplitTopPerson() != null) || (selectedPersonPresentation.getMother() != null) || (selectedPersonPresentation.getFather() != null)));
        familyTreeMenuBar.getSelectUpJMenuItem().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getSplitTopPerson() != null) || (selectedPersonPresentation.getMother() != null) || (selectedPersonPresentation.getFather() != null)));
        familyTreeGuiMain.getSelectUpSpecialJButton().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getSplitTopPerson() != null) || (selectedPersonPresentation.getMother() != null) || (selectedPersonPresentation.getFather() != null)));
        familyTreeMenuBar.getSelectUpSpecialJMenuItem().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getSplitTopPerson() != null) || (selectedPersonPresentation.getMother() != null) || (selectedPersonPresentation.getFather() != null)));
        // Down works through a split-down person or a first child.
        familyTreeGuiMain.getSelectDownJButton().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getSplitDownPerson() != null) || (getFirstChild() != null)));
        familyTreeMenuBar.getSelectDownJMenuItem().setEnabled((selectedPersonPresentation != null) && ((selectedPersonPresentation.getSplitDownPerson() != null) || (getFirstChild() != null)));
        // Matches the bounds that selectLastSelection and selectNextSelection check.
        familyTreeGuiMain.getSelectLastSelectionJButton().setEnabled(selectionHistoryIndex > 0);
        familyTreeMenuBar.getSelectLastSelectionJMenuItem().setEnabled(selectionHistoryIndex > 0);
        familyTreeGuiMain.getSelectNextSelectionJButton().setEnabled(selectionHistoryIndex < selectionHistory.size() - 1);
        familyTreeMenuBar.getSelectNextSelectionJMenuItem().setEnabled(selectionHistoryIndex < selectionHistory.size() - 1);
        // Jumping to the base person is offered when one exists and it is not already selected.
        familyTreeGuiMain.getSelectBasePersonJButton().setEnabled((personList.getBasePerson() != null) && ((selectedPersonPresentation == null) || (!(personList.isBasePerson(selectedPerson)))));
        familyTreeMenuBar.getSelectBasePersonJMenuItem().setEnabled((personList.getBasePerson() != null) && ((selectedPersonPresentation == null) || (!(personList.isBasePerson(selectedPerson)))));
        // Resetting and manually updating relations are offered only while automatic relation
        // updates are off; updating, counting and auto-update also need a relation file name and a
        // base person.
        familyTreeMenuBar.getResetRelationJMenuItem().setEnabled(!FamilyTreeSettings.load().getAutoUpdateRelation());
        String fileName = FamilyTreeSettings.load().getRelationFileName();
        boolean hasRelationFileName = (fileName != null) && (fileName.length() > 0);
        familyTreeMenuBar.getUpdateRelationJMenuItem().setEnabled((personList.getBasePerson() != null) && hasRelationFileName && !FamilyTreeSettings.load().getAutoUpdateRelation());
        familyTreeMenuBar.getShowNumberOfFamilyRelationsJMenuItem().setEnabled((personList.getBasePerson() != null) && hasRelationFileName);
        familyTreeMenuBar.getSplitOnParentSiblingsFromBasePersonJMenuItem().setEnabled(personList.getBasePerson() != null);
        familyTreeMenuBar.getSplitOnParentSiblingsFromSelctionJMenuItem().setEnabled(selectedPersonPresentation != null);
        familyTreeMenuBar.getSmartSplitFromBasePersonJMenuItem().setEnabled(personList.getBasePerson() != null);
        familyTreeMenuBar.getSmartSplitFromSelectionJMenuItem().setEnabled(selectedPersonPresentation != null);
        familyTreeMenuBar.getShowShortestRouteToBasePersonJMenuItem().setEnabled((personList.getBasePerson() != null) && (selectedPerson != null));
        familyTreeMenuBar.getGoogleSelectedPersonsJMenuItem().setEnabled(selectedPersonPresentation != null);
        familyTreeMenuBar.getAutoUpdateRelationJCheckBoxMenuItem().setEnabled((personList.getBasePerson() != null) && hasRelationFileName);
    }

    /**
     * Save person details if they have been changed
     */
    public void savePersonDetailsIfChanged() {
        // Writes pending edits from the detail component to the person, then stores the
        // component's cursor state on the selected person's presentation so updateSearch can
        // restore it. Called before nearly every action and selection change so typed text is not
        // lost.
        familyTreePersonComponent.saveIfChanged();
        PersonPresentationList personPresentationList = familyTreeJPanel.getPersonPresentationList();
        if (personPresentationList != null) {
            PersonPresentation personPresentation = personPresentationList.mapPerson(selectedPerson, true);
            if (personPresentation != null) {
                personPresentation.setCommentSelectionStart(familyTreePersonComponent.getCommentSelectionStart());
                personPresentation.setCommentSelectionEnd(familyTreePersonComponent.getCommentSelectionEnd());
                personPresentation.setLinkIndex(familyTreePersonComponent.getLinkIndex());
                personPresentation.setMarriageIndex(familyTreePersonComponent.getMarriageIndex());
                personPresentation.setSuppressedErrorOrWarningIndex(familyTreePersonComponent.getSuppressedErrorOrWarningIndex());
                personPresentation.setDebugIndex(familyTreePersonComponent.getDebugIndex());
            }
        }
    }

    /**
     * Is called when the debug index of the selected person presentation is changed
     */
    public void debugIndexChange(int newDebugIndex) {
        // The tree is repainted because it draws the selected debug step.
        if (selectedPersonPresentation != null)
            selectedPersonPresentation.setDebugIndex(newDebugIndex);
        familyTreeJPanel.repaint();
    }

    /**
     * Update person list
     */
    public void updatePersonList() {
        personList.updatePersonRelationsIfDirty();
        // May be expensive. Also called by undo/redo where this is needed
        familyTreePersonListJPanel.setPersonList(personList);
        familyTreeJPanel.setPersonList(personList);
        miniMapFamilyTreeJPanel.setPersonList(personList);
        familyTreePersonComponent.setPersonList(personList);
    }

    /**
     * Update person details
     */
    public void updatePersonDetails() {
        // Reloads the detail component from the person; the debug data and messages for the
        // selection follow.
        familyTreePersonComponent.updateComponentFromPerson();
        updateDebugData();
        updateErrorWarnings();
    }

    /**
     * Creates new file on init
     */
    public void createNewFileOnInit() {
        // Used at start-up, when the views do not yet have a list.
        newFile(true);
    }

    /**
     * Creates new file
     */
    public void newFile() {
        newFile(false);
    }

    /**
     * Creates new file
     */
    private void newFile(boolean init) {
        // The user may cancel the save prompt, which leaves the current file open.
        if (!askForFileToBeSavedIfChanged())
            return;
        // At start-up the views receive the empty list at once, since later steps touch them.
        personList = new PersonList();
        if (init)
            updatePersonList();
        resetAutosave();
        resetSelectionHistory();
        removeOldMessages();
        // A new file starts with one placeholder person who is also the base person.
        Person person = new Person();
        personList.add(person);
        person.setFirstName("Your name");
        person.setLastName("");
        personList.setBasePerson(person);
        // No file name, so Save stays disabled until Save As picks one.
        FamilyTreeSettings.load().setFileName(null);
        familyTreeMenuBar.getSaveJMenuItem().setEnabled(false);
        updateFileHistory();
        // Relation and gender updates run before the callback is attached, and the changelog and
        // changed flag are reset, so the new file starts unchanged with an empty changelog.
        autoUpdateRelation();
        autoUpdateGender();
        personList.resetChangelog();
        personList.resetChanged();
        // add change call back after first changes has been done
        personList.addChangedCallBackListener(changedCallBack);
        updatePersonList();
        setSelectedPerson(person);
        updateTitle();
        // The undo history restarts from this state.
        UndoManager.resetUndo(personList);
        updateUndoRedoEnabled();
        // Makes the next layout-done clear the tree panel's messages; only the start-up path
        // starts that layout here.
        newFileCreated = true;
        if (init)
            startRelayout();
    }

    /**
     * Load
     */
    public void load() {
        if (!askForFileToBeSavedIfChanged())
            return;
        // The picker starts at the current file, or at the file name pattern when none is set; a
        // null result means the user cancelled.
        String fileName = FamilyTreeSettings.load().getFileName();
        if (fileName == null)
            fileName = FamilyTreeConstants.FAMILY_TREE_FILE_NAME_PATTERN;
        fileName = GUIUtil.selectAFile(fileName, true, "Load", "Load");
        if (fileName == null)
            return;
        load(fileName);
    }

    /**
     * Load the fileName
     */
    public boolean load(String fileName) {
        // A null result means the file could not be read; the current list is kept and only a
        // dialog is shown. On success the file name and history are recorded before the list is
        // installed, and old backups are cleaned on a background thread afterwards.
        PersonList loadPersonList = PersonList.loadPersonListFromXmlFile(fileName);
        if (loadPersonList == null) {
            GUIUtil.showErrorMessage("Load failed");
            return false;
        }
        FamilyTreeSettings.load().setFileName(fileName);
        addFileHistory(fileName);
        load(loadPersonList, fileName);
        deleteOldBackupFiles();
        return true;
    }

    /**
     * Load old file format
     */
    public void loadOldFormat() {
        if (!askForFileToBeSavedIfChanged())
            return;
        String fileName = FamilyTreeSettings.load().getImportOldFormatFileName();
        if (fileName == null)
            fileName = FamilyTreeConstants.OLD_FORMAT_FAMILY_TREE_FILE_NAME_PATTERN;
        fileName = GUIUtil.selectAFile(fileName, true, "Load in old format", "Load");
        if (fileName == null)
            return;
        // Reads the serialized object format; unlike load(String) it records neither the file name
        // nor the file history.
        PersonList loadPersonList = (PersonList)SerializableUtil.loadObjectFromFile(fileName);
        if (loadPersonList == null) {
            GUIUtil.showErrorMessage("Load failed");
            return;
        }
        load(loadPersonList, fileName);
    }

    /**
     * Load loadPersonList
     */
    private void load(PersonList loadPersonList, String fileName) {
        // The views appear without animation after a load; familyTreeLayoutDone turns animation
        // back on after some timer ticks.
        familyTreeJPanel.setDoAnimateToVisible(false);
        miniMapFamilyTreeJPanel.setDoAnimateToVisible(false);
        // validateAfterLoad returns messages about corrections it made; they are shown after the
        // load notice.
        this.personList = loadPersonList;
        this.personList.addChangedCallBackListener(changedCallBack);
        List correctErrorMessages = personList.validateAfterLoad();
        // Relations are rebuilt unconditionally here, not only when marked dirty.
        personList.updatePersonRelations();
        updatePersonList();
        resetAutosave();
        resetSelectionHistory();
        // When auto-select is off, the first selection is the base person, else the single person
        // found by the list panel's search, else the first person, else nothing; when it is on, no
        // selection is made here.
        if (!FamilyTreeSettings.load().getAutoSelectFirstPerson()) {
            if (personList.getBasePerson() != null)
                setSelectedPerson(personList.getBasePerson());
            else if (personList.size() > 0) {
                Person person = familyTreePersonListJPanel.getOnlyOneFoundInSearch();
                if (person != null)
                    setSelectedPerson(person);
                else
                    setSelectedPerson(personList.get(0));
            }
            else
                setSelectedPerson(null);
        }
        // Undo history restarts at the loaded state.
        UndoManager.resetUndo(personList);
        updateUndoRedoEnabled();
        // Old messages go first so only this file's messages remain, then the welcome text (first
        // time only), the load notice and the correction messages.
        removeOldMessages();
        showWelcomeMessage();
        addMessage("File \"" + FileUtil.calculateFileNameNoExtension(fileName) + "\" loaded", Message.MessageType.INFO);
        if (correctErrorMessages.size() > 0)
            addMessages(correctErrorMessages);
        // Suppress entries that match no current message are removed and reported; they are also
        // kept in loadMessages so hideMessages can hide them.
        List deletedSuppressedMessages = personList.removeNonExistingSuppressedErrorAndWarnings();
        for (Message message : (List<Message>)deletedSuppressedMessages) {
            addMessage(message);
            loadMessages.add(message);
        }
        // limitChangelog returns text only when it shortened the changelog; that warning is shown
        // and kept like the removed suppress entries.
        String message = personList.limitChangelog();
        if (message != null) {
            Message changeLogMessage = new Message(message, null, Message.MessageType.WARNING);
            addMessage(changeLogMessage);
            loadMessages.add(changeLogMessage);
        }
        // Prevent layout while the data is updated
        boolean doLayout = familyTreeJPanel.getDoLayout();
        // Each panel's layout flag is put back to what it was before, not simply switched on.
        boolean doLayoutMiniMap = miniMapFamilyTreeJPanel.getDoLayout();
        familyTreeJPanel.setDoLayout(false);
        miniMapFamilyTreeJPanel.setDoLayout(false);
        updateData();
        familyTreeJPanel.setDoLayout(doLayout);
        miniMapFamilyTreeJPanel.setDoLayout(doLayoutMiniMap);
    }

    /**
     * Hides and removes the old messages
     */
    private void removeOldMessages() {
        // Hides visible messages before clearing every list, so nothing from the previous file
        // stays on screen or can be redisplayed.
        hideMessages();
        suppressedMessages.clear();
        displayedMessages.clear();
        allMessages.clear();
        loadMessages.clear();
    }

    /**
     * Adds file history
     */
    private void addFileHistory(String fileName) {
        // Reads all slots, empty ones as null. A new name goes to the front and the overflow slot
        // is dropped; a name already present keeps its place. Example with 4 slots a,b,c,null and
        // new d: d,a,b,c,null becomes d,a,b,c.
        List<String> fileHistory = new ArrayList<>();
        // Load current file history
        for (int i = 0; i < FamilyTreeConstants.FILE_HISTORY_SIZE; i++)
            fileHistory.add(FamilyTreeSettings.load().getFileHistory(i));
        // Add current at first index if not already present
        if (!fileHistory.contains(fileName))
            fileHistory.add(0, fileName);
        // Remove last if over limit
        if (fileHistory.size() > FamilyTreeConstants.FILE_HISTORY_SIZE)
            fileHistory.remove(FamilyTreeConstants.FILE_HISTORY_SIZE);
        // Save
        for (int i = 0; i < FamilyTreeConstants.FILE_HISTORY_SIZE; i++) {
            String fileName2 = fileHistory.get(i);
            FamilyTreeSettings.load().setFileHistory(i, fileName2);
        }
        updateFileHistory();
    }

    /**
     * Updates file history menu
     */
    public void updateFileHistory() {
        // Empty slots are hidden and the entry for the open file is disabled; each label is the
        // position and file name without extension, with the position digit as mnemonic and the
        // full path as tooltip. The separator shows only when any entry is visible.
        JMenuItem[] jMenuItems = familyTreeMenuBar.getFileHistoryJMenuItem();
        boolean visible = false;
        String familyTreeFileName = FamilyTreeSettings.load().getFileName();
        for (int i = 0; i < FamilyTreeConstants.FILE_HISTORY_SIZE; i++) {
            String historyFileName = FamilyTreeSettings.load().getFileHistory(i);
            if (historyFileName == null)
                jMenuItems[i].setVisible(false);
            else {
                visible = true;
                jMenuItems[i].setVisible(true);
                jMenuItems[i].setEnabled(!historyFileName.equals(familyTreeFileName));
                jMenuItems[i].setToolTipText(historyFileName);
                historyFileName = FileUtil.calculateFileNameNoExtension(historyFileName);
                jMenuItems[i].setText((i + 1) + ": " + historyFileName);
                jMenuItems[i].setMnemonic('0' + (i + 1));
            }
        }
        familyTreeMenuBar.getFileHistorySeparator().setVisible(visible);
    }

    /**
     * Load history file
     */
    public void loadHistoryFile(int index) {
        // A missing file gives its own error and leaves the current file open; the history entry
        // stays.
        if (!askForFileToBeSavedIfChanged())
            return;
        String fileName = FamilyTreeSettings.load().getFileHistory(index);
        if (!FileUtil.exists(fileName)) {
            GUIUtil.showErrorMessage("The file \"" + fileName + "\" doesn't exist");
            return;
        }
        load(fileName);
    }

    /**
     * Returns true if the file name is set
     */
    public boolean isFileNameSet() {
        // An empty string counts as unset, as in updateSaveMenu.
        return (FamilyTreeSettings.load().getFileName() != null) && (!FamilyTreeSettings.load().getFileName().equals(""));
    }

    /**
     * Saves on close if application is closed
     */
    public void saveOnCloseIfApplicationIsClosed() {
        // Saves only when the list changed, save-on-close is on and the file has a name; unnamed
        // files are not prompted for here.
        savePersonDetailsIfChanged();
        if (personList.getChanged() && FamilyTreeSettings.load().getSaveOnClose() && isFileNameSet())
            save();
    }

    /**
     * Asks for file to be saved if changed
     */
    public boolean askForFileToBeSavedIfChanged() {
        // Returns false when the caller must abort. Yes saves, falling back to Save As for an
        // unnamed file, and declining that dialog aborts too; No discards; Cancel aborts. Without
        // a list or without changes nothing is asked.
        savePersonDetailsIfChanged();
        if ((personList != null) && personList.getChanged()) {
            GUIUtil.YesNoDialogAnswer answer = GUIUtil.showYesNoCancelDialog("File is changed. Should it be saved?");
            switch (answer) {
                case YES:
                    if (isFileNameSet())
                        save();
                    else if (!saveAs())
                        return false;
                    break;
                case NO:
                    break;
                case CANCEL:
                    return false;
                default:
                    throw new RuntimeException("Unknown answer");
            }
        }
        return true;
    }

    /**
     * Save action
     */
    public void save() {
        save(true);
    }

    /**
     * Save to the current file
     */
    public void save(boolean showMessage) {
        save(FamilyTreeSettings.load().getFileName(), showMessage);
    }

    /**
     * Save to the fileName
     */
    private void save(String fileName, boolean showMessage) {
        // Written through a temporary file, and only saveFile does the writing, as XML. Whether
        // the old file is backed up follows the list's backup setting, backups go under
        // calculateBackupPath, and the running backup number is read from and stored in the person
        // list.
        savePersonDetailsIfChanged();
        FileUtil.writeUsingTempFile(fileName, new FileUtil.WriteUsingTempFileAction() {
            public void saveFile(String filePath, boolean forceSync, String tempFileName) throws IOException {
                SerializableUtil.saveObjectToFileAsXML(filePath, personList);
            }

            public void writeContentOfFile(BufferedWriter output) throws IOException {
                // Not used, since saveFile writes the file
                throw new RuntimeException("Internal error. Should not be called");
            }

            public boolean backupOldFile() {
                return personList.getBackupOnSave();
            }

            public String calculateBackupPath(int sizeOfBackupFiles, String fileName) {
                return FamilyTreeController.this.calculateBackupPath(fileName);
            }

            public int getStartBackupNumber() {
                return personList.getBackupFileNumber();
            }

            public void saveBackupNumberAndFileName(int backupNumber, String fileName) {
                personList.setBackupFileNumber(backupNumber);
            }
        }
        );
        // After writing, the name is stored, Save is disabled and the changed flag is reset, so
        // the title and autosave see an unchanged file.
        FamilyTreeSettings.load().setFileName(fileName);
        familyTreeMenuBar.getSaveJMenuItem().setEnabled(false);
        personList.resetChanged();
        updateTitle();
        if (showMessage)
            addMessage("File saved", Message.MessageType.INFO);
    }

    /**
     * Calculates backup path
     */
    private String calculateBackupPath(String fileName) {
        // The backup folder is the file's directory plus the BACKUP_PATH subfolder and a trailing
        // separator.
        String path = FileUtil.calculatePath(fileName);
        path += FamilyTreeConstants.BACKUP_PATH + File.separator;
        return path;
    }

    /**
     * Save As action.
     *
     * @return True if it was saved
     */
    public boolean saveAs() {
        // Returns true only when a name was chosen, the existing-file check passed and the file
        // was written; the name enters the history first.
        savePersonDetailsIfChanged();
        String fileName = FamilyTreeSettings.load().getFileName();
        fileName = GUIUtil.selectAFile(fileName, false, "Save as", "Save as");
        if (fileName != null) {
            if (!FileUtil.checkForExistsAndWarm(fileName))
                return false;
            addFileHistory(fileName);
            save(fileName, true);
            return true;
        } else
            return false;
    }

    /**
     * Reset autosave
     */
    private void resetAutosave() {
        // Resets both countdowns; the listener is created and registered once and then reused, so
        // repeated resets do not add timers.
        saveIfChangedCount = 60;
        autosaveCount = FamilyTreeConstants.AUTOSAVE_LIMIT;
        if (autosaveActionListener == null) {
            // Each tick decrements both counters. The first trips after 62 ticks from 60 because
            // it is tested before decrementing; in development mode it then saves the detail
            // component and zeroes the autosave count, so a pending autosave follows within two
            // ticks.
            autosaveActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    if (saveIfChangedCount-- < 0) {
                        saveIfChangedCount = 60;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (FamilyTreeConstants.DEVELOPMENT_MODE) {
                                    familyTreePersonComponent.saveIfChanged();
                                    autosaveCount = 0;
                                }
                            }
                        }
                        );
                    }
                    // Autosave needs a changed list, autosave on and a file name; any tick without
                    // these restarts the countdown, so it counts unbroken ticks of pending
                    // changes. When it trips, both counters restart and the save runs on the event
                    // thread with an autosave notice instead of the usual one.
                    if (personList.getChanged() && FamilyTreeSettings.load().getAutosave() && (FamilyTreeSettings.load().getFileName() != null) && (FamilyTreeSettings.load().getFileName().length() != 0)) {
                        if (autosaveCount-- < 0) {
                            autosaveCount = FamilyTreeConstants.AUTOSAVE_LIMIT;
                            saveIfChangedCount = 60;
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    save(false);
                                    addMessage("The family tree file has been autosaved", Message.MessageType.INFO);
                                }
                            }
                            );
                        }
                    } else
                        autosaveCount = FamilyTreeConstants.AUTOSAVE_LIMIT;
                }
            };
            MyTimer.addActionListener(10, autosaveActionListener);
        }
    }

    /**
     * Removes autosave
     */
    public void removeAutosave() {
        // Unregisters the listener; resetAutosave will build a new one.
        if (autosaveActionListener == null)
            return;
        MyTimer.removeActionListener(autosaveActionListener);
        autosaveActionListener = null;
    }

    /**
     * Exit
     */
    public void closeApplication() {
        GUIUtil.requestWindowToClose(familyTreeGuiMain);
    }

    /**
     * Deletes old backup files
     */
    private void deleteOldBackupFiles() {
        // Runs on its own low-priority thread so scanning and deleting files does not block the
        // interface.
        Thread thread = new Thread("Delete old backup files thread") {
            public void run() {
                deleteOldBackupFilesLocal();
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Deletes old backup files (Runs on local thread)
     */
    private void deleteOldBackupFilesLocal() {
        // Does nothing when deletion is off, or when backups are neither made on save nor flagged
        // as possibly existing.
        if (!personList.getDeleteOldBackupFiles())
            return;
        if (!(personList.getBackupOnSave() || personList.backupFilesMightExist()))
            return;
        String fileName = FamilyTreeSettings.load().getFileName();
        if ((fileName == null) || (personList == null))
            return;
        // One notice is shown and its text is updated as the scan proceeds and with the final
        // result.
        Message message = new Message("Searching for old backup files...", null, Message.MessageType.INFO);
        addMessage(message);
        // Calculate backup filter
        String path = calculateBackupPath(fileName);
        path = FileUtil.calculateAbsolutePath(path);
        String fileNameFilter = FileUtil.calculateNumberedFileName(path, fileName, Integer.MAX_VALUE);
        // Filter contains '2147483647': Replace with * to find all
        fileNameFilter = fileNameFilter.replace("2147483647", "*");
        List backupFileNames = FileUtil.findAllFilesInDirectory(fileNameFilter, false);
        // Check for old format files also
        String oldFormatFileNameFilter = fileNameFilter.replace(".xml", ".dat");
        backupFileNames.addAll(FileUtil.findAllFilesInDirectory(oldFormatFileNameFilter, false));
        String messageText = "Deleting old backup files...";
        message.setMessage(messageText);
        // The backup number starts where the wildcard stands. Because ".xml" and ".dat" have the
        // same length, the old-format filter's length serves both lists: the number spans name
        // length minus filter length plus one characters. Example: a filter of length 20 with the
        // wildcard at 10 and a name of length 22 give the digits at 10 to 12.
        int indexEnd = oldFormatFileNameFilter.indexOf("*");
        // Cutoffs in milliseconds: ordinary backups go once older than deleteAfterDays, the newest
        // kept versions once older than deleteAfterDays plus keepVersionsForDays. Example: 30 and
        // 60 delete ordinary backups after 30 days and kept ones after 90.
        long deleteBeforeTime = System.currentTimeMillis() - personList.getDeleteAfterDays() * 1000L * 60 * 60 * 24;
        long deleteKeptVersionBeforeTime = System.currentTimeMillis() - (personList.getDeleteAfterDays() + personList.getKeepVersionsForDays()) * 1000L * 60 * 60 * 24;
        int deletedFileCount = 0;
        for (String backupFileName : (List<String>)backupFileNames) {
            String backupFileNamePostfix = backupFileName.substring(indexEnd, indexEnd + backupFileName.length() - oldFormatFileNameFilter.length() + 1);
            // Numbers above the current backup number minus keepNumberOfVersions count as newest.
            // Example: backup number 100 and 5 kept versions give numbers 96 to 100 the longer
            // cutoff.
            int fileNumber = StringUtil.stringToInt(backupFileNamePostfix);
            long oldFileTime;
            // The newest versions are kept longer
            if (fileNumber > personList.getBackupFileNumber() - personList.getKeepNumberOfVersions())
                oldFileTime = deleteKeptVersionBeforeTime;
            else
                oldFileTime = deleteBeforeTime;
            // Only files last modified before the cutoff are deleted; each deletion updates the
            // count in the notice.
            if (FileUtil.lastModified(backupFileName) < oldFileTime) {
                FileUtil.delete(backupFileName);
                deletedFileCount++;
                message.setMessage(messageText + " (Deleted: " + deletedFileCount + ")");
            }
        }
        // When no backup remains, a list flagged as possibly having backups is told none exist,
        // which resets its backup number; the notice then tells apart none found, the last one
        // deleted and all deleted.
        if (backupFileNames.size() - deletedFileCount == 0) {
            String noteText = "";
            if (personList.backupFilesMightExist()) {
                noteText = ". Backup file number has been reset.";
                personList.noBackupFilesExist();
            }
            if (deletedFileCount == 0)
                message.setMessage("No backup files exist" + noteText);
            else if (deletedFileCount == 1)
                message.setMessage("The last backup file was deleted" + noteText);
            else
                message.setMessage("All " + deletedFileCount + " backup files were deleted" + noteText);
        } else {
            // A scan that deleted nothing leaves its notice only briefly (time to live 15).
            if (deletedFileCount == 0) {
                message.setMessage("No backup files were deleted");
                message.setTimeToLive(15);
            } else
                message.setMessage(deletedFileCount + " backup file" + ((deletedFileCount > 1) ? "s were" : " was") + " deleted");
        }
    }

    /**
     * Import family tree action
     */
    public void importFamilyTree() {
        // Pending edits are saved first; the picker remembers the last import file separately from
        // the open file.
        savePersonDetailsIfChanged();
        String fileName = FamilyTreeSettings.load().getImportFileName();
        if (fileName == null)
            fileName = FamilyTreeConstants.FAMILY_TREE_FILE_NAME_PATTERN;
        fileName = GUIUtil.selectAFile(fileName, true, "Import", "Import");
        if (fileName == null)
            return;
        FamilyTreeSettings.load().setImportFileName(fileName);
        PersonList loadPersonList;
        try {
            // Failures come back either as null or as an exception; both end the import with a
            // dialog and leave the list untouched.
            loadPersonList = PersonList.loadPersonListFromXmlFile(fileName);
            if (loadPersonList == null) {
                GUIUtil.showErrorMessage("Import failed");
                return;
            }
        } catch(Exception e) {
            ExceptionUtil.printLogAndShowException(e, "Import failed");
            return;
        }
        // All imported persons are appended to the current list and then get new ids, so their ids
        // are assigned within the current list.
        personList.addAll(loadPersonList);
        for (Person person : loadPersonList)
            person.giveNewId();
        addMessage("File \"" + FileUtil.calculateFileNameNoExtension(fileName) + "\" imported", Message.MessageType.INFO);
    }

    /**
     * Import from old format action
     */
    public void importFromOldFormat() {
        savePersonDetailsIfChanged();
        String fileName = FamilyTreeSettings.load().getImportOldFormatFileName();
        if (fileName == null)
            fileName = FamilyTreeConstants.OLD_FORMAT_FAMILY_TREE_FILE_NAME_PATTERN;
        fileName = GUIUtil.selectAFile(fileName, true, "Import from old format", "Import");
        if (fileName == null)
            return;
        FamilyTreeSettings.load().setImportOldFormatFileName(fileName);
        PersonList loadPersonList;
        try {
            // Same failure handling as the XML import, for the serialized format.
            loadPersonList = (PersonList)SerializableUtil.loadObjectFromFile(fileName);
            if (loadPersonList == null) {
                GUIUtil.showErrorMessage("Import from old format failed");
                return;
            }
        } catch(Exception e) {
            ExceptionUtil.printLogAndShowException(e, "Import from old format failed");
            return;
        }
        personList.addAll(loadPersonList);
        for (Person person : loadPersonList)
            person.giveNewId();
        addMessage("Old formatted file \"" + FileUtil.calculateFileNameNoExtension(fileName) + "\" imported", Message.MessageType.INFO);
    }

    /**
     * Export action
     */
    public void export() {
        savePersonDetailsIfChanged();
        // The options dialog receives this controller and calls the exportTo methods with the
        // chosen settings.
        new ExportOptionsJDialog(this);
    }

    /**
     * Exports to HTML
     */
    public void exportToHtml(final boolean selectedPersonsOnly, final HtmlExporter.HtmlExporterOptions htmlExporterOptions) {
        final PersonList personListToExport;
        // Selection-only exports use a cloned sub-list of the selected persons taken without
        // relations (getSelectedCloned(false)).
        if (selectedPersonsOnly)
            personListToExport = getSelectedCloned(false);
        else
            personListToExport = personList;
        final ExportImageJDialog exportImageJDialog;
        // An image dialog is needed only for an overview image or person images; it is sent behind
        // the progress dialog.
        if ((htmlExporterOptions.overviewImage || htmlExporterOptions.withPersonImages)) {
            exportImageJDialog = HtmlExporter.showExportImageJDialog(this);
            exportImageJDialog.toBack();
        }
        else
            exportImageJDialog = null;
        final SimpleProgressJDialog progressJDialog = SimpleProgressJDialog.createProgressJDialog("Please wait while the HTML is generated", "Please wait while the HTML is generated", 400);
        if (exportImageJDialog != null) {
            // One-shot listener: on its first tick it removes itself and, on the event thread,
            // sends the image dialog behind and moves it to the progress dialog's position.
            MyTimer.addActionListener(5, new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    MyTimer.removeActionListener(this);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            exportImageJDialog.toBack();
                            exportImageJDialog.setLocation(progressJDialog.getLocation().x, progressJDialog.getLocation().y);
                        }
                    }
                    );
                }
            }
            );
        }
        // The export runs on a low-priority daemon thread so the progress dialog stays responsive
        // and the thread does not keep the application alive; the completion notice reports
        // cancellation when the dialog was cancelled.
        Thread thread = new Thread("Export to html thread") {
            public void run() {
                try {
                    HtmlExporter.ProgressCallBack progressCallBack = getProgressCallBack(progressJDialog);
                    new HtmlExporter(personListToExport, htmlExporterOptions, progressCallBack);
                    if (progressJDialog.hasBeenCanceled())
                        addMessage("Export canceled", Message.MessageType.INFO);
                    else
                        addMessage("Exported to HTML file " + htmlExporterOptions.exportToFileName, Message.MessageType.INFO);
                    hideDialogs();
                } catch(Throwable e) {
                    // Dialogs are closed on failure too, before the error is shown; the progress
                    // dialog is disposed on the event thread.
                    hideDialogs();
                    ExceptionUtil.printLogAndShowException(e, "Export to HTML failed");
                }
            }

            private void hideDialogs() {
                if ((htmlExporterOptions.overviewImage || htmlExporterOptions.withPersonImages))
                    HtmlExporter.hideExportImageJDialog();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressJDialog.dispose();
                    }
                }
                );
            }
        };
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Returns a progress call back
     */
    private HtmlExporter.ProgressCallBack getProgressCallBack(final SimpleProgressJDialog progressJDialog) {
        // The exporter reports progress text and polls stop(), which turns a cancel in the dialog
        // into an early end.
        return new HtmlExporter.ProgressCallBack() {
            public void progressChanged(String text) {
                progressJDialog.setProgress(text);
            }

            public boolean stop() {
                return progressJDialog.hasBeenCanceled();
            }
        };
    }

    /**
     * Export to image
     */
    public void exportToImage(boolean selectedPersonsOnly, String fileName) {
        // Same selection rule as exportToHtml: a cloned selection without relations, or the whole
        // list.
        PersonList personListToExport;
        if (selectedPersonsOnly)
            personListToExport = getSelectedCloned(false);
        else
            personListToExport = personList;
        new ExportImageJDialog(this, personListToExport, fileName, null, true, true).setVisible(true);
    }

    /**
     * Export to family tree file
     */
    public void exportFamilyTree(boolean selectedPersonsOnly, String fileName) {
        PersonList personListToExport;
        if (selectedPersonsOnly)
            personListToExport = getSelectedCloned(false);
        else
            personListToExport = personList;
        // Written with the same XML method as save, but directly, without temporary file or
        // backup, and the file name is not recorded.
        SerializableUtil.saveObjectToFileAsXML(fileName, personListToExport);
        addMessage("File \"" + FileUtil.calculateFileNameNoExtension(fileName) + "\" exported", Message.MessageType.INFO);
    }

    /**
     * Modify: %BP%: Base person, %F%: File name, %S%: Selection
     */
    public String modifyFileName(String fileName, boolean modifySelection, boolean needSelectedPersons) {
        // Fills the placeholders: the base person's display name made file-safe, the open file's
        // name without extension, and a selection note such as " (3 persons selected)", or nothing
        // when the selection is not needed or empty. Placeholders whose source is missing stay in
        // the text; the result is cleaned of special characters and resolved against the user
        // home.
        if (personList.getBasePerson() != null)
            fileName = fileName.replace(FamilyTreeConstants.BASE_PERSON_REPLACE_STRING, FileUtil.replaceSpecialFileNameAndDirectoryChars(personList.getBasePerson().toDisplayString()));
        if (isFileNameSet())
            fileName = fileName.replace(FamilyTreeConstants.FILE_NAME_REPLACE_STRING, FileUtil.calculateFileNameNoExtension(FamilyTreeSettings.load().getFileName()));
        if (modifySelection) {
            String s = "";
            if (needSelectedPersons && (selectedPersons != null) && (selectedPersons.size() > 0))
                s = " (" + selectedPersons.size() + " person" + ((selectedPersons.size() > 1) ? "s" : "") + " selected)";
            fileName = fileName.replace(FamilyTreeConstants.SELECTED_PERSONS_REPLACE_STRING, s);
        }
        fileName = FileUtil.replaceSpecialFullFileNameChars(fileName);
        return FileUtil.calculateAbsoluteFileName(FamilyTreeConstants.USER_HOME, fileName);
    }

    /**
     * Export to text
     */
    public void exportToText(boolean selectedPersonsOnly, String fileName) {
        PersonList personListToExport;
        if (selectedPersonsOnly)
            personListToExport = getSelectedCloned(false);
        else
            personListToExport = personList;
        TextExporter.exportToText(personListToExport, fileName);
        addMessage("Exported to text file " + fileName, Message.MessageType.INFO);
    }

    /**
     * Export to file in old format action
     */
    public void exportToOldFormat(boolean selectedPersonsOnly, String fileName) {
        PersonList personListToExport;
        if (selectedPersonsOnly)
            personListToExport = getSelectedCloned(false);
        else
            personListToExport = personList;
        // Java serialization, the format loadOldFormat and importFromOldFormat read.
        SerializableUtil.saveObjectToFile(fileName, personListToExport);
        addMessage("File \"" + fileName + "\" exported in old format", Message.MessageType.INFO);
    }

    /**
     * Undo
     */
    public void undo() {
        // The restored list replaces the current one. Marking it changed happens under
        // ignoreChange so it does not queue changeDone and a new undo entry. The selection is
        // mapped by id because the old Person objects belong to the replaced list and would fail
        // the ownership check in setSelectedPersonPresentations.
        personList = UndoManager.undo();
        ignoreChange = true;
        personList.markAsChanged();
        personList.resetLastEdit();
        ignoreChange = false;
        updatePersonList();
        updateUndoRedoEnabled();
        updateSaveMenu();
        updateTitle();
        setSelectedPersons(personList.mapPersonsById(selectedPersons));
        familyTreeControllerDebug.afterUndo();
    }

    /**
     * Redo
     */
    public void redo() {
        // Ids are taken before the list is replaced, then looked up one by one in the restored
        // list.
        List<Integer> selectedPersonIds = new ArrayList<Integer>();
        if (selectedPersons != null) {
            for (Person person : selectedPersons)
                selectedPersonIds.add(person.getId());
        }
        personList = UndoManager.redo();
        ignoreChange = true;
        personList.markAsChanged();
        personList.resetLastEdit();
        ignoreChange = false;
        updatePersonList();
        updateUndoRedoEnabled();
        updateSaveMenu();
        updateTitle();
        List<Person> persons = new ArrayList<Person>();
        for (Integer personId : selectedPersonIds)
            persons.add(personList.findPersonWithId(personId));
        setSelectedPersons(persons);
        addMessage("Redo", Message.MessageType.INFO);
    }

    /**
     * Cut
     */
    public void cut() {
        // Cut clones the selection with relations and deletes it without the confirmation and
        // changelog step that delete uses.
        if (selectedPerson == null)
            return;
        clipboard = getSelectedCloned(true);
        deleteSelectedPersons();
        updateEnabled();
    }

    /**
     * Copy
     */
    public void copy() {
        savePersonDetailsIfChanged();
        if (selectedPerson == null)
            return;
        // The clone is taken with relations (true), unlike the export clones.
        clipboard = getSelectedCloned(true);
        addMessage(selectedPersons.size() + " person" + ((selectedPersons.size() == 1) ? "" : "s") + " copied", Message.MessageType.INFO);
        updateEnabled();
    }

    private PersonList getSelectedCloned(boolean includeRelations) {
        return personList.getSubListCloned(selectedPersons, includeRelations, true);
    }

    /**
     * Paste
     */
    public void paste() {
        // Pasted persons go right after the selected person in clipboard order and the clipboard's
        // marriages are added; without a selection, or if the selected person is not in the list,
        // everything is appended. Example: A,B,C with B selected and clipboard X,Y gives
        // A,B,X,Y,C.
        if (clipboard == null)
            return;
        if (selectedPerson != null) {
            int index = personList.indexOf(selectedPerson);
            if (index == -1)
                personList.addAll(clipboard);
            else {
                index++;
                for (Person person : clipboard)
                    personList.add(index++, person);
                List<Marriage> marriages = clipboard.getMarriages();
                if (marriages != null) {
                    for (Marriage marriage : marriages)
                        personList.addMarriage(marriage);
                }
            }
        }
        else
            personList.addAll(clipboard);
        // New ids are given after insertion, so pasted persons get ids within the current list.
        for (Person person : clipboard)
            person.giveNewId();
        updatePersonList();
        addMessage(clipboard.size() + " person" + ((clipboard.size() == 1) ? "" : "s") + " pasted", Message.MessageType.INFO);
        setSelectedPersons(clipboard);
        // The pasted objects now belong to the list, so the clipboard is replaced by a deep clone
        // for the next paste.
        clipboard = clipboard.deepClone(true);
    }

    private void updateUndoRedoEnabled() {
        familyTreeMenuBar.getUndoJMenuItem().setEnabled(UndoManager.undoEnabled());
        familyTreeMenuBar.getRedoJMenuItem().setEnabled(UndoManager.redoEnabled());
    }

    /**
     * Create action
     */
    public void create() {
        // The new person is appended at the end and focus moves to its first name for typing.
        savePersonDetailsIfChanged();
        Person person = new Person();
        personList.add(person);
        familyTreePersonComponent.firstNameRequestFocus();
        updatePersonList();
        setSelectedPerson(person);
    }

    /**
     * Create mother action
     */
    public void createMother() {
        savePersonDetailsIfChanged();
        // A changelog level groups the steps of this action until changeDone resets it. The new
        // mother is female, takes the child's birth name or else last name, and also becomes
        // mother of siblings that have none.
        personList.increaseChangelogLevel("Creating mother of \"" + selectedPerson.toChangelogString() + "\"");
        Person mother = new Person();
        mother.setPersonList(personList);
        mother.setGender(Person.Gender.FEMALE);
        mother.setLastName(getBirthNameOrLastName(selectedPerson));
        selectedPerson.setMother(mother);
        personList.add(mother);
        // Also set the mother of the siblings without a mother
        for (Person sibling : selectedPerson.getSiblings()) {
            if (sibling.getMother() == null)
                sibling.setMother(mother);
        }
        familyTreePersonComponent.firstNameRequestFocus();
        updatePersonList();
        addMessage("The mother of \"" + selectedPerson.toDisplayString() + "\" has been created", Message.MessageType.INFO);
        setSelectedPerson(mother);
    }

    /**
     * Create father action
     */
    public void createFather() {
        savePersonDetailsIfChanged();
        // Same as createMother with the roles swapped: a male father shared with siblings that
        // have no father.
        personList.increaseChangelogLevel("Creating father of \"" + selectedPerson.toChangelogString() + "\"");
        Person father = new Person();
        father.setPersonList(personList);
        father.setGender(Person.Gender.MALE);
        father.setLastName(getBirthNameOrLastName(selectedPerson));
        selectedPerson.setFather(father);
        personList.add(father);
        // Also set the father of the siblings without a father
        for (Person sibling : selectedPerson.getSiblings()) {
            if (sibling.getFather() == null)
                sibling.setFather(father);
        }
        familyTreePersonComponent.firstNameRequestFocus();
        updatePersonList();
        addMessage("The father of \"" + selectedPerson.toDisplayString() + "\" has been created", Message.MessageType.INFO);
        setSelectedPerson(father);
    }

    /**
     * Create parents action
     */
    public void createParents() {
        savePersonDetailsIfChanged();
        // Both parents are created and married with the mother as bride; unlike createMother,
        // siblings are not given these parents.
        personList.increaseChangelogLevel("Creating parents of \"" + selectedPerson.toChangelogString() + "\"");
        Person mother = new Person();
        personList.add(mother);
        mother.setGender(Person.Gender.FEMALE);
        mother.setLastName(getBirthNameOrLastName(selectedPerson));
        selectedPerson.setMother(mother);
        Person father = new Person();
        personList.add(father);
        father.setGender(Person.Gender.MALE);
        father.setLastName(getBirthNameOrLastName(selectedPerson));
        selectedPerson.setFather(father);
        personList.addMarriage(new Marriage(mother, father));
        familyTreePersonComponent.firstNameRequestFocus();
        updatePersonList();
        addMessage("The parents of \"" + selectedPerson.toDisplayString() + "\" have been created", Message.MessageType.INFO);
        setSelectedPerson(mother);
    }

    /**
     * Create spouse action
     */
    public void createSpouse() {
        savePersonDetailsIfChanged();
        // Children of the selected person lacking the other parent are collected: for a female the
        // ones without a father, for anyone else the ones without a mother.
        List<Person> childrenToChangeParentToNewSpouse = new ArrayList<Person>();
        List<Person> children = selectedPerson.getChildren();
        if ((children != null) && (children.size() > 0)) {
            // Children missing the other parent
            for (Person child : children) {
                if (selectedPerson.getGender() == Person.Gender.FEMALE) {
                    if (child.getFather() == null)
                        // Child without father
                        childrenToChangeParentToNewSpouse.add(child);
                }
                else {
                    if (child.getMother() == null)
                        // Child without mother
                        childrenToChangeParentToNewSpouse.add(child);
                }
            }
        }
        // Yes reassigns those children to the new spouse, No keeps them as they are, Cancel
        // returns before anything has changed. Example question: "Should the mother of 2 children
        // be changed to the new spouse?".
        if (childrenToChangeParentToNewSpouse.size() > 0) {
            String text = "Should the ";
            if (selectedPerson.getGender() == Person.Gender.FEMALE)
                text += "father";
            else
                text += "mother";
            text += " of " + childrenToChangeParentToNewSpouse.size() + " ";
            if (childrenToChangeParentToNewSpouse.size() > 1)
                text += "children";
            else
                text += "child";
            text += " be changed to the new spouse?";
            GUIUtil.YesNoDialogAnswer answer = GUIUtil.showYesNoCancelDialog(text);
            switch (answer) {
                case YES:
                    break;
                case NO:
                    childrenToChangeParentToNewSpouse = null;
                    break;
                case CANCEL:
                    return;
                default:
                    throw new RuntimeException("Unknown answer " + answer);
            }
        }
        // The spouse is inserted right after the selected person with the same last name and
        // opposite gender; a selected person who is not female is treated as the groom, so the
        // spouse becomes a female bride.
        personList.increaseChangelogLevel("Creating spouse of \"" + selectedPerson.toChangelogString() + "\"");
        Person spouse = new Person();
        int selectedPersonIndex = personList.indexOf(selectedPerson);
        personList.add(selectedPersonIndex + 1, spouse);
        spouse.setLastName(selectedPerson.getLastName());
        if (selectedPerson.getGender() == Person.Gender.FEMALE) {
            spouse.setGender(Person.Gender.MALE);
            Marriage marriage = new Marriage(selectedPerson, spouse);
            personList.addMarriage(marriage);
        }
        else {
            spouse.setGender(Person.Gender.FEMALE);
            Marriage marriage = new Marriage(spouse, selectedPerson);
            personList.addMarriage(marriage);
        }
        if (childrenToChangeParentToNewSpouse != null) {
            for (Person child : childrenToChangeParentToNewSpouse) {
                if (selectedPerson.getGender() == Person.Gender.FEMALE)
                    child.setFather(spouse);
                else
                    child.setMother(spouse);
            }
        }
        familyTreePersonComponent.firstNameRequestFocus();
        updatePersonList();
        addMessage("The spouse of \"" + selectedPerson.toDisplayString() + "\" have been created", Message.MessageType.INFO);
        setSelectedPerson(spouse);
    }

    /**
     * Create sibling action
     */
    public void createSibling() {
        savePersonDetailsIfChanged();
        personList.increaseChangelogLevel("Creating sibling of \"" + selectedPerson.toChangelogString() + "\"");
        // The sibling goes after the first parent's last child, or right after the selected person
        // when there are no parents; it shares both parents and takes the selected person's birth
        // or last name.
        Person sibling = null;
        Person personToSearchAfter = selectedPerson;
        List<Person> parents = selectedPerson.getParents();
        if (parents.size() > 0) {
            Person person = parents.get(0);
            if (person.getChildren().size() > 0)
                // Search after parents last child
                personToSearchAfter = person.getChildren().get(person.getChildren().size() - 1);
        }
        // Insert after the last sibling
        int selectedPersonIndex = personList.indexOf(personToSearchAfter);
        sibling = new Person();
        personList.add(selectedPersonIndex + 1, sibling);
        sibling.setMother(selectedPerson.getMother());
        sibling.setFather(selectedPerson.getFather());
        sibling.setLastName(getBirthNameOrLastName(selectedPerson));
        familyTreePersonComponent.firstNameRequestFocus();
        updatePersonList();
        addMessage("A sibling of \"" + selectedPerson.toDisplayString() + "\" has been created", Message.MessageType.INFO);
        setSelectedPerson(sibling);
    }

    /**
     * Create sibling with new mother action
     */
    public void createSiblingWithNewMother() {
        savePersonDetailsIfChanged();
        personList.increaseChangelogLevel("Creating sibling of \"" + selectedPerson.toChangelogString() + "\" with new mother");
        // selectedPerson is switched to the father directly, without the selection methods, so the
        // child-with-new-mother code treats him as the parent; that call ends by selecting the new
        // child, which makes the selection state consistent again. The changelog level is already
        // raised here, so the inner call is told not to raise it.
        Person person = selectedPerson;
        selectedPerson = selectedPerson.getFather();
        createChildWithNewMother(false, false);
        addMessage("A sibling of \"" + person.toDisplayString() + "\" with another mother has been created", Message.MessageType.INFO);
    }

    /**
     * Create sibling with new father action
     */
    public void createSiblingWithNewFather() {
        savePersonDetailsIfChanged();
        personList.increaseChangelogLevel("Creating sibling of \"" + selectedPerson.toChangelogString() + "\" with new father");
        // Same as createSiblingWithNewMother, built from the mother.
        Person person = selectedPerson;
        selectedPerson = selectedPerson.getMother();
        createChildWithNewFather(false, false);
        addMessage("A sibling of \"" + person.toDisplayString() + "\" with another father has been created", Message.MessageType.INFO);
    }

    /**
     * Create child action
     */
    public void createChild() {
        savePersonDetailsIfChanged();
        personList.increaseChangelogLevel("Creating child of \"" + selectedPerson.toChangelogString() + "\"");
        // The child is inserted after the last child, or after the selected person when there is
        // none.
        Person lastChild = getLastChild();
        Person personToSearchAfter = lastChild;
        if (personToSearchAfter == null)
            personToSearchAfter = selectedPerson;
        int selectedPersonIndex = personList.indexOf(personToSearchAfter);
        Person child = new Person();
        personList.add(selectedPersonIndex + 1, child);
        Person.Gender newGender = null;
        // With existing children the new child copies the last child's parents and name, falling
        // back to the selected person's last name.
        if (lastChild != null) {
            child.setMother(lastChild.getMother());
            child.setFather(lastChild.getFather());
            String lastName = getBirthNameOrLastName(lastChild);
            if (lastName == null)
                lastName = selectedPerson.getLastName();
            child.setLastName(lastName);
        }
        else {
            // Without children the first marriage provides both parents. If the selected person's
            // gender is unknown the user is asked about a guess: the bride role gives female, the
            // groom role male, and no marriage female. Cancel removes the inserted child and ends.
            List marriages = selectedPerson.getMarriages();
            Marriage marriage = null;
            if ((marriages != null) && (marriages.size() > 0))
                marriage = (Marriage)marriages.get(0);
            if ((selectedPerson.getGender() == null) || (selectedPerson.getGender() == Person.Gender.UNKNOWN)) {
                if (marriage != null)
                    newGender = selectedPerson.equals(marriage.getBride()) ? Person.Gender.FEMALE : Person.Gender.MALE;
                else
                    newGender = Person.Gender.FEMALE;
                GUIUtil.YesNoDialogAnswer answer = GUIUtil.showYesNoCancelDialog("Gender for the parent \"" + selectedPerson.toDisplayString() + "\" is unknown.\nShould it be set to " + newGender + "?");
                switch (answer) {
                    case YES:
                        break;
                    case NO:
                        newGender = null;
                        break;
                    case CANCEL:
                        personList.remove(child);
                        return;
                    default:
                        throw new RuntimeException("Internal error: Unknown answer " + answer);
                }
            }
            if (marriage != null) {
                child.setMother(marriage.getBride());
                child.setFather(marriage.getGroom());
            }
            else {
                // Without a marriage the selected person becomes the mother, unless recorded as
                // male, in which case the father.
                if ((newGender == Person.Gender.FEMALE) || (selectedPerson.getGender() != Person.Gender.MALE))
                    child.setMother(selectedPerson);
                else
                    child.setFather(selectedPerson);
            }
            child.setLastName(selectedPerson.getLastName());
        }
        Person person = selectedPerson;
        familyTreePersonComponent.firstNameRequestFocus();
        updatePersonList();
        addMessage("A child of \"" + selectedPerson.toDisplayString() + "\" has been created", Message.MessageType.INFO);
        setSelectedPerson(child);
        // The accepted gender is applied only after the child is selected.
        if (newGender != null)
            person.setGender(newGender);
    }

    /**
     * Returns the first child
     */
    private Person getFirstChild() {
        // A non-null children list is taken as non-empty here; null means no selection or no
        // children.
        if ((selectedPerson != null) && (selectedPerson.getChildren() != null))
            return selectedPerson.getChildren().get(0);
        return null;
    }

    /**
     * Returns the last child
     */
    private Person getLastChild() {
        if ((selectedPerson != null) && (selectedPerson.getChildren() != null))
            return selectedPerson.getChildren().get(selectedPerson.getChildren().size() - 1);
        return null;
    }

    /**
     * Returns birth name or last name
     */
    private String getBirthNameOrLastName(Person person) {
        // The birth name wins when present; used for the last names of new relatives.
        if (person.getBirthName() != null)
            return person.getBirthName();
        return person.getLastName();
    }

    /**
     * Create child with new mother action
     */
    public void createChildWithNewMother(boolean addToSelection, boolean updateChangelog) {
        // Callers that already saved and raised the changelog level pass false.
        if (updateChangelog) {
            savePersonDetailsIfChanged();
            personList.increaseChangelogLevel("Creating child of \"" + selectedPerson.toChangelogString() + "\" with new mother");
        }
        createChildWithNewParent(addToSelection, Person.Gender.FEMALE, "mother");
    }

    /**
     * Create child with new father action
     */
    public void createChildWithNewFather(boolean addToSelection, boolean updateChangelog) {
        if (updateChangelog) {
            savePersonDetailsIfChanged();
            personList.increaseChangelogLevel("Creating child of \"" + selectedPerson.toChangelogString() + "\" with new father");
        }
        createChildWithNewParent(addToSelection, Person.Gender.MALE, "father");
    }

    /**
     * Create child with new parent action
     */
    private void createChildWithNewParent(boolean addToSelection, Person.Gender newParentGender, String parentText) {
        // The child goes after the last child or the selected person, then the new parent right
        // after the selected person; the index is looked up again because the first insert can
        // shift positions. Example: P,C1 with P selected gives P,C1,N and then P,Q,C1,N.
        Person lastChild = getLastChild();
        Person child = new Person();
        Person personToSearchAfter = lastChild;
        if (personToSearchAfter == null)
            personToSearchAfter = selectedPerson;
        int selectedPersonIndex = personList.indexOf(personToSearchAfter);
        personList.add(selectedPersonIndex + 1, child);
        Person parent2 = new Person();
        selectedPersonIndex = personList.indexOf(selectedPerson);
        personList.add(selectedPersonIndex + 1, parent2);
        parent2.setGender(newParentGender);
        // With earlier children the new parent fills its own slot; the other slot is the selected
        // person when of the opposite gender, else the last child's parent in that slot, and the
        // name comes from the last child.
        if (lastChild != null) {
            if (newParentGender == Person.Gender.FEMALE) {
                child.setMother(parent2);
                if (selectedPerson.getGender() == Person.Gender.MALE)
                    child.setFather(selectedPerson);
                else
                    child.setFather(lastChild.getFather());
            }
            else {
                child.setFather(parent2);
                if (selectedPerson.getGender() == Person.Gender.FEMALE)
                    child.setMother(selectedPerson);
                else
                    child.setMother(lastChild.getMother());
            }
            String lastName = getBirthNameOrLastName(lastChild);
            if (lastName == null)
                lastName = selectedPerson.getLastName();
            child.setLastName(lastName);
        }
        else {
            // Without children the selected person fills the other slot and gives the last name; a
            // person of unknown gender is then given the gender opposite to the new parent.
            if (newParentGender == Person.Gender.FEMALE) {
                child.setMother(parent2);
                child.setFather(selectedPerson);
            }
            else {
                child.setMother(selectedPerson);
                child.setFather(parent2);
            }
            child.setLastName(selectedPerson.getLastName());
        }
        Person person = selectedPerson;
        familyTreePersonComponent.firstNameRequestFocus();
        updatePersonList();
        // Only when addToSelection is true; the sibling actions pass false and add their own
        // notice.
        if (addToSelection)
            addMessage("A child of \"" + selectedPerson.toDisplayString() + "\" with a new " + parentText + " has been created", Message.MessageType.INFO);
        setSelectedPerson(child);
        if ((lastChild == null) && ((person.getGender() == null) || (person.getGender() == Person.Gender.UNKNOWN))) {
            if (newParentGender == Person.Gender.FEMALE)
                person.setGender(Person.Gender.MALE);
            else
                person.setGender(Person.Gender.FEMALE);
        }
    }

    /**
     * Swap parents action
     */
    public void swapParents() {
        savePersonDetailsIfChanged();
        personList.increaseChangelogLevel("Swapping parents of \"" + selectedPerson.toChangelogString() + "\"");
        // For every sibling and half-sibling, mother and father swap places and the former parents
        // swap gender. Their marriages are gathered in a set, so a marriage shared by several
        // children has bride and groom swapped once.
        List<Person> siblingsAndHalfSiblings = selectedPerson.getSiblingsAndHalfSiblings();
        Set<Marriage> marriagesToSwap = new HashSet<Marriage>();
        for (Person person : siblingsAndHalfSiblings) {
            Person mother = person.getMother();
            Person father = person.getFather();
            person.setMother(father);
            person.setFather(mother);
            if (mother != null) {
                mother.setGender(Person.Gender.MALE);
                if (mother.getMarriages() != null)
                    marriagesToSwap.addAll(mother.getMarriages());
            }
            if (father != null) {
                father.setGender(Person.Gender.FEMALE);
                if (father.getMarriages() != null)
                    marriagesToSwap.addAll(father.getMarriages());
            }
        }
        for (Marriage marriage : marriagesToSwap) {
            Person bride = marriage.getBride();
            marriage.setBride(marriage.getGroom());
            marriage.setGroom(bride);
        }
        updatePersonList();
        addMessage("The parent(s) of \"" + selectedPerson.toDisplayString() + "\" have been swapped", Message.MessageType.INFO);
    }

    /**
     * Split selected person
     */
    public void splitSelectedPerson() {
        // Only one person may be split at a time, as with unsplit.
        if (selectedPersons.size() > 1) {
            GUIUtil.showErrorMessage("Only one person can be split at a time");
            return;
        }
        personList.splitPerson(selectedPerson);
        addMessage("The \"" + selectedPerson.toDisplayString() + "\" has been split", Message.MessageType.INFO);
    }

    /**
     * Unsplit selected person
     */
    public void unsplitSelectedPerson() {
        if (selectedPersons.size() > 1) {
            GUIUtil.showErrorMessage("Only one person can be unsplit at a time");
            return;
        }
        personList.unsplitPerson(selectedPerson);
        addMessage("The split of \"" + selectedPerson.toDisplayString() + "\" has been removed", Message.MessageType.INFO);
    }

    /**
     * Delete action
     */
    public void delete() {
        // Nothing happens without a selection.
        if (selectedPerson == null)
            return;
        if (selectedPersons.size() == 0)
            return;
        // For several persons the confirmation names those involved in a split (split root or
        // copy) whose split top person is not also selected, up to five and then ", ...". Example:
        // seven such persons list five names and the ellipsis. Anything but Yes aborts.
        if (selectedPersons.size() > 1) {
            String splitNames = "";
            int splitCount = 0;
            int maxSplitNames = 5;
            for (Person person : selectedPersons) {
                if ((person.getSplitDownPerson() != null) || (person.getSplitTopPerson() != null)) {
                    if ((person.getSplitTopPerson() == null) || (!(selectedPersons.contains(person.getSplitTopPerson())))) {
                        splitCount++;
                        if (splitCount <= maxSplitNames) {
                            if (splitCount > 1)
                                splitNames += ", ";
                            splitNames += "\"" + person.toDisplayString() + "\"";
                        }
                        else if (splitCount == maxSplitNames + 1)
                            splitNames += ", ...";
                    }
                }
            }
            if (splitCount > 0)
                splitNames = "\n(Note: Deleting " + splitCount + " split person" + ((splitCount == 1) ? "" : "s") + ": " + splitNames + ")";
            if (GUIUtil.showYesNoCancelDialog("Delete " + selectedPersons.size() + " persons?" + splitNames) != GUIUtil.YesNoDialogAnswer.YES)
                return;
            // The changelog level is raised only after confirmation.
            personList.increaseChangelogLevel("Deleting " + selectedPersons.size() + " persons");
        }
        else {
            Person person = selectedPersons.get(0);
            if (GUIUtil.showYesNoCancelDialog("Delete " + person.toDisplayString() + "?") != GUIUtil.YesNoDialogAnswer.YES)
                return;
            personList.increaseChangelogLevel("Deleting \"" + selectedPerson.toChangelogString() + "\"");
        }
        deleteSelectedPersons();
    }

    /**
     * Deletes the selected persons
     */
    private void deleteSelectedPersons() {
        // The next selection is chosen before removal, from the first person that offers one: an
        // unselected sibling, else the mother, else the father, else the first unselected child.
        // Candidates are never selected persons, so none of them is deleted.
        Person newSelectedPerson = null;
        for (Person person : selectedPersons) {
            if (newSelectedPerson == null) {
                for (Person person2 : person.getSiblings()) {
                    if (!selectedPersons.contains(person2)) {
                        newSelectedPerson = person2;
                        break;
                    }
                }
            }

            if (newSelectedPerson == null) {
                if ((person.getMother() != null) && (!selectedPersons.contains(person.getMother())))
                    newSelectedPerson = person.getMother();
                else if ((person.getFather() != null) && (!selectedPersons.contains(person.getFather())))
                    newSelectedPerson = person.getFather();
                else {
                    List children = person.getChildren();
                    if (children != null) {
                        for (Person person2 : person.getChildren()) {
                            if (!selectedPersons.contains(person2)) {
                                newSelectedPerson = person2;
                                break;
                            }
                        }
                    }
                }
            }

            personList.remove(person);
        }
        // Several names are joined as "A", "B" and "C": the last name is preceded by " and ", the
        // others by ", ".
        if (selectedPersons.size() == 1)
            addMessage("\"" + selectedPersons.get(0).toDisplayString() + "\" has been deleted", Message.MessageType.INFO);
        else {
            String names = "";
            for (int i = 0; i < selectedPersons.size(); i++) {
                if (i == selectedPersons.size() - 1)
                    names += " and ";
                else if (i > 0)
                    names += ", ";
                names += "\"" + selectedPersons.get(i).toDisplayString() + "\"";
            }
            addMessage("The following " + selectedPersons.size() + " persons have been deleted: " + names, Message.MessageType.INFO);
        }
        // Null, when no candidate exists, clears the selection.
        setSelectedPerson(newSelectedPerson);
    }

    /**
     * Sets selected as base person
     */
    public void setSelectedAsBasePerson() {
        setBasePerson(selectedPerson);
    }

    /**
     * Reset base person
     */
    public void resetBasePerson() {
        setBasePerson(null);
    }

    /**
     * Sets base person
     */
    private void setBasePerson(Person person) {
        // A split copy resolves to its split top person. The confirmation is queued on the event
        // thread so it shows after the current event finishes.
        if ((person != null) && (person.getSplitTopPerson() != null))
            // Use the split top person
            person = person.getSplitTopPerson();
        personList.setBasePerson(person);
        final String message;
        if (person != null)
            message = "Base person set to " + person.toDisplayString();
        else
            message = "Base person reset";
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                GUIUtil.showInformation(message);
            }
        }
        );
        updateEnabled();
        familyTreeGuiMain.repaint();
    }

    /**
     * Create set gender
     */
    public void setGender(Person.Gender gender) {
        // Pending edits are saved before the gender changes, then the detail view and lists are
        // refreshed.
        savePersonDetailsIfChanged();
        selectedPerson.setGender(gender);
        updatePersonDetails();
        updatePersonList();
    }

    /**
     * Settings
     */
    public void openSettingsDialog() {
        // The relation file name is read before the dialog so a change can be detected. After OK,
        // a changed or previously unset name reloads the relation defaults and recomputes
        // relations; every OK also resets autosave and relayouts.
        String oldRelationFileName = FamilyTreeSettings.load().getRelationFileName();
        SettingsDialog dialog = new SettingsDialog(this);
        dialog.setVisible(true);
        if (dialog.getOkPressed()) {
            String newRelationFileName = FamilyTreeSettings.load().getRelationFileName();
            if ((oldRelationFileName == null) || (!oldRelationFileName.equals(newRelationFileName))) {
                // Relation file has changed => Reload
                FamilyTreeRelationsManager.reloadDefaults();
                autoUpdateRelation();
                updateEnabled();
            }
            resetAutosave();
            startRelayout();
        }
    }

    /**
     * Properties for the family tree
     */
    public void openPropertyDialog() {
        // The dialog works on the current list.
        PropertiesDialog propertiesDialog = new PropertiesDialog(this.personList);
        propertiesDialog.setVisible(true);
    }

    /**
     * Selects mother
     */
    public void selectMother() {
        // Precondition, as updateEnabled enforces: the presentation has a mother or has a split
        // top person, whose mother is the fallback.
        if (selectedPersonPresentation.getMother() != null)
            setSelectedPersonPresentation(selectedPersonPresentation.getMother());
        else if (selectedPersonPresentation.getSplitTopPerson().getMother() != null)
            setSelectedPersonPresentation(selectedPersonPresentation.getSplitTopPerson().getMother());
    }

    /**
     * Selects father
     */
    public void selectFather() {
        // Same as selectMother for the father.
        if (selectedPersonPresentation.getFather() != null)
            setSelectedPersonPresentation(selectedPersonPresentation.getFather());
        else if (selectedPersonPresentation.getSplitTopPerson().getFather() != null)
            setSelectedPersonPresentation(selectedPersonPresentation.getSplitTopPerson().getFather());
    }

    /**
     * Returns next sibling or null if there is no next sibling
     */
    private PersonPresentation getNextSibling(boolean wrapAround) {
        return getSibling(1, wrapAround);
    }

    /**
     * Select first child
     */
    public void selectFirstChild() {
        setSelectedPerson(getFirstChild());
    }

    /**
     * Select the last child
     */
    public void selectLastChild() {
        setSelectedPerson(getLastChild());
    }

    /**
     * Returns next cousin
     */
    private Person getNextCousin() {
        // Returns null with fewer than two cousins, or when the cousin list is as long as the
        // sibling and half-sibling list. Cousins are sorted by X; the walk moves right from the
        // selected person past siblings and half-siblings, and past the right end returns the
        // leftmost cousin.
        List<Person> cousins = selectedPerson.getCousins();
        List<Person> siblingsAndHalfSiblings = selectedPerson.getSiblingsAndHalfSiblings();
        if ((cousins.size() < 2) || (siblingsAndHalfSiblings.size() == cousins.size()))
            return null;
        List<Person> newCousins = new ArrayList<>(cousins);
        sortPersonsOnX(newCousins);
        int currentIndex = newCousins.indexOf(selectedPerson);
        while (true) {
            currentIndex++;
            if (currentIndex >= newCousins.size())
                return newCousins.get(0);
            Person person = newCousins.get(currentIndex);
            if (!(siblingsAndHalfSiblings.contains(person)))
                return person;
        }
    }

    /**
     * Select next cousin
     */
    public void selectNextCousin() {
        setSelectedPerson(getNextCousin());
    }

    /**
     * Returns the sibling
     */
    private PersonPresentation getSibling(int increment, boolean wrapAround) {
        // Needs at least two siblings or half-siblings; the list is copied because sorting
        // reorders it.
        if (selectedPersonPresentation == null)
            return null;
        List<PersonPresentation> siblingsAndHalfSiblings = selectedPersonPresentation.getSiblingsAndHalfSiblings();
        if (siblingsAndHalfSiblings.size() < 2)
            return null;
        List<PersonPresentation> newSiblingsAndHalfSiblings = new ArrayList<>(siblingsAndHalfSiblings);
        return getPersonPresentation(newSiblingsAndHalfSiblings, increment, wrapAround);
    }

    /**
     * Go left sibling
     */
    public void selectLeftSibling() {
        PersonPresentation personPresentation = getSibling(-1, false);
        if (personPresentation == null)
            return;
        setSelectedPersonPresentation(personPresentation);
    }

    /**
     * Go right sibling
     */
    public void selectRightSibling() {
        PersonPresentation personPresentation = getSibling(1, false);
        if (personPresentation == null)
            return;
        setSelectedPersonPresentation(personPresentation);
    }

    /**
     * Select next sibling
     */
    public void selectNextSibling() {
        setSelectedPersonPresentation(getNextSibling(true));
    }

    /**
     * Go left spouse
     */
    public void selectLeftSpouse() {
        PersonPresentation personPresentation = getSpouse(-1, false);
        if (personPresentation == null)
            return;
        setSelectedPersonPresentation(personPresentation);
    }

    /**
     * Go right spouse
     */
    public void selectRightSpouse() {
        PersonPresentation personPresentation = getSpouse(1, false);
        if (personPresentation == null)
            return;
        setSelectedPersonPresentation(personPresentation);
    }

    /**
     * Go next sibling or spouse
     */
    private PersonPresentation getPersonPresentation(List<PersonPresentation> persons, int increment, boolean wrapAround) {
        // Sorts in place by X position and steps from the selection. Example: A,B,C with C
        // selected and +1 gives A with wrap-around and null without.
        sortPersonPresentationsOnX(persons);
        int currentIndex = persons.indexOf(selectedPersonPresentation);
        currentIndex += increment;
        if ((currentIndex < 0) || (currentIndex >= persons.size())) {
            if (!wrapAround)
                return null;
            if (increment > 0)
                return persons.get(0);
            else
                return persons.get(persons.size() - 1);
        }
        else
            return persons.get(currentIndex);
    }

    /**
     * Returns person presentation for spouse
     */
    private PersonPresentation getSpouse(int increment, boolean wrapAround) {
        // Spouses and half-spouses, with the same rules as getSibling.
        if (selectedPersonPresentation == null)
            return null;
        List<PersonPresentation> spousesAndHalfSpouses = selectedPersonPresentation.getSpousesAndHalfSpouses();
        if (spousesAndHalfSpouses.size() < 2)
            return null;
        List<PersonPresentation> newSpouseAndHalfSpouses = new ArrayList<>(spousesAndHalfSpouses);
        return getPersonPresentation(newSpouseAndHalfSpouses, increment, wrapAround);
    }

    /**
     * Go to mother or father
     */
    public void selectUp(boolean useFather) {
        // A split copy moves to its split top person first. With both parents useFather picks one;
        // with a single parent, that one.
        if (selectedPersonPresentation == null)
            return;
        if (selectedPersonPresentation.getSplitTopPerson() != null) {
            setSelectedPersonPresentation(selectedPersonPresentation.getSplitTopPerson());
            return;
        }
        boolean hasMother = selectedPersonPresentation.getMother() != null;
        boolean hasFather = selectedPersonPresentation.getFather() != null;
        if (hasMother && hasFather) {
            // Both parents exist => useFather decides
            if (useFather)
                selectFather();
            else
                selectMother();
        }
        else if (hasMother)
            selectMother();
        else if (hasFather)
            selectFather();
    }

    /**
     * Goes down from the selected person
     */
    public void selectDown() {
        // A split-down person wins over children.
        if (selectedPersonPresentation == null)
            return;
        if (selectedPersonPresentation.getSplitDownPerson() != null) {
            setSelectedPersonPresentation(selectedPersonPresentation.getSplitDownPerson());
            return;
        }
        Person person = getFirstChild();
        if (person == null)
            return;
        setSelectedPerson(person);
    }

    /**
     * Select base person
     */
    public void selectBasePerson() {
        setSelectedPerson(personList.getBasePerson());
    }

    /**
     * Sort persons on X position
     */
    private void sortPersonsOnX(List<Person> personsToSort) {
        // Without a presentation list the order is left unchanged.
        PersonPresentationList personPresentationList = familyTreeJPanel.getPersonPresentationList();
        if (personPresentationList != null)
            personPresentationList.sortPersonsOnX(personsToSort);
    }

    /**
     * Sort persons on X position
     */
    private void sortPersonPresentationsOnX(List<PersonPresentation> personsPresentationsToSort) {
        PersonPresentationList personPresentationList = familyTreeJPanel.getPersonPresentationList();
        if (personPresentationList != null)
            personPresentationList.sortPersonPresentationsOnX(personsPresentationsToSort);
    }

    /**
     * Set show person list
     */
    public void setShowPersonList(boolean newState) {
        // Keeps the menu check box, panel visibility and stored setting in step.
        familyTreeGuiMain.getShowPersonListJCheckBoxMenuItem().setSelected(newState);
        familyTreePersonListJPanel.setVisible(newState);
        FamilyTreeSettings.load().setShowPersonList(newState);
        familyTreeGuiMain.updateCenterPanel();
    }

    /**
     * Set show person details
     */
    public void setShowPersonDetails(boolean newState) {
        // When shown with detaching on, the detached window is opened unless in full screen on a
        // system where detaching is not allowed there; when hidden with detaching on, that window
        // is closed.
        familyTreePersonComponent.setVisible(newState);
        FamilyTreeSettings.load().setShowPersonDetails(newState);
        if (newState) {
            // Just show. Request focus on first name
            familyTreePersonComponent.firstNameRequestFocus();
            if (FamilyTreeSettings.load().getDetachPersonDetails() && ((!GUIUtil.inFullScreenMode()) || (detachAllowedInFullScreen())))
                familyTreeGuiMain.detachPersonDetails(true);
        }
        else if (FamilyTreeSettings.load().getDetachPersonDetails())
            // Hide window
            familyTreeGuiMain.detachPersonDetails(false);
        updatePersonDetailsEnabled();
        familyTreeGuiMain.updateCenterPanel();
    }

    /**
     * Update person details enabled
     */
    public void updatePersonDetailsEnabled() {
        // Detach is available only while details are shown and not blocked by full screen; the
        // mini map item follows details visibility.
        familyTreeMenuBar.getDetachPersonDetailsJCheckBoxMenuItem().setEnabled(FamilyTreeSettings.load().getShowPersonDetails() && ((!GUIUtil.inFullScreenMode()) || (detachAllowedInFullScreen())));
        familyTreeMenuBar.getShowMiniMapJCheckBoxMenuItem().setEnabled(FamilyTreeSettings.load().getShowPersonDetails());
    }

    /**
     * Detach person details
     */
    public void detachPersonDetails(boolean newState) {
        // Turning detach on while details are hidden is refused on systems where detaching is not
        // allowed in full screen.
        if (newState) {
            if (!FamilyTreeSettings.load().getShowPersonDetails()) {
                if (!detachAllowedInFullScreen()) {
                    return;
                }
            }
        }
        familyTreeMenuBar.getDetachPersonDetailsJCheckBoxMenuItem().setSelected(newState);
        FamilyTreeSettings.load().setDetachPersonDetails(newState);
        familyTreeGuiMain.detachPersonDetails(newState);
    }

    /**
     * Set show mini map
     */
    public void setShowMiniMap(boolean newState) {
        // The mini map lays out only while visible, so it relayouts when it becomes visible.
        boolean wasVisibleBeforeShow = miniMapFamilyTreeJPanel.isVisible();
        miniMapFamilyTreeJPanel.setVisible(newState);
        miniMapFamilyTreeJPanel.setDoLayout(newState);
        FamilyTreeSettings.load().setShowMiniMap(newState);
        familyTreeGuiMain.updateCenterPanel();
        if (!wasVisibleBeforeShow && newState)
            miniMapFamilyTreeJPanel.startRelayout();
    }

    /**
     * Set show selected relation
     */
    public void setShowSelectedRelation(boolean newState) {
        FamilyTreeSettings.load().setShowSelectedRelation(newState);
        familyTreeJPanel.repaint();
    }

    /**
     * Set show show panel
     */
    public void setShowShowPanel(boolean newState) {
        familyTreeGuiMain.getShowPanel().setVisible(newState);
        FamilyTreeSettings.load().setShowShowPanel(newState);
    }

    /**
     * Set show edit panel
     */
    public void setShowEditPanel(boolean newState) {
        familyTreeGuiMain.getEditPanel().setVisible(newState);
        FamilyTreeSettings.load().setShowEditPanel(newState);
    }

    /**
     * Set show navigation panel
     */
    public void setShowNavigationPanel(boolean newState) {
        familyTreeGuiMain.getNavigationPanel().setVisible(newState);
        FamilyTreeSettings.load().setShowNavigationPanel(newState);
    }

    /**
     * Set show debug panel
     */
    public void setShowDebugPanel(boolean newState) {
        // The debug panel and the debug part of the detail component toggle together.
        familyTreeGuiMain.getDebugPanel().setVisible(newState);
        familyTreePersonComponent.setDebugVisible(newState);
        FamilyTreeSettings.load().setShowDebugPanel(newState);
    }

    /**
     * Sets if max width must be used
     */
    public void setMaxWidth(boolean newState, int maxWidthSize) {
        if (familyTreeJPanel == null) // Menu bar still being built: FamilyTreeGuiMain sends the stored value after init
            return;
        // A disabled max width is passed as MAX_WIDTH_NOT_SET; the size is still stored for next
        // time.
        familyTreeJPanel.setMaxWidth(newState ? maxWidthSize : FamilyTreeConstants.MAX_WIDTH_NOT_SET);
        FamilyTreeSettings.load().setMaxWidth(newState);
        FamilyTreeSettings.load().setMaxWidthSize(maxWidthSize);
        familyTreeGuiMain.getMaxWidthJCheckBox().setSelected(newState);
        familyTreeGuiMain.getMaxWidthSizeMyJComboBox().setEnabled(newState);
        // The combo entry equal to the size is selected; radio items are matched by parsing their
        // text as numbers, and all are disabled with max width off.
        for (int i = 0; i < familyTreeGuiMain.getMaxWidthSizeMyJComboBox().getItemCount(); i++) {
            if (((Integer)familyTreeGuiMain.getMaxWidthSizeMyJComboBox().getItemAt(i)).intValue() == maxWidthSize) {
                familyTreeGuiMain.getMaxWidthSizeMyJComboBox().setSelectedIndex(i);
                break;
            }
        }
        familyTreeMenuBar.getMaxWidthJCheckBoxMenuItem().setState(newState);
        for (MyJRadioButtonMenuItem myJRadioButtonMenuItem : familyTreeMenuBar.getMaxWidthMyJRadioButtonMenuItems()) {
            myJRadioButtonMenuItem.setSelected(maxWidthSize == StringUtil.stringToInt(myJRadioButtonMenuItem.getText()));
            myJRadioButtonMenuItem.setEnabled(newState);
        }
    }

    /**
     * Zoom in
     */
    public void zoomIn() {
        // When the zoom lies between steps, the index is set one below the next higher step so the
        // +1 lands on it. Example: a zoom between ZOOMS[0] and ZOOMS[1] zooms in to ZOOMS[1]. The
        // menu item is disabled at the top step.
        int currentZoom = findCurrentZoomIndex();
        if (currentZoom == -1)
            currentZoom = findFirstHigherZoomIndex() - 1;
        setZoom(FamilyTreeConstants.ZOOMS[currentZoom + 1]);
    }

    /**
     * Zoom out
     */
    public void zoomOut() {
        // Between steps the next higher index is used so the -1 lands on the step just below.
        // Example: between ZOOMS[0] and ZOOMS[1] it zooms out to ZOOMS[0].
        int currentZoom = findCurrentZoomIndex();
        if (currentZoom == -1)
            currentZoom = findFirstHigherZoomIndex();
        setZoom(FamilyTreeConstants.ZOOMS[currentZoom - 1]);
    }

    /**
     * Returns the current zoom index
     */
    private int findCurrentZoomIndex() {
        // Exact float match; -1 when the zoom is not one of the steps.
        float currentZoom = FamilyTreeSettings.load().getZoom();
        for (int i = 0; i < FamilyTreeConstants.ZOOMS.length; i++) {
            if (FamilyTreeConstants.ZOOMS[i] == currentZoom)
                return i;
        }
        return -1;
    }

    /**
     * Returns the index of the first zoom higher than the current zoom
     */
    private int findFirstHigherZoomIndex() {
        // 0 below the first step, i when strictly between steps i-1 and i, and the array length
        // above the last step.
        float currentZoom = FamilyTreeSettings.load().getZoom();
        if (currentZoom < FamilyTreeConstants.ZOOMS[0])
            return 0;
        for (int i = 1; i < FamilyTreeConstants.ZOOMS.length; i++) {
            if ((currentZoom > FamilyTreeConstants.ZOOMS[i - 1]) && (currentZoom < FamilyTreeConstants.ZOOMS[i]))
                return i;
        }
        return FamilyTreeConstants.ZOOMS.length;
    }

    /**
     * Zoom to full screen action
     */
    public void zoomToFullScreen() {
        // Fits the tree's boundary into the view: 50 pixels are subtracted from boundary sides
        // larger than 50 and the smaller of the two ratios is used. Example: view 1000x600 and
        // tree 2050x850 give 1000/2000 = 0.5 and 600/800 = 0.75, so 0.5.
        Rectangle viewBounds = familyTreeJPanel.getFamilyTreeJComponentBounds();
        Rectangle bounds = familyTreeJPanel.getPersonPresentationList().getBoundary();
        double width = bounds.getWidth();
        double height = bounds.getHeight();
        // Subtract a margin
        if (width > 50)
            width -= 50;
        if (height > 50)
            height -= 50;
        float xZoom = (float)(viewBounds.getWidth() / width);
        float yZoom = (float)(viewBounds.getHeight() / height);
        float zoom;
        if (xZoom < yZoom)
            zoom = xZoom;
        else
            zoom = yZoom;
        // Below the minimum the zoom is clamped and an error is shown, without the adjust loop;
        // otherwise the loop in familyTreeLayoutDone refines the fit after each layout.
        if (zoom < FamilyTreeConstants.MIN_ZOOM) {
            zoom = FamilyTreeConstants.MIN_ZOOM;
            GUIUtil.showErrorMessage("Unable to zoom to full screen, because the family tree is too large");
        }
        else {
            adjustZoomToFullScreenInProgress = true;
            adjustZoomToFullScreenCount = 0;
        }
        setZoom(zoom);
        startRelayout();
    }

    /**
     * Adjust zoom to full screen
     */
    private boolean adjustZoomToFullScreen() {
        // After each layout: if the tree at the current zoom fits with 20 pixels to spare both
        // ways, the loop ends; otherwise the zoom drops by 2% (0.5 becomes 0.49) and true makes
        // familyTreeLayoutDone return early. The count and the minimum zoom also end the loop.
        if (adjustZoomToFullScreenCount++ > 500) {
            adjustZoomToFullScreenInProgress = false;
            return false;
        }
        Rectangle viewBounds = familyTreeJPanel.getFamilyTreeJComponentBounds();
        Rectangle bounds = familyTreeJPanel.getPersonPresentationList().getBoundary();
        float zoom = FamilyTreeSettings.load().getZoom();
        if (((viewBounds.getWidth() - 20) > zoom * bounds.getWidth()) && ((viewBounds.getHeight() - 20) > zoom * bounds.getHeight())) {
            adjustZoomToFullScreenInProgress = false;
            return false;
        }
        // Zoom out with 2%
        zoom -= zoom / 50;
        if (zoom < FamilyTreeConstants.MIN_ZOOM) {
            adjustZoomToFullScreenInProgress = false;
            return false;
        }
        setZoom(zoom);
        return true;
    }

    /**
     * Set zoom
     */
    public void setZoom(float newZoom) {
        if (familyTreeJPanel == null) // Menu bar still being built: FamilyTreeGuiMain sends the stored value after init
            return;
        // A notice is shown only for a real change; while the previous zoom notice is alive its
        // text is replaced. Example: 0.75 shows "Zoom changed to 75%", the percentage truncated to
        // an int.
        if (newZoom != FamilyTreeSettings.load().getZoom()) {
            String text = "Zoom changed to " + ((int)(newZoom * 100)) + "%";
            if ((zoomMessage == null) || (zoomMessage.getTimeToLive() <= 0))
                zoomMessage = addMessage(text, Message.MessageType.INFO);
            else
                zoomMessage.setMessage(text);
        }
        familyTreeJPanel.setZoom(newZoom);
        FamilyTreeSettings.load().setZoom(newZoom);
        // Menu state uses the exact step or, between steps, the next higher index; at or above the
        // last step zoom in is disabled, and radio items are selected only on an exact match.
        int currentZoom = findCurrentZoomIndex();
        if (currentZoom == -1)
            currentZoom = findFirstHigherZoomIndex();
        familyTreeMenuBar.getZoomInJMenuItem().setEnabled(currentZoom < FamilyTreeConstants.ZOOMS.length - 1);
        familyTreeMenuBar.getZoomOutJMenuItem().setEnabled(currentZoom > 0);
        List<MyJRadioButtonMenuItem> zoomButtons = familyTreeMenuBar.getZoomMyJRadioButtonMenuItems();
        for (int i = 0; i < FamilyTreeConstants.ZOOMS.length; i++)
            zoomButtons.get(i).setSelected(i == currentZoom);
    }

    /**
     * Sets person list before full screen
     */
    public void setPersonListBeforeFullScreen(PersonList personList, Person selectedPerson, List<Message> displayedMessages) {
        // Takes over state from the previous window: the list with the callback attached again,
        // the selection and the same displayed-message list object. The selection history starts
        // fresh.
        this.personList = personList;
        this.personList.addChangedCallBackListener(changedCallBack);
        this.selectedPerson = selectedPerson;
        this.displayedMessages = displayedMessages;
        familyTreeJPanel.setDoAnimateToVisible(false);
        updatePersonList();
        updateTitle();
        updateUndoRedoEnabled();
        resetSelectionHistory();
        setSelectedPerson(selectedPerson);
    }

    /**
     * Returns true if detaching is allowed in full screen mode (not on Windows)
     */
    private boolean detachAllowedInFullScreen() {
        // Detaching is not allowed in full screen on Windows.
        return !(Util.isWindowsOS());
    }

    /**
     * Toggle full screen
     */
    public void toggleFullScreen() {
        // Order matters: details are reattached, the list's callback is removed so the old window
        // no longer reacts, frame settings are saved once and the old window is disposed without
        // being treated as application close. Only then is the new window built and given the
        // list, selection and messages before full screen is switched on or off.
        savePersonDetailsIfChanged();
        if (FamilyTreeSettings.load().getDetachPersonDetails()) {
            if (detachAllowedInFullScreen())
                familyTreeGuiMain.detachPersonDetails(false);
            else
                detachPersonDetails(false);
        }
        personList.removeChangedCallBackListener(changedCallBack);
        Point location = familyTreeGuiMain.getLocation();
        if (familyTreeGuiMain.getFrameSettings() == null)
            familyTreeGuiMain.saveFrameSettings();
        familyTreeGuiMain.setApplicationClosing(false);
        familyTreeGuiMain.dispose();
        resetAutosave();
        adjustRightSplitPanePosition();
        familyTreeGuiMain = new FamilyTreeGuiMain();
        familyTreeGuiMain.setPersonListBeforeFullScreen(personList, selectedPerson, displayedMessages);
        if (!GUIUtil.inFullScreenMode())
            GUIUtil.showFullScreen(familyTreeGuiMain, location);
        else
            GUIUtil.cancelFullScreen();
        familyTreeGuiMain.setVisible(true);
        familyTreeGuiMain.updateFullScreen();
    }

    /**
     * Adjusts the right split pane position.
     */
    public void adjustRightSplitPanePosition() {
        // Entering full screen stores the current divider position and shifts it by the width
        // gained; leaving restores the stored one. Example: divider 800, window 1200 and screen
        // 1920 store 800 and set 1520.
        int familyTreeGuiMainWidth = familyTreeGuiMain.getSize().width;
        int screenWidth = GUIUtil.getScreenSize().width;
        int rightSplitPanePosition = FamilyTreeSettings.load().getRightSplitPanePosition();
        int rightSplitPanePositionBeforeFullScreen;
        if (GUIUtil.inFullScreenMode())
            rightSplitPanePositionBeforeFullScreen = FamilyTreeSettings.load().getRightSplitPanePositionBeforeFullScreen();
        else {
            FamilyTreeSettings.load().setRightSplitPanePositionBeforeFullScreen(rightSplitPanePosition);
            rightSplitPanePositionBeforeFullScreen = rightSplitPanePosition + (screenWidth - familyTreeGuiMainWidth);
        }
        FamilyTreeSettings.load().setRightSplitPanePosition(rightSplitPanePositionBeforeFullScreen);
    }

    /**
     * Sets show all
     */
    public void showAll() {
        // Display preset; like the other presets it also turns max width off.
        setMaxWidth(false, FamilyTreeSettings.load().getMaxWidthSize());
        setShowFamilyRelation(true);
        setShowDegreeTitle(true);
        setShowFullName(true);
        setShowNickname(true);
        setShowBirthName(true);
        setShowGender(true);
        setShowBirthDeath(true);
        setShowBirthDeathIcons(true);
        setSplitDates(true);
        setShowFullDate(true);
        setShowAge(true);
        setShowBirthDeathPlace(true);
        setShowPlaceOfBurial(true);
        setShowDeathIcon(true);
        setShowLinks(true);
    }

    /**
     * Sets first name only
     */
    public void showFirstNameOnly() {
        setMaxWidth(false, FamilyTreeSettings.load().getMaxWidthSize());
        setShowFamilyRelation(false);
        setShowDegreeTitle(false);
        setShowFullName(false);
        setShowNickname(false);
        setShowBirthName(false);
        setShowGender(false);
        setShowBirthDeath(false);
        setShowBirthDeathIcons(false);
        setSplitDates(false);
        setShowFullDate(false);
        setShowAge(false);
        setShowBirthDeathPlace(false);
        setShowPlaceOfBurial(false);
        setShowDeathIcon(false);
        setShowLinks(false);
    }

    /**
     * Sets full name only
     */
    public void showFullNameOnly() {
        setMaxWidth(false, FamilyTreeSettings.load().getMaxWidthSize());
        setShowFamilyRelation(false);
        setShowDegreeTitle(false);
        setShowFullName(true);
        setShowNickname(false);
        setShowBirthName(false);
        setShowGender(false);
        setShowBirthDeath(false);
        setShowBirthDeathIcons(false);
        setSplitDates(false);
        setShowFullDate(false);
        setShowAge(false);
        setShowBirthDeathPlace(false);
        setShowPlaceOfBurial(false);
        setShowDeathIcon(false);
        setShowLinks(false);
    }

    /**
     * Sets show family relation
     */
    public void setShowFamilyRelation(boolean newState) {
        // updateEnabled also runs, since relation actions depend on it.
        familyTreeJPanel.setShowFamilyRelation(newState);
        FamilyTreeSettings.load().setShowFamilyRelation(newState);
        familyTreeGuiMain.getShowFamilyRelationJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowFamilyRelationJCheckBoxMenuItem().setState(newState);
        updateEnabled();
    }

    /**
     * Sets show degree title
     */
    public void setShowDegreeTitle(boolean newState) {
        familyTreeJPanel.setShowDegreeTitle(newState);
        FamilyTreeSettings.load().setShowDegreeTitle(newState);
        familyTreeGuiMain.getShowDegreeTitleJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowDegreeTitleJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets show full name
     */
    public void setShowFullName(boolean newState) {
        familyTreeJPanel.setShowFullName(newState);
        FamilyTreeSettings.load().setShowFullName(newState);
        familyTreeGuiMain.getShowFullNameJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowFullNameJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets show nick name
     */
    public void setShowNickname(boolean newState) {
        familyTreeJPanel.setShowNickname(newState);
        FamilyTreeSettings.load().setShowNickname(newState);
        familyTreeGuiMain.getShowNicknameJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowNicknameJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets show birth name
     */
    public void setShowBirthName(boolean newState) {
        familyTreeJPanel.setShowBirthName(newState);
        FamilyTreeSettings.load().setShowBirthName(newState);
        familyTreeGuiMain.getShowBirthNameJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowBirthNameJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets Show gender
     */
    public void setShowGender(boolean newState) {
        familyTreeJPanel.setShowGender(newState);
        FamilyTreeSettings.load().setShowGender(newState);
        familyTreeGuiMain.getShowGenderJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowGenderJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets show birth and death dates
     */
    public void setShowBirthDeath(boolean newState) {
        // Dependent options are enabled only while dates are shown; birth and death icons also
        // need split dates, and age of dead persons only also needs show age. getSelectedObjects
        // returns null for an unselected check box.
        familyTreeJPanel.setShowBirthDeath(newState);
        FamilyTreeSettings.load().setShowBirthDeath(newState);
        familyTreeGuiMain.getShowBirthDeathJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowBirthDeathJCheckBoxMenuItem().setState(newState);
        // Adjust the enable value on other settings
        familyTreeGuiMain.getShowBirthDeathIconsJCheckBox().setEnabled(newState && (familyTreeGuiMain.getSplitDatesJCheckBox().getSelectedObjects() != null));
        familyTreeGuiMain.getSplitDatesJCheckBox().setEnabled(newState);
        familyTreeGuiMain.getShowFullDateJCheckBox().setEnabled(newState);
        familyTreeGuiMain.getShowAgeJCheckBox().setEnabled(newState);
        familyTreeGuiMain.getShowAgeOfDeadPersonsOnlyJCheckBox().setEnabled(newState && (familyTreeGuiMain.getShowAgeJCheckBox().getSelectedObjects() != null));
        familyTreeGuiMain.getShowBirthDeathPlaceJCheckBox().setEnabled(newState);
        familyTreeGuiMain.getShowPlaceOfBurialJCheckBox().setEnabled(newState);
        familyTreeMenuBar.getShowBirthDeathIconsJCheckBoxMenuItem().setEnabled(newState);
        familyTreeMenuBar.getSplitDatesJCheckBoxMenuItem().setEnabled(newState);
        familyTreeMenuBar.getShowFullDateJCheckBoxMenuItem().setEnabled(newState);
        familyTreeMenuBar.getShowAgeJCheckBoxMenuItem().setEnabled(newState);
        familyTreeMenuBar.getShowAgeOfDeadPersonsOnlyJCheckBoxMenuItem().setEnabled(newState && (familyTreeGuiMain.getShowAgeJCheckBox().getSelectedObjects() != null));
        familyTreeMenuBar.getShowBirthDeathPlaceJCheckBoxMenuItem().setEnabled(newState);
        familyTreeMenuBar.getShowPlaceOfBurialJCheckBoxMenuItem().setEnabled(newState);
    }

    /**
     * Sets show birth or death symbols
     */
    public void setShowBirthDeathIcons(boolean newState) {
        familyTreeJPanel.setShowBirthDeathIcons(newState);
        FamilyTreeSettings.load().setShowBirthDeathIcons(newState);
        familyTreeGuiMain.getShowBirthDeathIconsJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowBirthDeathIconsJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets split date
     */
    public void setSplitDates(boolean newState) {
        // The icons need both split dates and dates shown.
        familyTreeJPanel.setSplitDates(newState);
        FamilyTreeSettings.load().setSplitDates(newState);
        familyTreeGuiMain.getSplitDatesJCheckBox().setSelected(newState);
        familyTreeMenuBar.getSplitDatesJCheckBoxMenuItem().setState(newState);
        // Adjust the enable value on other settings
        familyTreeGuiMain.getShowBirthDeathIconsJCheckBox().setEnabled(newState && (familyTreeGuiMain.getShowBirthDeathJCheckBox().getSelectedObjects() != null));
        familyTreeMenuBar.getShowBirthDeathIconsJCheckBoxMenuItem().setEnabled(newState && (familyTreeGuiMain.getShowBirthDeathJCheckBox().getSelectedObjects() != null));
    }

    /**
     * Sets show full date
     */
    public void setShowFullDate(boolean newState) {
        familyTreeJPanel.setShowFullDate(newState);
        FamilyTreeSettings.load().setShowFullDate(newState);
        familyTreeGuiMain.getShowFullDateJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowFullDateJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets show age
     */
    public void setShowAge(boolean newState) {
        // Age of dead persons only needs both age and dates shown.
        familyTreeJPanel.setShowAge(newState);
        FamilyTreeSettings.load().setShowAge(newState);
        familyTreeGuiMain.getShowAgeJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowAgeJCheckBoxMenuItem().setState(newState);
        // Adjust the enable value on other settings
        familyTreeGuiMain.getShowAgeOfDeadPersonsOnlyJCheckBox().setEnabled(newState && (familyTreeGuiMain.getShowBirthDeathJCheckBox().getSelectedObjects() != null));
        familyTreeMenuBar.getShowAgeOfDeadPersonsOnlyJCheckBoxMenuItem().setEnabled(newState && (familyTreeGuiMain.getShowBirthDeathJCheckBox().getSelectedObjects() != null));
    }

    /**
     * Sets show age of dead persons only
     */
    public void setShowAgeOfDeadPersonsOnly(boolean newState) {
        familyTreeJPanel.setShowAgeOfDeadPersonsOnly(newState);
        FamilyTreeSettings.load().setShowAgeOfDeadPersonsOnly(newState);
        familyTreeGuiMain.getShowAgeOfDeadPersonsOnlyJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowAgeOfDeadPersonsOnlyJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets show birth and death places
     */
    public void setShowBirthDeathPlace(boolean newState) {
        familyTreeJPanel.setShowBirthDeathPlace(newState);
        FamilyTreeSettings.load().setShowBirthDeathPlace(newState);
        familyTreeGuiMain.getShowBirthDeathPlaceJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowBirthDeathPlaceJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets show place of burial
     */
    public void setShowPlaceOfBurial(boolean newState) {
        familyTreeJPanel.setShowPlaceOfBurial(newState);
        FamilyTreeSettings.load().setShowPlaceOfBurial(newState);
        familyTreeGuiMain.getShowPlaceOfBurialJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowPlaceOfBurialJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets show if person is dead
     */
    public void setShowDeathIcon(boolean newState) {
        familyTreeJPanel.setShowDeathIcon(newState);
        FamilyTreeSettings.load().setShowDeathIcon(newState);
        familyTreeGuiMain.getShowDeathIconJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowDeathIconJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Sets show links
     */
    public void setShowLinks(boolean newState) {
        familyTreeJPanel.setShowLinks(newState);
        FamilyTreeSettings.load().setShowLinks(newState);
        familyTreeGuiMain.getShowLinksJCheckBox().setSelected(newState);
        familyTreeMenuBar.getShowLinksJCheckBoxMenuItem().setState(newState);
    }

    /**
     * Reset relation
     */
    public void resetRelation() {
        // setFamilyRelation returns whether a value changed, so the layout restarts only when one
        // did.
        boolean changed = false;
        for (Person person : personList) {
            if (person.setFamilyRelation(null))
                changed = true;
        }
        if (changed)
            startRelayout();
        updatePersonDetails();
    }

    /**
     * Update relations
     */
    public void updateRelation() {
        // The manager returns whether any relation changed.
        Person basePerson = personList.getBasePerson();
        if (FamilyTreeRelationsManager.updateRelation(personList, basePerson))
            startRelayout();
        updatePersonDetails();
    }

    /**
     * Check for changes to relations file
     */
    private void checkForRelationsChanges() {
        // Runs at every relayout; when the relation file was changed and reloaded, relations are
        // recomputed if automatic updates are on.
        if (!FamilyTreeRelationsManager.checkRelationFileForChanges())
            return;
        if (FamilyTreeSettings.load().getAutoUpdateRelation()) {
            addMessage("Relation file was changed => File reloaded => Update relation", Message.MessageType.INFO);
            autoUpdateRelation();
        }
        else
            addMessage("Relation file was changed => File reloaded", Message.MessageType.INFO);
    }

    /**
     * Automatic update relations
     */
    public void autoUpdateRelation() {
        // Runs under ignoreChange so relation writes do not start another change pass. Without a
        // base person or a relation file the relations are cleared instead.
        if (!FamilyTreeSettings.load().getAutoUpdateRelation())
            return;
        if (personList == null)
            return;
        String fileName = FamilyTreeSettings.load().getRelationFileName();
        if ((personList.getBasePerson() != null) && (fileName != null) && (fileName.length() > 0)) {
            ignoreChange = true;
            updateRelation();
            ignoreChange = false;
        }
        else {
            ignoreChange = true;
            resetRelation();
            ignoreChange = false;
        }
    }

    /**
     * Shows number of family relations
     */
    public void showNumberOfFamilyRelations() {
        // Counts persons with a non-empty relation per relation name; split copies are counted
        // separately and left out. Each line shows the name, the count and the persons, with names
        // sorted by locale.
        if (personList.size() == 0) {
            GUIUtil.showInformation("The family tree is empty");
            return;
        }
        Map<String, Integer> relationCounts = new HashMap<>();
        Map<String, List<Person>> relationPersons = new HashMap<>();
        int personCount = 0;
        int splitCount = 0;
        for (Person person : personList) {
            if ((person.getFamilyRelation() == null) || (person.getFamilyRelation().length() == 0))
                continue;
            if (person.getSplitTopPerson() != null) {
                splitCount++;
                continue;
            }
            Integer count = relationCounts.get(person.getFamilyRelation());
            if (count == null)
                count = 0;
            count++;
            relationCounts.put(person.getFamilyRelation(), count);
            List<Person> newRelationPersons = relationPersons.get(person.getFamilyRelation());
            if (newRelationPersons == null) {
                newRelationPersons = new ArrayList<>();
                relationPersons.put(person.getFamilyRelation(), newRelationPersons);
            }
            newRelationPersons.add(person);
            personCount++;
        }
        if (personCount == 0) {
            GUIUtil.showInformation("No persons have a family relation");
            return;
        }
        Set<String> keys = relationCounts.keySet();
        List<String> keysList = new ArrayList(keys);
        Util.sortStringListWithLocale(keysList);
        String info = "Number of persons";
        if (personList.getBasePerson() != null)
            info += " (For " + personList.getBasePerson() + ")";
        info += ":\n";
        for (String key : keysList) {
            Integer count = relationCounts.get(key);
            List<Person> newRelationPersons = relationPersons.get(key);
            info += "  " + key + ": " + count + " " + newRelationPersons + "\n";
        }
        info += "Total: " + personCount;
        // The suffix gives the split copies and the list size when some persons were left out.
        // Example: 10 persons, 6 with a relation and 1 split copy end with "Total: 6 (1, 10)".
        if ((personCount != personList.size()) || (splitCount > 0))
            info += " (" + splitCount + ", " + personList.size() + ")";
        GUIUtil.showInformation(info);
    }

    /**
     * Check gender
     */
    public void checkGender() {
        // Output is cut to the maximum number of lines; an error dialog is used if any message is
        // an error, otherwise a warning.
        List errorMessages = personList.validateGender(true, true);
        if (errorMessages.size() > 0) {
            String message = StringUtil.onlyFirstLinesOf(Message.messagesToString(errorMessages), FamilyTreeConstants.MAXIMUM_NUMBER_OF_LINES_IN_MESSAGE_BOX);
            boolean isError = false;
            for (Message message2 : (List<Message>)errorMessages) {
                if (message2.getMessageType() == Message.MessageType.ERROR)
                    isError = true;
            }
            if (isError)
                GUIUtil.showErrorMessage(message);
            else
                GUIUtil.showWarning(message);
        }
        else
            GUIUtil.showInformation("No gender errors found");
    }

    /**
     * Automatic update gender
     */
    public boolean autoUpdateGender() {
        // Returns true only when the setting is on and some gender changed.
        if (!FamilyTreeSettings.load().getAutoUpdateGender())
            return false;
        if (updateGender(false, true))
            return true;
        return false;
    }

    /**
     * Update gender
     *
     * @return True if something was updated, false otherwise
     */
    public boolean updateGender(boolean showDialogs, boolean ignoreChange) {
        // The ignoreChange parameter shadows the field; the field is set only when asked, so the
        // gender writes do not queue changeDone. Returns false when the list reports no updates.
        savePersonDetailsIfChanged();
        if (ignoreChange)
            this.ignoreChange = true;
        List updateErrors = personList.updateGender();
        if (ignoreChange)
            this.ignoreChange = false;
        if (updateErrors.size() == 0) {
            if (showDialogs)
                GUIUtil.showInformation("No gender changes were made");
            return false;
        }
        updatePersonDetails();
        String message = Message.messagesToString(updateErrors);
        // With dialogs a truncated summary is shown; otherwise a notice plus each update as its
        // own message.
        if (showDialogs) {
            message = StringUtil.onlyFirstLinesOf(message, FamilyTreeConstants.MAXIMUM_NUMBER_OF_LINES_IN_MESSAGE_BOX);
            GUIUtil.showInformation("Genders updated:\n" + message);
        }
        else {
            addMessage("Genders updated:", Message.MessageType.INFO);
            addMessages(updateErrors);
        }
        return true;
    }

    /**
     * View validation error
     */
    public void viewValidationError() {
        // Same severity rule as checkGender.
        List validationMessages = personList.validateContent();
        if (validationMessages.size() == 0) {
            GUIUtil.showInformation("No errors were found");
            return;
        }
        String message = StringUtil.onlyFirstLinesOf(Message.messagesToString(validationMessages), FamilyTreeConstants.MAXIMUM_NUMBER_OF_LINES_IN_MESSAGE_BOX);
        boolean isError = false;
        for (Message message2 : (List<Message>)validationMessages) {
            if (message2.getMessageType() == Message.MessageType.ERROR)
                isError = true;
        }
        if (isError)
            GUIUtil.showErrorMessage(message);
        else
            GUIUtil.showWarning(message);
    }

    /**
     * Remove all splits
     */
    public void removeAllSplits() {
        // Persons that are split or are split copies are all unsplit; their number is reported as
        // the change count, and the changelog level is raised only when there is at least one.
        ArrayList<Person> personsWithSplits = new ArrayList<>();
        for (Person person : personList) {
            if ((person.getSplitTopPerson() != null) || (person.isSplit()))
                personsWithSplits.add(person);
        }
        if (personsWithSplits.size() > 0) {
            personList.increaseChangelogLevel("Remove all splits");
            for (Person person : personsWithSplits)
                personList.unsplitPerson(person);
        }
        showSplitResult(personsWithSplits.size());
    }

    /**
     * Split on parent siblings from base person
     */
    public void splitOnParentSiblingsFromBasePerson() {
        int changes = splitOnParentSiblings(0, "Split on parent siblings from base person", personList.getBasePerson());
        showSplitResult(changes);
    }

    /**
     * Split on parent siblings from selection
     */
    public void splitOnParentSiblingsFromSelection() {
        // The change count is passed along, so one changelog level covers all selected persons.
        int changes = 0;
        for (Person person : selectedPersons)
            changes = splitOnParentSiblings(changes, "Split on parent siblings from selection", person);
        showSplitResult(changes);
    }

    /**
     * Splits on parent siblings that has children
     */
    private int splitOnParentSiblings(int changes, String text, Person person) {
        // Splits each other sibling that has children and is not split, then recurses through
        // mother and father; the changelog level is raised at the first change.
        for (Person sibling : person.getSiblings()) {
            if (sibling == person)
                continue;
            List<Person> children = sibling.getChildren();
            if ((children != null) && (children.size() > 0) && (!(sibling.isSplit()))) {
                if (changes == 0)
                    personList.increaseChangelogLevel(text);
                changes++;
                personList.splitPerson(sibling);
            }
        }
        // Continue with the parents
        if (person.getMother() != null)
            changes = splitOnParentSiblings(changes, text, person.getMother());
        if (person.getFather() != null)
            changes = splitOnParentSiblings(changes, text, person.getFather());
        return changes;
    }

    /**
     * Split all persons with parents and children
     */
    public void splitAllPersonsWithParentsAndChildren() {
        int changes = 0;
        // A person is split when it has a parent and children and is not split yet.
        for (Person person : personList) {
            List<Person> children = person.getChildren();
            if ((person.getMother() != null) || (person.getFather() != null)) {
                if ((children != null) && (children.size() > 0) && (!(person.isSplit()))) {
                    if (changes == 0)
                        personList.increaseChangelogLevel("Split all persons with parent(s) and child / children");
                    changes++;
                    personList.splitPerson(person);
                }
            }
        }
        showSplitResult(changes);
    }

    /**
     * Split data
     */
    private static class SmartSplitData {
        /**
         * Queue entry for smartSplit: splitCurrent says whether the person should end up split;
         * splitUp makes the walk jump to the deepest unvisited descendant, or with none becomes
         * splitCurrent for the parents; splitDown becomes splitCurrent for the children.
         */
        public Person person;
        public boolean splitUp;
        public boolean splitDown;
        public boolean splitCurrent;

        /**
         * Debug text: id, full name and the three flags.
         */
        public String toString() {
            return person.getId() + ", \"" + person.fullName() + "\", " + splitUp + ", " + splitDown + ", " + splitCurrent;
        }
    }

    /**
     * Smart split from base person
     */
    public void smartSplitFromBasePerson() {
        // Starts from the base person, then covers persons not reached from it.
        int changes = 0;
        Set<Person> splitPersons = new HashSet<>();
        changes = smartSplit(splitPersons, changes, personList.getBasePerson());
        smartSplitRemaining(splitPersons, changes);
    }

    /**
     * Smart split from selection
     */
    public void smartSplitFromSelection() {
        int changes = 0;
        Set<Person> visitedPersons = new HashSet<>();
        for (Person person : selectedPersons)
            changes = smartSplit(visitedPersons, changes, person);
        smartSplitRemaining(visitedPersons, changes);
    }

    /**
     * Smart split all persons that has not yet been visited
     */
    private void smartSplitRemaining(Set<Person> visitedPersons, int changes) {
        // Every person not yet visited seeds a new walk; the shared visited set means each person
        // is processed once across all walks, so unconnected parts are covered too.
        for (Person person : personList)
            changes = smartSplit(visitedPersons, changes, person);
        showSplitResult(changes);
    }

    /**
     * Show number of split results and a message if no changes were made
     */
    private void showSplitResult(int changes) {
        if (changes == 0)
            GUIUtil.showInformation("No changes were made");
        else
            GUIUtil.showInformation(changes + " change" + ((changes == 1) ? " was" : "s were") + " made");
    }

    /**
     * Perform smart split from person
     */
    private int smartSplit(Set<Person> visitedPersons, int changes, Person person) {
        // Breadth-first walk using the queue as a plain FIFO. Each person is split when
        // splitCurrent is set and it has children and a parent, and unsplit otherwise; a change
        // counts only when the state differs.
        LinkedBlockingQueue<SmartSplitData> linkedBlockingQueue = new LinkedBlockingQueue<>();
        addSmartSplitData(visitedPersons, linkedBlockingQueue, null, person, false, false, false);
        while (linkedBlockingQueue.size() > 0) {
            SmartSplitData data = linkedBlockingQueue.remove();
            Person person2 = data.person;
            boolean newSplit = false;
            if (data.splitCurrent)
                newSplit = (((person2.getChildren() != null) && ((person2.getMother() != null) || (person2.getFather() != null))));
            if (newSplit != person2.isSplit()) {
                if (changes == 0)
                    personList.increaseChangelogLevel("Smart split");
                changes++;
                person2.setSplit(newSplit);
            }
            // With splitUp the walk jumps to the deepest unvisited descendant instead of expanding
            // parents, children and childless partners.
            if (data.splitUp) {
                DeepestChildData deepestChildData = findDeepestChild(visitedPersons, person2);
                if (deepestChildData != null) {
                    // This is replacement for normal up => just move to deepest child
                    addSmartSplitData(visitedPersons, linkedBlockingQueue, data, deepestChildData.person, false, true, false);
                    continue;
                }
            }
            // Parents inherit splitUp as splitCurrent, children inherit splitDown. Example: from
            // B, whose mother M has another child S with child K: B stays unsplit, M is queued, M
            // queues S with splitCurrent true so S is split, and S then jumps to K.
            if (person2.getMother() != null)
                addSmartSplitData(visitedPersons, linkedBlockingQueue, data, person2.getMother(), false, true, data.splitUp);
            if (person2.getFather() != null)
                addSmartSplitData(visitedPersons, linkedBlockingQueue, data, person2.getFather(), false, true, data.splitUp);
            List<Person> children = person2.getChildren();
            if (children != null) {
                for (Person child : children)
                    addSmartSplitData(visitedPersons, linkedBlockingQueue, data, child, true, true, data.splitDown);
            }
            // Partners in childless marriages are reached as well.
            addSmartSplitDataForMarriagesWithoutChildrenRelations(visitedPersons, linkedBlockingQueue, data, person2);
        }
        return changes;
    }

    /**
     * Adds smart split data for the marriages of the person that has no children
     */
    private void addSmartSplitDataForMarriagesWithoutChildrenRelations(Set<Person> visitedPersons, LinkedBlockingQueue<SmartSplitData> linkedBlockingQueue, SmartSplitData data, Person person) {
        // Walks chains of childless marriages: each partner and, through them, further childless
        // marriages are queued.
        List relations = person.getMarriagesWithoutChildrenRelations();
        if (relations == null)
            return;
        LinkedBlockingQueue<PersonRelation> personRelationsQueue = new LinkedBlockingQueue<>();
        personRelationsQueue.addAll(relations);
        while (personRelationsQueue.size() > 0) {
            PersonRelation personRelation = personRelationsQueue.remove();
            if (personRelation.getMother() != null)
                addSmartSplitDataForMarriagesWithoutChildrenRelations(visitedPersons, linkedBlockingQueue, data, personRelationsQueue, personRelation.getMother());
            if (personRelation.getFather() != null)
                addSmartSplitDataForMarriagesWithoutChildrenRelations(visitedPersons, linkedBlockingQueue, data, personRelationsQueue, personRelation.getFather());
        }
    }

    /**
     * Adds smart split data for the marriages of the person that has no children
     */
    private void addSmartSplitDataForMarriagesWithoutChildrenRelations(Set<Person> visitedPersons, LinkedBlockingQueue<SmartSplitData> linkedBlockingQueue, SmartSplitData data, LinkedBlockingQueue<PersonRelation> personRelationsQueue, Person person) {
        // A visited partner ends the chain there. Partners are queued to be split, and their
        // children to be split and to jump down.
        if (visitedPersons.contains(person))
            return;
        List relations = person.getMarriagesWithoutChildrenRelations();
        if (relations != null)
            personRelationsQueue.addAll(relations);
        addSmartSplitData(visitedPersons, linkedBlockingQueue, data, person, false, true, true);
        List<Person> children = person.getChildren();
        if (children != null) {
            for (Person child : children)
                addSmartSplitData(visitedPersons, linkedBlockingQueue, data, child, true, true, true);
        }
    }

    /**
     * Adds smart split data
     */
    private void addSmartSplitData(Set<Person> visitedPersons, LinkedBlockingQueue<SmartSplitData> linkedBlockingQueue, SmartSplitData data, Person person, boolean newSplitUp, boolean newSplitDown, boolean newSplitCurrent) {
        // Persons are marked visited when queued, so each enters a walk once.
        if (visitedPersons.contains(person))
            return;
        visitedPersons.add(person);
        SmartSplitData newData = new SmartSplitData();
        newData.person = person;
        newData.splitUp = newSplitUp;
        newData.splitDown = newSplitDown;
        newData.splitCurrent = newSplitCurrent;
        linkedBlockingQueue.add(newData);
    }

    /**
     * Holds a person and its depth
     */
    private static class DeepestChildData {
        public Person person;
        public int depth;

        /**
         * Constructs this object
         */
        public DeepestChildData(Person person, int depth) {
            if (person == null)
                throw new RuntimeException("pperson == null");
            this.person = person;
            this.depth = depth;
        }

        public String toString() {
            return "Person: " + person.getId() + " " + person.fullName() + ", depth: " + depth;
        }
    }

    /**
     * Returns the deepest not yet visited descendant of a person, or the person itself if it has no children
     */
    private DeepestChildData findDeepestChild(Set<Person> visitedPersons, Person person) {
        // A leaf returns itself at depth 1 unless visited. An inner person returns the deepest
        // leaf under its unvisited children, adding one per level, the first child winning ties;
        // with no usable child the result is null. Example: S with child K with child L gives L at
        // depth 3.
        List<Person> children = person.getChildren();
        if ((children == null) || (children.size() == 0)) {
            if (visitedPersons.contains(person))
                return null;
            return new DeepestChildData(person, 1);
        }
        DeepestChildData deepestChildData = null;
        for (Person child : children) {
            if (visitedPersons.contains(child))
                continue;
            DeepestChildData childData = findDeepestChild(visitedPersons, child);
            if (childData == null)
                continue;
            childData.depth++;
            if ((deepestChildData == null) || (deepestChildData.depth < childData.depth))
                deepestChildData = childData;
        }
        return deepestChildData;
    }

    /**
     * Shows shortest route to base person
     */
    public void showShortestRouteToBasePerson() {
        // Needs a base person and a different selected person.
        if (personList.getBasePerson() == null) {
            GUIUtil.showErrorMessage("No base person is set");
            return;
        }
        if (personList.getBasePerson().equals(selectedPerson)) {
            GUIUtil.showErrorMessage("Select another person than the base person");
            return;
        }
        ShortestRouteData data = findShortestRoute(personList.getBasePerson(), selectedPerson);
        if (data == null) {
            GUIUtil.showErrorMessage("No route between " + personList.getBasePerson().fullName() + " and " + selectedPerson.fullName() + " was found");
            return;
        }
        // The route is rebuilt from the target back to the base person and reversed. Selecting
        // each person in turn records the route in the selection history before the whole route
        // becomes the selection.
        List<Person> persons = new ArrayList<>();
        for (ShortestRouteData routeData = data; routeData != null; routeData = routeData.base)
            persons.add(routeData.person);
        Collections.reverse(persons);
        for (Person person : persons)
            setSelectedPerson(person);
        setSelectedPersons(persons);
        ClipboardUtil.writeTextToClipboard(data.toString());
        GUIUtil.showInformation("Shortest route from base person to the selected person is:\n\"Base person\" " + data.toString() + "\n\nThe all persons in this route have been selected.\nThe route of these persons are in the selection history.\nThe text of the route has been pasted on to the clipboard.");
    }

    /**
     * Holds the data about the shortest route data
     */
    private class ShortestRouteData {
        /**
         * A step of the route: the previous step, the person reached and the label of the link
         * used ("Mother", "Father", "Spouse", "Sibling" or "Child").
         */
        public ShortestRouteData base;
        public Person person;
        public String label;


        /**
         * Recurses back to the first step, giving one line per step: the label in quotes, the name
         * and the id.
         */
        public String toString() {
            return (base != null ? base.toString() + "\n" : "") + (label != null ? "\"" + label + "\" " : "") + person.fullName() + " (" + person.getId() + ")";
        }
    }

    /**
     * Returns the shortest route between 2 persons. Return null if no route between the persons can be found
     */
    private ShortestRouteData findShortestRoute(Person src, Person dst) {
        // Breadth-first search from src, trying mother, father, spouses, siblings and children in
        // that order. The target is detected when queued rather than when taken off the queue; the
        // search stays breadth-first, so the route has the fewest steps. Null when unreachable.
        LinkedBlockingQueue<ShortestRouteData> linkedBlockingQueue = new LinkedBlockingQueue<>();
        Set<Person> visitedPersons = new HashSet<>();
        addShortestRouteData(visitedPersons, linkedBlockingQueue, null, src, null, null);
        while (linkedBlockingQueue.size() > 0) {
            ShortestRouteData data1 = linkedBlockingQueue.remove();
            Person person = data1.person;
            ShortestRouteData data2;
            if (person.getMother() != null) {
                data2 = addShortestRouteData(visitedPersons, linkedBlockingQueue, data1, person.getMother(), "Mother", dst);
                if (data2 != null)
                    return data2;
            }
            if (person.getFather() != null) {
                data2 = addShortestRouteData(visitedPersons, linkedBlockingQueue, data1, person.getFather(), "Father", dst);
                if (data2 != null)
                    return data2;
            }
            data2 = addShortestRouteData(visitedPersons, linkedBlockingQueue, data1, person.getSpouses(), "Spouse", dst);
            if (data2 != null)
                return data2;
            data2 = addShortestRouteData(visitedPersons, linkedBlockingQueue, data1, person.getSiblings(), "Sibling", dst);
            if (data2 != null)
                return data2;
            data2 = addShortestRouteData(visitedPersons, linkedBlockingQueue, data1, person.getChildren(), "Child", dst);
            if (data2 != null)
                return data2;
        }
        return null;
    }

    /**
     * Adds shortest route data
     */
    private ShortestRouteData addShortestRouteData(Set<Person> visitedPersons, LinkedBlockingQueue<ShortestRouteData> linkedBlockingQueue, ShortestRouteData base, List<Person> persons, String label, Person dst) {
        // Null lists are skipped; returns the first entry that reaches dst.
        if (persons == null)
            return null;
        ShortestRouteData data2;
        for (Person person : persons) {
            data2 = addShortestRouteData(visitedPersons, linkedBlockingQueue, base, person, label, dst);
            if (data2 != null)
                return data2;
        }
        return null;
    }

    /**
     * Adds shortest route data
     */
    private ShortestRouteData addShortestRouteData(Set<Person> visitedPersons, LinkedBlockingQueue<ShortestRouteData> linkedBlockingQueue, ShortestRouteData base, Person person, String label, Person dst) {
        // Persons are marked when queued, so each is reached by its first, shortest path; dst is
        // compared by identity.
        if (visitedPersons.contains(person))
            return null;
        visitedPersons.add(person);
        ShortestRouteData data = new ShortestRouteData();
        data.base = base;
        data.person = person;
        data.label = label;
        linkedBlockingQueue.add(data);
        if (person == dst)
            return data;
        return null;
    }

    /**
     * Sort persons
     */
    public void sortPersons() {
        boolean testSort = true;
        List<Person> sortedPersons = new ArrayList<>();
        PersonPresentationList personPresentationList = familyTreeJPanel.getPersonPresentationList();
        Set<Person> visitedPersons = new HashSet<>();
        for (Person person : personList) {
            if (visitedPersons.contains(person))
                continue;
            List<Person> fullTree = person.getFullTree();
            FamilyTreeUtil.inSameOrderPerson(personList, fullTree);
            // Add all persons but keep move groups together
            for (Person person2 : personList) {
                if (visitedPersons.contains(person2))
                    continue;
                PersonPresentation personPresentation2 = personPresentationList.get(personList.indexOf(person2));
                // Members of a move group are added together where the first of them is met.
                if (personPresentation2.getMoveGroup() != null) {
                    // Add personPresentations in group
                    for (PersonPresentation personPresentation : personPresentation2.getMoveGroup()) {
                        visitedPersons.add(personPresentation.getPerson());
                        sortedPersons.add(personPresentation.getPerson());
                    }
                }
                else {
                    visitedPersons.add(person2);
                    sortedPersons.add(person2);
                }
            }
        }
        if (testSort) {
            for (int i = 0; i < personList.size(); i++) {
                Person person1 = personList.get(i);
                Person person2 = sortedPersons.get(i);
                System.out.println(StringUtil.stringWithFixLength(person1.toDisplayString() + " (" + person1.getId() + ")", 40, ' ') + " " + StringUtil.stringWithFixLength((person1 == person2) + "", 5, ' ') + "  " + person2.toDisplayString() + " (" + person2.getId() + ")");
            }
        }
        if (!testSort) {
            boolean changed = false;
            for (int i = 0; i < personList.size(); i++) {
                Person person = sortedPersons.get(i);
                int offset = personList.indexOf(person) - i;
                if (offset != 0) {
                    personList.move(i, offset);
                    changed = true;
                }
            }
            if (changed)
                updatePersonList();
        }
        addMessage("The family tree was sorted", Message.MessageType.INFO);
    }

    /**
     * Create google search for selected person
     */
    public void googleSelectedPersons() {
        savePersonDetailsIfChanged();
        // More than five persons need confirmation; each person opens one web search for the full
        // name, form-encoded.
        if ((selectedPersons.size() > 5) && (GUIUtil.showYesNoCancelDialog("This will open " + selectedPersons.size() + " links. Are you sure, you want to proceed?") != GUIUtil.YesNoDialogAnswer.YES))
            return;
        for (Person person : selectedPersons) {
            String name = person.fullName();
            NetUtil.openBrowserWithDialog("https://www.google.dk/search?q=" + NetUtil.encodeUrlFormData(name));
        }
    }

    /**
     * Creates birth date calendar
     */
    public void createBirthDateCalendar() {
        savePersonDetailsIfChanged();
        // Entries are keyed by month and day ("MMdd") so they sort by calendar day whatever the
        // year, and entries on one day are concatenated. The "@" passes through the Danish-locale
        // formatter as a literal and is then replaced by the name. Dead persons, split copies and
        // year-only or unparsable dates are skipped.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d. LLLLLL: @ [yyyy]", new Locale("da"));
        SimpleDateFormat filterDateFormat = new SimpleDateFormat("MMdd");
        Map<String, String> values = new LinkedHashMap<>();
        for (Person person : personList) {
            if (person.isDead())
                continue;
            if (person.getSplitTopPerson() != null)
                // Only use top person
                continue;
            FamilyTreeDate birthDate = person.getBirthDate();
            if ((!(birthDate.isParsable())) || birthDate.isYearOnly())
                continue;
            Date date = birthDate.getDate();
            String key = filterDateFormat.format(date);
            String value = values.get(key);
            if (value == null)
                value = "";
            String dateValue = dateFormat.format(date);
            String name = person.toDisplayString();
            String flagValue = "flag " + dateValue.replace("@", name);
            values.put(key, value + flagValue + "\n");
        }
        // Anniversaries need both spouses alive, a full date and no separation or divorce date.
        if (personList.getMarriages() != null) {
            for (Marriage marriage : personList.getMarriages()) {
                if (marriage.getBride().isDead() || marriage.getGroom().isDead())
                    continue;
                FamilyTreeDate marriageDate = marriage.getDateOfMarriage();
                if ((!(marriageDate.isParsable())) || marriageDate.isYearOnly())
                    continue;
                if ((marriage.getDateOfSeparationString() != null) || (marriage.getDateOfDivorceString() != null))
                    continue;
                Date date = marriageDate.getDate();
                String key = filterDateFormat.format(date);
                String value = values.get(key);
                if (value == null)
                    value = "";
                String dateValue = dateFormat.format(date);
                String name = marriage.getBride().toDisplayString() + " og " + marriage.getGroom().toDisplayString() + "s bryllupsdag";
                String flagValue = "flag " + dateValue.replace("@", name);
                values.put(key, value + flagValue + "\n");
            }
        }
        if (values.keySet().size() == 0) {
            GUIUtil.showErrorMessage("No birth days was found on any living persons. The calendar can't be created");
            return;
        }
        // Sort keys
        List<String> keys = new ArrayList<>(values.keySet());
        // Key order runs from January to December.
        Collections.sort(keys);
        String text = "";
        for (String key : keys) {
            String value = values.get(key);
            text += value;
        }
        // The text is copied to the clipboard and the calendar web page is opened for pasting,
        // then instructions are shown.
        ClipboardUtil.writeTextToClipboard(text);
        if (FamilyTreeConstants.DEVELOPMENT_MODE && ProcessUtil.isProcessRunning("firefox"))
            System.out.println("Link not opened, because firefox is already running.");
        else
            NetUtil.openBrowserWithDialog("https://kalendersiden.dk/");
        GUIUtil.showInformation("Birth date calendar copied to clipboard.\nPaste it in the \"Begivenheder\" field on the \"Notater\" tab.");
        if (FamilyTreeConstants.DEVELOPMENT_MODE)
            ClipboardUtil.writeTextToClipboard("Jens Hansens f\u00f8dselsdagskalender");
    }

    /**
     * Start relayout action
     */
    public void startRelayout() {
        // The relation file check runs first so relations changed in the file are in this layout.
        checkForRelationsChanges();
        familyTreeJPanel.startRelayout();
        miniMapFamilyTreeJPanel.startRelayout();
    }

    /**
     * Is called when the layout of the family tree is done
     */
    public void familyTreeLayoutDone() {
        // While zoom-to-fit is adjusting, a further step ends this call early.
        if (adjustZoomToFullScreenInProgress) {
            if (adjustZoomToFullScreen())
                return;
        }
        PersonPresentationList personPresentationList = familyTreeJPanel.getPersonPresentationList();
        familyTreeControllerDebug.beforeFamilyTreeLayoutDone(personPresentationList);
        // Children are reordered by X before the selection is mapped into the new presentation
        // list and the list panel receives it.
        sortChildren(personPresentationList);
        mapSelectionPersonPresentation(personPresentationList);
        familyTreePersonListJPanel.setPersonList(personList, personPresentationList);
        // If animation was switched off, for example by a load, a listener turns it back on for
        // both panels on the 11th tick, or removes itself early if something already turned it on.
        if (!(familyTreeJPanel.getDoAnimateToVisible())) {
            // Turn animate to visible on again after a number of timer ticks
            MyTimer.addActionListener(1, new ActionListener() {
                private int count;
                public void actionPerformed(ActionEvent actionEvent) {
                    if (familyTreeJPanel.getDoAnimateToVisible()) {
                        MyTimer.removeActionListener(this);
                        return;
                    }
                    if (count++ < 10)
                        return;
                    MyTimer.removeActionListener(this);
                    familyTreeJPanel.setDoAnimateToVisible(true);
                    miniMapFamilyTreeJPanel.setDoAnimateToVisible(true);
                }
            }
            );
        }
        // Queued on the event thread: a new file's first layout clears messages, and the welcome
        // text is offered once.
        if (newFileCreated) {
            newFileCreated = false;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    familyTreeJPanel.removeAllMessages();
                }
            }
            );
        }
        if (!welcomeMessageShown) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showWelcomeMessage();
                }
            }
            );
        }
        familyTreeControllerDebug.afterFamilyTreeLayoutDone();
        updateDebugData();
    }

    /**
     * Show welcome message
     */
    public void showWelcomeMessage() {
        // The flag is set even when the setting hides the text, so the check happens once.
        if (welcomeMessageShown)
            return;
        welcomeMessageShown = true;
        if (!FamilyTreeSettings.load().getShowWelcomeMessage())
            return;
        addMessage("Welcome to Family Tree", Message.MessageType.INFO);
        addMessage(" - A family tree editor", Message.MessageType.INFO);
        addMessage("Help:", Message.MessageType.INFO);
        addMessage("  Create a new family member by clicking on the \"Create\" button", Message.MessageType.INFO);
        addMessage("  Change a family member by clicking on the member on the left and update values on the right", Message.MessageType.INFO);
        addMessage("  Change the family hierarchy by changing the mother and father of a family member on the right", Message.MessageType.INFO);
        addMessage("-", Message.MessageType.INFO);
        addMessage("This message will automatically disappear", Message.MessageType.INFO);
        addMessage("It can be hidden by unchecking the \"Show welcome message\" checkbox in the \"Settings...\" submenu of the Edit menu", Message.MessageType.INFO);
        addMessage("-", Message.MessageType.INFO);
        addMessage("Version 1.0.22 (Build: 951), AR Common version: 1.1.8 (Build: 1533)", Message.MessageType.INFO);
    }

    /**
     * Sort children
     */
    private void sortChildren(PersonPresentationList personPresentationList) {
        // Each presentation's group of siblings and half-siblings is sorted by X, and every parent
        // of the group gets its children reordered to match; a group is processed once.
        Set<PersonPresentation> visitedPersonPresentations = new HashSet<>();
        for (PersonPresentation personPresentation : personPresentationList) {
            if (visitedPersonPresentations.contains(personPresentation))
                continue;
            List<PersonPresentation> siblingsAndHalfSiblings = personPresentation.getSiblingsAndHalfSiblings();
            List<PersonPresentation> newSiblingsAndHalfSiblings = new ArrayList<>(siblingsAndHalfSiblings);
            Collections.sort(newSiblingsAndHalfSiblings, new PersonPresentationXComparator());
            visitedPersonPresentations.addAll(newSiblingsAndHalfSiblings);
            // Order the children of all parents the same way
            Set<PersonPresentation> visitedParentPersonPresentations = new HashSet<>();
            for (PersonPresentation sibling : newSiblingsAndHalfSiblings) {
                List<PersonPresentation> parents = sibling.getParents();
                for (PersonPresentation parent : parents) {
                    if (visitedParentPersonPresentations.contains(parent))
                        continue;
                    visitedParentPersonPresentations.add(parent);
                    List<PersonPresentation> children = parent.getChildren();
                    if (children != null) {
                        children = FamilyTreeUtil.inSameOrder(newSiblingsAndHalfSiblings, children);
                        parent.setChildren(children);
                    }
                }
            }
        }
    }

    /**
     * Maps the selected person presentation to the this list (Called after relayout is done)
     */
    private void mapSelectionPersonPresentation(PersonPresentationList personPresentationList) {
        if (selectedPersonPresentation == null)
            return;
        // The selection points at the previous layout's object and is replaced by the matching one
        // in the new list, without creating one.
        selectedPersonPresentation = personPresentationList.mapPersonPresentationInThisListNoCreate(selectedPersonPresentation);
    }

    /**
     * Is called when the layout failed
     */
    public void familyTreeLayoutFailed(Exception exception) {
        familyTreeControllerDebug.familyTreeLayoutFailed(exception);
    }

    /**
     * Redisplay all messages
     */
    public void redisplayAllMessages() {
        // Clears the displayed list, restarts each message's life and shows them again.
        if (allMessages.size() == 0) {
            GUIUtil.showInformation("There are no messages to display");
            return;
        }
        this.displayedMessages.clear();
        for (Message message : allMessages)
            // Update timeToLive
            message.redisplay();
        if (!displayNextMessages())
            GUIUtil.showInformation("There are no messages to display");
    }

    /**
     * Add next messages
     */
    public boolean displayNextMessages() {
        // Shows at most MAX_MESSAGES_DISPLAYED messages that are neither suppressed nor on screen;
        // the rest wait for the display-next menu item, enabled only while messages remain. The
        // notice carries the pending count before cutting. Example: with limit 50 and 120 pending,
        // calls show 50, 50 and 20, the last disabling the item. Returns whether anything was
        // shown.
        List<Message> messages = new ArrayList<>(allMessages);
        messages.removeAll(suppressedMessages);
        messages.removeAll(displayedMessages);
        String limitText = null;
        if (messages.size() > FamilyTreeConstants.MAX_MESSAGES_DISPLAYED) {
            limitText = "More than 50 messages => The rest (" + messages.size() + ") is not displayed";
            messages = messages.subList(0, FamilyTreeConstants.MAX_MESSAGES_DISPLAYED);
        }
        displayedMessages.addAll(messages);
        addMessages(messages);
        if (limitMessage != null) {
            limitMessage.hide();
            limitMessage = null;
        }
        if (limitText != null) {
            limitMessage = new Message(limitText, null, Message.MessageType.ERROR);
            addMessage(limitMessage);
        }
        familyTreeMenuBar.getDisplayNextMessages().setEnabled(limitText != null);
        return messages.size() > 0;
    }

    /**
     * Hides messages => GUI
     */
    public void hideMessagesGui() {
        // An error dialog follows when no message was active.
        if (!hideMessages())
            GUIUtil.showErrorMessage("No messages are displayed");
    }

    /**
     * Hides all messages
     */
    private boolean hideMessages() {
        // Hides the limit notice, displayed messages and load messages; true when the limit notice
        // existed or any message still had time to live.
        boolean atLeastOneActiveMessage = false;
        if (limitMessage != null) {
            limitMessage.hide();
            limitMessage = null;
            atLeastOneActiveMessage = true;
        }
        ArrayList<Message> messagesToHide = new ArrayList<>(displayedMessages);
        messagesToHide.addAll(loadMessages);
        for (Message message : messagesToHide) {
            if (message.getTimeToLive() > 0)
                atLeastOneActiveMessage = true;
            message.hide();
        }
        return atLeastOneActiveMessage;
    }

    /**
     * Adds messages
     */
    public void addMessages(List<Message> messages) {
        // Messages are shown in the main tree panel.
        familyTreeJPanel.addMessages(messages);
    }

    /**
     * Add message
     */
    public Message addMessage(String text, Message.MessageType messageType) {
        return familyTreeJPanel.addMessage(text, messageType);
    }

    /**
     * Add message
     */
    public void addMessage(Message message) {
        familyTreeJPanel.addMessage(message);
    }

    /**
     * Returns the person list
     */
    public PersonList getPersonList() {
        return personList;
    }
}
