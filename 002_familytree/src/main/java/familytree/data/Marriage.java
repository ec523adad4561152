/*
 * Holds one marriage between a bride and a groom, with raw date strings, place, comment and an
 * optional link list, and reports each effective edit as a changelog line. The date strings are
 * the stored form. The FamilyTreeDate fields are transient caches: each is parsed on first get and
 * cleared whenever its string changes, so it is also rebuilt after deserialization. Setters turn
 * empty input into null, skip changes that alter nothing, ask the bride's person list to re-sort
 * relations when ordering may change, and then emit a change through the attached Changeable.
 * validateAfterLoad tidies loaded text, while validateContent checks partners, dates, ages and
 * links and collects Messages, most of them against the bride.
 */
package familytree.data;

import arcommon.DateUtil;

import familytree.data.Message.MessageType;
import familytree.util.FamilyTreeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Marriage implements Serializable
{
	/**
	 * Receives changelog lines. It is transient, so after deserialization it is null and changes
	 * are dropped until setChangeable is called again.
	 */
	private transient Changeable changeable;

	/**
	 * Adapter given to the link list so link edits are reported through this marriage's addChange
	 * and gain its marriage suffix; it is created once, in setChangeable.
	 */
	private transient Changeable linkChangeable;

	private Person bride;

	private Person groom;

	private String dateOfMarriageString;

	/**
	 * Lazy cache of dateOfMarriageString, built by getDateOfMarriage and reset to null by the
	 * setter and by set().
	 */
	private transient FamilyTreeDate dateOfMarriage;

	private String placeOfMarriage;

	private String dateOfSeparationString;

	private transient FamilyTreeDate dateOfSeparation;

	private String dateOfDivorceString;

	private transient FamilyTreeDate dateOfDivorce;

	private String comment;

	/**
	 * Null when there are no links; removeLink sets it back to null once the last link is removed.
	 */
	private LinkList links;

	private static final long serialVersionUID = -748834095392104736L;

	public Marriage()
	{
	}

	/**
	 * Both partners are required; a null on either side is rejected with a RuntimeException.
	 */
	public Marriage(Person pbride, Person pgroom)
	{
		if (pbride == null) {
			throw new RuntimeException("pbride == null");
		}

		if (pgroom == null) {
			throw new RuntimeException("pgroom == null");
		}

		this.bride = pbride;
		this.groom = pgroom;
	}

	/**
	 * Must be called after construction or deserialization for edits to be logged. The link
	 * adapter is made only once, so repeated calls keep routing link changes to this marriage
	 * while the outer Changeable can be replaced.
	 */
	public void setChangeable(Changeable c)
	{
		changeable = c;

		if (linkChangeable == null) {
			linkChangeable = new Changeable() {
				@Override
				public void addChange(String change)
				{
					Marriage.this.addChange(change);
				}
			};
		}

		if (links != null) {
			links.setChangeable(linkChangeable);
		}
	}

	public Changeable getChangeable()
	{
		return changeable;
	}

	public Person getBride()
	{
		return bride;
	}

	/**
	 * The same instance returns early, before the null check; otherwise null is rejected. The
	 * change is logged with the changelog strings of both persons.
	 */
	public void setBride(Person pbride)
	{
		if (bride == pbride) {
			return;
		}

		if (pbride == null) {
			throw new RuntimeException("pbride == null");
		}

		Person oldBride = bride;
		this.bride = pbride;

		// Runs after the assignment, so it is the new bride's person list that is marked dirty.
		requestMarriageSorting();

		addChange("Bride", oldBride, bride);
	}

	/**
	 * Marks the bride's person list relations as dirty so they are recomputed later; does nothing
	 * when there is no bride or the bride belongs to no list.
	 */
	private void requestMarriageSorting()
	{
		if (bride != null) {
			if (bride.getPersonList() != null) {
				bride.getPersonList().markPersonRelationsDirty();
			}
		}
	}

	public Person getGroom()
	{
		return groom;
	}

	public void setGroom(Person pgroom)
	{
		if (groom == pgroom) {
			return;
		}

		if (pgroom == null) {
			throw new RuntimeException("pgroom == null");
		}

		Person oldGroom = groom;
		this.groom = pgroom;

		requestMarriageSorting();

		addChange("Groom", oldGroom, groom);
	}

	public String getDateOfMarriageString()
	{
		return dateOfMarriageString;
	}

	/**
	 * Empty input is stored as null, so "" and null count as the same value and log no change. The
	 * cached parsed date is cleared so the next getDateOfMarriage parses the new string.
	 */
	public void setDateOfMarriageString(String c)
	{
		String d = FamilyTreeUtil.nullIfEmpty(c);

		if (FamilyTreeUtil.objectEquals(this.dateOfMarriageString, d)) {
			return;
		}

		String oldDateOfMarriageString = this.dateOfMarriageString;
		this.dateOfMarriageString = d;
		dateOfMarriage = null;

		requestMarriageSorting();

		addChange("Date of marriage", oldDateOfMarriageString,
			this.dateOfMarriageString);
	}

	/**
	 * Parses on first use and then caches. A null string still yields a FamilyTreeDate object, so
	 * callers test isParsable rather than null.
	 */
	public FamilyTreeDate getDateOfMarriage()
	{
		if (dateOfMarriage == null) {
			dateOfMarriage = new FamilyTreeDate(dateOfMarriageString);
		}

		return dateOfMarriage;
	}

	public String getPlaceOfMarriage()
	{
		return placeOfMarriage;
	}

	public void setPlaceOfMarriage(String c)
	{
		String d = FamilyTreeUtil.nullIfEmpty(c);

		if (FamilyTreeUtil.objectEquals(this.placeOfMarriage, d)) {
			return;
		}

		String oldPlaceOfMarriage = this.placeOfMarriage;
		this.placeOfMarriage = d;
		addChange("Place of marriage", oldPlaceOfMarriage, placeOfMarriage);
	}

	public String getDateOfSeparationString()
	{
		return dateOfSeparationString;
	}

	/**
	 * Same pattern as the marriage date (normalize, compare, clear the cache), but no re-sort is
	 * requested.
	 */
	public void setDateOfSeparationString(String c)
	{
		String d = FamilyTreeUtil.nullIfEmpty(c);

		if (FamilyTreeUtil.objectEquals(this.dateOfSeparationString, d)) {
			return;
		}

		String oldDateOfSeparationString = this.dateOfSeparationString;
		this.dateOfSeparationString = d;
		dateOfSeparation = null;

		addChange("Date of separation",
			oldDateOfSeparationString, dateOfSeparationString);
	}

	public FamilyTreeDate getDateOfSeparation()
	{
		if (dateOfSeparation == null) {
			dateOfSeparation = new FamilyTreeDate(dateOfSeparationString);
		}

		return dateOfSeparation;
	}

	public String getDateOfDivorceString()
	{
		return dateOfDivorceString;
	}

	/**
	 * The divorce string also decides isOpen, so a re-sort is requested along with clearing the
	 * cache.
	 */
	public void setDateOfDivorceString(String c)
	{
		String d = FamilyTreeUtil.nullIfEmpty(c);

		if (FamilyTreeUtil.objectEquals(this.dateOfDivorceString, d)) {
			return;
		}

		String oldDateOfDivorceString = this.dateOfDivorceString;
		this.dateOfDivorceString = d;

		requestMarriageSorting();

		dateOfDivorce = null;
		addChange("Date of divorce", oldDateOfDivorceString, dateOfDivorceString);
	}

	public FamilyTreeDate getDateOfDivorce()
	{
		if (dateOfDivorce == null) {
			dateOfDivorce = new FamilyTreeDate(dateOfDivorceString);
		}

		return dateOfDivorce;
	}

	/**
	 * Returns the date the marriage ended, or null when that cannot be pinned down. A divorced
	 * marriage ends at its divorce date. An open one ends today, with the time cleared, if both
	 * partners are alive; at the dead partner's death if one is alive; and at the earlier death if
	 * both are dead. Example: the bride died in 1990 and the groom in 1985, so the groom's 1985
	 * date is returned; equal dates also return the groom's.
	 */
	public FamilyTreeDate calculateParsableEndDate(boolean allowApproximation)
	{
		// Any non-null divorce string closes the marriage. If that string does not parse, the
		// result is null with no fallback to death dates.
		if (isOpen() == false) {
			FamilyTreeDate endDate = getDateOfDivorce();
			if (endDate.isParsable() == false) {
				return null;
			}

			return endDate;
		}

		if (isBothAlive()) {
			return new FamilyTreeDate(DateUtil.clearTime(new Date()));
		}

		FamilyTreeDate brideEndDate = bride.getDateOfDeath();
		FamilyTreeDate groomEndDate = groom.getDateOfDeath();

		// Exactly one partner is alive here, because the both-alive case has already returned; the
		// dead partner's date is used.
		if (bride.isDead() == false || groom.isDead() == false) {
			if (bride.isDead()) {
				if (brideEndDate.isParsable() == false) {
					return null;
				}
				return brideEndDate;
			}

			if (groom.isDead()) {
				if (groomEndDate.isParsable() == false) {
					return null;
				}
				return groomEndDate;
			}

			// Unreachable while isDead gives stable answers, since one of the two branches above
			// then returns.
			throw new RuntimeException("Internal error");
		}

		assert bride.isDead() && groom.isDead();

		if (brideEndDate.isParsable() && groomEndDate.isParsable()) {
			if (brideEndDate.before(groomEndDate)) {
				return brideEndDate;
			}

			return groomEndDate;
		}

		// With only one death date known, the earlier death cannot be decided, so a date is
		// returned only when an approximate copy is allowed.
		if (allowApproximation) {
			if (brideEndDate.isParsable()) {
				FamilyTreeDate endDate = brideEndDate.cloneApproximately();
				return endDate;
			}

			if (groomEndDate.isParsable()) {
				FamilyTreeDate endDate = groomEndDate.cloneApproximately();
				return endDate;
			}
		}

		return null;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String c)
	{
		String d = FamilyTreeUtil.nullIfEmpty(c);

		if (FamilyTreeUtil.objectEquals(this.comment, d)) {
			return;
		}

		String oldComment = this.comment;
		this.comment = d;
		addChange("Comment", oldComment, comment);
	}

	/**
	 * Read-only view, or null when there are no links; callers must handle null rather than an
	 * empty list.
	 */
	public List<Link> getLinks()
	{
		if (links == null) {
			return links;
		}

		return Collections.unmodifiableList(links);
	}

	/**
	 * Returns the live list itself, so edits made through it bypass the read-only wrapper of
	 * getLinks.
	 */
	public LinkList getLinksDirect()
	{
		return links;
	}

	/**
	 * Attaches this marriage's link adapter so changes in the new list are logged; the adapter is
	 * null until setChangeable has been called.
	 */
	public void setLinks(LinkList l)
	{
		links = l;
		links.setChangeable(linkChangeable);
	}

	/**
	 * Creates the list on first use, with the adapter attached before the first add.
	 */
	public void addLink(Link l)
	{
		if (links == null) {
			links = new LinkList();
			links.setChangeable(linkChangeable);
		}

		links.add(l);
	}

	/**
	 * Returns false when there is no list. When the last link goes, the list is reset to null and
	 * true is returned, so an empty list is stored as null.
	 */
	public boolean removeLink(Link l)
	{
		if (links == null) {
			return false;
		}

		boolean result = links.remove(l);
		if (links.size() == 0) {
			links = null;
			result = true;
		}

		return result;
	}

	/**
	 * Turns persons into changelog text; null stands for a missing side.
	 */
	private void addChange(String description, Person oldPerson, Person person)
	{
		String oldValue = null;
		if (oldPerson != null) {
			oldValue = oldPerson.toChangelogString();
		}

		String newValue = null;
		if (person != null) {
			newValue = person.toChangelogString();
		}

		addChange(description, oldValue, newValue);
	}

	/**
	 * Formats the change with FamilyTreeUtil.changeToString, passing an empty fourth argument,
	 * then appends the marriage suffix in addChange(String).
	 */
	private void addChange(String description, String oldValue, String newValue)
	{
		String s = FamilyTreeUtil.changeToString(description, oldValue, newValue, "");
		addChange(s);
	}

	/**
	 * Appends the marriage's display string so the log line names the marriage that changed;
	 * ignored when no Changeable is attached. Link changes also arrive here through
	 * linkChangeable.
	 */
	public void addChange(String s)
	{
		if (changeable == null) {
			return;
		}

		changeable.addChange(s + " for marriage \"" + toChangelogString() + "\"");
	}

	/**
	 * Run after loading: trims place and comment and turns blanks into null, recording any
	 * adjustment as a message against the bride, then adds the link list's own load messages.
	 */
	public List<Message> validateAfterLoad()
	{
		List<Message> messageList = new ArrayList<Message>();

		placeOfMarriage = FamilyTreeUtil.changeFieldToNullIfEmptyAndTrim(placeOfMarriage,
			"Place of marriage", true, bride, messageList);

		comment = FamilyTreeUtil.changeFieldToNullIfEmptyAndTrim(comment,
			"Comment (Marriage)", false, bride, messageList);

		if (links != null) {
			List<Message> linksMessageList = links.validateAfterLoad(bride);
			messageList.addAll(linksMessageList);
		}

		return messageList;
	}

	/**
	 * Collects warnings and errors and changes no state. It checks partner validity in both
	 * directions, identical partners, differing last names, the place text, age and life span at
	 * each parsable date, date order, future dates, the comment and the links. Unparsable dates
	 * are skipped.
	 */
	public List<Message> validateContent()
	{
		List<Message> messageList = new ArrayList<Message>();

		if (bride.isPersonValidGroom(groom) == false) {
			String s = "Groom \"" + groom.toDisplayString() +
				"\" is not a valid groom for \"" + toDisplayString() + "\"";
			messageList.add(new Message(s, bride, MessageType.WARNING));
		}

		if (groom.isPersonValidBride(bride) == false) {
			String s = "Bride \"" + bride.toDisplayString() +
				"\" is not a valid bride for \"" + toDisplayString() + "\"";
			messageList.add(new Message(s, groom, MessageType.WARNING));
		}

		if (groom == bride) {
			String s = "Bride \"" + bride.toDisplayString() +
				"\" and groom are equals for \"" + toDisplayString() + "\"";
			messageList.add(new Message(s, groom, MessageType.ERROR));
		}

		// Compared only when both last names are known; a missing name on either side raises
		// nothing.
		if (bride.getLastName() != null && groom.getLastName() != null &&
			bride.getLastName().equals(groom.getLastName()) == false)
		{
			String s = "Brides last name \"" + bride.getLastName() +
				"\" doesn't match grooms last name \"" +
				groom.getLastName() +
				"\" for \"" + toDisplayString() + "\"";

			messageList.add(new Message(s, bride, MessageType.WARNING));
		}

		FamilyTreeUtil.validateFieldValue("Place of marriage", placeOfMarriage,
			"marriage \"" + toDisplayString() + "\"", bride,
			false, true, true, false, messageList);

		// The getters always return objects, so each date is tested with isParsable before use.
		FamilyTreeDate marriageDate = getDateOfMarriage();
		FamilyTreeDate seperationDate = getDateOfSeparation();
		FamilyTreeDate divorceDate = getDateOfDivorce();

		/* Check age for marriage, separation, divorce */
		if (marriageDate.isParsable()) {
			Date marriageDate2 = marriageDate.toDate();

			checkAge("Bride", bride, marriageDate2, "marriage", messageList);
			checkAge("Groom", groom, marriageDate2, "marriage", messageList);

			if (marriageDate.toDate().after(FamilyTreeConstants.MAX_DATE)) {
				String m = "Marriage is in the future for \"" + toDisplayString() + "\"";
				messageList.add(new Message(m, bride, MessageType.ERROR));
			}

			// The weekday is checked only for full dates. Going by the message text, weekday 7 is
			// treated as Saturday, so a date falling on a Friday, for example, adds a warning.
			if (marriageDate.isYearOnly() == false) {
				int weekday = DateUtil.calculateWeekday(marriageDate.toDate());

				if (weekday != 7) {
					String dateString =
						DateUtil.dateToWeekdayString(marriageDate.toDate());
					String m = "Date of marriage is not a Saturday. " +
						"It is an " + dateString + " for \"" + toDisplayString() + "\"";
					messageList.add(new Message(m, bride, MessageType.WARNING));
				}
			}
		}

		if (seperationDate.isParsable()) {
			Date seperationDate2 = seperationDate.toDate();
			checkAge("Bride", bride, seperationDate2, "separation", messageList);
			checkAge("Groom", groom, seperationDate2, "separation", messageList);

			if (seperationDate.toDate().after(FamilyTreeConstants.MAX_DATE)) {
				String m = "Separation is in the future for \"" + toDisplayString() + "\"";
				messageList.add(new Message(m, bride, MessageType.ERROR));
			}

			// The separation date is compared only with the marriage date; the divorce block below
			// compares against both earlier dates.
			if (marriageDate.isParsable()) {
				if (marriageDate.after(seperationDate)) {
					String m = "Marriage is after separation for \"" + toDisplayString() + "\"";
					messageList.add(new Message(m, bride, MessageType.ERROR));
				}
			}
		}

		if (divorceDate.isParsable()) {
			Date divorceDate2 = divorceDate.toDate();

			checkAge("Bride", bride, divorceDate2, "divorce", messageList);
			checkAge("Groom", groom, divorceDate2, "divorce", messageList);

			if (divorceDate.toDate().after(FamilyTreeConstants.MAX_DATE)) {
				String m = "Divorce is in the future for \"" + toDisplayString() + "\"";
				messageList.add(new Message(m, bride, MessageType.ERROR));
			}

			if (seperationDate.isParsable()) {
				if (seperationDate.after(divorceDate)) {
					String m = "Separation is after divorce for \"" + toDisplayString() + "\"";
					messageList.add(new Message(m, bride, MessageType.ERROR));
				}
			}

			if (marriageDate.isParsable()) {
				if (marriageDate.after(divorceDate)) {
					String m = "Marriage is after divorce for \"" + toDisplayString() + "\"";
					messageList.add(new Message(m, bride, MessageType.ERROR));
				}
			}
		}

		FamilyTreeUtil.validateCommentFieldValue("Comment", comment,
			"marriage \"" + toDisplayString() + "\"", bride, messageList);

		// Link messages use the quoted display string as their context. Each email or phone link
		// adds a warning, and these warnings come before the list's own messages in the result.
		if (links != null) {
			String s = "\"" + toDisplayString() + "\"";

			List<Message> linksMessageList =
				links.validateContent(bride, s);

			for (Link l: links) {
				if (l.isEmail()) {
					String m = "An email \"" + l.getDisplayText() +
						"\" is added to a marriage \"" + toDisplayString() + "\"";
					messageList.add(new Message(m, bride, MessageType.WARNING));
				}

				if (l.isPhoneNumber()) {
					String m = "A phone number \"" + l.getDisplayText() +
						"\" is added to a marriage \"" + toDisplayString() + "\"";
					messageList.add(new Message(m, bride, MessageType.WARNING));
				}
			}

			messageList.addAll(linksMessageList);
		}

		return messageList;
	}

	/**
	 * Adds messages for one partner at one event date. The date is an error if it is before birth;
	 * otherwise it is an error below MIN_MARRIAGE_AGE or a warning below MIN_WARN_MARRIAGE_AGE.
	 * Separately, a date after a parsable death is an error. The death check runs even when the
	 * birth date is unknown.
	 */
	private void checkAge(String title, Person person, Date date, String type,
		List<Message> messageList)
	{
		FamilyTreeDate birthDate = person.getBirthDate();
		if (birthDate.isParsable()) {
			Date birthDate2 = birthDate.toDate();

			if (date.before(birthDate2)) {
				String s = title + " \"" + person.toDisplayString() +
					"\" was not born at " + type + " for \"" + toDisplayString() + "\"";
				messageList.add(new Message(s, person, MessageType.ERROR));
			} else {
				int age = FamilyTreeUtil.calculateAge(birthDate2, date);

				if (age < FamilyTreeConstants.MIN_MARRIAGE_AGE) {
					String s = title + " \"" + person.toDisplayString() +
						"\" was too young at " + type + " (" + age + " < " + FamilyTreeConstants.MIN_MARRIAGE_AGE +
						") for \"" + toDisplayString() + "\"";
					messageList.add(new Message(s, person, MessageType.ERROR));
				} else if (age < FamilyTreeConstants.MIN_WARN_MARRIAGE_AGE) {
					String s = title + " \"" + person.toDisplayString() +
						"\" was young at " + type + " (" + age + " < " + FamilyTreeConstants.MIN_WARN_MARRIAGE_AGE +
						") for \"" + toDisplayString() + "\"";
					messageList.add(new Message(s, person, MessageType.WARNING));
				}
			}
		}

		FamilyTreeDate deathDate = person.getDateOfDeath();
		if (deathDate.isParsable()) {
			if (date.after(deathDate.toDate())) {
				String s = title + " \"" + person.toDisplayString() +
					"\" was dead at " + type + " for \"" + toDisplayString() + "\"";
				messageList.add(new Message(s, person, MessageType.ERROR));
			}
		}
	}

	/**
	 * Open means there is no divorce string; a separation alone leaves the marriage open.
	 */
	public boolean isOpen()
	{
		return dateOfDivorceString == null;
	}

	/**
	 * True only while not divorced; a divorced marriage that has a separation date reports false.
	 */
	public boolean isSeparated()
	{
		return dateOfDivorceString == null && dateOfSeparationString != null;
	}

	public boolean isBothAlive()
	{
		return bride.isDead() == false && groom.isDead() == false;
	}

	/**
	 * Copies the strings and deep-clones the link list, but shares the same bride, groom and
	 * Changeable. The parsed-date caches and the link adapter start empty and are rebuilt lazily
	 * or by setChangeable.
	 */
	@Override
	public Object clone()
	{
		Marriage m = new Marriage(bride, groom);
		m.dateOfMarriageString = this.dateOfMarriageString;
		m.placeOfMarriage = this.placeOfMarriage;
		m.dateOfSeparationString = this.dateOfSeparationString;
		m.dateOfDivorceString = this.dateOfDivorceString;
		m.comment = this.comment;
		m.links = LinkList.deepClone(this.links);
		m.changeable = this.changeable;

		return m;
	}

	/**
	 * Formats as "marriage - end". The end part uses a parsable divorce date first, then a
	 * parsable separation date in parentheses, then the raw divorce string, then the raw
	 * separation string in parentheses. Example: a marriage in 1950 with unparsable divorce text
	 * gives the 1950 date, " - " and that raw text.
	 */
	public String datesToString()
	{
		FamilyTreeDate marriageDate = getDateOfMarriage();

		String s = marriageDate.toString(true, false, true) + " - ";

		FamilyTreeDate endDate = getDateOfDivorce();
		if (endDate.isParsable()) {
			s += endDate.toString(true, false, true);
		} else {
			FamilyTreeDate separationDate = getDateOfSeparation();

			if (separationDate.isParsable()) {
				s += "(";
				s += separationDate.toString(true, false, true);
				s += ")";
			} else if (dateOfDivorceString != null && dateOfDivorceString.length() != 0) {
				s += dateOfDivorceString;
			} else if (dateOfSeparationString != null && dateOfSeparationString.length() > 0) {
				s += "(";
				s += dateOfSeparationString;
				s += ")";
			}
		}

		return s;
	}

	/**
	 * The result of datesToString always contains the 3-character " - " separator. A length under
	 * 4 means neither side added text, so the date part is dropped.
	 */
	public String toDisplayString()
	{
		String date = datesToString();

		if (date.length() < 4) {
			date = "";
		}

		return bride.toDisplayString() + " - " + groom.toDisplayString() + " on " + date;
	}

	public String toChangelogString()
	{
		return toDisplayString();
	}

	/**
	 * Same text as toDisplayString, but it tolerates missing partners by using empty names.
	 */
	@Override
	public String toString()
	{
		String date = datesToString();

		if (date.length() < 4) {
			date = "";
		}

		String bride = "";
		if (this.bride != null) {
			bride = this.bride.toDisplayString();
		}

		String groom = "";
		if (this.groom != null) {
			groom = this.groom.toDisplayString();
		}

		return bride + " - " + groom + " on " + date;
	}

	/**
	 * Replaces the partners with their counterparts in map, looked up by the given marriage's
	 * partners. No other field is copied, and a person missing from the map becomes null.
	 */
	public void mapFrom(Marriage marriage, Map<Person, Person> map)
	{
		bride = map.get(marriage.getBride());
		groom = map.get(marriage.getGroom());
	}

	/**
	 * Copies every stored field from another marriage without logging changes, and clears the date
	 * caches so they are parsed again. The link list instance is shared, not copied. The bride's
	 * person list then re-sorts marriages at once instead of being marked dirty.
	 */
	public void set(Marriage marriage)
	{
		bride = marriage.bride;
		groom = marriage.groom;
		placeOfMarriage = marriage.placeOfMarriage;

		dateOfMarriageString = marriage.dateOfMarriageString;
		dateOfMarriage = null;
		dateOfSeparationString = marriage.dateOfSeparationString;
		dateOfSeparation = null;
		dateOfDivorceString = marriage.dateOfDivorceString;
		dateOfDivorce = null;

		comment = marriage.comment;

		links = marriage.links;

		if (bride != null) {
			if (bride.getPersonList() != null) {
				bride.getPersonList().sortMarriages();
			}
		}
	}
}
