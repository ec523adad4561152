package familytree.data;

/**
 * Display settings for person boxes and links. zoom starts at 1.0, and every other field starts at
 * false or 0.
 */
public class ShowOptions {
	public float	zoom = 1.0f;
	public int		maxWidth;										// Maximum width (for each person)
	
	public boolean	showFamilyRelation;								// Show relations relative to the current person
	public boolean	showDegreeTitle;								// Show degree title
	public boolean	showFullName;									// Show first name and birth-name
	public boolean	showNickname;									// Show nick-name in personPresentation box
	public boolean	showBirthName;									// second name
	public boolean	showGender;										// Show gender
	public boolean	showBirthDeath;								// Show birth and death
	public boolean	showBirthDeathIcons;							// Show birth and death icons
	public boolean	splitDates;										// split dates, so that you can change layout
	public boolean	showFullDate;									// Show full date or partial date
	public boolean	showAge;										// Show age
	public boolean	showAgeOfDeadPersonsOnly;						// Only show age for dead persons
	public boolean	showBirthDeathPlace;							// Show birthplace and place of death
	public boolean	showPlaceOfBurial;								// Show place of burial
	public boolean	showDeathIcon;									// Show an icon in deceased persons box
	public boolean	showLinks;										// Draw lines between persons
		
	
	
	
	@Override
	public String toString() {
		// Lists one "name: value" pair per line, in declaration order.
		return 
		"zoom: " + zoom + "\n" + 
		"maxWidth: " + maxWidth + "\n" + 
		"showFamilyRelation: " + showFamilyRelation + "\n" + 
		"showDegreeTitle: " + showDegreeTitle + "\n" + 
		"showFullName: " + showFullName + "\n" + 
		"showNickname: " + showNickname + "\n" + 
		"showBirthName: " + showBirthName + "\n" + 
		"showGender: " + showGender + "\n" + 
		"showBirthDeath: " + showBirthDeath + "\n" + 
		"showBirthDeathIcons: " + showBirthDeathIcons + "\n" + 
		"splitDates: " + splitDates + "\n" + 
		"showFullDate: " + showFullDate + "\n" + 
		"showAge: " + showAge + "\n" + 
		"showAgeOfDeadPersonsOnly: " + showAgeOfDeadPersonsOnly + "\n" + 
		"showBirthDeathPlace: " + showBirthDeathPlace + "\n" + 
		"showPlaceOfBurial: " + showPlaceOfBurial + "\n" + 
		"showDeathIcon: " + showDeathIcon + "\n" + 
		"showLinks: " + showLinks + "\n";
	}
	
	
	@Override
	public Object clone() {
		// Copies field by field into a new instance without super.clone, so no
		// CloneNotSupportedException can arise. A field added to the class must also be added here
		// and in toString, or copies silently lose it.
		ShowOptions showOptions = new ShowOptions();
		showOptions.zoom = zoom;
		showOptions.maxWidth = maxWidth;
		showOptions.showFamilyRelation = showFamilyRelation;
		showOptions.showDegreeTitle = showDegreeTitle;
		showOptions.showFullName = showFullName;
		showOptions.showNickname = showNickname;
		showOptions.showBirthName = showBirthName;
		showOptions.showGender = showGender;
		showOptions.showBirthDeath = showBirthDeath;
		showOptions.showBirthDeathIcons = showBirthDeathIcons;
		showOptions.splitDates = splitDates;
		showOptions.showFullDate = showFullDate;
		showOptions.showAge = showAge;
		showOptions.showAgeOfDeadPersonsOnly = showAgeOfDeadPersonsOnly;
		showOptions.showBirthDeathPlace = showBirthDeathPlace;
		showOptions.showPlaceOfBurial = showPlaceOfBurial;
		showOptions.showDeathIcon = showDeathIcon;
		showOptions.showLinks = showLinks;
		return showOptions;
	}

}
