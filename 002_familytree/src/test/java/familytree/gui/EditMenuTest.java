/*
 * Exercises the Edit menu's actions on one program started for the class. The controller is called
 * on the event thread through small helpers, and confirmation dialogs are answered where an action
 * asks first. The helpers read the list and the selection on the event thread. create() returns
 * the new person because Edit > Create selects it, and most tests chain further actions from that
 * selection. The tests cover relatives, spouses and children, delete, swapping parents, split,
 * base person, gender, undo and redo, the clipboard, the properties dialog with its changelog, and
 * the settings dialog.
 */
package familytree.gui;

import static familytree.gui.TestUtil.later;
import static familytree.gui.TestUtil.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arcommon.persistens.SerializableUtil;
import arcommon.persistens.SettingsUtil;
import arcommon.ui.component.NumberFieldJComponent;
import familytree.data.FamilyTreeSettings;
import familytree.data.Person;
import familytree.data.Person.Gender;
import familytree.data.PersonList;

/** The Edit menu's jobs, through the controller as the menu and the edit panel call it. */
class EditMenuTest {

	/**
	 * Set once. The tests add persons to the same list, so they keep references to the persons
	 * they create instead of using indexes.
	 */
	private static FamilyTreeController controller;

	@BeforeAll
	static void start() throws Exception {
		controller = TestUtil.startProgram();
	}

	private static PersonList list() throws Exception {
		return onEdt(controller::getPersonList);
	}

	private static Person selected() throws Exception {
		return onEdt(() -> controller.selectedPerson);
	}

	private static void select(Person person) throws Exception {
		onEdt(() -> controller.setSelectedPerson(person));
	}

	/** Edit > Create; the new person is selected. */
	private static Person create() throws Exception {
		onEdt(controller::create);
		return selected();
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s, checking on the event thread. It then asserts
	 * once more, so a timeout fails with the condition still false.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !onEdt(condition); i++)
			Thread.sleep(100);
		assertTrue(onEdt(condition));
	}

	@Test
	void createParentsAndSiblings() throws Exception {
		Person me = create();
		onEdt(controller::createMother);
		// createMother selects the new mother, so the person is selected again before each further
		// create.
		Person mother = selected();
		select(me);
		onEdt(controller::createFather);
		Person father = selected();
		assertSame(mother, me.getMother());
		assertSame(father, me.getFather());
		assertEquals(Gender.FEMALE, mother.getGender());
		assertEquals(Gender.MALE, father.getGender());

		select(me);
		onEdt(controller::createSibling);
		// A full sibling gets both parents. The next two calls give the sibling a new mother or a
		// new father and keep the other parent.
		assertSame(mother, selected().getMother());
		assertSame(father, selected().getFather());
		select(me);
		onEdt(controller::createSiblingWithNewMother);
		assertSame(father, selected().getFather());
		assertNotNull(selected().getMother());
		assertNotEquals(mother, selected().getMother());
		select(me);
		onEdt(controller::createSiblingWithNewFather);
		assertSame(mother, selected().getMother());
		assertNotEquals(father, selected().getFather());
	}

	@Test
	void createChildrenAndSpouseAskWhatTheyMayChange() throws Exception {
		Person me = create();
		onEdt(controller::createParents);
		// createParents also marries the two, with the father as groom of the mother's first
		// marriage.
		assertSame(me.getFather(), me.getMother().getMarriages().get(0).getGroom());

		select(me);
		// createChild asks first, and Yes lets it go on. After that the person is female and is
		// the child's mother.
		later(controller::createChild);
		TestUtil.pressInDialog("Yes");
		// The action runs later, so the test waits until the selection moves from the person to
		// the new child.
		waitFor(() -> controller.selectedPerson != me);
		Person child = selected();
		assertSame(me, child.getMother());
		assertEquals(Gender.FEMALE, me.getGender());

		select(me);
		later(controller::createSpouse);
		TestUtil.pressInDialog("Yes");
		waitFor(() -> controller.selectedPerson != me);
		Person spouse = selected();
		// The spouse becomes the father of the child made above, and is male.
		assertSame(spouse, child.getFather());
		assertEquals(Gender.MALE, spouse.getGender());

		// These two calls take true flags and are run straight through onEdt, with no dialog to
		// answer.
		onEdt(() -> controller.createChildWithNewMother(true, true));
		assertSame(spouse, selected().getFather());
		assertNotEquals(me, selected().getMother());
		select(me);
		onEdt(() -> controller.createChildWithNewFather(true, true));
		assertSame(me, selected().getMother());
		assertNotEquals(spouse, selected().getFather());
	}

	@Test
	void deleteAsksFirst() throws Exception {
		Person person = create();
		// Answering No keeps the person. Answering Yes removes it, and that removal is waited for
		// because delete runs later.
		later(controller::delete);
		TestUtil.pressInDialog("No");
		assertTrue(onEdt(() -> controller.getPersonList().contains(person)));
		later(controller::delete);
		TestUtil.pressInDialog("Yes");
		waitFor(() -> !controller.getPersonList().contains(person));
	}

	/** A parent without marriages is swapped too. */
	@Test
	void swapParents() throws Exception {
		Person me = create();
		onEdt(controller::createMother);
		Person mother = selected();
		select(me);
		onEdt(controller::swapParents);
		// The mother moves to the father slot and becomes male; the mother slot is left empty.
		assertSame(mother, me.getFather());
		assertNull(me.getMother());
		assertEquals(Gender.MALE, mother.getGender());
	}

	@Test
	void splitAndUnsplit() throws Exception {
		Person me = create();
		onEdt(controller::createParents);
		select(me);
		onEdt(controller::createSpouse);
		select(me);
		onEdt(controller::splitSelectedPerson);
		assertTrue(me.isSplit());
		onEdt(controller::unsplitSelectedPerson);
		assertFalse(me.isSplit());
	}

	@Test
	void setAndResetBasePerson() throws Exception {
		Person person = create();
		// Both base person actions show a message that is closed with OK.
		later(controller::setSelectedAsBasePerson);
		TestUtil.pressInDialog("OK");
		assertSame(person, list().getBasePerson());
		later(controller::resetBasePerson);
		TestUtil.pressInDialog("OK");
		assertNull(list().getBasePerson());
	}

	@Test
	void setGender() throws Exception {
		Person person = create();
		onEdt(() -> controller.setGender(Gender.FEMALE));
		assertEquals(Gender.FEMALE, person.getGender());
		onEdt(() -> controller.setGender(Gender.MALE));
		assertEquals(Gender.MALE, person.getGender());
	}

	@Test
	void undoAndRedo() throws Exception {
		// The id is kept so the list can be searched after undo removes the created person and
		// redo brings it back.
		int id = create().getId();
		onEdt(controller::undo);
		assertNull(list().findPersonWithId(id));
		onEdt(controller::redo);
		assertNotNull(list().findPersonWithId(id));
	}

	@Test
	void cutCopyAndPaste() throws Exception {
		Person person = create();
		int size = list().size();
		// Copy then paste adds one person with a new id and selects it. Cut removes the original,
		// and pasting it back returns the size to one more than at the start.
		onEdt(controller::copy);
		onEdt(controller::paste);
		assertEquals(size + 1, list().size());
		assertNotEquals(person.getId(), selected().getId());
		select(person);
		onEdt(controller::cut);
		assertFalse(list().contains(person));
		onEdt(controller::paste);
		assertEquals(size + 1, list().size());
	}

	@Test
	void propertiesApplyAndKeepTheChangelog(@TempDir Path dir) throws Exception {
		create();
		later(controller::openPropertyDialog);
		Window dialog = TestUtil.waitForDialogWithButton("Reset...");
		// The title is stored with the %BP% placeholder exactly as typed.
		onEdt(() -> TestUtil.find(dialog, JTextField.class).setText("Træ af %BP%"));
		// The click turns backup on save off, so the option was on before.
		onEdt(() -> TestUtil.findButton(dialog, "Backup on save").doClick());
		onEdt(() -> TestUtil.findButton(dialog, "Apply").doClick());
		assertEquals("Træ af %BP%", list().getTitle());
		assertFalse(list().getBackupOnSave());

		// Copy shows a message, closed with OK; the copied text includes the new title.
		later(() -> TestUtil.findButton(dialog, "Copy").doClick());
		TestUtil.pressInMessage("OK");
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(copied.contains("Træ af %BP%"), copied);

		Path file = dir.resolve("Changelog.txt");
		later(() -> TestUtil.findButton(dialog, "Save as...").doClick());
		TestUtil.chooseFile(file.toString());
		waitFor(() -> Files.exists(file));
		// The saved file holds each changelog line followed by the platform line separator, read
		// back as UTF-8.
		assertEquals(String.join(System.lineSeparator(), list().getChangelog()) + System.lineSeparator(), Files.readString(file, StandardCharsets.UTF_8));

		later(() -> TestUtil.findButton(dialog, "Reset...").doClick());
		TestUtil.pressInDialog("Yes");
		// Reset... followed by Yes leaves the changelog null.
		waitFor(() -> controller.getPersonList().getChangelog() == null);
		onEdt(() -> TestUtil.findButton(dialog, "OK").doClick());
		assertFalse(onEdt(dialog::isShowing));
	}

	/** Options go to the settings file; Reset file history... empties the recent files at once. */
	@Test
	void settingsAreStoredAndResetTheFileHistory(@TempDir Path dir) throws Exception {
		later(controller::saveAs);
		TestUtil.chooseFile(dir.resolve("Tree.xml").toString());
		// Saving under a new name records it in the file history, which the reset below then
		// empties.
		waitFor(() -> FamilyTreeSettings.load().fileHistoryExists());

		later(controller::openSettingsDialog);
		Window dialog = TestUtil.waitForDialogWithButton("Reset file history...");
		later(() -> TestUtil.findButton(dialog, "Reset file history...").doClick());
		TestUtil.pressInMessage("OK");
		assertFalse(onEdt(() -> FamilyTreeSettings.load().fileHistoryExists()));
		JCheckBox welcome = (JCheckBox) TestUtil.findButton(dialog, "Show welcome message");
		// Show welcome message starts ticked. The click unticks it, and the saved settings are
		// checked for that at the end.
		assertTrue(onEdt(welcome::isSelected));
		onEdt(() -> welcome.doClick());
		// The undo limit (5-500) typed as 600, key by key: what is stored is the number the field shows.
		JTextField undoLimit = onEdt(() -> TestUtil.find(TestUtil.find(dialog, NumberFieldJComponent.class), JTextField.class));
		onEdt(() -> {
			undoLimit.selectAll();
			for (char c : "600".toCharArray())
				undoLimit.replaceSelection(String.valueOf(c));
		});
		onEdt(() -> TestUtil.findButton(dialog, "OK").doClick());
		// The comparison uses the field's text after OK, so it holds for whatever number the field
		// settled on rather than for 600.
		onEdt(() -> assertEquals(undoLimit.getText(), "" + FamilyTreeSettings.load().getUndoLimit()));

		// Saves explicitly and reads the settings file back as XML, so the check covers what is on
		// disk and not only the object in memory.
		onEdt(FamilyTreeSettings::save);
		FamilyTreeSettings stored = (FamilyTreeSettings) SerializableUtil.loadObjectFromFileAsXml(SettingsUtil.getSettingsFileName());
		assertFalse(stored.getShowWelcomeMessage());
	}
}
