/*
 * Drives selection navigation through menu items, toolbar buttons, keys posted to the event queue,
 * a mouse drag in the tree view, and a click on a message. The steps form one fixed chain starting
 * at the base person, Mig, so each expected name depends on the step before. Reordering them
 * changes every later expectation. One program and one tree are set up once in start and shared by
 * both tests.
 */
package familytree.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import familytree.data.Message;
import familytree.data.Person;

class NavigationTest {

	@TempDir
	static Path dir;

	static FamilyTreeController controller;
	static FamilyTreeGuiMain frame;
	/**
	 * The cast gives access to the program's own menu bar getters for each navigation item.
	 */
	static FamilyTreeMenuBar menu;

	@BeforeAll
	static void start() throws Exception {
		controller = TestUtil.startProgram();
		frame = TestUtil.waitForMainWindow();
		menu = (FamilyTreeMenuBar) frame.getJMenuBar();
		TestUtil.loadTestTree(controller, dir);
	}

	/**
	 * Clicks on the event thread and returns the first selected person's first name; get(0) throws
	 * if nothing is selected.
	 */
	private static String press(AbstractButton button) throws Exception {
		TestUtil.onEdt(() -> button.doClick());
		return TestUtil.selectedNames(controller).get(0);
	}

	@Test
	void navigatesByRelationByHistoryAndByKeys() throws Exception {
		// Starting from the base person gives the chain of relations below a known origin.
		TestUtil.onEdt(() -> controller.selectBasePerson());
		assertEquals("Mor", press(menu.getSelectMotherJMenuItem()));
		assertEquals("Morfar", press(frame.getSelectFatherJButton()));
		// Last and next selection walk the selection history: back to Mor, then forward again to
		// Morfar.
		assertEquals("Mor", press(menu.getSelectLastSelectionJMenuItem()));
		assertEquals("Morfar", press(frame.getSelectNextSelectionJButton()));
		assertEquals("Mig", press(menu.getSelectBasePersonJMenuItem()));
		assertEquals("Mand", press(menu.getSelectRightSpecialJMenuItem()));
		assertEquals("Mig", press(frame.getSelectLeftSpecialJButton()));
		assertEquals("Søster", press(menu.getSelectNextSiblingJMenuItem()));
		assertEquals("Mor", press(menu.getSelectUpJMenuItem()));
		assertEquals("Mig", press(menu.getSelectBasePersonJMenuItem()));
		assertEquals("Søn", press(menu.getSelectLastChildJMenuItem()));
		assertEquals("Mig", press(frame.getSelectUpSpecialJButton()));
		assertEquals("Datter", press(menu.getSelectDownJMenuItem()));
		assertEquals("Mig", press(frame.getSelectBasePersonJButton()));

		// Keys reach the tree through the event queue, as the user's do; one press is one step.
		Component tree = TestUtil.find(frame, FamilyTreeJComponent.class);
		TestUtil.onEdt(() -> tree.requestFocusInWindow());
		// Waits up to about five seconds for the tree to own the focus. Key events from the queue
		// go through the focus manager, which delivers them to the focus owner.
		for (int i = 0; i < 50 && TestUtil.onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()) != tree; i++)
			Thread.sleep(100);
		// Ctrl+Alt+Right moves to the next sibling, Søster; plain Left then returns to Mig.
		typeKey(tree, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK, KeyEvent.VK_RIGHT);
		assertEquals(List.of("Søster"), TestUtil.selectedNames(controller));
		typeKey(tree, 0, KeyEvent.VK_LEFT);
		assertEquals(List.of("Mig"), TestUtil.selectedNames(controller));
		// Alt+H then Ctrl+Alt+Shift+Up; the assertion only checks the result of the pair, Far.
		typeKey(tree, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_H);
		typeKey(tree, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_UP);
		assertEquals(List.of("Far"), TestUtil.selectedNames(controller));
	}

	private static void typeKey(Component target, int modifiers, int keyCode) throws Exception {
		// Press and release share the same modifiers. The release is stamped 20 ms later, so the
		// two events keep their order in time.
		long when = System.currentTimeMillis();
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, when, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, when + 20, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
		// The sleep lets the posted events be dispatched. The empty onEdt call then waits until
		// the event thread has handled everything queued before it.
		Thread.sleep(300);
		TestUtil.onEdt(() -> null);
	}

	@Test
	void selectsWithTheMouseInTheTreeAndThroughMessages() throws Exception {
		FamilyTreeJComponent tree = TestUtil.find(frame, FamilyTreeJComponent.class);
		// A Shift drag across the whole view selects every person in it.
		int width = tree.getWidth();
		int height = tree.getHeight();
		TestUtil.onEdt(() -> {
			// dispatchEvent runs the tree's mouse handling synchronously, in press, drag, release
			// order, within this single event-thread call.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.SHIFT_DOWN_MASK, width - 2, height - 2, 1, false, MouseEvent.BUTTON1));
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, InputEvent.SHIFT_DOWN_MASK, width - 2, height - 2, 1, false, MouseEvent.BUTTON1));
		});
		// containsAll rather than equals, so other persons in view may be selected too; on failure
		// the message shows the actual selection.
		assertTrue(TestUtil.selectedNames(controller).containsAll(List.of("Mig", "Søster", "Bror", "Svigermor")), TestUtil.selectedNames(controller).toString());

		// A click on a message that names a person selects that person.
		Person mand = TestUtil.onEdt(() -> controller.getPersonList().stream().filter(p -> p.getFirstName().equals("Mand")).findFirst().get());
		// The message carries a Person reference. Its bounds are known only once the view has laid
		// it out, so the loop waits up to about five seconds for a nonzero width.
		Message message = new Message("A message about Mand", mand, Message.MessageType.INFO);
		TestUtil.onEdt(() -> controller.addMessage(message));
		for (int i = 0; i < 50 && message.getWidth() == 0; i++)
			Thread.sleep(100);
		TestUtil.onEdt(() -> {
			// Two pixels in from the message's left edge and at half its height, so the click
			// lands inside its bounds.
			int x = message.getX() + 2;
			int y = message.getY() + message.getHeight() / 2;
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(List.of("Mand"), TestUtil.selectedNames(controller));
	}
}
