/*
 * Drives the person list panel of the running program with real Swing events. The setup starts the
 * program on new settings, loads the test tree, shows the panel once and keeps the panel, its
 * search field and its list in static fields that every test shares. search() types a pattern and
 * returns the rows the panel keeps, and clickRow() posts mouse clicks to the list. The tests
 * compare those rows, the controller's selection or its person order with fixed names, and they
 * clear the search so that later row numbers count the whole list.
 */
package familytree.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arcommon.ui.component.MyJTextField;
import familytree.data.Person;

class PersonListTest {

	@TempDir
	static Path dir;

	static FamilyTreeController controller;
	static FamilyTreeGuiMain frame;
	static FamilyTreePersonListJPanel panel;
	static MyJTextField search;
	static JList<?> list;

	@BeforeAll
	static void start() throws Exception {
		controller = TestUtil.startProgram();
		frame = TestUtil.waitForMainWindow();
		TestUtil.loadTestTree(controller, dir);
		// The menu item toggles the panel; after this click it shows, and the Ctrl+F test clicks
		// it again to hide it.
		TestUtil.onEdt(() -> menuItem().doClick());
		// find() returns the first match of a depth-first walk, so these are the first text field
		// and the first list inside the panel.
		panel = TestUtil.find(frame, FamilyTreePersonListJPanel.class);
		search = TestUtil.find(panel, MyJTextField.class);
		list = TestUtil.find(panel, JList.class);
	}

	/** View > Show person list. */
	private static javax.swing.JMenuItem menuItem() {
		return ((FamilyTreeMenuBar) frame.getJMenuBar()).getShowPersonListJCheckBoxMenuItem();
	}

	/** Types the text into the search field as the user does and returns the first names listed. */
	@SuppressWarnings("unchecked")
	private static List<String> search(String text) throws Exception {
		// The rows come from the panel's private personListViewed field by reflection, so the
		// result is the filtered list itself.
		Field viewed = FamilyTreePersonListJPanel.class.getDeclaredField("personListViewed");
		viewed.setAccessible(true);
		return TestUtil.onEdt(() -> {
			search.setText(text);
			// The key release is dispatched synchronously on the event thread, so the field's key
			// handling has run before the next line reads the rows.
			search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
			return ((List<Person>) viewed.get(panel)).stream().map(Person::getFirstName).toList();
		});
	}

	/** Clicks the list row through the event queue, as the user's clicks come. */
	private static void clickRow(int row, int modifiers) throws Exception {
		Rectangle cell = TestUtil.onEdt(() -> list.getCellBounds(row, row));
		// Hits 5 pixels in and halfway down the row: a row at y 60 with height 20 is hit at y 70.
		int x = cell.x + 5;
		int y = cell.y + cell.height / 2;
		// Only the press carries the button-down mask; Ctrl in modifiers makes the list add the
		// row to the selection.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, modifiers | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, 0, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
		// This empty task queues behind the posted events, so it returns only once they are
		// handled.
		TestUtil.onEdt(() -> null);
	}

	private static List<String> firstNames(int count) throws Exception {
		return TestUtil.onEdt(() -> controller.getPersonList().subList(0, count).stream().map(Person::getFirstName).toList());
	}

	@Test
	void ctrlFSearchesAndTheSelectionReachesTheTree() throws Exception {
		TestUtil.onEdt(() -> menuItem().doClick());
		assertTrue(TestUtil.onEdt(() -> !panel.isShowing()));
		TestUtil.onEdt(() -> frame.requestFocus());
		// Waits up to 5 seconds, since key events are delivered to the focus owner.
		for (int i = 0; i < 50 && TestUtil.onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()) == null; i++)
			Thread.sleep(100);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F, KeyEvent.CHAR_UNDEFINED));
		for (int i = 0; i < 50 && TestUtil.onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()) != search; i++)
			Thread.sleep(100);
		assertTrue(TestUtil.onEdt(() -> panel.isShowing() && search.isFocusOwner()));

		// The only hit is selected at once.
		assertEquals(List.of("Mor"), search("m?r"));
		// The match covers the whole name, so "m?r" keeps Mor and not Mormor.
		assertEquals(List.of("Mor"), TestUtil.selectedNames(controller));
		// A row the user clicks is selected in the tree.
		assertEquals(List.of("Farmor", "Farfar", "Far"), search("*far*").subList(1, 4));
		// Rows 1 to 3 hold Farmor, Farfar and Far, so row 3 is Far.
		clickRow(3, 0);
		assertEquals(List.of("Far"), TestUtil.selectedNames(controller));
		search("");
	}

	@Test
	void searchRulesOfTheWildcardMatcher() throws Exception {
		assertEquals(List.of("Mormor", "Morfar", "Farmor", "Mor", "Oldemor", "Oldemor", "Oldemor", "Oldemor", "Morbror", "Svigermor", "Svigermor"), search("MOR"));
		assertEquals(List.of("Søn", "Dattersøn", "Sønnesøn", "Svigersøn"), search("*søn"));
		assertEquals(List.of("Mor", "Far"), search("mor;far"));
		// A leading ~ makes the rest a regular expression, matched without regard to case.
		assertEquals(List.of("Søster", "Sønnedatter", "Svigermor", "Svigerfar", "Svoger", "Svigermor", "Svigerfar", "Svoger", "Svigerdatter"), search("~s.*r"));
		// A leading ! keeps the names that the rest does not match, here those without an r.
		assertEquals(List.of("Mig", "Mand", "Søn", "Sønnesøn", "Ikke i familie", "Kusine", "Kusine", "Kusine", "Kusine", "Niece", "Nevø", "Niece", "Nevø"), search("!*r*"));
		assertEquals(43, search("!mor").size());
		// An invalid pattern keeps the rows and turns the field red with the error as its tooltip.
		assertEquals(List.of("Mor", "Far"), search("mor;far"));
		// The unclosed group makes "~(mor" invalid, so the rows of "mor;far" stay.
		assertEquals(List.of("Mor", "Far"), search("~(mor"));
		assertEquals(Color.RED, search.getBackground());
		assertNotNull(search.getToolTipText());
		search("");
		assertNull(search.getToolTipText());

		// Checked, this box makes "!" patterns pick persons by their warning and error flags, as
		// the lines below expect.
		JCheckBox fullText = TestUtil.find(panel, JCheckBox.class);
		TestUtil.onEdt(() -> fullText.doClick());
		assertEquals(List.of("Bror"), search("#9"));
		List<String> warned = TestUtil.onEdt(() -> controller.getPersonList().stream().filter(Person::getWarning).map(Person::getFirstName).toList());
		List<String> failed = TestUtil.onEdt(() -> controller.getPersonList().stream().filter(Person::getError).map(Person::getFirstName).toList());
		assertEquals(warned, search("!"));
		assertEquals(failed, search("!!!"));
		// failed must not be empty, or these containsAll checks would prove nothing.
		assertTrue(!failed.isEmpty() && search("!*").containsAll(failed) && search("!*").containsAll(warned));
		TestUtil.onEdt(() -> fullText.doClick());
		search("");
	}

	@Test
	void buttonsReorderTheUsersSelection() throws Exception {
		search("");
		clickRow(0, 0);
		// The controller keeps selection order: Mormor from row 0, then Mor from row 4.
		clickRow(4, InputEvent.CTRL_DOWN_MASK);
		assertEquals(List.of("Mormor", "Mor"), TestUtil.selectedNames(controller));
		// Join up moves Mor up behind Mormor, which pushes Morfar down to third.
		TestUtil.onEdt(() -> TestUtil.findButton(panel, "Join up").doClick());
		assertEquals(List.of("Mormor", "Mor", "Morfar"), firstNames(3));
		TestUtil.onEdt(() -> TestUtil.findButton(panel, "Down").doClick());
		assertEquals(List.of("Morfar", "Mormor", "Mor"), firstNames(3));
		TestUtil.onEdt(() -> TestUtil.findButton(panel, "Top").doClick());
		assertEquals(List.of("Mormor", "Mor", "Morfar"), firstNames(3));
		// The block moves five places, past Morfar, Farmor, Farfar, Far and Mig.
		TestUtil.onEdt(() -> TestUtil.findButton(panel, "5 Down").doClick());
		assertEquals(List.of("Morfar", "Farmor", "Farfar", "Far", "Mig", "Mormor", "Mor"), firstNames(7));
	}
}
