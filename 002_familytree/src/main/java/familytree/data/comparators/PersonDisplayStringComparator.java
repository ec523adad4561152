/*
 * Orders persons by their display strings through PersonNameComparator, so tildes are dropped and
 * the locale's collation at primary strength decides.
 */
package familytree.data.comparators;

import familytree.data.Person;

import java.util.Comparator;

public class PersonDisplayStringComparator implements Comparator<Person> {
    private PersonNameComparator personNameComparator = new PersonNameComparator();

    @Override
	public int compare(Person p1, Person p2) {
        String p1DisplayString = p1.toDisplayString();
        String p2DisplayString = p2.toDisplayString();
        return personNameComparator.compare(p1DisplayString, p2DisplayString);
	}
}
