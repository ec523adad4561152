/*
 * Orders person relation presentations left to right by the horizontal midpoint of their parents.
 * When only one parent is present, that parent's x is used instead.
 */
package familytree.data.comparators;

import familytree.data.PersonRelationPresentation;

import java.util.Comparator;

public class ParentCenterPersonRelationPresentationComparator implements Comparator<PersonRelationPresentation> {
    /**
     * Computed as the smaller x plus half the gap, rounded down. For mother x=10 and father x=25
     * this gives 10 + 15/2 = 17. The father is used whenever the mother is null.
     */
    private int getParentCenter(PersonRelationPresentation personRelation) {
        if (personRelation.getMother() != null && personRelation.getFather() != null) {
            int minX = Math.min(personRelation.getMother().getX(), personRelation.getFather().getX());
            return minX + (Math.max(personRelation.getMother().getX(), personRelation.getFather().getX()) - minX) / 2;
        }
        else if (personRelation.getMother() != null) {
            return personRelation.getMother().getX();
        }
        return personRelation.getFather().getX();
    }

	@Override
	public int compare(PersonRelationPresentation p1, PersonRelationPresentation p2) {
        int p1ParentCenter = getParentCenter(p1);
        int p2ParentCenter = getParentCenter(p2);

        if (p1ParentCenter > p2ParentCenter)
            return 1;
        else if (p1ParentCenter < p2ParentCenter)
            return -1;
        return 0;
	}
}
