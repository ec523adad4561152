/*
 * Orders Person objects by the x of their presentation, looked up in the PersonPresentationList
 * given to the constructor.
 */
package familytree.data.comparators;

import familytree.data.Person;
import familytree.data.PersonPresentation;
import familytree.data.PersonPresentationList;

import java.util.Comparator;

public class PersonXComparator implements Comparator<Person> {
    private PersonPresentationList personPresentationList;

    public PersonXComparator(PersonPresentationList personPresentationList) {
        this.personPresentationList = personPresentationList;
    }

    @Override
    public int compare(Person p1, Person p2) {
        // Each call maps both persons through the list again, so the order follows the list's
        // current layout.
        PersonPresentation p1Presentation = personPresentationList.mapPerson(p1, true);
        PersonPresentation p2Presentation = personPresentationList.mapPerson(p2, true);
        if (p1Presentation.getX() < p2Presentation.getX())
            return -1;
        if (p1Presentation.getX() > p2Presentation.getX())
            return 1;
        return 0;
    }
}
