/*
 * Starts the program and checks that the first person of its new tree is named "Your name" and is
 * also the base person.
 */
package familytree.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import familytree.data.Person;

class FamilyTreeGuiMainTest {

	@Test
	void startShowsTheMainWindowWithItsFirstPerson() throws Exception {
		FamilyTreeController controller = TestUtil.startProgram();
		Person first = TestUtil.onEdt(() -> controller.getPersonList().get(0));
		assertEquals("Your name", first.getFirstName());
		assertSame(first, TestUtil.onEdt(() -> controller.getPersonList().getBasePerson()));
	}
}
