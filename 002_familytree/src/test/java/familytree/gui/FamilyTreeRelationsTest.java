package familytree.gui;

import static familytree.gui.TestUtil.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.List;

import org.junit.jupiter.api.Test;

import familytree.data.Person;
import familytree.data.PersonList;

/** Family relations from the shipped relation file, for a tree made through the program's Edit actions. */
class FamilyTreeRelationsTest {

	@Test
	void relationsOfATreeMadeInTheProgramAndTheShortestRoute() throws Exception {
		FamilyTreeController controller = TestUtil.startProgram();
		PersonList list = onEdt(() -> controller.getPersonList());
		Person me = onEdt(() -> list.getBasePerson());
		onEdt(() -> {
			controller.setGender(Person.Gender.MALE);
			controller.createMother();
			controller.setSelectedPerson(me);
			controller.createFather();
			controller.setSelectedPerson(me);
			controller.createSibling();
			controller.setGender(Person.Gender.FEMALE);
			controller.setSelectedPerson(me);
			controller.createSpouse();
			controller.setSelectedPerson(me);
			controller.createChild();
			controller.setGender(Person.Gender.MALE);
			controller.setSelectedPerson(me);
			controller.createChild();
			controller.create();
		});
		onEdt(() -> controller.updateData());
		assertEquals("Mig", onEdt(() -> me.getFamilyRelation()));
		assertEquals("Mor", onEdt(() -> me.getMother().getFamilyRelation()));
		assertEquals("Far", onEdt(() -> me.getFather().getFamilyRelation()));
		assertEquals("Søster", onEdt(() -> me.getSiblings().stream().filter(p -> p != me).findFirst().get().getFamilyRelation()));
		assertEquals("Hustru", onEdt(() -> me.getMarriages().get(0).getBride().getFamilyRelation()));
		assertEquals("Søn", onEdt(() -> me.getChildren().get(0).getFamilyRelation()));
		// A child of no known gender matches no relative in the file.
		assertEquals("Ukendt familierelation", onEdt(() -> me.getChildren().get(1).getFamilyRelation()));
		assertEquals("Ikke i familie", onEdt(() -> list.get(list.size() - 1).getFamilyRelation()));

		// Functions > Show shortest route to base person... from the son: it selects the route and copies its text.
		Person son = onEdt(() -> me.getChildren().get(0));
		onEdt(() -> controller.setSelectedPerson(son));
		TestUtil.later(() -> controller.showShortestRouteToBasePerson());
		TestUtil.pressInDialog("OK");
		assertEquals(List.of(me, son), onEdt(() -> controller.selectedPersons));
		String route = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(route.contains(onEdt(() -> son.fullName())), route);
	}
}
