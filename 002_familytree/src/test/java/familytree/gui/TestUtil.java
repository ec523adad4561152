package familytree.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import familytree.data.PersonPresentationList;

/**
 * Helpers for the tests that start the program. Each test class runs in a JVM of its own (see the pom), with
 * user.home in target/test-home.
 */
public class TestUtil {

	/** Starts the program as its users do, on new settings, and returns its controller once the main window shows. */
	public static FamilyTreeController startProgram() throws Exception {
		Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".Family Tree settings.xml"));
		FamilyTreeGuiMain.main(new String[0]);
		return controllerOf(waitForMainWindow());
	}

	/** Waits until the program's main window is showing and returns it. */
	public static FamilyTreeGuiMain waitForMainWindow() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Frame frame : Frame.getFrames())
				if (frame instanceof FamilyTreeGuiMain && frame.isShowing())
					return (FamilyTreeGuiMain) frame;
			Thread.sleep(100);
		}
		throw new AssertionError("The main window did not show");
	}

	public static FamilyTreeController controllerOf(FamilyTreeGuiMain frame) throws Exception {
		Field field = FamilyTreeGuiMain.class.getDeclaredField("familyTreeController");
		field.setAccessible(true);
		return (FamilyTreeController) field.get(frame);
	}

	/** Runs the code on the event thread and waits for its result. */
	public static <T> T onEdt(Callable<T> code) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(code.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Runs the code on the event thread and waits, for code that returns nothing. */
	public static void onEdt(ThrowingRunnable code) throws Exception {
		onEdt(() -> {
			code.run();
			return null;
		});
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	/** Starts the code on the event thread without waiting, for code that opens a modal dialog. */
	public static void later(ThrowingRunnable code) {
		SwingUtilities.invokeLater(() -> {
			try {
				code.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Waits for a showing window other than the main window that holds a button with this text. */
	public static Window waitForDialogWithButton(String buttonText) throws Exception {
		for (int i = 0; i < 200; i++) {
			Window window = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && !(w instanceof FamilyTreeGuiMain) && findButton(w, buttonText) != null)
						return w;
				return null;
			});
			if (window != null)
				return window;
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog with the button \"" + buttonText + "\" showed");
	}

	/** Waits for a dialog with this button and presses the button, as the user would answer it. */
	public static void pressInDialog(String buttonText) throws Exception {
		Window window = waitForDialogWithButton(buttonText);
		later(() -> findButton(window, buttonText).doClick());
	}

	/** Waits for a file chooser, types the file name into it and approves it. */
	public static void chooseFile(String fileName) throws Exception {
		for (int i = 0; i < 200; i++) {
			JFileChooser chooser = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing()) {
						JFileChooser found = find(w, JFileChooser.class);
						if (found != null)
							return found;
					}
				return null;
			});
			if (chooser != null) {
				later(() -> {
					chooser.setSelectedFile(new java.io.File(fileName));
					chooser.approveSelection();
				});
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No file chooser showed");
	}

	public static AbstractButton findButton(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton found = findButton((Container) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Waits for a message box (JOptionPane) and presses its button, when other open dialogs have a button of that text too. */
	public static void pressInMessage(String buttonText) throws Exception {
		for (int i = 0; i < 200; i++) {
			AbstractButton button = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
					if (pane != null)
						return findButton(pane, buttonText);
				}
				return null;
			});
			if (button != null) {
				later(button::doClick);
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No message box with the button \"" + buttonText + "\" showed");
	}

	/**
	 * Loads a copy (in dir) of the relation file's family, which is a family tree itself: Mig, the base person, with
	 * parents, grandparents, siblings, two spouses, children and grandchildren. Returns once the tree is laid out.
	 */
	public static void loadTestTree(FamilyTreeController controller, Path dir) throws Exception {
		Path file = dir.resolve("tree.xml");
		Files.copy(Path.of("Data/Relation/Family relations in danish.xml"), file);
		onEdt(() -> controller.load(file.toString()));
		Field field = FamilyTreeController.class.getDeclaredField("familyTreeJPanel");
		field.setAccessible(true);
		FamilyTreeJPanel panel = (FamilyTreeJPanel) field.get(controller);
		for (int i = 0; i < 200; i++) {
			if (onEdt(() -> {
				PersonPresentationList laidOut = panel.getPersonPresentationList();
				return laidOut != null && laidOut.size() > 1 && laidOut.get(0).getPerson().getPersonList() == controller.getPersonList();
			}))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("The tree was not laid out");
	}

	/** The first names of the persons selected in the program, in selection order. */
	@SuppressWarnings("unchecked")
	public static java.util.List<String> selectedNames(FamilyTreeController controller) throws Exception {
		Field field = FamilyTreeController.class.getDeclaredField("selectedPersons");
		field.setAccessible(true);
		return onEdt(() -> {
			java.util.List<familytree.data.Person> selected = (java.util.List<familytree.data.Person>) field.get(controller);
			return selected == null ? java.util.List.of() : selected.stream().map(familytree.data.Person::getFirstName).toList();
		});
	}

	/** The menu item (not a submenu) with this text in the menus and submenus of the menu bar. */
	public static javax.swing.JMenuItem menuItem(javax.swing.JMenuBar menuBar, String text) {
		java.util.ArrayDeque<javax.swing.MenuElement> todo = new java.util.ArrayDeque<>(java.util.List.of(menuBar.getSubElements()));
		while (!todo.isEmpty()) {
			javax.swing.MenuElement element = todo.pop();
			if (element instanceof javax.swing.JMenuItem item && !(item instanceof javax.swing.JMenu) && text.equals(item.getText()))
				return item;
			todo.addAll(java.util.List.of(element.getSubElements()));
		}
		throw new AssertionError("No menu item \"" + text + "\"");
	}
}
