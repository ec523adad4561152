/*
 * Tests File menu actions on one shared program. buildTree() starts a new file and builds a small
 * tree with a split father, a marriage and links. answerFileMenu() starts an action that asks for
 * a file and answers the chooser. The tests cover XML save and load, including an older tag name,
 * import with fresh ids, numbered backups pruned on load, the old format's export, load and
 * import, and unreadable files that fail to load.
 */
package familytree.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import familytree.data.Link;
import familytree.data.Marriage;
import familytree.data.Person;
import familytree.data.PersonList;

class FileMenuTest {

	private static FamilyTreeController controller;

	@BeforeAll
	static void start() throws Exception {
		controller = TestUtil.startProgram();
	}

	/** Anna with mother, split father, their marriage, links on both, Anna as base person. */
	private static void buildTree() throws Exception {
		TestUtil.onEdt(() -> {
			controller.getPersonList().resetChanged(); // no "should it be saved?" between tests
			controller.newFile();
			PersonList list = controller.getPersonList();
			Person anna = list.get(0);
			anna.setFirstName("Anna");
			anna.setNickname("Annie");
			anna.setGender(Person.Gender.FEMALE);
			anna.setBirthDateString("01-02-1990");
			anna.setBirthPlace("Aarhus");
			anna.addLink(new Link("Home", true, "https://example.org", "notes"));
			Person mother = new Person();
			Person father = new Person();
			list.add(mother);
			list.add(father);
			mother.setFirstName("Mor");
			father.setFirstName("Far");
			anna.setMother(mother);
			anna.setFather(father);
			Marriage marriage = new Marriage(mother, father);
			list.addMarriage(marriage);
			marriage.setPlaceOfMarriage("Kirke");
			marriage.addLink(new Link("Wedding", false, "https://example.org/w", null));
			// The father is split after the marriage is in the list; after save and load he is
			// still split and still the marriage's groom.
			list.splitPerson(father);
			list.setBasePerson(anna);
			controller.updatePersonList();
		});
	}

	private static void answerFileMenu(TestUtil.ThrowingRunnable action, String fileName) throws Exception {
		TestUtil.later(action);
		TestUtil.chooseFile(fileName);
		// A second event-thread round after a short pause also catches events the action posts
		// once the chooser is answered.
		TestUtil.onEdt(() -> null); // lets the chosen action finish
		Thread.sleep(300);
		TestUtil.onEdt(() -> null);
	}

	@Test
	void aTreeSavedAsAndLoadedComesBackWholeAndEditable(@TempDir Path dir) throws Exception {
		buildTree();
		String file = dir.resolve("tree.xml").toString();
		// A copy is taken before saving, because the later edits append to the live changelog.
		List<String> changelog = TestUtil.onEdt(() -> List.copyOf(controller.getPersonList().getChangelog()));
		answerFileMenu(controller::saveAs, file);
		// A file written before the field was renamed holds <nickName>; it loads into nickname.
		Files.writeString(Path.of(file), Files.readString(Path.of(file)).replace("nickname>", "nickName>"));
		TestUtil.onEdt(controller::newFile);
		answerFileMenu(controller::load, file);
		TestUtil.onEdt(() -> {
			PersonList list = controller.getPersonList();
			Person anna = list.getBasePerson();
			// Load keeps the list order: index 1 is the mother and index 2 the father, as built.
			Person mother = list.get(1);
			Person father = list.get(2);
			assertSame(list.get(0), anna);
			assertEquals("Anna Annie FEMALE 01-02-1990 Aarhus", anna.getFirstName() + " " + anna.getNickname() + " "
					+ anna.getGender().name() + " " + anna.getBirthDateString() + " " + anna.getBirthPlace());
			assertSame(mother, anna.getMother());
			assertSame(father, anna.getFather());
			assertTrue(father.isSplit());
			assertEquals(List.of(anna), mother.getChildren());
			Marriage marriage = list.getMarriages().get(0);
			assertSame(mother, marriage.getBride());
			assertSame(father, marriage.getGroom());
			assertEquals("Kirke", marriage.getPlaceOfMarriage());
			assertEquals("Home: https://example.org notes", anna.getLinks().get(0).getDisplayText() + " " + anna.getLinks().get(0).getNotes());
			assertEquals(changelog, list.getChangelog());
			// A freshly loaded tree counts as unchanged, so the two link additions below must turn
			// the changed flag back on.
			assertFalse(list.getChanged());
			// The loaded persons, links and marriages report their changes to the tree again.
			anna.addLink(new Link("New", false, "https://example.org/n", null));
			marriage.addLink(new Link("Party", false, "https://example.org/p", null));
			int size = list.getChangelog().size();
			assertTrue(list.getChangelog().get(size - 2).endsWith("Link \"New\" added for \"Anna (1)\""));
			// The marriage text shows bride - groom, with '?' for the missing date.
			assertTrue(list.getChangelog().get(size - 1).endsWith("Link \"Party\" added for marriage \"Mor - Far on ? - \""));
			assertTrue(list.getChanged());
		});
		// File > Import... of the same file adds its persons with ids of their own.
		answerFileMenu(controller::importFamilyTree, file);
		// Importing the same three persons gives six distinct ids; reused ids would make the count
		// smaller.
		assertEquals(6, TestUtil.onEdt(() -> controller.getPersonList().stream().map(Person::getId).distinct().count()));
	}

	@Test
	void savesKeepNumberedBackupsAndLoadPrunesTheOldOnes(@TempDir Path dir) throws Exception {
		buildTree();
		String file = dir.resolve("tree.xml").toString();
		// Keep is 2, yet the three saves below still leave three backups, because pruning happens
		// only on the next load.
		TestUtil.onEdt(() -> controller.getPersonList().setKeepNumberOfVersions(2));
		answerFileMenu(controller::saveAs, file);
		for (String name : List.of("Anne", "Anja", "Ann"))
			TestUtil.onEdt(() -> {
				controller.getPersonList().get(0).setFirstName(name);
				controller.save();
			});
		Path backup = dir.resolve("Backup");
		assertEquals(List.of("tree.backup1.xml", "tree.backup2.xml", "tree.backup3.xml"), names(backup));
		// The tree file records the number of the last backup written.
		assertTrue(Files.readString(Path.of(file)).contains("<backupFileNumber>3</backupFileNumber>"));
		// 40 days old: past the 30 days for old backups, within the 30 + 90 days for the newest 2 (numbers 2 and 3).
		Files.writeString(backup.resolve("tree.backup1.dat"), "");
		for (File old : backup.toFile().listFiles())
			old.setLastModified(System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000);
		TestUtil.onEdt(() -> controller.load(file));
		// Pruning may finish after load returns, so the folder is polled until at most two files
		// remain.
		for (int i = 0; i < 100 && names(backup).size() > 2; i++)
			Thread.sleep(100);
		assertEquals(List.of("tree.backup2.xml", "tree.backup3.xml"), names(backup));
	}

	private static List<String> names(Path dir) throws Exception {
		try (var files = Files.list(dir)) {
			// Sorted so the comparison does not depend on the order the listing returns.
			return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void theOldFormatExportsLoadsAndImports(@TempDir Path dir) throws Exception {
		buildTree();
		String file = dir.resolve("tree.dat").toString();
		// Called directly with a path, so no chooser is shown.
		TestUtil.onEdt(() -> controller.exportToOldFormat(false, file));
		// newFile asks whether to save the changed tree, and No discards it.
		TestUtil.later(controller::newFile);
		TestUtil.pressInDialog("No");
		answerFileMenu(controller::loadOldFormat, file);
		TestUtil.onEdt(() -> {
			PersonList list = controller.getPersonList();
			// The old format brings back all three persons, the mother link, the groom and the
			// marriage's link name.
			assertEquals(3, list.size());
			assertSame(list.get(1), list.getBasePerson().getMother());
			assertSame(list.get(2), list.getMarriages().get(0).getGroom());
			assertEquals("Wedding", list.getMarriages().get(0).getLinks().get(0).getName());
		});
		answerFileMenu(controller::importFromOldFormat, file);
		// As with XML, importing the same file gives six distinct ids.
		assertEquals(6, TestUtil.onEdt(() -> controller.getPersonList().stream().map(Person::getId).distinct().count()));
	}

	/** A file that is no XML, XML of another kind and a broken old-format file: "Load failed", and the tree and File > New work on. */
	@Test
	void aFileThatCantBeReadFailsToLoadAndTheTreeStaysUsable(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("bad.xml");
		// Both contents are loaded by path, and each load ends in a message closed with OK.
		for (String content : List.of("not a family tree", "<string>not a family tree</string>")) {
			Files.writeString(file, content);
			TestUtil.later(() -> controller.load(file.toString()));
			TestUtil.pressInDialog("OK");
		}
		Files.writeString(dir.resolve("bad.dat"), "not a family tree");
		// Reset so that loadOldFormat asks no save question before its chooser.
		TestUtil.onEdt(() -> controller.getPersonList().resetChanged());
		TestUtil.later(controller::loadOldFormat);
		TestUtil.chooseFile(dir.resolve("bad.dat").toString());
		TestUtil.pressInDialog("OK");
		TestUtil.onEdt(controller::create);
		// The newly created person gets a nonzero id, so creating still works after the failed
		// loads.
		assertNotEquals(0, TestUtil.onEdt(() -> controller.getPersonList().get(controller.getPersonList().size() - 1).getId(false)));
		TestUtil.onEdt(() -> {
			controller.getPersonList().resetChanged();
			controller.newFile();
		});
		// After resetChanged, newFile gives the default first person without a prompt.
		assertEquals("Your name", TestUtil.onEdt(() -> controller.getPersonList().get(0).getFirstName()));
	}
}
