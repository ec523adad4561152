/*
 * Runs the installer into a temporary folder with one zip resource and checks the result on disk.
 * The installed jar's manifest must name the GUI main class, and an image and a relation XML file
 * must exist under Data.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import abtinstaller.AbtInstaller;
import abtinstaller.InstallationData;

class InstallationTest {

	@Test
	void installsTheRunnableJarAndTheData(@TempDir File folder) throws Exception {
		InstallationData data = new InstallationData();
		data.resourceName = "/Family Tree-1.0.22.zip";
		AbtInstaller.install(data, folder);
		// The jar is opened in try-with-resources so its file handle is closed before the
		// temporary folder is removed.
		try (JarFile jar = new JarFile(new File(folder, "Jars/family-tree-1.0.22.jar"))) {
			assertEquals("familytree.gui.FamilyTreeGuiMain", jar.getManifest().getMainAttributes().getValue("Main-Class"));
		}
		assertTrue(new File(folder, "Data/Images/Family Tree.gif").isFile());
		assertTrue(new File(folder, "Data/Relation/Family relations in danish.xml").isFile());
	}
}
