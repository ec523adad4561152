/*
 * Orders person presentations by ascending x. Equal x compares as 0, and y is ignored.
 */
package familytree.data.comparators;

import familytree.data.PersonPresentation;

import java.util.Comparator;

public class PersonPresentationXComparator implements Comparator<PersonPresentation> {
    @Override
    public int compare(PersonPresentation p1, PersonPresentation p2) {
        if (p1.getX() < p2.getX())
            return -1;
        if (p1.getX() > p2.getX())
            return 1;
        return 0;
    }
}
