/*
 * Starts the program on new settings and opens its settings dialog. Entering a relation file that
 * does not exist must bring up an error message while the dialog stays open. The test then enters
 * a copy of the Danish relation file in which Mig is renamed Jeg, and waits until the base
 * person's family relation reads Jeg.
 */
package familytree.gui;

import static familytree.gui.TestUtil.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arcommon.ui.component.FileNameJComponent;
import familytree.data.Person;

/** Edit > Settings... with another relation file reloads it; a missing one is refused. */
class RelationFileSettingTest {

	@Test
	void settingsTakeAnotherRelationFileAndRefuseAMissingOne(@TempDir Path dir) throws Exception {
		Path relationFile = dir.resolve("relations.xml");
		// Only the renamed word shows that the copied file was the one read.
		Files.writeString(relationFile, Files.readString(Path.of("Data/Relation/Family relations in danish.xml")).replace(">Mig<", ">Jeg<"));
		FamilyTreeController controller = TestUtil.startProgram();
		Person me = onEdt(() -> controller.getPersonList().getBasePerson());

		// Run later, because the modal dialog would block this call until it closes.
		TestUtil.later(() -> controller.openSettingsDialog());
		Window settings = TestUtil.waitForDialogWithButton("OK");
		FileNameJComponent fileName = onEdt(() -> TestUtil.find(settings, FileNameJComponent.class));
		onEdt(() -> fileName.setFileName(dir.resolve("missing.xml").toString()));
		TestUtil.pressInDialog("OK");
		JOptionPane error = null;
		// Looks for up to 5 seconds for any showing window that holds a message box.
		for (int i = 0; i < 50 && error == null; i++, Thread.sleep(100))
			error = onEdt(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing).map(w -> TestUtil.find(w, JOptionPane.class)).filter(Objects::nonNull).findFirst().orElse(null));
		assertTrue(error.getMessage().toString().contains("doesn't exist"));
		assertTrue(onEdt(() -> settings.isShowing()));
		JOptionPane shownError = error;
		TestUtil.later(() -> TestUtil.findButton(shownError, "OK").doClick());
		onEdt(() -> fileName.setFileName(relationFile.toString()));
		TestUtil.later(() -> TestUtil.findButton(settings, "OK").doClick());
		// Polls for up to 5 seconds, since the relation may not change at once.
		for (int i = 0; i < 50 && !"Jeg".equals(onEdt(() -> me.getFamilyRelation())); i++)
			Thread.sleep(100);
		assertEquals("Jeg", onEdt(() -> me.getFamilyRelation()));
	}
}
