/*
 * Exercises menu functions on the shared test tree: gender checking and updating, data validation
 * and its message list, the split functions, and the Google and birth-calendar links. One program
 * and one loaded tree serve every test, set up once in start, so the tests share state. That is
 * why each Auto option is toggled twice and splits are removed again at the end. Menu items are
 * found by their text and clicked on the event thread. Items that open a modal message box are
 * clicked with later, so the test thread can find the box, read its text and press its button.
 */
package familytree.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import familytree.data.Message;
import familytree.data.Person;

class FunctionsTest {

	@TempDir
	static Path dir;

	static FamilyTreeController controller;
	static FamilyTreeGuiMain frame;

	@BeforeAll
	static void start() throws Exception {
		controller = TestUtil.startProgram();
		frame = TestUtil.waitForMainWindow();
		TestUtil.loadTestTree(controller, dir);
	}

	/**
	 * Finds the first person with this first name on the event thread; get throws
	 * NoSuchElementException if the tree has none.
	 */
	private static Person person(String firstName) throws Exception {
		return TestUtil.onEdt(() -> controller.getPersonList().stream().filter(p -> firstName.equals(p.getFirstName())).findFirst().get());
	}

	private static void choose(String menuText) throws Exception {
		TestUtil.onEdt(() -> TestUtil.menuItem(frame.getJMenuBar(), menuText).doClick());
	}

	/** Chooses the menu item, which opens a message box, and answers it with the button; returns the box's text. */
	private static String chooseAndAnswer(String menuText, String button) throws Exception {
		// later, not onEdt: the click opens a modal box, so a call that waits for the event thread
		// would not return until the box closed, and the test thread would hang.
		TestUtil.later(() -> TestUtil.menuItem(frame.getJMenuBar(), menuText).doClick());
		Window box = TestUtil.waitForDialogWithButton(button);
		// The JOptionPane's message is read before the button is pressed, because pressing closes
		// the box.
		String text = TestUtil.onEdt(() -> String.valueOf(TestUtil.find(box, JOptionPane.class).getMessage()));
		TestUtil.pressInDialog(button);
		return text;
	}

	@Test
	void genderIsCheckedAndUpdated() throws Exception {
		Person mormor = person("Mormor");
		Person mig = person("Mig");
		// The check report names Mig and flags her with an error. Auto check gender clears the
		// flag once and sets it again on the second click, leaving the option as it was.
		assertTrue(chooseAndAnswer("Check gender", "OK").contains("\"Mig\""));
		assertTrue(mig.getError());
		choose("Auto check gender");
		assertFalse(mig.getError());
		choose("Auto check gender");
		assertTrue(mig.getError());

		// Mormor is a mother, so the update makes her a woman.
		TestUtil.onEdt(() -> mormor.setGender(null));
		assertTrue(chooseAndAnswer("Update gender", "OK").contains("Mormor"));
		assertEquals(Person.Gender.FEMALE, mormor.getGender());
		// With Auto update on, the cleared gender is set at once and the manual Update gender item
		// is disabled; the second click turns the option off again.
		TestUtil.onEdt(() -> mormor.setGender(null));
		choose("Auto update gender");
		assertEquals(Person.Gender.FEMALE, mormor.getGender());
		assertFalse(TestUtil.menuItem(frame.getJMenuBar(), "Update gender").isEnabled());
		choose("Auto update gender");
	}

	@Test
	void dataIsValidatedAndItsMessagesShownAgainOrHidden() throws Exception {
		Person mormor = person("Mormor");
		// Mormor starts with a warning; Validate data removes it on the first click and restores
		// it on the second.
		assertTrue(mormor.getWarning());
		choose("Validate data");
		assertFalse(mormor.getWarning());
		choose("Validate data");
		assertTrue(mormor.getWarning());
		assertTrue(chooseAndAnswer("View validation error", "OK").contains("\"Mig\""));

		// Reflection reaches the controller's private displayedMessages. The list object is read
		// once and checked later, so these checks rely on the controller keeping the same list
		// instance.
		Field displayed = FamilyTreeController.class.getDeclaredField("displayedMessages");
		displayed.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<Message> messages = (List<Message>) displayed.get(controller);
		choose("Redisplay all messages");
		choose("Hide messages");
		// Hide messages leaves the messages in the list but brings every time-to-live to zero or
		// below.
		assertTrue(TestUtil.onEdt(() -> messages.stream().allMatch(m -> m.getTimeToLive() <= 0)));
		// Persons without name or gender give more than 50 messages; the rest come with the next 50.
		TestUtil.onEdt(() -> {
			for (int i = 0; i < 50; i++)
				controller.getPersonList().add(new Person());
			controller.updateData();
		});
		choose("Redisplay all messages");
		// Redisplay shows at most 50 at a time: exactly 50, all live again. Display next 50 then
		// grows the list beyond that.
		assertEquals(50, TestUtil.onEdt(() -> messages.size()));
		assertTrue(TestUtil.onEdt(() -> messages.stream().allMatch(m -> m.getTimeToLive() > 0)));
		choose("Display next 50 messages");
		assertTrue(TestUtil.onEdt(() -> messages.size() > 50));
	}

	@Test
	void splitFunctionsReportTheirChanges() throws Exception {
		// 15 changes and 15 split persons: each change splits one person, and Remove all splits
		// reports the same 15.
		assertEquals("15 changes were made", chooseAndAnswer("Split all persons with parent(s) and child / children...", "OK"));
		assertEquals(15, TestUtil.onEdt(() -> controller.getPersonList().stream().filter(Person::isSplit).count()));
		assertEquals("15 changes were made", chooseAndAnswer("Remove all splits...", "OK"));
		assertEquals("6 changes were made", chooseAndAnswer("Split on parent siblings from base person...", "OK"));
		// From a grandchild, the split reaches its parent's sibling that has children.
		Person datterdatter = person("Datterdatter");
		TestUtil.onEdt(() -> controller.setSelectedPersons(List.of(datterdatter)));
		assertEquals("1 change was made", chooseAndAnswer("Split on parent siblings from selection...", "OK"));
		assertTrue(person("Søn").isSplit());
		// Smart split's count is not fixed here. The pattern accepts any count, singular or
		// plural, or no changes.
		assertTrue(chooseAndAnswer("Smart split from base person...", "OK").matches("\\d+ changes? w(as|ere) made|No changes were made"));
		chooseAndAnswer("Remove all splits...", "OK");
		assertEquals(0, TestUtil.onEdt(() -> controller.getPersonList().stream().filter(Person::isSplit).count()));
	}

	@Test
	void googleAsksBeforeOpeningManyLinksAndTheCalendarNeedsBirthdays() throws Exception {
		// Six persons make Google ask before opening that many links; the question is answered No.
		// The test tree yields no birth days, so the calendar only reports that.
		List<Person> six = TestUtil.onEdt(() -> controller.getPersonList().subList(0, 6));
		TestUtil.onEdt(() -> controller.setSelectedPersons(six));
		assertTrue(chooseAndAnswer("Google selected person(s)...", "No").contains("6 links"));
		assertTrue(chooseAndAnswer("Birth date calendar (External link)...", "OK").startsWith("No birth days was found"));
	}
}
