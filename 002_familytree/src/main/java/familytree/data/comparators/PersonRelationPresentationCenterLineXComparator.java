/*
 * Orders person relation presentations by ascending getCenterLineX() and returns 0 on equal
 * values. No other field breaks ties.
 */
package familytree.data.comparators;

import familytree.data.PersonRelationPresentation;

import java.util.Comparator;

public class PersonRelationPresentationCenterLineXComparator implements Comparator<PersonRelationPresentation> {
    @Override
    public int compare(PersonRelationPresentation p1, PersonRelationPresentation p2) {
        if (p1.getCenterLineX() < p2.getCenterLineX()) {
            return -1;
        }
        else if (p1.getCenterLineX() > p2.getCenterLineX()) {
            return 1;
        }
        return 0;
    }
}
