/*
 * Tests the debug panel's buttons in a program started once for the class, with the
 * developmentMode property set in a static initializer. One test fills the tree with random
 * persons and checks that each one has a parent or a child. One splits a married man, toggles the
 * split and updates his marriage through the person panel's dialog. One saves two layout error
 * copies beside a tree saved in a temporary folder and loads them back.
 */
package familytree.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arcommon.ui.component.CreateUpdateDeleteButtonBarJComponent;
import familytree.data.FamilyTreeSettings;
import familytree.data.Marriage;
import familytree.data.Person;
import familytree.data.PersonList;

/** The debug panel's jobs, with development mode switched on before any program class loads. */
class DevelopmentModeTest {

	static {
		System.setProperty("developmentMode", "true");
	}

	private static FamilyTreeController controller;
	private static FamilyTreeGuiMain frame;

	@BeforeAll
	static void start() throws Exception {
		controller = TestUtil.startProgram();
		frame = TestUtil.waitForMainWindow();
	}

	/**
	 * Used for buttons that open a dialog. Running the click through later lets the test go on to
	 * find and answer that dialog.
	 */
	private static void press(String button) throws Exception {
		TestUtil.later(() -> TestUtil.findButton(frame, button).doClick());
	}

	@Test
	void addRandomPersonsGrowsAJoinedFamily() throws Exception {
		// This click runs through onEdt, so all the persons are added by the time the list is
		// read.
		TestUtil.onEdt(() -> TestUtil.findButton(frame, "Add random persons").doClick());
		PersonList list = TestUtil.onEdt(controller::getPersonList);
		assertTrue(list.size() > 50, "persons: " + list.size());
		for (Person person : list)
			assertTrue(person.getMother() != null || person.getFather() != null || (person.getChildren() != null && !person.getChildren().isEmpty()), person.toString());
	}

	/** After Toggle split turns a split into the old kind, updating the split man's marriage keeps its bride. */
	@Test
	void updateAMarriageOfAnOldSplitMan() throws Exception {
		TestUtil.onEdt(controller::create);
		Person man = TestUtil.onEdt(() -> controller.selectedPerson);
		TestUtil.onEdt(() -> controller.setGender(Person.Gender.MALE));
		TestUtil.onEdt(controller::createSpouse);
		Marriage marriage = TestUtil.onEdt(() -> controller.getPersonList().getMarriages().get(0));
		Person bride = marriage.getBride();
		TestUtil.onEdt(() -> controller.setSelectedPerson(man));
		TestUtil.onEdt(controller::splitSelectedPerson);
		TestUtil.onEdt(() -> TestUtil.findButton(frame, "Toggle split").doClick());
		TestUtil.onEdt(() -> controller.setSelectedPerson(man));
		// Runs through later because Update... opens a dialog that pressInDialog then closes with
		// OK. Row 0 of the person panel's table is selected first so the button has a marriage to
		// act on.
		TestUtil.later(() -> {
			CreateUpdateDeleteButtonBarJComponent bar = TestUtil.find(controller.familyTreePersonComponent, CreateUpdateDeleteButtonBarJComponent.class);
			TestUtil.find(controller.familyTreePersonComponent, javax.swing.JTable.class).setRowSelectionInterval(0, 0);
			TestUtil.findButton(bar, "Update...").doClick();
		});
		TestUtil.pressInDialog("OK");
		// assertSame checks identity: the bride object is unchanged, and the groom is now the
		// man's split-down person rather than the man.
		assertSame(bride, TestUtil.onEdt(marriage::getBride));
		assertSame(man.getSplitDownPerson(), TestUtil.onEdt(marriage::getGroom));
		TestUtil.onEdt(() -> {
			// resetChanged before newFile avoids a save prompt and leaves a fresh tree for the
			// other tests on the shared program.
			controller.getPersonList().resetChanged();
			controller.newFile();
		});
	}

	/** Each save takes the next free number in the tree's folder and a copy of the tree under the title given. */
	@Test
	void saveLayoutErrorWritesNumberedCopiesBesideTheTree(@TempDir Path dir) throws Exception {
		TestUtil.later(controller::saveAs);
		String tree = dir.resolve("Tree.xml").toString();
		TestUtil.chooseFile(tree);
		// Waits until the settings record the new file name, which shows that Save As has
		// finished; the copies are written beside that file.
		while (!tree.equals(TestUtil.onEdt(() -> FamilyTreeSettings.load().getFileName())))
			Thread.sleep(100);
		for (String number : new String[] {"001", "002"}) {
			press("Save layout error");
			Window input = TestUtil.waitForDialogWithButton("Cancel");
			TestUtil.onEdt(() -> TestUtil.find(input, JTextField.class).setText("Title " + number));
			TestUtil.later(() -> TestUtil.findButton(input, "OK").doClick());
			// The expected name joins the three-digit number, the tree's base name "Tree" and the
			// current layout settings as text, for example "Layout error 001 from Tree settings
			// <layout>.xml".
			Path saved = dir.resolve("Layout error " + number + " from Tree settings " + FamilyTreeSettings.load().layoutSettingsToString() + ".xml");
			// Waits up to about 10 s for the copy. The OK press after the loop closes the dialog
			// that the save shows.
			for (int i = 0; i < 100 && !Files.exists(saved); i++)
				Thread.sleep(100);
			TestUtil.pressInDialog("OK");
			PersonList copy = PersonList.loadPersonListFromXmlFile(saved.toString());
			assertEquals("Title " + number, copy.getTitle());
			assertEquals(TestUtil.onEdt(() -> controller.getPersonList().size()), copy.size());
			// The copy has backup on save turned off, unlike the tree it was taken from.
			assertFalse(copy.getBackupOnSave());
		}
	}
}
