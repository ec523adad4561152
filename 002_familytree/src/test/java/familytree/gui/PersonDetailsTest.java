/*
 * Tests the person details panel of a program started once with no tree loaded. Each test creates
 * its own persons through the controller and edits them through the panel's fields, combo boxes,
 * dialogs and buttons. Controls are located by their visible label or button text, and field walks
 * the component tree to find a label and take the component that follows it. Actions that open a
 * modal dialog are clicked with later, and the dialog is then awaited and filled on the event
 * thread. Changes that arrive through queued events are awaited with waitFor instead of read at
 * once.
 */
package familytree.gui;

import static familytree.gui.TestUtil.findButton;
import static familytree.gui.TestUtil.later;
import static familytree.gui.TestUtil.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import arcommon.image.SimpleImageJComponent;
import arcommon.ui.component.CreateUpdateDeleteButtonBarJComponent;
import arcommon.ui.component.MyJList;
import familytree.data.Link;
import familytree.data.Marriage;
import familytree.data.Person;
import familytree.data.Person.Gender;
import familytree.gui.detail.DetachPersonDetailsDialog;
import familytree.gui.detail.FamilyTreeDateJComponent;
import familytree.gui.detail.FamilyTreePersonComponent;
import familytree.gui.detail.LinkListModifyPanel;

/** The person details: fields, dates, messages, marriages, links, and the detached window. */
class PersonDetailsTest {

	/**
	 * Shared by every test; persons created in one test stay in the list for the next.
	 */
	private static FamilyTreeController controller;
	private static FamilyTreePersonComponent details;

	@BeforeAll
	static void start() throws Exception {
		controller = TestUtil.startProgram();
		// The controller's details panel is read on the event thread. The detach test expects this
		// same component to move between windows.
		details = onEdt(() -> controller.familyTreePersonComponent);
	}

	private static Person create() throws Exception {
		// Returns whatever the controller has selected right after create; the tests treat that as
		// the new person.
		onEdt(controller::create);
		return onEdt(() -> controller.selectedPerson);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls on the event thread every 100 ms for about ten seconds, then asserts once more, so
		// a timeout fails the test instead of passing silently.
		for (int i = 0; i < 100 && !onEdt(condition); i++)
			Thread.sleep(100);
		assertTrue(onEdt(condition));
	}

	/** The field in the row with this label (call on the event thread). */
	private static Component field(Container form, String label) {
		// Depth-first search. Within one container, a label's field is the child right after it in
		// z-order, which in AWT is the child index order. Returns null when no label matches
		// anywhere.
		for (Component c : form.getComponents()) {
			if (c instanceof JLabel && label.equals(((JLabel) c).getText()))
				return form.getComponent(form.getComponentZOrder(c) + 1);
			Component found = c instanceof Container ? field((Container) c, label) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Types the text into the field with this label and presses Enter. */
	private static void enter(String label, String text) throws Exception {
		onEdt(() -> {
			Component field = field(details, label);
			// A date field is a composite component, so the text goes into its inner text field;
			// any other labelled field must be a JTextField, or the cast fails.
			JTextField textField = field instanceof FamilyTreeDateJComponent ? ((FamilyTreeDateJComponent) field).getDateMyJTextField() : (JTextField) field;
			textField.setText(text);
			// postActionEvent fires the field's action listeners, as pressing Enter would, which
			// is what makes the panel take the value.
			textField.postActionEvent();
		});
	}

	/** Picks the item with the mouse in the combo box's list, as the user does. */
	private static void choose(JComboBox<?> box, String item) throws Exception {
		// The popup is opened first so its list can report cell bounds to aim at.
		onEdt(box::showPopup);
		// Under the standard Swing combo UIs, the first accessible child is the ComboPopup, which
		// holds the list.
		JList<?> list = onEdt(() -> ((ComboPopup) box.getUI().getAccessibleChild(box, 0)).getList());
		Rectangle cell = onEdt(() -> {
			// Items are matched by their string form. The result stays null when nothing matches,
			// and the event loop below then throws.
			for (int i = 0; i < box.getItemCount(); i++)
				if (item.equals(String.valueOf(box.getItemAt(i))))
					return list.getCellBounds(i, i);
			return null;
		});
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		// Move, press and release are posted rather than dispatched, so the list handles them in
		// order like real input; callers therefore wait for the result with waitFor.
		for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
			queue.postEvent(new MouseEvent(list, id, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
	}

	private static String names(Person person) throws Exception {
		// Link names joined with commas, giving a comparable order such as A,B.
		return onEdt(() -> person.getLinks().stream().map(Link::getName).collect(Collectors.joining(",")));
	}

	@Test
	void fieldsEditTheSelectedPerson() throws Exception {
		// The first person created becomes the mother candidate, named Anna and made female.
		Person mother = create();
		enter("First name", "Anna");
		onEdt(() -> controller.setGender(Gender.FEMALE));
		Person me = create();
		// LinkedHashMap keeps insertion order. Each field gets its own label plus "!", so a value
		// that lands in the wrong property is caught.
		Map<String, Function<Person, String>> fields = new LinkedHashMap<>();
		fields.put("Degree", Person::getDegree);
		fields.put("Title", Person::getTitle);
		fields.put("Nickname", Person::getNickname);
		fields.put("First name", Person::getFirstName);
		fields.put("Middle name", Person::getMiddleName);
		fields.put("Last name", Person::getLastName);
		fields.put("Birth name", Person::getBirthName);
		fields.put("Birth place", Person::getBirthPlace);
		fields.put("Place of death", Person::getPlaceOfDeath);
		fields.put("Place of burial", Person::getPlaceOfBurial);
		for (Map.Entry<String, Function<Person, String>> entry : fields.entrySet()) {
			enter(entry.getKey(), entry.getKey() + "!");
			assertEquals(entry.getKey() + "!", onEdt(() -> entry.getValue().apply(me)));
		}
		// Dates go in as full, year-only and approximate "~" text and are read back unchanged.
		enter("Birth date", "1950-01-02");
		enter("Date of death", "2001");
		enter("Date of burial", "~2001");
		assertEquals("1950-01-02 2001 ~2001", onEdt(() -> me.getBirthDateString() + " " + me.getDateOfDeathString() + " " + me.getDateOfBurialString()));

		choose(onEdt(() -> (JComboBox<?>) field(details, "Gender")), "Male");
		waitFor(() -> me.getGender() == Gender.MALE);
		JComboBox<?> motherBox = onEdt(() -> (JComboBox<?>) field(details, "Mother"));
		choose(motherBox, "Anna");
		waitFor(() -> me.getMother() == mother);
		// Exactly one "<None>" entry remains after a mother is chosen.
		assertEquals(1, onEdt(() -> IntStream.range(0, motherBox.getItemCount()).filter(i -> "<None>".equals(String.valueOf(motherBox.getItemAt(i)))).count()));

		// The comment is checked only after another person is selected, which is when the test
		// expects the panel to have stored it.
		onEdt(() -> ((JTextComponent) field(details, "Comment")).setText("Seen in 1970"));
		onEdt(() -> controller.setSelectedPerson(mother));
		assertEquals("Seen in 1970", me.getComment());
		// Her own son is no candidate for her father.
		JComboBox<?> fatherBox = onEdt(() -> (JComboBox<?>) field(details, "Father"));
		// Me's first name is "First name!" from the loop above. As Anna's son, he must not appear
		// among her father candidates.
		assertTrue(onEdt(() -> IntStream.range(0, fatherBox.getItemCount()).noneMatch(i -> String.valueOf(fatherBox.getItemAt(i)).contains("First name!"))));
	}

	@Test
	void datePickerAndTimeDifferenceCalculator() throws Exception {
		Person me = create();
		FamilyTreeDateJComponent birth = onEdt(() -> (FamilyTreeDateJComponent) field(details, "Birth date"));
		// "v" is the date component's drop-down button; it opens a modal picker, hence later.
		later(() -> findButton(birth, "v").doClick());
		Window picker = TestUtil.waitForDialogWithButton("Only year");
		// Year 1950 with Only year and Approximately gives "~1950".
		onEdt(() -> {
			TestUtil.find(picker, JSpinner.class).setValue(1950);
			findButton(picker, "Only year").doClick();
			findButton(picker, "Approximately").doClick();
			findButton(picker, "OK").doClick();
		});
		waitFor(() -> "~1950".equals(birth.getDate()));
		// Pressing Only year again in a reopened picker turns full dates back on. Picking day 14
		// then gives ~1950-01-14, keeping the approximate mark and the month shown.
		later(() -> findButton(birth, "v").doClick());
		Window fullDate = TestUtil.waitForDialogWithButton("Only year");
		onEdt(() -> {
			findButton(fullDate, "Only year").doClick();
			findButton(fullDate, "14").doClick();
			findButton(fullDate, "OK").doClick();
		});
		waitFor(() -> "~1950-01-14".equals(me.getBirthDateString()));

		SimpleImageJComponent calculatorIcon = onEdt(() -> TestUtil.find(birth, SimpleImageJComponent.class));
		// The calculator opens from a click on the image inside the date component. The click is
		// sent with later because the calculator window is modal.
		later(() -> calculatorIcon.dispatchEvent(new MouseEvent(calculatorIcon, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		Window calculator = TestUtil.waitForDialogWithButton("Close");
		Container from = onEdt(() -> (Container) field(calculator, "From"));
		Container to = onEdt(() -> (Container) field(calculator, "To"));
		Container difference = onEdt(() -> (Container) field(calculator, "Difference"));
		onEdt(() -> {
			TestUtil.find(from, FamilyTreeDateJComponent.class).setDate("2000-01-01");
			TestUtil.find(to, FamilyTreeDateJComponent.class).setDate("2010-03-04");
		});
		// Calculate opens a message box, answered with OK. The difference field then shows 10 for
		// 2000-01-01 to 2010-03-04.
		later(() -> findButton(difference, "Calculate...").doClick());
		TestUtil.pressInMessage("OK");
		assertEquals("10", onEdt(() -> TestUtil.find(difference, JTextField.class).getText()));
		// Save on the To date writes that date back as the person's birth date.
		onEdt(() -> findButton(to, "Save").doClick());
		waitFor(() -> "2010-03-04".equals(me.getBirthDateString()));
	}

	@Test
	void messagesSuppressAndUnsuppress() throws Exception {
		Person me = create();
		MyJList messages = onEdt(() -> TestUtil.find(details, MyJList.class));
		// Waits until the list shows messages for the new, otherwise empty person.
		waitFor(() -> messages.getItemCount() > 0);
		int count = onEdt(messages::getItemCount);
		String message = onEdt(() -> {
			// The first message is selected before Suppress, and its text is read from the
			// selection in the same event-thread call.
			details.setSuppressedErrorOrWarningIndex(0);
			findButton(details, "Suppress").doClick();
			return messages.getSelectedValue();
		});
		assertTrue(me.isSuppressed(message));
		waitFor(() -> messages.getItemCount() == count - 1);

		// Show suppressed brings the count back to its full value. Pressed again after Unsuppress,
		// it turns the view off again.
		onEdt(() -> findButton(details, "Show suppressed").doClick());
		assertEquals(count, onEdt(messages::getItemCount));
		onEdt(() -> {
			details.setSuppressedErrorOrWarningIndex(0);
			findButton(details, "Unsuppress").doClick();
			findButton(details, "Show suppressed").doClick();
		});
		assertFalse(me.isSuppressed(message));
	}

	@Test
	void marriagesCreateUpdateAndDelete() throws Exception {
		// The groom is created and named first, so he appears in the Groom box of the bride's
		// dialog; the last create leaves the bride selected.
		create();
		enter("First name", "Groom");
		onEdt(() -> controller.setGender(Gender.MALE));
		Person bride = create();
		onEdt(() -> controller.setGender(Gender.FEMALE));
		CreateUpdateDeleteButtonBarJComponent bar = onEdt(() -> TestUtil.find(details, CreateUpdateDeleteButtonBarJComponent.class));

		later(() -> findButton(bar, "Create...").doClick());
		Window dialog = TestUtil.waitForDialogWithButton("Cancel");
		onEdt(() -> {
			JComboBox<?> groomBox = (JComboBox<?>) field(dialog, "Groom");
			// Picks the item by its text; with no match, the box keeps its default choice.
			for (int i = 0; i < groomBox.getItemCount(); i++)
				if ("Groom".equals(String.valueOf(groomBox.getItemAt(i))))
					groomBox.setSelectedIndex(i);
			((JTextField) field(dialog, "Place of marriage")).setText("Church");
			findButton(dialog, "OK").doClick();
		});
		// The marriage list can be null before the first marriage exists, hence the null check
		// here and after Delete.
		waitFor(() -> bride.getMarriages() != null && bride.getMarriages().size() == 1);
		Marriage marriage = onEdt(() -> bride.getMarriages().get(0));
		assertEquals("Groom Church", onEdt(() -> marriage.getGroom().getFirstName() + " " + marriage.getPlaceOfMarriage()));

		later(() -> findButton(bar, "Update...").doClick());
		Window update = TestUtil.waitForDialogWithButton("Cancel");
		onEdt(() -> {
			((JTextField) field(update, "Place of marriage")).setText("Cathedral");
			findButton(update, "OK").doClick();
		});
		waitFor(() -> "Cathedral".equals(marriage.getPlaceOfMarriage()));

		// Clicked with onEdt, so no modal dialog is expected for Delete.
		onEdt(() -> findButton(bar, "Delete").doClick());
		assertTrue(onEdt(() -> bride.getMarriages() == null || bride.getMarriages().isEmpty()));
	}

	/** Create (with its URL check), Up, Copy, Paste, Cut, Update, Down and Delete. */
	@Test
	void linksOfAPerson() throws Exception {
		Person me = create();
		LinkListModifyPanel links = onEdt(() -> TestUtil.find(details, LinkListModifyPanel.class));
		for (String name : new String[] {"A", "B"}) {
			later(() -> findButton(links, "Create...").doClick());
			Window dialog = TestUtil.waitForDialogWithButton("Cancel");
			onEdt(() -> {
				((JTextField) field(dialog, "Name")).setText(name);
				((JTextField) field(dialog, "URL")).setText("ftp://example.org/" + name);
			});
			// An ftp URL brings up a message box. After OK, the same dialog is still filled in,
			// and an https URL is then accepted.
			later(() -> findButton(dialog, "OK").doClick());
			TestUtil.pressInMessage("OK");
			onEdt(() -> {
				((JTextField) field(dialog, "URL")).setText("https://example.org/" + name);
				findButton(dialog, "OK").doClick();
			});
		}
		assertEquals("A,B", names(me));
		// Up moves the selected link, B as the last one created, above A.
		onEdt(() -> findButton(links, "Up").doClick());
		assertEquals("B,A", names(me));
		onEdt(() -> findButton(links, "Copy").doClick());
		// Copy puts the selected link's URL on the system clipboard as text; Paste then adds a
		// third link named B at the end.
		assertEquals("https://example.org/B", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		onEdt(() -> findButton(links, "Paste").doClick());
		assertEquals("B,A,B", names(me));
		onEdt(() -> {
			// Cut removes the link at index 0, the first B, leaving A,B.
			links.setSelectLinkIndex(0);
			findButton(links, "Cut").doClick();
		});
		assertEquals("A,B", names(me));

		onEdt(() -> links.setSelectLinkIndex(0));
		later(() -> findButton(links, "Update...").doClick());
		Window update = TestUtil.waitForDialogWithButton("Cancel");
		onEdt(() -> {
			((JTextField) field(update, "Name")).setText("C");
			findButton(update, "OK").doClick();
		});
		assertEquals("C,B", names(me));
		// Down moves the selected C below B, and Delete then removes C.
		onEdt(() -> findButton(links, "Down").doClick());
		assertEquals("B,C", names(me));
		onEdt(() -> findButton(links, "Delete").doClick());
		assertEquals("B", names(me));
	}

	@Test
	void detachAndAttachTheDetails() throws Exception {
		// true moves the details component into a DetachPersonDetailsDialog. false puts it back
		// into the main window and hides that dialog.
		onEdt(() -> controller.detachPersonDetails(true));
		Window window = onEdt(() -> SwingUtilities.getWindowAncestor(details));
		assertTrue(window instanceof DetachPersonDetailsDialog && onEdt(window::isShowing));
		onEdt(() -> controller.detachPersonDetails(false));
		assertSame(TestUtil.waitForMainWindow(), onEdt(() -> SwingUtilities.getWindowAncestor(details)));
		assertFalse(onEdt(window::isShowing));
	}
}
