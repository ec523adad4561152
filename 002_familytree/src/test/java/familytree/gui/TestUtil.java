package familytree.gui;

import java.awt.Frame;

/** Helpers for the tests that start the program. */
class TestUtil {

	/** Waits until the program's main window is showing and returns it. */
	static FamilyTreeGuiMain waitForMainWindow() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Frame frame : Frame.getFrames())
				if (frame instanceof FamilyTreeGuiMain && frame.isShowing())
					return (FamilyTreeGuiMain) frame;
			Thread.sleep(100);
		}
		throw new AssertionError("The main window did not show");
	}
}
