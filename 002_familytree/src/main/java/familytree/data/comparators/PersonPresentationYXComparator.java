/*
 * Orders person presentations row by row: by ascending y first, then by ascending x within the
 * same y. It returns 0 only when both coordinates match.
 */
package familytree.data.comparators;

import familytree.data.PersonPresentation;

import java.util.Comparator;

public class PersonPresentationYXComparator implements Comparator<PersonPresentation> {
    @Override
    public int compare(PersonPresentation p1, PersonPresentation p2) {
        if (p1.getY() < p2.getY())
            return -1;
        else if (p1.getY() > p2.getY())
            return 1;

        if (p1.getX() < p2.getX())
            return -1;
        else if (p1.getX() > p2.getX())
            return 1;

        return 0;
    }
}
