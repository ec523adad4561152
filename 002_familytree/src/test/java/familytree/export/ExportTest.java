/*
 * Drives the export dialog end to end against one running program shared by the whole class. The
 * @BeforeAll method builds a small tree on the event thread, export() fills in the dialog and
 * presses OK, and each test then polls or syncs with the event thread until its output exists. The
 * HTML test checks the index, a person page, copied scripts, images, statistics and the changelog.
 * It also checks that every relative link in every written page resolves to a file. The image test
 * checks for a GIF with enough non-white pixels, and the text test checks for each person's name.
 */
package familytree.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arcommon.ui.component.FileNameJComponent;
import arcommon.ui.component.MyJComboBox;
import familytree.data.Link;
import familytree.data.Person;
import familytree.gui.FamilyTreeController;
import familytree.gui.TestUtil;

class ExportTest {

	/**
	 * Shared by every test in the class, so the persons made in start() are seen by all of them.
	 */
	static FamilyTreeController controller;

	@TempDir
	Path dir;

	/** One program for the class: "Your name" born 2000-01-02, with a mother "Anna" and a spouse, their marriage with an email link. */
	@BeforeAll
	static void start() throws Exception {
		controller = TestUtil.startProgram();
		TestUtil.onEdt(() -> {
			controller.setSelectedPerson(controller.getPersonList().get(0));
			controller.createMother();
			// createMother leaves the new mother selected, so the first person is selected again;
			// otherwise the spouse would be made for the mother.
			controller.setSelectedPerson(controller.getPersonList().get(0));
			controller.createSpouse();
			controller.getPersonList().get(0).setBirthDateString("2000-01-02");
			controller.getPersonList().get(1).setFirstName("Anna");
			controller.getPersonList().get(0).getMarriages().get(0).addLink(new Link(null, true, "mailto:us@example.org", null));
		});
	}

	/** Exports through File > Export... as the user does: type, file name and the check boxes to tick, then OK. */
	private static void export(String type, Path file, String... checkBoxes) throws Exception {
		TestUtil.later(controller::export);
		Window dialog = TestUtil.waitForDialogWithButton("OK");
		TestUtil.onEdt(() -> {
			TestUtil.find(dialog, MyJComboBox.class).setSelectedItem(type);
			TestUtil.find(dialog, FileNameJComponent.class).setFileName(file.toString());
			// Selected only is cleared first so the export covers the whole tree. Callers that
			// want it pass it in checkBoxes, which are ticked afterwards.
			TestUtil.findButton(dialog, "Selected only").setSelected(false);
			for (String text : checkBoxes)
				TestUtil.findButton(dialog, text).setSelected(true);
		});
		TestUtil.pressInDialog("OK");
	}

	/** Waits up to 200 s: under load the export's image window may take long to show (the program allows 100 s per image). */
	private static String waitForFile(Path file, String ending) throws Exception {
		// 2000 polls of 100 ms give the 200 s limit. The file is returned only once its trimmed
		// text ends with the marker, so a file still being written is not read half-done.
		for (int i = 0; i < 2000; i++) {
			if (Files.exists(file) && Files.readString(file).trim().endsWith(ending))
				return Files.readString(file);
			Thread.sleep(100);
		}
		throw new AssertionError(file + " was not written");
	}

	@Test
	void htmlExportWritesLinkedPagesImagesScriptsStatisticsAndChangelog() throws Exception {
		export("HTML", dir.resolve("tree.html"), "One person per file", "With overview image", "With person images",
				"Create statistics", "Statistics in own file", "Create changelog", "Changelog in own file");
		String index = waitForFile(dir.resolve("tree.html"), "</html>");
		// The person page path is built from the name with the space turned into an underscore and
		// the id after a dash: "Your name" with id 1 gives Person_details_for_Your_name-1.html.
		String person = "Persons/Person_details_for_Your_name-1.html";
		assertTrue(index.contains("<a href=\"" + person + "\""), index);
		assertTrue(index.contains("<img src=\"Images/Full_tree_of_Your_name.gif\" alt=\"Your name\" title=\"Your name\" usemap=\"#compact\">"), index);
		assertTrue(index.contains("<script src=\"JavaScript/ScaleImages.js\"></script>"), index);
		assertTrue(index.contains("<a href=\"Statistics/Age.html\">"), index);
		String page = Files.readString(dir.resolve(person));
		assertTrue(page.contains("<script src=\"../JavaScript/BirthDate.js\"></script>"), page);
		assertTrue(page.contains("Anna"), page);
		assertTrue(page.contains("data-birth-date=\"2000-01-02\""), page);
		assertTrue(page.contains("mailto:us@example.org"), page);
		assertTrue(ImageIO.read(dir.resolve("Images/Sub_tree_for_Your_name-1.gif").toFile()).getWidth() > 50);
		// The exported script must be identical to the one under Data/JavaScript, which is read
		// relative to the working directory.
		assertEquals(Files.readString(Path.of("Data/JavaScript/BirthDate.js")), Files.readString(dir.resolve("JavaScript/BirthDate.js")));
		assertTrue(Files.readString(dir.resolve("Statistics/Age.html")).contains("Anna"));
		assertTrue(Files.readString(dir.resolve("Changelog/Changelog.html")).contains("Creating mother"));
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path html : files.filter(f -> f.toString().endsWith(".html")).toList()) {
				// Captures each href or src value up to a quote or '#'. The class excludes ':', so
				// absolute links such as mailto: never match. For example, href="Persons/A.html#x"
				// yields Persons/A.html.
				Matcher link = Pattern.compile("(?:href|src)=\"([^\":#]+)[#\"]").matcher(Files.readString(html));
				while (link.find())
					assertTrue(Files.exists(html.resolveSibling(URLDecoder.decode(link.group(1), StandardCharsets.UTF_8))), html + ": " + link.group(1));
			}
		}

		// The changelog choices are stored; a selected-only export, which has no changelog, still writes its page.
		export("HTML", dir.resolve("selected.html"), "Selected only");
		waitForFile(dir.resolve("selected.html"), "</html>");
		// Ages and marriages of the living run to today, not to this hour.
		Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
		assertEquals(today, TestUtil.onEdt(() -> controller.getPersonList().get(0).calculateEndDate().toDate()));
		assertEquals(today, TestUtil.onEdt(() -> controller.getPersonList().get(0).getMarriages().get(0).calculateParsableEndDate(false).toDate()));
	}

	@Test
	void imageExportWritesAGifOfTheTree() throws Exception {
		File file = dir.resolve("tree.gif").toFile();
		export("Image", file.toPath());
		// The length is read on the event thread, because the file is written inside one event. A
		// length of 0 means that event has not run yet.
		for (int i = 0; i < 2000 && TestUtil.onEdt(file::length) == 0; i++) // written in one event
			Thread.sleep(100);
		BufferedImage image = ImageIO.read(file);
		// Reads all pixels as ARGB ints into one row-major array whose stride is the image width.
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		// 0xFFFFFFFF is opaque white, so the filter counts drawn pixels. A width over 100 and more
		// than 500 non-white pixels show that a tree was rendered, not a blank image.
		assertTrue(image.getWidth() > 100 && Arrays.stream(pixels).filter(p -> p != 0xFFFFFFFF).count() > 500);
	}

	@Test
	void textExportWritesEachPersonsName() throws Exception {
		export("Text", dir.resolve("tree.txt"));
		TestUtil.onEdt(() -> null); // the OK press has written the file by now
		String text = Files.readString(dir.resolve("tree.txt"));
		assertTrue(text.contains("Full name: Your name") && text.contains("Full name: Anna"), text);
	}
}
