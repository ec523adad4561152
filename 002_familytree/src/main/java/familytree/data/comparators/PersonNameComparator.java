package familytree.data.comparators;

import java.text.Collator;
import java.util.Comparator;

/** Compares person names in the default locale's collation order, at primary strength.
 * ~ is ignored in the name, since it is not taken into account for name collation order.
 * Example:
 * "Person06~Aaronsson" comes after "Person05Aaronsson"
 */
public class PersonNameComparator implements Comparator<String> {

    public static String modifyName(String p1Name) {
        return p1Name.replace("~", "");
    }

    @Override
	public int compare(String p1Name, String p2Name) {
        String modifiedP1Name = modifyName(p1Name);
        String modifiedP2Name = modifyName(p2Name);

		// A new default-locale collator is created on each call. At primary strength, names
		// differing only in case or accents compare equal.
		Collator swedishCollator = Collator.getInstance();
		swedishCollator.setStrength(Collator.PRIMARY);
		
		return swedishCollator.compare(modifiedP1Name, modifiedP2Name);
	}
}
