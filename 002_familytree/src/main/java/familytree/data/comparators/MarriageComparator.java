/*
 * Orders marriages by time, then by the people in them. A marriage's start is its marriage date,
 * else its separation date, else its divorce date. When both starts are known they decide the
 * order. Otherwise one side's start is weighed against the other's end date, and then the two end
 * dates. A marriage with a parsable end sorts after one without, a closed marriage sorts before an
 * open one, and comparePersons settles any remaining tie.
 */
package familytree.data.comparators;

import familytree.data.FamilyTreeDate;
import familytree.data.Marriage;
import familytree.data.Person;

import java.util.Comparator;
import java.util.Date;

public class MarriageComparator implements Comparator<Marriage> {
    @Override
    public int compare(Marriage m1, Marriage m2) {
        // Null here means none of the three dates is parsable.
        Date m1StartDate = getAnyMarriageDate(m1);
        Date m2StartDate = getAnyMarriageDate(m2);
        if (m1StartDate != null && m2StartDate != null) {
            if (m1StartDate.before(m2StartDate))
                return -1;
            if (m2StartDate.before(m1StartDate))
                return 1;

            return comparePersons(m1, m2);
        }
        FamilyTreeDate m1EndDate = m1.calculateParsableEndDate(true);
        FamilyTreeDate m2EndDate = m2.calculateParsableEndDate(true);
        // Reaching this line means at most one start is known, so m1 is the only side with a start
        // here. It is weighed against m2's end date, and equal dates fall through.
        if (m1StartDate != null && m2EndDate != null && m2EndDate.toDate() != null) {
            if (m1StartDate.before(m2EndDate.toDate()))
                return -1;
            if (m2EndDate.toDate().before(m1StartDate))
                return 1;
        }

        if (m1EndDate != null && m1EndDate.toDate() != null && m2StartDate != null) {
            if (m2StartDate.before(m1EndDate.toDate()))
                return 1;
            if (m1EndDate.toDate().before(m2StartDate))
                return -1;
        }

        // When only one side has a parsable end date, that marriage sorts after the other. For
        // example, if m1 has an end and m2 has none, the result is 1.
        if (m1EndDate != null && m1EndDate.isParsable() && m2EndDate != null && m2EndDate.isParsable()) {
            if (m1EndDate.before(m2EndDate))
                return -1;
            if (m2EndDate.before(m1EndDate))
                return 1;
        }
        else if (m1EndDate != null && m1EndDate.isParsable())
            return 1;
        else if (m2EndDate != null && m2EndDate.isParsable())
            return -1;

        // Marriages that are not open come before open ones.
        if (!m1.isOpen() && m2.isOpen())
            return -1;
        if (m1.isOpen() && !m2.isOpen())
            return 1;

        return comparePersons(m1, m2);
    }

    private Date getAnyMarriageDate(Marriage m) {
        FamilyTreeDate marriageDate = m.getDateOfMarriage();
        if (marriageDate.isParsable())
            return marriageDate.toDate();
        
        FamilyTreeDate separationDate = m.getDateOfSeparation();
        if (separationDate.isParsable())
            return separationDate.toDate();
        
        FamilyTreeDate divorceDate = m.getDateOfDivorce();
        if (divorceDate.isParsable())
            return divorceDate.toDate();

        return null;
    }

    /**
     * Compares the brides' display strings, then the grooms', and only then the ids.
     */
    private int comparePersons(Marriage m1, Marriage m2) {
        PersonDisplayStringComparator comparator = new PersonDisplayStringComparator();
        
        Person bride1 = m1.getBride();
        Person bride2 = m2.getBride();
        int diff = comparator.compare(bride1, bride2);
        if (diff != 0)
            return diff;
        
        Person groom1 = m1.getGroom();
        Person groom2 = m2.getGroom();
        diff = comparator.compare(groom1, groom2);
        if (diff != 0)
            return diff;
        
        int bride1ID = bride1.getId();
        int bride2ID = bride2.getId();
        if (bride1ID != bride2ID) {
            // Ids are compared in descending order. For bride ids 7 and 3, 7 > 3 returns -1, so
            // the marriage with bride 7 comes first.
            return (bride1ID > bride2ID) ? -1 : 1;
        }

        int groom1ID = groom1.getId();
        int groom2ID = groom2.getId();
        if (groom1ID != groom2ID) {
            return (groom1ID > groom2ID) ? -1 : 1;
        }

        return 0;
    }
}
