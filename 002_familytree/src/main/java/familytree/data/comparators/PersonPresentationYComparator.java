/*
 * Orders person presentations by ascending y. x is ignored, so presentations with the same y
 * compare as equal.
 */
package familytree.data.comparators;

import familytree.data.PersonPresentation;

import java.util.Comparator;

public class PersonPresentationYComparator implements Comparator<PersonPresentation> {
    @Override
    public int compare(PersonPresentation p1, PersonPresentation p2) {
        if (p1.getY() < p2.getY())
            return -1;
        else if (p1.getY() > p2.getY())
            return 1;

        return 0;
    }
}
