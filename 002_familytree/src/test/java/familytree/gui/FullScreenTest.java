/*
 * Checks that switching the main window into full-screen mode and back keeps the loaded tree and
 * the selected person. The toggle helper clicks the "Full screen" menu item on the event thread.
 * It then polls every AWT frame for another showing FamilyTreeGuiMain, since the test expects the
 * switch to replace the frame and its controller. The test loads the test tree, selects the
 * father, toggles twice, and after each step compares the mode, the check mark, the person list
 * and the selection.
 */
package familytree.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arcommon.ui.other.GUIUtil;
import familytree.data.PersonList;

class FullScreenTest {

	/**
	 * Fresh temporary directory for each test, handed to TestUtil.loadTestTree.
	 */
	@TempDir
	Path dir;

	/** View > Full screen (F11) in the frame, then waits for the frame that replaces it. */
	private static FamilyTreeGuiMain toggle(FamilyTreeGuiMain frame) throws Exception {
		TestUtil.onEdt(() -> TestUtil.menuItem(frame.getJMenuBar(), "Full screen").doClick());
		// Polls up to 100 times at 100 ms, about ten seconds. The passed-in frame is excluded, so
		// only a replacement window is returned.
		for (int i = 0; i < 100; i++) {
			for (Frame other : Frame.getFrames())
				if (other != frame && other instanceof FamilyTreeGuiMain && other.isShowing())
					return (FamilyTreeGuiMain) other;
			Thread.sleep(100);
		}
		throw new AssertionError("No new main window showed");
	}

	@Test
	void fullScreenOnAndOffKeepsTheTreeAndTheSelection() throws Exception {
		FamilyTreeController controller = TestUtil.startProgram();
		TestUtil.loadTestTree(controller, dir);
		// Selecting the father gives a known selection other than the start one, so the later
		// checks for Far show that the selection was carried over and not reset.
		TestUtil.onEdt(() -> TestUtil.menuItem(TestUtil.waitForMainWindow().getJMenuBar(), "Select father").doClick());
		PersonList tree = controller.getPersonList();

		FamilyTreeGuiMain full = toggle(TestUtil.waitForMainWindow());
		FamilyTreeController fullController = TestUtil.controllerOf(full);
		// A different controller shows the window was rebuilt, so the checks below test what is
		// carried across, not the same objects.
		assertNotSame(controller, fullController);
		assertTrue(GUIUtil.inFullScreenMode());
		assertTrue(TestUtil.menuItem(full.getJMenuBar(), "Full screen").isSelected());
		// assertSame: the very same PersonList instance is handed to the new controller, not a
		// reloaded copy.
		assertSame(tree, TestUtil.onEdt(() -> fullController.getPersonList()));
		assertEquals(List.of("Far"), TestUtil.selectedNames(fullController));

		// Toggling from the full-screen frame turns the mode off, and the same checks then run on
		// the third window.
		FamilyTreeGuiMain back = toggle(full);
		FamilyTreeController backController = TestUtil.controllerOf(back);
		assertFalse(GUIUtil.inFullScreenMode());
		assertFalse(TestUtil.menuItem(back.getJMenuBar(), "Full screen").isSelected());
		assertSame(tree, TestUtil.onEdt(() -> backController.getPersonList()));
		assertEquals(List.of("Far"), TestUtil.selectedNames(backController));
	}
}
