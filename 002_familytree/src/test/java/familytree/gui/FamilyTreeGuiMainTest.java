package familytree.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import familytree.data.Person;

class FamilyTreeGuiMainTest {

	@Test
	void startShowsTheMainWindowWithItsFirstPerson() throws Exception {
		FamilyTreeGuiMain.main(new String[0]);
		FamilyTreeGuiMain frame = TestUtil.waitForMainWindow();
		Field field = FamilyTreeGuiMain.class.getDeclaredField("familyTreeController");
		field.setAccessible(true);
		FamilyTreeController controller = (FamilyTreeController) field.get(frame);
		Person[] firstPerson = new Person[1];
		SwingUtilities.invokeAndWait(() -> firstPerson[0] = controller.getPersonList().get(0));
		assertEquals("Your name", firstPerson[0].getFirstName());
		assertEquals(firstPerson[0], controller.getPersonList().getBasePerson());
	}
}
