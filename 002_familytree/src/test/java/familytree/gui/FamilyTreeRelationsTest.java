package familytree.gui;

import static familytree.gui.TestUtil.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.List;
import java.util.function.Consumer;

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
		});
		// The relatives beyond the close family, each made by an Edit action from the person it hangs on.
		Person mor = onEdt(() -> me.getMother()), far = onEdt(() -> me.getFather()), wife = onEdt(() -> me.getMarriages().get(0).getBride());
		Person sister = onEdt(() -> me.getSiblings().stream().filter(p -> p != me).findFirst().get()), son = onEdt(() -> me.getChildren().get(0));
		Person mormor = create(controller, mor, FamilyTreeController::createMother, null);
		Person farfar = create(controller, far, FamilyTreeController::createFather, null);
		Person moster = create(controller, mor, FamilyTreeController::createSibling, Person.Gender.FEMALE);
		Person morbror = create(controller, mor, FamilyTreeController::createSibling, Person.Gender.MALE);
		Person faster = create(controller, far, FamilyTreeController::createSibling, Person.Gender.FEMALE);
		Person farbror = create(controller, far, FamilyTreeController::createSibling, Person.Gender.MALE);
		Person daughter = create(controller, me, FamilyTreeController::createChild, Person.Gender.FEMALE);
		Person halfSister = create(controller, me, FamilyTreeController::createSiblingWithNewFather, Person.Gender.FEMALE);
		List<Person> relatives = List.of(moster, morbror, faster, farbror,
				create(controller, moster, FamilyTreeController::createChild, Person.Gender.FEMALE),
				create(controller, farbror, FamilyTreeController::createChild, Person.Gender.MALE),
				create(controller, sister, FamilyTreeController::createChild, Person.Gender.FEMALE),
				create(controller, sister, FamilyTreeController::createChild, Person.Gender.MALE),
				create(controller, mormor, FamilyTreeController::createMother, null),
				create(controller, farfar, FamilyTreeController::createFather, null),
				create(controller, wife, FamilyTreeController::createMother, null),
				create(controller, wife, FamilyTreeController::createFather, null),
				create(controller, wife, FamilyTreeController::createSibling, Person.Gender.FEMALE),
				create(controller, wife, FamilyTreeController::createSibling, Person.Gender.MALE),
				create(controller, son, FamilyTreeController::createSpouse, null),
				create(controller, daughter, FamilyTreeController::createSpouse, null),
				halfSister,
				create(controller, me, FamilyTreeController::createSiblingWithNewFather, Person.Gender.MALE),
				// The half sister's father is no relative.
				onEdt(() -> halfSister.getFather()));
		onEdt(() -> controller.create());
		onEdt(() -> controller.updateData());
		assertEquals(List.of("Moster", "Morbror", "Faster", "Farbror", "Kusine", "Fætter", "Niece", "Nevø", "Oldemor", "Oldefar",
				"Svigermor", "Svigerfar", "Svigerinde", "Svoger", "Svigerdatter", "Svigersøn", "Halvsøster", "Halvbror", "Ukendt familierelation"),
				onEdt(() -> relatives.stream().map(Person::getFamilyRelation).toList()));
		// The title and marital status of a married woman, as the HTML export's person page shows them.
		assertEquals(List.of("Fru", "Gift"), onEdt(() -> List.of(FamilyTreeRelationsManager.getDefaultTitle(wife), FamilyTreeRelationsManager.getMaritalStatus(wife))));
		assertEquals("Mig", onEdt(() -> me.getFamilyRelation()));
		assertEquals("Mor", onEdt(() -> me.getMother().getFamilyRelation()));
		assertEquals("Far", onEdt(() -> me.getFather().getFamilyRelation()));
		assertEquals("Søster", onEdt(() -> sister.getFamilyRelation()));
		assertEquals("Hustru", onEdt(() -> me.getMarriages().get(0).getBride().getFamilyRelation()));
		assertEquals("Søn", onEdt(() -> son.getFamilyRelation()));
		// A child of no known gender matches no relative in the file.
		assertEquals("Ukendt familierelation", onEdt(() -> me.getChildren().get(1).getFamilyRelation()));
		assertEquals("Ikke i familie", onEdt(() -> list.get(list.size() - 1).getFamilyRelation()));

		// Functions > Show shortest route to base person... from the son: it selects the route and copies its text.
		onEdt(() -> controller.setSelectedPerson(son));
		TestUtil.later(() -> controller.showShortestRouteToBasePerson());
		TestUtil.pressInDialog("OK");
		assertEquals(List.of(me, son), onEdt(() -> controller.selectedPersons));
		String route = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(route.contains(onEdt(() -> son.fullName())), route);
	}

	/** Selects the person, runs the Edit action on it and gives the person it makes the gender (null keeps the action's); returns that person. */
	private static Person create(FamilyTreeController controller, Person of, Consumer<FamilyTreeController> action, Person.Gender gender) throws Exception {
		return onEdt(() -> {
			controller.setSelectedPerson(of);
			action.accept(controller);
			if (gender != null)
				controller.setGender(gender);
			return controller.selectedPersons.get(0);
		});
	}
}
