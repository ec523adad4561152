/*
 * Holds one person's names, gender, date and place strings, parent links, comment, links and
 * suppressed validation problem names, and answers kinship and validation queries over the family
 * graph. Each setter normalizes its input, returns early when the value is unchanged, and writes a
 * change-log entry through the owning PersonList, so the list must be attached before setters run.
 * Children, marriages, the parent relation and marriages without children are transient, filled
 * from outside and refreshed through personList.ensurePersonRelations. A person can be paired with
 * a split top or split down counterpart that shares its link list and suppressions.
 * validateAfterLoad normalizes loaded fields, validateContent produces warning and error messages,
 * and equality and hashing use the id alone.
 */
package familytree.data;

import familytree.data.comparators.MarriageComparator;
import familytree.gui.FamilyTreeRelationsManager;
import familytree.util.FamilyTreeUtil;
import familytree.util.FamilyTreeUtil.CalculateAddFor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static familytree.util.FamilyTreeUtil.calculateTransitiveClosure;
import static familytree.util.FamilyTreeUtil.changeFieldToNullIfEmptyAndTrim;
import static familytree.util.FamilyTreeUtil.nullIfEmpty;
import static familytree.util.FamilyTreeUtil.objectEquals;
import static familytree.util.FamilyTreeUtil.validateCommentFieldValue;

public class Person implements Serializable {

    private static final long serialVersionUID = -8534990731836831457L;

    /**
     * Numeric identity used by equals, hashCode and toChangelogString. Zero means no id has been
     * assigned yet: getId() throws in that case, and validateAfterLoad or giveNewId obtain a value
     * from the person list.
     */
    private int id;
    /**
     * Transient, so it is lost on serialization, and its setter writes no change-log entry, unlike
     * the persisted name fields.
     */
    private transient String familyRelation;
    private String degree;
    private String title;
    private String nickname;
    private String firstName;
    private String middleName;
    private String lastName;
    private String birthName;
    /**
     * Can be null
     */
    private Gender gender;
    /**
     * The persisted text form of the birth date. The parsed form in the next field is derived from
     * it on demand.
     */
    private String birthDateString;
    /**
     * Cache parsed lazily by getBirthDate and cleared by setBirthDateString. It is transient, so
     * after deserialization it is rebuilt from the string on first use.
     */
    private transient FamilyTreeDate birthDate;
    private String birthPlace;
    private String dateOfDeathString;
    private transient FamilyTreeDate dateOfDeath;
    private String placeOfDeath;
    private String dateOfBurialString;
    private transient FamilyTreeDate dateOfBurial;
    private String placeOfBurial;
    /**
     * Direct parent reference compared by identity in the setter. Changing it or the father marks
     * the list's person relations dirty, because relations are derived from these links.
     */
    private Person mother;
    private Person father;
    private String comment;
    /**
     * Null rather than empty when the person has no links. addLink and removeLink hand the same
     * instance to the split counterparts, so all halves of a split share and mutate one list.
     */
    private LinkList links;
    /**
     * Created in setPersonList. It forwards link-list change messages to addLinkChange, so link
     * edits are logged under this person's name.
     */
    private transient Changeable linkChangeable;
    /**
     * Names of validation problems the user chose to hide. The set is null when nothing is
     * suppressed: removeSuppressionLocal resets an emptied set to null, and isSuppressed treats
     * null as none.
     */
    private Set<String> suppressedErrorAndWarnings;
    /**
     * While this is set, setMother and setFather refuse a non-null parent, and validateContent
     * skips field and link checks for this person.
     */
    private Person splitTopPerson;
    private Person splitDownPerson;

    /**
     * Persisted split flag. setSplit writes a change-log entry only when the value actually flips.
     */
    private boolean split;

    /**
     * Transient display flags with plain setters. They are not logged or persisted.
     */
    private transient boolean warning;
    private transient boolean error;

    /**
     * Transient marriage list, null until setMarriages or addMarriage fills it. Its order is
     * chronological only after sortMarriages.
     */
    private transient List<Marriage> marriages;
    /**
     * Transient list of this person's children, filled by setChildren or addChild and cleared by
     * resetTransient.
     */
    private transient List<Person> children;

    /**
     * The relation in which this person is one of the children. getParentPersonRelation refreshes
     * relations before returning it, but most methods here read this field directly.
     */
    private transient PersonRelation parentPersonRelation;

    /**
     * Owning list used for id checks, change logging and relation refresh. setDateOfDeathString,
     * addChange and the suppression methods call it without a null check, so it must be attached
     * first.
     */
    private transient PersonList personList;

    /**
     * Relations in which this person is a partner but which have no children.
     * calculatePersonRelations reads them alongside the relations reached through children.
     */
    private transient List<PersonRelation> marriagesWithoutChildrenRelations;

    /**
     * Display names come from the constructor argument. UNKNOWN is never stored, because setGender
     * and validateAfterLoad both turn it into null.
     */
    public enum Gender {
        UNKNOWN("Unknown"),
        FEMALE("Female"),
        MALE("Male");
        private final String name;

        Gender(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Property for Id, int
     *
     * @return
     */
    public int getId() {
        return getId(true);
    }

    /**
     * Passing false lets callers read an unassigned id of 0 without the RuntimeException that
     * getId() raises.
     */
    public int getId(boolean throwExceptionIfZero) {
        if (id == 0 && throwExceptionIfZero) {
            throw new RuntimeException("id == 0");
        }

        return id;
    }

    /**
     * Replaces the id with whatever personList.checkId returns for it, so a person list must be
     * attached.
     */
    public void checkId() {
        id = personList.checkId(id);
    }


    /**
     * Zeroing the id first means the list is asked about 0 rather than about the current id before
     * a replacement is chosen.
     */
    public void giveNewId() {
        id = 0;
        checkId();
    }

    /**
     * Writes the id directly, without consulting the list and without a change-log entry.
     */
    public void setIdHack(int pid) {
        id = pid;
    }

    // ============================================================ Methods ==========================================================

    /** Property for familyRelation, String
     *
     * @return
     */
    public String getFamilyRelation() {
        return familyRelation;
    }

    /**
     * Unlike the other string setters, this one reports through its return value whether anything
     * changed and writes no change-log entry.
     */
    public boolean setFamilyRelation(String pfamilyRelation) {
        String newValue = nullIfEmpty(pfamilyRelation);

        if (objectEquals(familyRelation, newValue)) {
            return false;
        }

        this.familyRelation = newValue;

        return true;
    }

    /** Property for degree, String
     *
     * @return
     */
    public String getDegree() {
        return degree;
    }

    /**
     * The pattern shared by the string setters: normalize with nullIfEmpty, compare with
     * objectEquals so that a no-op writes no log entry, keep the old value, assign the new one,
     * then log the field label with the old and new values.
     */
    public void setDegree(String pdegree) {
        String newValue = nullIfEmpty(pdegree);

        if (objectEquals(degree, newValue)) {
            return;
        }

        String oldValue = degree;

        degree = newValue;

        addChange("Degree", oldValue, degree);
    }

    /** Property for title, String
     *
     * @return
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String ptitle) {
        String newValue = nullIfEmpty(ptitle);

        if (objectEquals(title, newValue)) {
            return;
        }

        String oldValue = title;

        title = newValue;

        addChange("Title", oldValue, title);
    }

    /** Property for nickname, String
     *
     * @return
     */
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String pnickname) {
        String newValue = nullIfEmpty(pnickname);

        if (objectEquals(nickname, newValue)) {
            return;
        }

        String oldValue = nickname;

        nickname = newValue;

        addChange("Nickname", oldValue, nickname);
    }

    // ============================================================ Methods ==========================================================

    /** Property for firstName, String
     *
     * @return
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * True only for a non-null first name with at least one character.
     */
    public boolean isNameKnown() {
        return firstName != null && firstName.length() > 0;
    }

    /**
     * Falls back to FamilyTreeConstants.UNKNOWN_NAME_STRING, so fullName and fullBirthName always
     * start with some text even when no first name is known.
     */
    public String getFirstNameNotEmpty() {
        if (!isNameKnown()) {
            return FamilyTreeConstants.UNKNOWN_NAME_STRING;
        }

        return firstName;
    }

    public void setFirstName(String pfirstName) {
        String newValue = nullIfEmpty(pfirstName);

        if (objectEquals(firstName, newValue)) {
            return;
        }

        String oldValue = firstName;

        firstName = newValue;

        addChange("First name", oldValue, firstName);
    }

    // ============================================================ Methods ==========================================================

    /** Property for middleName, String
     *
     * @return
     */
    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String pmiddleName) {
        String newValue = nullIfEmpty(pmiddleName);

        if (objectEquals(middleName, newValue)) {
            return;
        }

        String oldValue = middleName;

        middleName = newValue;

        addChange("Middle name", oldValue, middleName);
    }

    // ============================================================ Methods ==========================================================

    /** Property for lastName, String
     *
     * @return
     */
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String plastName) {
        String newValue = nullIfEmpty(plastName);

        if (objectEquals(lastName, newValue)) {
            return;
        }

        String oldValue = lastName;

        lastName = newValue;
        addChange("Last name", oldValue, lastName);
    }

    // ============================================================ Methods ==========================================================

    /** Property for birthName, String
     *
     * @return
     */
    public String getBirthName() {
        return birthName;
    }

    public void setBirthName(String pbirthName) {
        String newValue = nullIfEmpty(pbirthName);

        if (objectEquals(birthName, newValue)) {
            return;
        }

        String oldValue = birthName;

        birthName = newValue;

        addChange("Birth name", oldValue, birthName);
    }

    // ============================================================ Methods ==========================================================

    public String fullBirthName() {
        // Returns null when there is no birth name. A birth name containing a space is taken as
        // already complete; otherwise the name is built from the first name (or its placeholder),
        // the middle name and the birth name. Example: first "Anna", middle "Maria", birth name
        // "Berg" gives "Anna Maria Berg", while birth name "Berg Holm" is returned unchanged.
        if (birthName == null) {
            return null;
        }

        if (birthName.contains(" ")) {
            return birthName;
        }

        StringBuilder fullName = new StringBuilder();

        fullName.append(getFirstNameNotEmpty());

        if (middleName != null && middleName.length() > 0) {
            if (fullName.length() > 0) {
                fullName.append(" ");
            }
            fullName.append(middleName);
        }

        if (fullName.length() > 0) {
            fullName.append(" ");
        }
        fullName.append(birthName);
        return fullName.toString();
    }

    // ============================================================ Methods ==========================================================

    /** Property for gender, Gender
     *
     * @return
     */
    public Gender getGender() {
        return gender;
    }

    /**
     * UNKNOWN is stored as null, so after this setter getGender never returns UNKNOWN. Enum values
     * are compared by identity, and the log uses the display names produced by genderToString.
     */
    public void setGender(Gender parameterValue) {
        Gender value = parameterValue;
        if (value == Gender.UNKNOWN) {
            value = null;
        }

        if (gender == value) {
            return;
        }

        Gender oldValue = gender;

        gender = value;

        addChange("Gender", genderToString(oldValue), genderToString(gender));
    }

    /**
     * Null-safe conversion to the display name, for change-log text.
     */
    private String genderToString(Gender gender) {
        if (gender == null) {
            return null;
        }

        return gender.name;
    }

    // ============================================================ Methods ==========================================================

    /** Property for birthDateString, String
     *
     * @return
     */
    public String getBirthDateString() {
        return birthDateString;
    }

    /**
     * Besides logging, clears the cached parsed date so that the next getBirthDate parses the new
     * text.
     */
    public void setBirthDateString(String pbirthDateString) {
        String newValue = nullIfEmpty(pbirthDateString);

        if (objectEquals(birthDateString, newValue)) {
            return;
        }

        birthDate = null;
        String oldValue = birthDateString;

        birthDateString = newValue;

        addChange("Birth date", oldValue, birthDateString);
    }

    /**
     * Parses on first use and caches the result. The returned object is never null even when the
     * string is null, so callers test isParsable instead of testing for null.
     */
    public FamilyTreeDate getBirthDate() {
        if (birthDate == null) {
            birthDate = new FamilyTreeDate(birthDateString);
        }

        return birthDate;
    }

    // ============================================================ Methods ==========================================================

    /** Property for birthPlace, String
     *
     * @return
     */
    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String pbirthPlace) {
        String newValue = nullIfEmpty(pbirthPlace);

        if (objectEquals(birthPlace, newValue)) {
            return;
        }

        String oldValue = birthPlace;

        birthPlace = newValue;

        addChange("Birth place", oldValue, birthPlace);
    }

    /**
     * The prefix texts come from FamilyTreeRelationsManager settings, and formatting is shared
     * with the death and burial places through generatePlaceOfString.
     */
    public String getBirthPlaceDisplayString() {
        return generatePlaceOfString(getBirthPlace(), FamilyTreeRelationsManager.getBirthPlacePrefix(), FamilyTreeRelationsManager.getBirthPlaceParenthesisPrefix());
    }

    /**
     * Returns null for a missing place and the bare place when no prefix is configured. When a
     * parenthesis prefix is also set and the place ends with a parenthesized part, that part gets
     * its own prefix. Example: place "Oslo (Norway)", prefix "at", parenthesis prefix "in": "(" is
     * at 5 and ")" at 12, the last index, so the result is "at Oslo (in Norway)".
     */
    private String generatePlaceOfString(String place, String birthPlacePrefix, String birthPlaceParenthesisPrefix) {
        if (place == null || place.length() == 0) {
            return null;
        }

        if (birthPlacePrefix == null || birthPlacePrefix.length() == 0) {
            return place;
        }

        // Move parenthesis
        if (birthPlaceParenthesisPrefix != null && birthPlaceParenthesisPrefix.length() > 0) {
            int startIndex = place.indexOf("(");
            int endIndex = place.indexOf(")");
            // The "(" must not be the first character and the first ")" must be the last
            // character. Any other shape falls through to the plain prefix form.
            if (startIndex > 0 && endIndex == place.length() - 1) {
                String parenthesisStuff = place.substring(startIndex + 1, endIndex);
                // Ending at startIndex - 1 drops the character just before "(", normally the
                // separating space.
                String mainStuff = place.substring(0, startIndex - 1);
                return birthPlacePrefix + " " + mainStuff + " (" + birthPlaceParenthesisPrefix + " " + parenthesisStuff + ")";
            }
        }

        return birthPlacePrefix + " " + place;
    }

    // ============================================================ Methods ==========================================================

    /** Property for dateOfDeathString, String
     *
     * @return
     */
    public String getDateOfDeathString() {
        return dateOfDeathString;
    }

    /**
     * Like the birth date setter, clears the cached parsed date, but also marks the list's person
     * relations dirty before logging.
     */
    public void setDateOfDeathString(String pdateOfDeathString) {
        String newValue = nullIfEmpty(pdateOfDeathString);

        if (objectEquals(dateOfDeathString, newValue)) {
            return;
        }

        dateOfDeath = null;
        String oldValue = dateOfDeathString;

        dateOfDeathString = newValue;

        this.personList.markPersonRelationsDirty();

        addChange("Date of death", oldValue, dateOfDeathString);
    }

    public FamilyTreeDate getDateOfDeath() {
        if (dateOfDeath == null) {
            dateOfDeath = new FamilyTreeDate(dateOfDeathString);
        }

        return dateOfDeath;
    }

    /**
     * Counts the person as dead when either the death or the burial string is non-empty. The text
     * is not parsed, so unparsable dates still count.
     */
    public boolean isDead() {
        String dateOfDeathString = getDateOfDeathString();
        String dateOfBurialString = getDateOfBurialString();

        return ((dateOfDeathString != null && dateOfDeathString.length() > 0) ||
        (dateOfBurialString != null && dateOfBurialString.length() > 0));
    }

    // ============================================================ Methods ==========================================================

    /** Property for placeOfDeath, String
     *
     * @return
     */
    public String getPlaceOfDeath() {
        return placeOfDeath;
    }

    public void setPlaceOfDeath(String pplaceOfDeath) {
        String newValue = nullIfEmpty(pplaceOfDeath);

        if (objectEquals(placeOfDeath, newValue)) {
            return;
        }

        String oldValue = placeOfDeath;

        placeOfDeath = newValue;

        addChange("Place of death", oldValue, placeOfDeath);
    }

    // ============================================================ Methods ==========================================================

    public String getPlaceOfDeathDisplayString() {
        return generatePlaceOfString(getPlaceOfDeath(), FamilyTreeRelationsManager.getPlaceOfDeathPrefix(), FamilyTreeRelationsManager.getPlaceOfDeathParenthesisPrefix());
    }

    /** Property for dateOfBurialString, String
     *
     * @return
     */
    public String getDateOfBurialString() {
        return dateOfBurialString;
    }

    // ============================================================ Methods ==========================================================

    public void setDateOfBurialString(String pdateOfBurialString) {
        String newValue = nullIfEmpty(pdateOfBurialString);

        if (objectEquals(dateOfBurialString, newValue)) {
            return;
        }

        dateOfBurial = null;
        String oldValue = dateOfBurialString;

        dateOfBurialString = newValue;

        addChange("Date of burial", oldValue, dateOfBurialString);
    }

    // ============================================================ Methods ==========================================================

    public FamilyTreeDate getDateOfBurial() {
        if (dateOfBurial == null) {
            dateOfBurial = new FamilyTreeDate(dateOfBurialString);
        }

        return dateOfBurial;
    }

    /** Property for placeOfBurial, String
     *
     * @return
     */
    public String getPlaceOfBurial() {
        return placeOfBurial;
    }

    public void setPlaceOfBurial(String pplaceOfBurial) {
        String newValue = nullIfEmpty(pplaceOfBurial);

        if (objectEquals(placeOfBurial, newValue)) {
            return;
        }

        String oldValue = placeOfBurial;

        placeOfBurial = newValue;

        addChange("Place of burial", oldValue, placeOfBurial);
    }

    // ============================================================ Methods ==========================================================

    public String getPlaceOfBurialDisplayString() {
        return generatePlaceOfString(getPlaceOfBurial(), FamilyTreeRelationsManager.getPlaceOfBurialPrefix(), FamilyTreeRelationsManager.getPlaceOfBurialParenthesisPrefix());
    }

    /** Property for mother, Person
     *
     * @return
     */
    public Person getMother() {
        return mother;
    }

    /**
     * Convenience overload that always marks person relations dirty.
     */
    public void setMother(Person pmother) {
        setMother(pmother, true);
    }

    /**
     * Compares by identity, so assigning the same object is a no-op. A caller that relinks several
     * persons can pass false and mark relations dirty once at the end.
     */
    public void setMother(Person pmother, boolean markPersonRelationsDirty) {
        if (mother == pmother) {
            return;
        }

        // A person with a split top counterpart must not get a parent, but clearing the parent to
        // null is still allowed.
        if (pmother != null) {
            if (splitTopPerson != null) {
                throw new RuntimeException("pmother != null && splitTopPerson != null");
            }
        }

        Person oldValue = mother;

        mother = pmother;

        // Skipped when no list is attached yet, so parents can be wired before setPersonList. The
        // log entry below still needs the list.
        if (personList != null && markPersonRelationsDirty) {
            personList.markPersonRelationsDirty();
        }

        addChange("Mother", oldValue, mother);
    }

    /** Property for father, Person
     *
     * @return
     */
    public Person getFather() {
        return father;
    }

    public void setFather(Person pfather) {
        setFather(pfather, true);
    }

    /**
     * Mirror of setMother: same identity check, split top restriction and optional dirty marking,
     * logged under the label "Father".
     */
    public void setFather(Person pfather, boolean markPersonRelationsDirty) {
        if (father == pfather) {
            return;
        }

        if (pfather != null) {
            if (splitTopPerson != null) {
                throw new RuntimeException("pfather != null && splitTopPerson != null");
            }
        }

        Person oldValue = father;

        father = pfather;

        if (personList != null && markPersonRelationsDirty) {
            personList.markPersonRelationsDirty();
        }

        addChange("Father", oldValue, father);
    }

    // ============================================================ Methods ==========================================================

    /** Property for comment, String
     *
     * @return
     */
    public String getComment() {
        return comment;
    }

    public void setComment(String pcomment) {
        String newValue = nullIfEmpty(pcomment);

        if (objectEquals(comment, newValue)) {
            return;
        }

        String oldValue = comment;

        comment = newValue;

        addChange("Comment", oldValue, comment);
    }


    // ============================================================ Methods ==========================================================

    private void addChange(String message, Person oldValue, Person newValue) {
        String oldString = null;
        if (oldValue != null) {
            oldString = oldValue.toChangelogString();
        }

        String newString = null;
        if (newValue != null) {
            newString = newValue.toChangelogString();
        }

        addChange(message, oldString, newString);
    }

    /**
     * Target of linkChangeable. It wraps a link-list message with this person's changelog name and
     * adds it straight to the list's log.
     */
    private void addLinkChange(String message) {
        String text = message + " for \"" + toChangelogString() + "\"";
        personList.addChange(text);
    }

    /**
     * Adds the suffix ` for "name (id)"` and passes the label, the old and new values and the
     * suffix to FamilyTreeUtil.addChange, which writes to this person's list.
     */
    private void addChange(String message, String oldValue, String newValue) {
        String text = " for \"" + toChangelogString() + "\"";

        FamilyTreeUtil.addChange(personList, message, oldValue, newValue, text);
    }

    /**
     * Chooses between the split-created and split-removed wording according to the new flag value.
     */
    private void addSplitChange(boolean psplit) {
        String message;
        if (psplit) {
            message = "\"" + toChangelogString() + "\" has been split";
        } else {
            message = "The split of \"" + toChangelogString() + "\" has been removed";
        }
        personList.addChange(message);
    }

    /** Role LinkList
     *
     * @return
     */
    public List<Link> getLinks() {
        // Returns null when the person has no links, otherwise a read-only view. Edits go through
        // addLink, removeLink, moveLink or getLinksDirect.
        if (links == null) {
            return null;
        }

        return Collections.unmodifiableList(links);
    }

    /**
     * Exposes the mutable shared list itself, which split counterparts also reference.
     */
    public LinkList getLinksDirect() {
        return links;
    }

    /**
     * Reattaches this person's changeable, so edits made through the list afterwards are logged
     * under this person's name.
     */
    public void setLinksDirect(LinkList plinks) {
        links = plinks;

        if (links != null) {
            links.setChangeable(linkChangeable);
        }
    }

    /**
     * The first link creates the list and hands the same instance to both split counterparts, so a
     * later addition through any of them appears in all.
     */
    public void addLink(Link plink) {
        if (links == null) {
            links = new LinkList();
            links.setChangeable(linkChangeable);
            if (getSplitDownPerson() != null) {
                getSplitDownPerson().setLinksDirect(links);
            }
            if (getSplitTopPerson() != null) {
                getSplitTopPerson().setLinksDirect(links);
            }
        }
        links.add(plink);

    }

    /**
     * Returns false when there is nothing to remove. Once the last link is gone, the list is
     * dropped to null on this person and both counterparts, and true is returned whatever the
     * removal call reported.
     */
    public boolean removeLink(Link plink) {
        if (links == null) {
            return false;
        }

        boolean returnValue = links.remove(plink);

        if (links.size() == 0) {
            links = null;
            if (getSplitDownPerson() != null) {
                getSplitDownPerson().setLinksDirect(null);
            }
            if (getSplitTopPerson() != null) {
                getSplitTopPerson().setLinksDirect(null);
            }
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Delegates to the list's own move, so links must be non-null. The return value is whatever
     * LinkList.moveLink returns.
     */
    public int moveLink(int fromLinkIndex, int toLinkIndex) {
        return links.moveLink(fromLinkIndex, toLinkIndex);
    }

    public Set<String> getSuppressedErrorAndWarnings() {
        return suppressedErrorAndWarnings;
    }

    /**
     * Replaces the set by reference, comparing by identity, and only marks the list changed; no
     * change-log text is written.
     */
    public void setSuppressedErrorAndWarnings(LinkedHashSet<String> psuppressedErrorAndWarnings) {
        if (suppressedErrorAndWarnings == psuppressedErrorAndWarnings) {
            return;
        }

        suppressedErrorAndWarnings = psuppressedErrorAndWarnings;

        personList.markAsChanged();
    }

    /**
     * Adds the name to this person and to each split counterpart, then marks the list changed once
     * if any of the three sets grew. Example: a name already present here but missing on the split
     * down person still counts as a modification.
     */
    public void addSuppression(String value) {
        boolean modified = addSuppressionLocal(value);

        if (splitDownPerson != null) {
            if (splitDownPerson.addSuppressionLocal(value)) {
                modified = true;
            }
        }
        if (splitTopPerson != null) {
            if (splitTopPerson.addSuppressionLocal(value)) {
                modified = true;
            }
        }

        if (modified) {
            personList.markAsChanged();
        }
    }

    // ============================================================ Methods ==========================================================

    private boolean addSuppressionLocal(String value) {
        if (suppressedErrorAndWarnings == null) {
            suppressedErrorAndWarnings = new LinkedHashSet<>();
        }

        return suppressedErrorAndWarnings.add(value);
    }

    // ============================================================ Methods ==========================================================

    public void removeSuppression(String value) {
        boolean modified = removeSuppressionLocal(value);

        if (splitDownPerson != null) {
            if (splitDownPerson.removeSuppressionLocal(value)) {
                modified = true;
            }
        }
        if (splitTopPerson != null) {
            if (splitTopPerson.removeSuppressionLocal(value)) {
                modified = true;
            }
        }

        if (modified) {
            personList.markAsChanged();
        }

    }

    // ============================================================ Methods ==========================================================

    private boolean removeSuppressionLocal(String value) {
        boolean returnValue = suppressedErrorAndWarnings.remove(value);

        // An emptied set becomes null, keeping the rule that no suppressions are stored as null
        // rather than as an empty set.
        if (suppressedErrorAndWarnings.size() == 0) {
            suppressedErrorAndWarnings = null;
        }

        return returnValue;
    }


    // ============================================================ Methods ==========================================================

    public boolean isSuppressed(String problemName) {
        if (suppressedErrorAndWarnings == null) {
            return false;
        }

        return suppressedErrorAndWarnings.contains(problemName);
    }

    /**
     * Drops suppressions whose problem no longer occurs, as recorded in validationMap (person to
     * current problem names). For each one dropped, a warning message is added and the list is
     * marked changed.
     */
    public void removeNoExistingSuppressedErrorAndWarnings(Map<Person, List<String>> validationMap, List<Message> messages) {
        if (suppressedErrorAndWarnings == null) {
            return;
        }

        Person validatePerson = this;
        // A person with a split top counterpart is looked up under that counterpart, because the
        // map is keyed by the person whose fields are validated.
        if (validatePerson.getSplitTopPerson() != null) {
            validatePerson = validatePerson.getSplitTopPerson();
        }

        List<String> sups = validationMap.get(validatePerson);

        // The iterator's remove allows deleting entries while the loop walks the same set.
        Iterator<String> iterator = suppressedErrorAndWarnings.iterator();
        while (iterator.hasNext()) {
            String suppressed = iterator.next();
            if (sups == null || !sups.contains(suppressed)) {
                messages.add(new Message("Suppressed error / warning removed \"" + suppressed + "\"", this, Message.MessageType.WARNING));
                iterator.remove();
                personList.markAsChanged();
            }
        }
    }

    /**
     * Returns the live transient list, or null when no children are recorded.
     */
    public List<Person> getChildren() {
        return children;
    }

    /**
     * Rejects any null entry with a RuntimeException before storing the list. The list is kept by
     * reference, not copied.
     */
    public void setChildren(List<Person> pchildren) {
        if (pchildren != null) {
            for (Person child : pchildren) {
                if (child == null) {
                    throw new RuntimeException("person == null");
                }
            }

            if (this.children != null && this.children.size() != pchildren.size()) {
                System.out.println(this.children.size() != pchildren.size());
            }
        }

        children = pchildren;
    }

    /**
     * Rejects null, creates the list lazily and skips a child already present. contains uses
     * Person.equals, so presence is decided by id.
     */
    public void addChild(Person pperson) {
        if (pperson == null) {
            throw new RuntimeException("person == null");
        }

        if (children == null) {
            children = new ArrayList<>();
        }

        // Duplicates are detected by id through Person.equals, not by object identity.
        if (children.contains(pperson)) {
            return;
        }

        children.add(pperson);
    }

    /**
     * Collects the children of every person in the spouse closure, then removes this person's own
     * children. The set removes repeats, and the returned order is whatever HashSet iteration
     * yields.
     */
    public List<Person> getHalfChildren() {
        List<Person> halfSpouses = getSpousesAndHalfSpouses();

        Set<Person> halfChildren = new HashSet<>();

        for (Person halfSpouse : halfSpouses) {
            List<Person> spouseChildren = halfSpouse.getChildren();
            if (spouseChildren != null) {
                halfChildren.addAll(spouseChildren);
            }
        }

        if (children != null) {
            halfChildren.removeAll(children);
        }

        return new ArrayList<>(halfChildren);
    }

    /**
     * Works in four steps: find this person's relations, build a date interval from them, widen to
     * every relation of each partner that starts within that interval, then take the children of
     * those relations. Own children are removed at the end, and the order comes from a HashSet.
     */
    public List<Person> getStepchildren() {
        HashSet<PersonRelation> relations = calculatePersonRelations(this, null, null);

        // Accumulates marriage dates (or, lacking those, children's birth dates) over all of this
        // person's relations. Its to value and type later limit which partner relations count.
        DateInterval includeDateInterval = new DateInterval();

        // Set interval from children in included relations
        for (PersonRelation personRelation : relations) {
            // Reusing one interval across all relations yields the earliest and latest date
            // overall, and OPEN wins when any marriage is open.
            calculateDateInterval(personRelation, includeDateInterval, true);
        }

        // Include all relations that the spouses are married to
        for (PersonRelation personRelation : new ArrayList<>(relations)) {
            Person partner = personRelation.getMother();
            if (partner != null) {
                relations.addAll(calculatePersonRelations(partner, includeDateInterval.to, includeDateInterval.type));
            }
            partner = personRelation.getFather();
            if (partner != null) {
                relations.addAll(calculatePersonRelations(partner, includeDateInterval.to, includeDateInterval.type));
            }
        }

        // find child
        Set<Person> stepchildren = new HashSet<>();

        // Runs over this person's relations and the partner relations added above; a relation
        // without children is skipped.
        for (PersonRelation personRelation : relations) {
            ArrayList<Person> children = personRelation.getChildren();
            if (children == null) {
                continue;
            }

            // Uses only marriage dates here (checkChildren false), so a relation's start is the
            // earliest parsable marriage date when one exists.
            DateInterval stepChildrenDateInterval = calculateDateInterval(personRelation, null, false);

            boolean include;

            // With a known limit and a parsable start, the relation counts when it began before
            // the limit. Otherwise the interval types decide through the switch below.
            if (includeDateInterval.to != null && stepChildrenDateInterval.from != null && stepChildrenDateInterval.from.isParsable()) {
                include = stepChildrenDateInterval.from.before(includeDateInterval.to);
            } else {

                // With no usable date comparison: an OPEN or UNKNOWN interval includes the
                // relation, and a CLOSED interval includes it unless the relation's own marriages
                // are open.
                switch (includeDateInterval.type) {
                    case OPEN:
                        include = true;
                        break;
                    case CLOSED:
                        include = stepChildrenDateInterval.type != DateIntervalType.OPEN;
                        break;
                    case UNKNOWN:
                        include = true;
                        break;
                    default:
                        throw new RuntimeException("Unknown includeDateInterval.type " + includeDateInterval.type);
                }
            }

            // An included relation contributes all its children. Otherwise each child is checked
            // on its own.
            if (include) {
                stepchildren.addAll(children);
            } else {
                // Check on child birth date
                for (Person child : children) {
                    FamilyTreeDate childBirthDate = child.getBirthDate();
                    if (childBirthDate != null && childBirthDate.isParsable()) {
                        if (childBirthDate.after(includeDateInterval.to)) {
                            continue;
                        }
                    }

                    stepchildren.add(child);
                }
            }
        }

        // Own children are never reported as stepchildren.
        if (children != null) {
            stepchildren.removeAll(children);
        }

        return new ArrayList<>(stepchildren);
    }

    /**
     * UNKNOWN comes from children's birth dates alone, while OPEN and CLOSED come from whether a
     * marriage is still open.
     */
    private enum DateIntervalType {
        UNKNOWN, CLOSED, OPEN;
    }

    /**
     * Tracks the earliest (from) and latest (to) parsable date and a combined type. Any OPEN makes
     * the type OPEN; otherwise the first type set after UNKNOWN stays.
     */
    private class DateInterval {

        private FamilyTreeDate from;
        private FamilyTreeDate to;
        private DateIntervalType type = DateIntervalType.UNKNOWN;

        /**
         * Example: set(1950, CLOSED) then set(1960, OPEN) gives from 1950, to 1960, type OPEN, and
         * a later set(1940, CLOSED) moves from to 1940 while the type stays OPEN. An unparsable
         * date still updates the type.
         */
        void set(FamilyTreeDate newDate, DateIntervalType type) {
            if (type == DateIntervalType.OPEN) {
                this.type = DateIntervalType.OPEN;
            } else if (this.type == DateIntervalType.UNKNOWN) {
                this.type = type;
            }

            if (newDate != null && newDate.isParsable()) {
                if (to == null || newDate.after(to)) {
                    to = newDate;
                }
                if (from == null || newDate.before(from)) {
                    from = newDate;
                }
            }
        }

        @Override
        public String toString() {
            return from + " - " + to + " (" + type + ")";
        }
    }

    /**
     * Fills the passed interval, or a new one, from the relation's marriages. Passing an existing
     * interval lets callers accumulate over several relations.
     */
    private DateInterval calculateDateInterval(PersonRelation personRelation, DateInterval returnValue, boolean checkChildren) {
        if (returnValue == null) {
            returnValue = new DateInterval();
        }

        boolean havePossibleDate = false;

        // Marriages
        List<Marriage> marriages = personRelation.getMarriages();
        if (marriages != null) {
            for (Marriage marriage : marriages) {
                FamilyTreeDate marriageDate = marriage.getDateOfMarriage();

                returnValue.set(marriageDate, marriage.isOpen() ? DateIntervalType.OPEN : DateIntervalType.CLOSED);

                if (marriageDate.isParsable()) {
                    havePossibleDate = true;
                }
            }
        }

        // A parsable marriage date is taken as the better source, so children's birth dates are
        // consulted only when no marriage date parsed.
        if (havePossibleDate) {
            return returnValue;
        }

        // Birth dates are added with type UNKNOWN, which does not override an OPEN or CLOSED type
        // already set by an unparsable marriage.
        if (checkChildren) {
            // Children
            ArrayList<Person> children = personRelation.getChildren();
            if (children != null) {
                for (Person childPerson : children) {
                    returnValue.set(childPerson.getBirthDate(), DateIntervalType.UNKNOWN);
                }
            }
        }

        return returnValue;
    }

    /**
     * Gathers the relations in which the given person is a partner: marriages without children
     * plus each child's parent relation. A non-null toDate drops relations that start after it,
     * and a non-null type can drop OPEN relations as described below.
     */
    private HashSet<PersonRelation> calculatePersonRelations(Person person, FamilyTreeDate toDate, DateIntervalType type) {
        HashSet<PersonRelation> returnValue = new HashSet<>();

        // Add marriages without children
        List<PersonRelation> mwcr = person.getMarriagesWithoutChildrenRelations();
        if (mwcr != null) {
            returnValue.addAll(mwcr);
        }

        // Add relation when person is married
        List<Person> children = person.getChildren();
        if (children == null) {
            return returnValue;
        }

        // Each child contributes its parent relation, which may be a relation with another
        // partner.
        for (Person child : children) {
            // Include the save relation if the child is in the past
            PersonRelation includePersonRelation = child.getParentPersonRelation();

            DateInterval interval = calculateDateInterval(includePersonRelation, null, true);

            // Example: toDate 1980 and a relation whose earliest date is 1985 means that relation
            // is left out.
            if (toDate != null && interval.from != null && interval.from.isParsable() && interval.from.after(toDate)) {
                continue;
            }

            if (type != null) {
                // When both a limit and a parsable start exist, the date test above has already
                // decided. The type filter applies only otherwise, dropping OPEN relations when
                // the caller's interval is CLOSED.
                if (!(toDate == null || interval.from == null || !interval.from.isParsable())) {
                    // Don't change anything

                } else {
                    if (type == DateIntervalType.CLOSED && interval.type == DateIntervalType.OPEN) {
                        continue;
                    }
                }
            }

            // When several children return the same relation object, the set keeps it once.
            returnValue.add(includePersonRelation);
        }

        return returnValue;
    }

    /** Role MarriageS
     *
     * @return
     */
    public List<Marriage> getMarriages() {
        return marriages;
    }

    /**
     * Stores the list by reference; it is not sorted or copied.
     */
    public void setMarriages(List<Marriage> pmarriages) {
        marriages = pmarriages;
    }

    /**
     * Throws when this person has a split down counterpart. Duplicates, judged by the list's
     * contains, are ignored.
     */
    public void addMarriage(Marriage pmarriage) {
        if (splitDownPerson != null) {
            throw new RuntimeException("Only works on split down");
        }

        if (marriages == null) {
            marriages = new ArrayList<>();
        }

        if (marriages.contains(pmarriage)) {
            return;
        }

        marriages.add(pmarriage);
    }

    /**
     * Throws when a split down counterpart exists and returns null without marriages. "Last" means
     * last in list order, which is chronological only after sortMarriages.
     */
    public Marriage getLastMarriage() {
        if (splitDownPerson != null) {
            throw new RuntimeException("Only works on split down");
        }

        if (marriages == null) {
            return null;
        }

        return marriages.get(marriages.size() - 1);
    }

    /**
     * Matches by identity against each marriage's bride and groom. Unlike its neighbours, it does
     * not refuse persons with a split down counterpart.
     */
    public boolean isMarriedTo(Person pperson) {
        boolean returnValue = false;

        if (marriages != null) {
            for (Marriage marriage : marriages) {
                if (marriage.getBride() == pperson || marriage.getGroom() == pperson) {
                    returnValue = true;
                    break;
                }
            }
        }

        return returnValue;
    }

    /**
     * Same split down restriction as addMarriage, and false when there is no marriage list.
     */
    public boolean hasBeenMarried() {
        if (splitDownPerson != null) {
            throw new RuntimeException("Only works on split down");
        }

        if (marriages == null) {
            return false;
        }

        return marriages.size() > 0;
    }

    /**
     * Sorts the transient list in place with MarriageComparator. A missing list or a single
     * marriage is left as it is.
     */
    public void sortMarriages() {
        if (marriages == null || marriages.size() == 1) {
            return;
        }

        Collections.sort(marriages, new MarriageComparator());
    }

    // ============================================================ Methods ==========================================================

    public void setPersonList(PersonList ppersonList) {
        personList = ppersonList;

        linkChangeable = new Changeable() {
            @Override
            public void addChange(String message) {
                Person.this.addLinkChange(message);
            }
        };

        if (links != null) {
            links.setChangeable(linkChangeable);
        }
    }

    public PersonList getPersonList() {
        return personList;
    }

    /**
     * Normally set while the list computes person relations; resetTransient clears it again.
     */
    public void setParentPersonRelation(PersonRelation pparentPersonRelation) {
        parentPersonRelation = pparentPersonRelation;
    }

    /** Property for parentPersonRelation, PersonRelation
     *
     * @return
     */
    public PersonRelation getParentPersonRelation() {
        // Asks the list to rebuild relations if needed, so this getter returns the current
        // relation, while direct reads of the field elsewhere in this class do not refresh it.
        if (personList != null) {
            personList.ensurePersonRelations();
        }
        return parentPersonRelation;
    }

    /**
     * Rejects this person as its own counterpart. Only this side is set: the other person's
     * splitDownPerson is not changed and nothing is logged.
     */
    public void setSplitTopPerson(Person pthis) {
        if (splitTopPerson == pthis) {
            return;
        }

        if (pthis == this) {
            throw new RuntimeException("psplitTopPerson == this");
        }
        splitTopPerson = pthis;
    }

    public Person getSplitTopPerson() {
        return splitTopPerson;
    }

    /**
     * Same rules as setSplitTopPerson, for the other direction of the pair.
     */
    public void setSplitDownPerson(Person pthis) {
        if (splitDownPerson == pthis) {
            return;
        }

        if (pthis == this) {
            throw new RuntimeException("psplitDownPerson == this");
        }
        splitDownPerson = pthis;
    }

    public Person getSplitDownPerson() {
        return splitDownPerson;
    }

    /**
     * Logs the split or unsplit message only on a real change of the flag.
     */
    public void setSplit(boolean psplit) {
        if (split == psplit) {
            return;
        }

        split = psplit;

        addSplitChange(split);
    }

    public boolean isSplit() {
        return split;
    }

    /** Property for warning, boolean
     *
     * @return
     */
    public boolean getWarning() {
        return warning;
    }

    public void setWarning(boolean pwarning) {
        warning = pwarning;
    }

    /** Property for error, boolean
     *
     * @return
     */
    public boolean getError() {
        return error;
    }

    public void setError(boolean perror) {
        error = perror;
    }

    /**
     * Counts generations up the longest ancestor line. Example: no parents gives 0, a mother who
     * has a father gives 2.
     */
    public int getLevelsToTop() {
        int maxCount = 0;

        if (mother != null) {
            int thatMaxCount = mother.getLevelsToTop() + 1;
            if (maxCount < thatMaxCount) {
                maxCount = thatMaxCount;
            }
        }
        if (father != null) {
            int thatMaxCount = father.getLevelsToTop() + 1;
            if (maxCount < thatMaxCount) {
                maxCount = thatMaxCount;
            }
        }

        return maxCount;
    }

    /**
     * Mother first, then father. The LinkedHashSet collapses the two when they are equal by id.
     */
    public List<Person> getParents() {
        Set<Person> parents = new LinkedHashSet<>();

        if (mother != null) {
            parents.add(mother);
        }
        if (father != null) {
            parents.add(father);
        }

        return new ArrayList<>(parents);
    }

    /**
     * Gathers the mother and father of every relation sharing a sibling with this person, in
     * encounter order. The result is empty when the parent relation field is unset.
     */
    public List<Person> getParentsAndHalfParents() {
        LinkedHashSet<Person> parents = new LinkedHashSet<>();

        if (parentPersonRelation != null) {
            for (PersonRelation siblingsRelation : parentPersonRelation.getSiblingsPersonRelations()) {
                if (siblingsRelation.getMother() != null) {
                    parents.add(siblingsRelation.getMother());
                }
                if (siblingsRelation.getFather() != null) {
                    parents.add(siblingsRelation.getFather());
                }
            }
        }

        return new ArrayList<>(parents);
    }

    /**
     * Treats as spouses the co-parents of this person's children and the bride and groom of each
     * marriage. The result can contain this person, because it is a parent of its own children and
     * a partner in its own marriages.
     */
    public List<Person> getSpouses() {
        Set<Person> spouses = new HashSet<>();

        // Add parents in children
        if (children != null && children.size() > 0) {
            for (Person child : children) {
                spouses.addAll(child.getParents());
            }
        }

        // Add brides and grooms in marriages
        if (marriages != null) {
            for (Marriage marriage : marriages) {
                spouses.add(marriage.getBride());
                spouses.add(marriage.getGroom());
            }
        }

        return new ArrayList<>(spouses);
    }

    /**
     * Expands getSpouses repeatedly through calculateTransitiveClosure, so the spouses of spouses
     * and so on are included.
     */
    public List<Person> getSpousesAndHalfSpouses() {
        return calculateTransitiveClosure(this, new CalculateAddFor<Person>() {
            @Override
            public List<Person> calculateAddFor(Person forObject) {
                return forObject.getSpouses();
            }
        });
    }

    /**
     * Entry point for the walk below, starting with an empty visited set in encounter order.
     */
    private List<Person> getAllChildrenHalfChildrenSpousesAndHalfSpouses() {
        LinkedHashSet<Person> persons = new LinkedHashSet<>();

        getAllChildrenHalfChildrenSpousesAndHalfSpouses(persons, this, false);

        return new ArrayList<>(persons);
    }

    /**
     * Visits a person once, then recurses into children, spouses and, only for persons reached as
     * a child, the parents of their sibling relations. The visited check stops cycles through
     * spouses and parents.
     */
    private void getAllChildrenHalfChildrenSpousesAndHalfSpouses(Set<Person> persons, Person person, boolean checkedUpInTreeForSiblings) {
        if (persons.contains(person)) {
            return;
        }

        persons.add(person);

        if (person.getChildren() != null) {
            for (Person child : person.getChildren()) {
                getAllChildrenHalfChildrenSpousesAndHalfSpouses(persons, child, true);
            }
        }

        for (Person spouse : person.getSpouses()) {
            getAllChildrenHalfChildrenSpousesAndHalfSpouses(persons, spouse, false);
        }

        // Only persons reached as a child climb to their half-parents, so the walk does not spread
        // to the ancestors of spouses.
        if (person.getParentPersonRelation() != null && checkedUpInTreeForSiblings) {
            List<PersonRelation> siblingsPersonRelations = person.getParentPersonRelation().getSiblingsPersonRelations();

            Set<Person> parentsOfSiblings = new HashSet<>();
            for (PersonRelation personRelation : siblingsPersonRelations) {
                if (personRelation.getMother() != null) {
                    parentsOfSiblings.add(personRelation.getMother());
                }
                if (personRelation.getFather() != null) {
                    parentsOfSiblings.add(personRelation.getFather());
                }
            }

            for (Person parent : parentsOfSiblings) {
                getAllChildrenHalfChildrenSpousesAndHalfSpouses(persons, parent, false);
            }
        }
    }

    /**
     * Excludes split counterparts; see the overload.
     */
    public List<Person> getFullTree() {
        return getFullTree(false);
    }

    /**
     *
     * @param includeSplits: Normally splits are not included, but sometimes you want to get every person that is connected in some way
     * @return
     */
    public List<Person> getFullTree(boolean includeSplits) {
        // The LinkedHashSet doubles as the visited set and keeps discovery order for the returned
        // list.
        LinkedHashSet<Person> persons = new LinkedHashSet<>();

        getFullTree(persons, this, includeSplits);

        return new ArrayList<>(persons);
    }

    /**
     *
     * @param persons
     * @param person
     * @param includeSplits: Normally splits are not included, but sometimes you want to get every person that is connected in some way
     */
    private void getFullTree(Set<Person> persons, Person person, boolean includeSplits) {
        // The visited check stops endless recursion, since parents, children and spouses link back
        // to each other.
        if (persons.contains(person)) {
            return;
        }

        persons.add(person);

        if (person.getMother() != null) {
            getFullTree(persons, person.getMother(), includeSplits);
        }
        if (person.getFather() != null) {
            getFullTree(persons, person.getFather(), includeSplits);
        }

        // siblings
        if (parentPersonRelation != null) {
            List<PersonRelation> siblingsPersonRelations = parentPersonRelation.getSiblingsPersonRelations();
            if (siblingsPersonRelations != null) {
                for (PersonRelation personRelation : siblingsPersonRelations) {
                    if (personRelation.getMother() != null) {
                        getFullTree(persons, personRelation.getMother(), includeSplits);
                    }
                    if (personRelation.getFather() != null) {
                        getFullTree(persons, personRelation.getFather(), includeSplits);
                    }

                    if (personRelation.getChildren() != null) {
                        for (Person child : personRelation.getChildren()) {
                            getFullTree(persons, child, includeSplits);
                        }
                    }
                }
            }
        }

        // children
        if (person.getChildren() != null) {
            for (Person child : person.getChildren()) {
                getFullTree(persons, child, includeSplits);
            }
        }

        // spouses
        if (person.getMarriages() != null) {
            for (Marriage marriage : person.getMarriages()) {
                getFullTree(persons, marriage.getBride(), includeSplits);
                getFullTree(persons, marriage.getGroom(), includeSplits);
            }
        }

        // splits
        if (includeSplits) {
            if (person.getSplitTopPerson() != null) {
                getFullTree(persons, person.getSplitTopPerson(), includeSplits);
            }
            if (person.getSplitDownPerson() != null) {
                getFullTree(persons, person.getSplitDownPerson(), includeSplits);
            }
        }
    }

    /**
     * -1 means no limit on the number of parent levels climbed.
     */
    public List<Person> getAllParentsAndSiblings() {
        return getAllParentsAndSiblings(-1);
    }

    /**
     * Example with 1: the result holds this person, its siblings and half-siblings, the parents of
     * those sibling relations, and those parents' own siblings and half-siblings. With 0 it holds
     * only this person and its siblings and half-siblings.
     */
    public List<Person> getAllParentsAndSiblings(int maxParentsLevels) {
        LinkedHashSet<Person> siblings = new LinkedHashSet<>();

        getAllParentsAndSiblings(siblings, true, true, true, maxParentsLevels);

        return new ArrayList<>(siblings);
    }

    /**
     * The visited check happens only when this person is added itself. The sibling children added
     * in bulk are not recursed into here.
     */
    private void getAllParentsAndSiblings(Set<Person> siblings, boolean addParents, boolean addSiblings, boolean addMyAndDownChildren, int parentLevels) {
        if (addMyAndDownChildren) {
            if (siblings.contains(this)) {
                return;
            }

            siblings.add(this);
        }

        if (addSiblings) {
            // siblings
            if (parentPersonRelation != null) {
                List<PersonRelation> siblingsPersonRelations = parentPersonRelation.getSiblingsPersonRelations();
                if (siblingsPersonRelations != null) {
                    for (PersonRelation personRelation : siblingsPersonRelations) {
                        ArrayList<Person> children = personRelation.getChildren();
                        if (children != null) {
                            siblings.addAll(children);
                        }

                        //Recursive
                        if (personRelation.getMother() != null && parentLevels != 0) {
                            personRelation.getMother().getAllParentsAndSiblings(siblings, addParents, addSiblings, true, parentLevels == -1 ? -1 : parentLevels - 1);
                        }
                        if (personRelation.getFather() != null && parentLevels != 0) {
                            personRelation.getFather().getAllParentsAndSiblings(siblings, addParents, addSiblings, true, parentLevels == -1 ? -1 : parentLevels - 1);
                        }
                    }
                }
            }
        }

        // Level 0 stops before climbing to the direct parents, although the sibling step above has
        // already run.
        if (parentLevels == 0) {
            return;
        }

        if (addParents && mother != null) {
            //Recursive
            mother.getAllParentsAndSiblings(siblings, addParents, addSiblings, true, parentLevels == -1 ? -1 : parentLevels - 1);
        }
        if (addParents && father != null) {
            //Recursive
            father.getAllParentsAndSiblings(siblings, addParents, addSiblings, true, parentLevels == -1 ? -1 : parentLevels - 1);
        }
    }

    /**
     * Without a parent relation the result is a one-element list holding this person. Otherwise it
     * is a read-only view of the relation's children, read from the field without refreshing
     * relations.
     */
    public List<Person> getSiblings() {
        if (parentPersonRelation == null) {
            ArrayList<Person> returnSiblings = new ArrayList<>();
            returnSiblings.add(this);
            return Collections.unmodifiableList(returnSiblings);
        }

        return Collections.unmodifiableList(parentPersonRelation.getChildren());
    }

    /**
     * Level 0 gives siblings and half-siblings without climbing further. This person is the first
     * entry.
     */
    public List<Person> getSiblingsAndHalfSiblings() {
        LinkedHashSet<Person> siblings = new LinkedHashSet<>();

        getAllParentsAndSiblings(siblings, false, true, true, 0);

        return new ArrayList<>(siblings);
    }

    /**
     * Starts from every parent and half-parent, extends through their siblings and split
     * counterparts to a closure, then collects the children of everyone in it. The result can also
     * contain this person and its siblings, whose parents are part of the closure.
     */
    public List<Person> getCousins() {
        LinkedHashSet<Person> cousins = new LinkedHashSet<>();

        if (parentPersonRelation != null) {
            LinkedHashSet<Person> startPersons = new LinkedHashSet<>();
            for (PersonRelation personRelation : parentPersonRelation.getSiblingsPersonRelations()) {
                if (personRelation.getMother() != null) {
                    startPersons.add(personRelation.getMother());
                }
                if (personRelation.getFather() != null) {
                    startPersons.add(personRelation.getFather());
                }

            }
            // Each step adds a person's siblings and both split counterparts, so the parents'
            // siblings and their split halves are reached.
            List<Person> parents = calculateTransitiveClosure(startPersons, new CalculateAddFor<Person>() {
                @Override
                public List<Person> calculateAddFor(Person forObject) {
                    List<Person> returnValue = new ArrayList<>();

                    List<Person> siblings = forObject.getSiblings();
                    if (siblings != null) {
                        returnValue.addAll(siblings);
                    }

                    if (forObject.getSplitTopPerson() != null) {
                        returnValue.add(forObject.getSplitTopPerson());
                    }
                    if (forObject.getSplitDownPerson() != null) {
                        returnValue.add(forObject.getSplitDownPerson());
                    }

                    return returnValue;
                }
            });

            // Children of every person in the closure are added, with duplicates removed by the
            // LinkedHashSet.
            for (Person parent : parents) {
                if (parent.getChildren() != null) {
                    cousins.addAll(parent.getChildren());
                }
            }
        }

        return new ArrayList<Person>(cousins);
    }

    /** Property for marriagesWithoutChildrenRelations, List<PersonRelation>
     *
     * @return
     */
    public List<PersonRelation> getMarriagesWithoutChildrenRelations() {
        return marriagesWithoutChildrenRelations;
    }

    public void setMarriagesWithoutChildrenRelations(List<PersonRelation> pmarriagesWithoutChildrenRelations) {
        marriagesWithoutChildrenRelations = pmarriagesWithoutChildrenRelations;
    }

    /**
     * More than one child in the parent relation means at least one full sibling besides this
     * person.
     */
    public boolean hasSiblings() {
        return parentPersonRelation != null && parentPersonRelation.getChildren() != null && parentPersonRelation.getChildren().size() > 1;
    }

    /**
     * The level-0 walk includes this person, so it is removed before counting.
     */
    public boolean hasSiblingsOrHalfSiblings() {
        List<Person> siblings = getSiblingsAndHalfSiblings();
        siblings.remove(this);
        return siblings.size() > 0;
    }

    /**
     * Clears only the children and the parent relation. Marriages and the
     * marriages-without-children list keep their values.
     */
    public void resetTransient() {
        children = null;
        parentPersonRelation = null;
    }

    /**
     * The death date when the person counts as dead, otherwise today with the time cleared. A
     * person dead only by a burial string gets the possibly unparsable death date, which makes
     * isAgeKnown false.
     */
    public FamilyTreeDate calculateEndDate() {
        if (isDead()) {
            return getDateOfDeath();
        }
        return new FamilyTreeDate(arcommon.DateUtil.clearTime(new Date()));
    }

    /*
     * Both birth date and end date must be parsable
     */
    public boolean isAgeKnown() {
        // Both dates must parse; otherwise calculateAge throws and calculateAgeString returns
        // null.
        return getBirthDate().isParsable() && calculateEndDate().isParsable();
    }

    /**
     * Callers must check isAgeKnown first; an unknown age raises a RuntimeException instead of
     * returning a value.
     */
    public int calculateAge() {
        if (!isAgeKnown()) {
            throw new RuntimeException("!ageIsKnown()");
        }
        return FamilyTreeUtil.calculateAge(getBirthDate().toDate(), calculateEndDate().toDate());
    }

    /**
     * Returns null instead of throwing when the age is unknown.
     */
    public String calculateAgeString(boolean abbreviated) {
        if (!isAgeKnown()) {
            return null;
        }
        return FamilyTreeUtil.ageToString(getBirthDate(), calculateEndDate(), abbreviated);
    }

    public String fullName() {
        return fullName(false);
    }

    public String fullName(boolean includeNickname) {
        return fullName(includeNickname, false, false);
    }

    /**
     * Joins the first name (or its placeholder), optional nickname in the configured prefix and
     * postfix, middle name and last name, separated by spaces, then an optional "(prefix
     * birthname)" part. Example with nickname and birth name: first "Anna", nickname "Annie", last
     * "Berg", birth name "Holm" gives "Anna " + prefix + "Annie" + postfix + " Berg (" +
     * birth-name prefix + " Holm)".
     */
    public String fullName(boolean includeNickname, boolean includeBirthName, boolean showEntireBirthName) {
        StringBuilder fullName = new StringBuilder();

        fullName.append(getFirstNameNotEmpty());

        if (includeNickname) {
            if (nickname != null && nickname.length() > 0) {
                if (fullName.length() > 0) {
                    fullName.append(" ");
                }
                fullName.append(FamilyTreeConstants.NICK_NAME_PREFIX);
                fullName.append(nickname);
                fullName.append(FamilyTreeConstants.NICK_NAME_POSTFIX);
            }
        }

        if (middleName != null && middleName.length() > 0) {
            if (fullName.length() > 0) {
                fullName.append(" ");
            }
            fullName.append(middleName);
        }

        if (lastName != null && lastName.length() > 0) {
            if (fullName.length() > 0) {
                fullName.append(" ");
            }
            fullName.append(lastName);
        }

        // With showEntireBirthName the birth name part uses fullBirthName, e.g. "Anna Holm" rather
        // than "Holm".
        if (includeBirthName) {
            if (birthName != null && birthName.length() > 0) {
                fullName.append(" (");
                fullName.append(FamilyTreeRelationsManager.getBirthNamePrefix());
                fullName.append(" ");
                if (showEntireBirthName) {
                    fullName.append(fullBirthName());
                } else {
                    fullName.append(birthName);
                }
                fullName.append(")");
            }
        }

        return fullName.toString();
    }

    @Override
    public String toString() {
        return firstName + (splitTopPerson == null && splitDownPerson == null ? "" : (splitTopPerson == null ? " \"Split top\"" : " \"Split down\""));
    }

    public String toDisplayString() {
        return fullName();
    }

    /**
     * Reads the id field directly, so an unassigned id shows as 0 instead of throwing as getId()
     * would.
     */
    public String toChangelogString() {
        return fullName() + " (" + id + ")";
    }


    /**
     * Run after loading: it assigns a missing id, trims string fields and turns empty ones into
     * null, nulls an UNKNOWN gender and an empty link list, then adds the link list's own checks.
     * Each repair adds a warning to the returned list, and a person list is needed for the id and
     * the log.
     */
    public List<Message> validateAfterLoad() {
        List<Message> errors = new ArrayList<>();

        // Id 0 means none was stored, so a new one is obtained from the list and the list is
        // marked changed.
        if (id == 0) {
            errors.add(new Message("Id is given to %P%", this, Message.MessageType.WARNING));
            System.out.println("Id is given to " + this.toDisplayString());
            this.checkId();
            personList.markAsChanged();
        }

        // Each call reassigns the field with the helper's result, and the helper adds its own
        // message to errors for any repair.
        familyRelation = changeFieldToNullIfEmptyAndTrim(familyRelation, "familyRelation", true, this, errors);
        degree = changeFieldToNullIfEmptyAndTrim(degree, "degree", true, this, errors);
        title = changeFieldToNullIfEmptyAndTrim(title, "title", true, this, errors);
        nickname = changeFieldToNullIfEmptyAndTrim(nickname, "nickname", true, this, errors);
        firstName = changeFieldToNullIfEmptyAndTrim(firstName, "firstName", true, this, errors);
        middleName = changeFieldToNullIfEmptyAndTrim(middleName, "middleName", true, this, errors);
        lastName = changeFieldToNullIfEmptyAndTrim(lastName, "lastName", true, this, errors);
        birthName = changeFieldToNullIfEmptyAndTrim(birthName, "birthName", true, this, errors);
        // Writes the field directly rather than through setGender, so it logs with its own message
        // wording.
        if (gender == Gender.UNKNOWN) {
            errors.add(new Message("Field gender set to null for %P%", this, Message.MessageType.WARNING));
            personList.addChange("Field gender set to null for \"" + toChangelogString() + "\"");
            gender = null;
        }
        birthDateString = changeFieldToNullIfEmptyAndTrim(birthDateString, "birthDateString", true, this, errors);
        birthPlace = changeFieldToNullIfEmptyAndTrim(birthPlace, "birthPlace", true, this, errors);
        dateOfDeathString = changeFieldToNullIfEmptyAndTrim(dateOfDeathString, "dateOfDeathString", true, this, errors);
        placeOfDeath = changeFieldToNullIfEmptyAndTrim(placeOfDeath, "placeOfDeath", true, this, errors);
        dateOfBurialString = changeFieldToNullIfEmptyAndTrim(dateOfBurialString, "dateOfBurialString", true, this, errors);
        placeOfBurial = changeFieldToNullIfEmptyAndTrim(placeOfBurial, "placeOfBurial", true, this, errors);
        // The comment is the only field passed false as the third argument; all other fields pass
        // true.
        comment = changeFieldToNullIfEmptyAndTrim(comment, "comment", false, this, errors);

        // An empty list is replaced by null, matching the rule that no links are stored as null.
        if (links != null && links.size() == 0) {
            errors.add(new Message("Field links set to null for %P%", this, Message.MessageType.WARNING));
            links = null;
            personList.addChange("Field links set to null for \"" + toDisplayString() + "\"");
        }

        if (links != null) {
            errors.addAll(links.validateAfterLoad(this));
        }

        return errors;
    }

    /**
     * Validation runs in sections: fields and links (skipped for a person with a split top
     * counterpart), birth place against the preceding sibling, birth spacing of a woman's
     * children, marriage ordering and overlap, and finally each parent. Every finding becomes a
     * Message, and nothing in the person is changed.
     */
    public List<Message> validateContent() {
        if (firstName != null && firstName.contains("qqqqqqqqq sad as ")) {
            System.out.println("q");
        }
        List<Message> errors = new ArrayList<>();

        // Dont validate persons (like in split down situation) that is not used in the tree
        if (splitTopPerson == null) {

            // Name formats, surname agreement with parents, place and date consistency, and age
            // limits are checked here.
            validateFields(errors);

            if (links != null) {
                errors.addAll(links.validateContent(this, FamilyTreeConstants.PERSON_REPLACE_STRING));
            }
        }
        // --------------------------------------- Siblings ---------------------------------------
        List<Person> siblings = getSiblings();
        // Only the sibling just before this person in list order is compared. Example: for
        // siblings [A, B, C], C is compared with B only, and A is compared with no one.
        if (siblings.size() > 1) {
            if (birthPlace != null && birthPlace.length() > 0) {
                int index = siblings.indexOf(this);

                if (index > 0) {
                    Person compareWithPerson = siblings.get(index - 1);
                    String compareWithBirthPlace = compareWithPerson.getBirthPlace();

                    if (compareWithBirthPlace != null && compareWithBirthPlace.length() > 0) {
                        if (!compareWithBirthPlace.equals(birthPlace)) {
                            errors.add(
                            new Message("Siblings (\"" + toDisplayString() + "\" and \"" + compareWithPerson.toDisplayString() + "\") are not born in the same place (\""
                            + birthPlace + "\" and \"" + compareWithBirthPlace + "\") for %P%", this, Message.MessageType.WARNING));
                        }
                    }
                }
            }
        }

        // --------------------------------------- Children ----------------------------------------
        List<Person> myChildren = getChildren();

        // Runs only for persons with gender FEMALE. Children whose birth date does not parse are
        // left out, and the rest are sorted by birth date and grouped into multiple births.
        if (gender == Gender.FEMALE && myChildren != null) {
            List<Person> childrenOrderedByBirth = new ArrayList<>(myChildren);

            // Remove all children who isn't parsable birthDate fields
            Iterator<Person> iterator = childrenOrderedByBirth.iterator();
            // Removing through the iterator is allowed while walking the list; the list is a copy,
            // so the transient children list is untouched.
            while (iterator.hasNext()) {
                Person person = iterator.next();

                FamilyTreeDate birthDate = person.getBirthDate();

                if (!birthDate.isParsable()) {
                    iterator.remove();
                }
            }

            // Order children by birth date
            Collections.sort(childrenOrderedByBirth, new Comparator<Person>() {

                // Orders by before and after; equal dates compare as 0 and keep their relative
                // order in the stable sort.
                @Override
                public int compare(Person person1, Person person2) {
                    if (person1.getBirthDate().before(person2.getBirthDate())) {
                        return -1;
                    }

                    if (person1.getBirthDate().after(person2.getBirthDate())) {
                        return 1;
                    }

                    return 0;
                }
            });

            // The group holds children born within TWIN_LIMIT days of the first child of the
            // current group. The previous date is moved only when a new group starts.
            if (childrenOrderedByBirth.size() > 1) {
                ArrayList<Person> siblingGroup = new ArrayList<>();

                // Group the children
                Date previousBirthDate = null;
                Person previousPerson = null;
                for (Person person : childrenOrderedByBirth) {
                    // The first child opens the first group and becomes the reference for time
                    // gaps.
                    if (previousBirthDate == null) {
                        previousBirthDate = person.getBirthDate().toDate();
                        previousPerson = person;
                        siblingGroup.add(person);
                    } else {
                        Date birthDate = person.getBirthDate().toDate();

                        long timeDifferenceInMillis = birthDate.getTime() - previousBirthDate.getTime();

                        // Multiplying by the long literal last makes the limit a long millisecond
                        // value for the comparison. A gap below it puts this child in the current
                        // group.
                        if (timeDifferenceInMillis < FamilyTreeConstants.TWIN_LIMIT * 24 * 60 * 60 * 1000l) {
                            siblingGroup.add(person);
                        } else {
                            // A gap below the minimum pregnancy length is an error, below the
                            // maximum only a warning, and anything longer passes.
                            if (timeDifferenceInMillis < FamilyTreeConstants.MIN_PREGNANCY_LENGTH_IN_DAYS * 24 * 60 * 60 * 1000l) {
                                errors.add(new Message("Time between birth of children (\"" + previousPerson.toDisplayString() + "\" and \"" + person.toDisplayString() + "\") is too low for %P%", this, Message.MessageType.ERROR));
                            } else if (timeDifferenceInMillis < FamilyTreeConstants.MAX_PREGNANCY_LENGTH_IN_DAYS * 24 * 60 * 60 * 1000l) {

                                errors.add(new Message("Time between birth of children (\"" + previousPerson.toDisplayString() + "\" and \"" + person.toDisplayString() + "\") is low for %P%", this, Message.MessageType.WARNING));

                            }

                            // The finished group is reported before the new child is added;
                            // validateTwins also empties it, so the list can be reused.
                            validateTwins(siblingGroup, errors);

                            siblingGroup.add(person);

                            previousBirthDate = person.getBirthDate().toDate();
                            previousPerson = person;
                        }

                    }
                }

                // Flushes the last group, which the loop never reports itself.
                validateTwins(siblingGroup, errors);
            }
        }
        // --------------------------------------------------------------- Marriages ------------------------------------------
        if (marriages != null) {
            // Sorts a copy, so the person's own marriage order is not changed by validation.
            List<Marriage> ordered = new ArrayList<>(marriages);

            Collections.sort(ordered, new MarriageComparator());

// Validate dates
            Date previousDate = null;
            Marriage previousMarriage = null;
            Marriage previousOpenMarriage = null;

            for (Marriage marriage : ordered) {
// Make overlapping detection
                boolean reportError = true;
                // With several marriages, a missing date string gets its own warning, and the
                // invalid-date warning below is then suppressed for the same marriage.
                if (marriage.getDateOfMarriageString() == null && ordered.size() > 1) {
                    errors.add(new Message("Person has more than one marriage and the marriage \"" + marriage.toDisplayString() + "\" doesn't have a marriage date for %P%", this, Message.MessageType.WARNING));
                    reportError = false;
                }

                // Marriages with an unparsable date take no part in the overlap check and do not
                // move the previous end.
                FamilyTreeDate startDate = marriage.getDateOfMarriage();
                if (!startDate.isParsable()) {
                    if (ordered.size() > 1 && reportError) {
                        errors.add(new Message("Person has more than one marriage and the marriage \"" + marriage.toDisplayString() + "\" doesn't have a valid marriage date for %P%", this, Message.MessageType.WARNING));
                    }
                } else {
                    Date marriageDate = startDate.toDate();
                    // The previous marriage's end is its divorce date when that parses, otherwise
                    // its marriage date. An end after this marriage's start is reported as
                    // overlap.
                    if (previousDate != null && previousDate.after(marriageDate)) {
                        errors.add(new Message("Marriages overlap (\"" + previousMarriage + "\" and \"" + marriage.toDisplayString() + "\") for %P%", this, Message.MessageType.WARNING));
                    }

                    // This marriage's divorce is also compared with the previous end, and a
                    // parsable divorce becomes the new previous end.
                    if (marriage.getDateOfDivorce().isParsable()) {
                        marriageDate = marriage.getDateOfDivorce().toDate();
                        if (previousDate != null && previousDate.after(marriageDate)) {
                            errors.add(new Message("Marriages overlap (\"" + previousMarriage + "\" and " + marriage.toDisplayString() + "\") for %P%", this, Message.MessageType.WARNING));
                        }
                    }

                    previousDate = marriageDate;
                    previousMarriage = marriage;
                }

                // The first open marriage is kept as the reference and is never replaced; each
                // later open marriage is compared with it.
                if (marriage.isOpen()) {
                    if (previousOpenMarriage != null) {
                        FamilyTreeDate previousActionDate = previousOpenMarriage.calculateParsableEndDate(true);

                        // A warning unless the reference marriage has a parsable end date (from
                        // calculateParsableEndDate(true)) that is not after this marriage's date.
                        // An unparsable date on this marriage always warns.
                        if (previousActionDate == null || !marriage.getDateOfMarriage().isParsable() || previousActionDate.after(marriage.getDateOfMarriage())) {
                            errors.add(new Message("Two marriages are active (\"" + previousOpenMarriage + "\" and \"" + marriage.toDisplayString() + "\") for %P%", this, Message.MessageType.WARNING));
                        }
                    } else {
                        previousOpenMarriage = marriage;
                    }
                }
            }
        }

        // The same check used to list valid parents, here with an error list so that every problem
        // is reported.
        if (mother != null) {
            isPersonValidParent(mother, Gender.FEMALE, "mothers", "Mother", "Mothers", errors);
        }
        if (father != null) {
            isPersonValidParent(father, Gender.MALE, "fathers", "Father", "Fathers", errors);
        }

        return errors;
    }

    /**
     * The flags are, in order: comma allowed, digits allowed, must start upper case, mandatory.
     * For example, the first name allows commas and is mandatory, while birth and death places
     * allow digits and must start upper case.
     */
    private void validateFields(List<Message> errors) {
        validateValue("Degree", degree, false, true, true, false, errors);

        validateValue("Title", title, false, true, true, false, errors);

        validateValue("Nickname", nickname, false, true, false, true, errors);

        validateValue("First name", firstName, true, false, false, true, errors);

        // An empty first name gets an extra warning here, on top of what validateValue reports for
        // a mandatory field.
        if (firstName == null || firstName.length() == 0) {
            errors.add(new Message("First name is empty for %P%", this, Message.MessageType.WARNING));
        }

        validateValue("Middle name", middleName, false, true, false, true, errors);

        validateValue("Last name", lastName, false, false, false, true, errors);

        validateValue("Birth name", birthName, false, false, false, true, errors);

        // A birth name is only expected after marriage, so one without any recorded marriage is
        // flagged.
        if (birthName != null && birthName.length() > 0) {
            if (marriages == null || marriages.size() == 0) {
                errors.add(new Message("Birth name is set but the person doesn't have any marriages for %P%", this, Message.MessageType.WARNING));
            }
        }

        validateValue("Birth place", birthPlace, false, true, true, false, errors);

        validateValue("Place of death", placeOfDeath, false, true, true, false, errors);

        validateValue("Place of burial", placeOfBurial, false, true, true, false, errors);

        validateCommentFieldValue("Comment", comment, FamilyTreeConstants.PERSON_REPLACE_STRING, this, errors);

        // The check passes when the last name or the birth name equals any known parent's last or
        // birth name. Otherwise it warns and lists the parent names that exist. Example: last
        // "Berg", no birth name, mother's last name "Holm", no father gives `Last name "Berg"
        // doesn't match parent last name for %P%. Mothers last name: "Holm".`
        if ((lastName != null && lastName.length() > 0) || (birthName != null && birthName.length() > 0)) {
            String motherLastName = null;
            String motherBirthName = null;
            String fatherLastName = null;
            String fatherBirthName = null;

            boolean lastNameMather = false;
            // The empty default never matches a parent name, because only non-empty parent names
            // are compared.
            String birthNameString = "";
            if (birthName != null && birthName.length() > 0) {
                birthNameString = birthName;
            }

            if (mother != null) {
                if (mother.getLastName() != null && mother.getLastName().length() > 0) {
                    motherLastName = mother.getLastName();

                    if (motherLastName.equals(lastName) || motherLastName.equals(birthNameString)) {
                        lastNameMather = true;
                    }
                }

                if (mother.getBirthName() != null && mother.getBirthName().length() > 0) {
                    motherBirthName = mother.getBirthName();

                    if (motherBirthName.equals(lastName) || motherBirthName.equals(birthNameString)) {
                        lastNameMather = true;
                    }
                }
            }
            if (father != null) {
                if (father.getLastName() != null && father.getLastName().length() > 0) {
                    fatherLastName = father.getLastName();
                    if (fatherLastName.equals(lastName) || fatherLastName.equals(birthNameString)) {
                        lastNameMather = true;
                    }
                }

                if (father.getBirthName() != null && father.getBirthName().length() > 0) {
                    fatherBirthName = father.getBirthName();

                    if (fatherBirthName.equals(lastName) || fatherBirthName.equals(birthNameString)) {
                        lastNameMather = true;
                    }
                }
            }

            // No warning is given when no parent name at all is known, since there is nothing to
            // compare against.
            if (!lastNameMather && (motherLastName != null || motherBirthName != null || fatherLastName != null || fatherBirthName != null)) {
                if (birthNameString != null && birthNameString.length() > 0) {
                    birthNameString = " or birth name \"" + birthNameString + "\"";
                }

                int parentCount = 0;
                if (motherLastName != null || motherBirthName != null) {
                    parentCount++;
                }
                if (fatherLastName != null || fatherBirthName != null) {
                    parentCount++;
                }

                boolean markLastName = false;
                boolean markBirthName = false;

                if (motherLastName != null) {
                    markLastName = true;
                }
                if (motherBirthName != null) {
                    markBirthName = true;
                }
                if (fatherLastName != null) {
                    markLastName = true;
                }
                if (fatherBirthName != null) {
                    markBirthName = true;
                }

                String nameParentsText = "";
                if (markLastName) {
                    nameParentsText += "last name ";
                    if (markBirthName) {
                        nameParentsText += "or ";
                    }
                }
                if (markBirthName) {
                    nameParentsText += "birth name ";
                }

                // The plural "parents" is used only when both parents contribute a name, and the
                // "last name or birth name" wording follows which kinds of parent name exist.
                String message = "Last name \"" + lastName + "\"" + birthNameString + " doesn't match parent" + (parentCount > 1 ? "s" : "") + " " + nameParentsText + "for %P%" + ".";
                if (motherLastName != null) {
                    message += " Mothers last name: \"" + motherLastName + "\".";
                }
                if (motherBirthName != null) {
                    message += " Mothers birth name: \"" + motherBirthName + "\".";
                }
                if (fatherLastName != null) {
                    message += " Fathers last name: \"" + fatherLastName + "\".";
                }
                if (fatherBirthName != null) {
                    message += " Fathers birth name: \"" + fatherBirthName + "\".";
                }

                errors.add(new Message(message, this, Message.MessageType.WARNING));
            }
        }

        // A place of death or burial needs a date of death, and either without one is an error.
        if (placeOfDeath != null && placeOfDeath.length() > 0) {
            if (dateOfDeathString == null || dateOfDeathString.length() == 0)
                errors.add(new Message("Place of death is set for %P%, but the person doesn't have a date of death", this, Message.MessageType.ERROR));
        }
        if (placeOfBurial != null && placeOfBurial.length() > 0) {
            if (dateOfDeathString == null || dateOfDeathString.length() == 0)
                errors.add(new Message("Place of burial is set for %P%, but the person doesn't have a date of death", this, Message.MessageType.ERROR));
        }
        // Without a burial date, a death place gives only a warning while a burial place gives an
        // error.
        if (placeOfDeath != null && placeOfDeath.length() > 0) {
            if (dateOfBurialString == null || dateOfBurialString.length() == 0)
                errors.add(new Message("Place of death is set for %P%, but the person doesn't have a date of burial", this, Message.MessageType.WARNING));
        }
        if (placeOfBurial != null && placeOfBurial.length() > 0) {
            if (dateOfBurialString == null || dateOfBurialString.length() == 0)
                errors.add(new Message("Place of burial is set for %P%, but the person doesn't have a date of burial", this, Message.MessageType.ERROR));
        }

        // Both getters always return an object, so the checks below test isParsable rather than
        // null.
        FamilyTreeDate birthFamilyTreeDate = getBirthDate();
        FamilyTreeDate dateOfDeathDate = getDateOfDeath();

        // Only non-empty text that fails to parse is reported; a missing birth date is not an
        // error here.
        if (!birthFamilyTreeDate.isParsable() && birthDateString != null && birthDateString.length() > 0) {
            errors.add(new Message("Birth date \"" + birthFamilyTreeDate + "\" is not valid for %P%", this, Message.MessageType.WARNING));
        }

        // Reported in order: before MIN_DATE is an error, before WARN_MIN_DATE a warning, after
        // MAX_DATE a warning. Only the first matching branch is used.
        if (birthFamilyTreeDate.isParsable()) {
            if (birthFamilyTreeDate.toDate().before(FamilyTreeConstants.MIN_DATE)) {
                errors.add(new Message("Birth date \"" + birthFamilyTreeDate + "\" is too much in past (Before year " + 950 + ") for %P%", this, Message.MessageType.ERROR));
            } else if (birthFamilyTreeDate.toDate().before(FamilyTreeConstants.WARN_MIN_DATE)) {
                errors.add(new Message("Birth date \"" + birthFamilyTreeDate + "\" is old (Before year " + 1600 + ") for %P%", this, Message.MessageType.WARNING));
            } else if (birthFamilyTreeDate.toDate().after(FamilyTreeConstants.MAX_DATE)) {
                errors.add(new Message("Birth date \"" + birthFamilyTreeDate + "\" is in the future for %P%", this, Message.MessageType.WARNING));
            }
        }

        // Reported only when both dates parse.
        if ((birthFamilyTreeDate.isParsable() && dateOfDeathDate.isParsable()) && dateOfDeathDate.before(birthFamilyTreeDate)) {
            errors.add(new Message("Birth date \"" + birthFamilyTreeDate + "\" is after date of death \"" + dateOfDeathDate + "\" for %P%", this, Message.MessageType.WARNING));
        }

        // The age runs to the death date or to today for the living, checked against MAX_AGE
        // (error) and then WARN_AGE (warning).
        if (isAgeKnown()) {
            int age = calculateAge();

            if (age > FamilyTreeConstants.MAX_AGE) {
                errors.add(new Message("Age " + calculateAgeString(false) + " is too high (Higher than " + FamilyTreeConstants.MAX_AGE + ") for %P%", this, Message.MessageType.ERROR));
            } else if (age > FamilyTreeConstants.WARN_AGE) {
                errors.add(new Message("Age " + calculateAgeString(false) + " is high (Higher than " + FamilyTreeConstants.WARN_AGE + ") for %P%", this, Message.MessageType.WARNING));
            }
        }

        // Unlike the birth date, the UNKNOWN_DATE_STRING value is accepted here without a
        // not-valid warning.
        if (!dateOfDeathDate.isParsable() && dateOfDeathString != null && dateOfDeathString.length() > 0 && !dateOfDeathString.equals(FamilyTreeConstants.UNKNOWN_DATE_STRING)) {
            errors.add(new Message("Date of death \"" + dateOfDeathDate + "\" is not valid for %P%", this, Message.MessageType.WARNING));
        }

        if (dateOfDeathDate.isParsable()) {
            if (dateOfDeathDate.toDate().before(FamilyTreeConstants.MIN_DATE)) {
                errors.add(new Message("Date of death \"" + dateOfDeathDate + "\" is too much in past (Before year " + 950 + ") for %P%", this, Message.MessageType.ERROR));
            } else if (dateOfDeathDate.toDate().before(FamilyTreeConstants.WARN_MIN_DATE)) {
                errors.add(new Message("Date of death \"" + dateOfDeathDate + "\" is old (Before year " + 1600 + ") for %P%", this, Message.MessageType.WARNING));
            } else if (dateOfDeathDate.toDate().after(FamilyTreeConstants.MAX_DATE)) {
                errors.add(new Message("Date of death \"" + dateOfDeathDate + "\" is in the future for %P%", this, Message.MessageType.WARNING));
            }
        }

        FamilyTreeDate dateOfBurialDate = getDateOfBurial();

        if (!dateOfBurialDate.isParsable() && dateOfBurialString != null && dateOfBurialString.length() > 0 && !dateOfBurialString.equals(FamilyTreeConstants.UNKNOWN_DATE_STRING)) {
            errors.add(new Message("Date of burial \"" + dateOfBurialDate + "\" is not valid for %P%", this, Message.MessageType.WARNING));
        }

        if (dateOfBurialDate.isParsable()) {
            if (dateOfBurialDate.toDate().before(FamilyTreeConstants.MIN_DATE)) {
                errors.add(new Message("Date of burial \"" + dateOfBurialDate + "\" is too much in past (Before year " + 950 + ") for %P%", this, Message.MessageType.ERROR));
            } else if (dateOfBurialDate.toDate().before(FamilyTreeConstants.WARN_MIN_DATE)) {
                errors.add(new Message("Date of burial \"" + dateOfBurialDate + "\" is old (Before year " + 1600 + ") for %P%", this, Message.MessageType.WARNING));
            } else if (dateOfBurialDate.toDate().after(FamilyTreeConstants.MAX_DATE)) {
                errors.add(new Message("Date of burial \"" + dateOfBurialDate + "\" is in the future for %P%", this, Message.MessageType.WARNING));
            }

            // A burial before death is an error. Otherwise the gap in whole days is checked
            // against the close minimum first, then the error maximum before the warning maximum,
            // so a gap above both gives only the error.
            if (dateOfDeathDate.isParsable()) {
                if (dateOfBurialDate.before(dateOfDeathDate)) {
                    errors.add(new Message("Date of burial \"" + dateOfBurialDate + "\" is before date of death for %P%", this, Message.MessageType.ERROR));
                } else {
                    Date dayOfDeath = dateOfDeathDate.toDate();
                    Date dayOfBurial = dateOfBurialDate.toDate();

                    long timeDifferenceInMillis = dayOfBurial.getTime() - dayOfDeath.getTime();

                    // Integer division truncates, e.g. 36 hours gives 1 day. The day length in
                    // milliseconds fits in an int, and dividing the long difference by it yields a
                    // long.
                    long differenceInDays = timeDifferenceInMillis / (1000 * 60 * 60 * 24);

                    if (differenceInDays < FamilyTreeConstants.WARN_MIN_DEATH_BURIAL_DIFFERENCE) {
                        errors.add(new Message("Date of burial \"" + dateOfBurialDate + "\" is close (Less than " + FamilyTreeConstants.WARN_MIN_DEATH_BURIAL_DIFFERENCE + " days) to date of death for %P%", this, Message.MessageType.WARNING));
                    } else if (differenceInDays > FamilyTreeConstants.ERROR_MAX_DEATH_BURIAL_DIFFERENCE) {
                        errors.add(new Message("Date of burial \"" + dateOfBurialDate + "\" is very far (" + differenceInDays + " days which more than " + FamilyTreeConstants.ERROR_MAX_DEATH_BURIAL_DIFFERENCE + " days) after date of death for %P%", this, Message.MessageType.ERROR));
                    } else if (differenceInDays > FamilyTreeConstants.WARN_MAX_DEATH_BURIAL_DIFFERENCE) {
                        errors.add(new Message("Date of burial \"" + dateOfBurialDate + "\" is a bit (" + differenceInDays + " days which is more than " + FamilyTreeConstants.WARN_MAX_DEATH_BURIAL_DIFFERENCE + " days) after date of death for %P%", this, Message.MessageType.WARNING));
                    }
                }
            } else if (birthFamilyTreeDate.isParsable()) {
                if (dateOfBurialDate.before(birthFamilyTreeDate)) {
                    errors.add(new Message("Date of burial \"" + dateOfBurialDate + "\" is before the birth date of %P%", this, Message.MessageType.ERROR));
                } else {
                    int age = FamilyTreeUtil.calculateAge(birthFamilyTreeDate.toDate(), dateOfBurialDate.toDate());
                    if (age > FamilyTreeConstants.MAX_AGE) {
                        errors.add(new Message("Differrence between birth date and date of burial (" + age + " years) is too high (Higher than " + FamilyTreeConstants.MAX_AGE + ") for %P%", this, Message.MessageType.ERROR));
                    } else if (age > FamilyTreeConstants.WARN_AGE) {
                        errors.add(new Message("Differrence between birth date and date of burial (" + age + " years) is high (Higher than " + FamilyTreeConstants.WARN_AGE + ") for %P%", this, Message.MessageType.WARNING));
                    }
                }
            }
        }
    }

    /**
     * Passes this person and the person placeholder string so that messages can name the person.
     */
    private void validateValue(String fieldName, String value, boolean canHaveComma, boolean canHaveNumbers, boolean startWithUpperCase, boolean isMandatoryField, List<Message> errors) {
        FamilyTreeUtil.validateFieldValue(fieldName, value, FamilyTreeConstants.PERSON_REPLACE_STRING, this, canHaveComma, canHaveNumbers, startWithUpperCase, isMandatoryField, errors);
    }

    /**
     * Two children give a warning; three or more give an error naming all of them. Example for
     * three: Children are triplets ("A", "B" and "C") for %P%. The list is always cleared, even
     * when it holds one child or none.
     */
    private void validateTwins(List<Person> siblingGroup, List<Message> errors) {
        if (siblingGroup.size() > 1) {
            if (siblingGroup.size() == 2) {
                errors.add(new Message("Children are twins (\"" + siblingGroup.get(0).toDisplayString() + "\" and \"" + siblingGroup.get(1).toDisplayString() + "\") for %P%", this,
                Message.MessageType.WARNING));
            } else {
                String message = "Children are ";

                // Only 3 and 4 have their own words; five or more read "more than quadruplets".
                switch (siblingGroup.size()) {
                    case 3:
                        message += "triplets";
                        break;
                    case 4:
                        message += "quadruplets";
                        break;
                    default:
                        message += "more than quadruplets";
                        break;
                }

                message += " (";

                // Commas between names, " and " before the last one.
                for (int i = 0; i < siblingGroup.size(); i++) {
                    Person person = siblingGroup.get(i);

                    if (i > 0) {
                        if (i < siblingGroup.size() - 1) {
                            message += ", ";
                        } else {
                            message += " and ";
                        }
                    }

                    message += "\"" + person.toDisplayString() + "\"";
                }

                message += ") for %P%";
                errors.add(new Message(message, this, Message.MessageType.ERROR));
            }
        }

        // Clearing lets validateContent reuse the same list for the next group.
        siblingGroup.clear();
    }

    /**
     * Candidates are every person in the list except this person's descendants, spouses and
     * related persons, the father, and anyone failing the mother checks.
     */
    public List<Person> getValidMothers() {
        return getValidParents(mother, father, Gender.FEMALE);
    }

    public List<Person> getValidFathers() {
        return getValidParents(father, mother, Gender.MALE);

    }

    /**
     * Returns an empty list when no person list is attached. Otherwise every person in the list is
     * a candidate before exclusions.
     */
    private List<Person> getValidParents(Person parent, Person otherParent, Gender checkParent) {
        if (personList == null) {
            return new ArrayList<>();
        }

        // Copying the list means the removals below do not touch the person list itself.
        List<Person> validParents = new ArrayList<>(personList);
        // The exclusion walk includes this person, so a person never appears as its own parent
        // candidate.
        validParents.removeAll(getAllChildrenHalfChildrenSpousesAndHalfSpouses());
        validParents.remove(otherParent);
        List<Person> returnValue = new ArrayList<>();
        for (Person validParent : validParents) {
            // Passing null for errors makes the check silent, so only its boolean verdict is used.
            if (isPersonValidParent(validParent, checkParent, "", "", "", null)) {
                returnValue.add(validParent);
            }
        }

        return returnValue;
    }

    /**
     * Used two ways: with an error list it reports each problem for validateContent, and with null
     * it only returns whether the candidate could be this person's parent. Warnings leave the
     * result true; errors and split down candidates make it false.
     */
    private boolean isPersonValidParent(Person validParent, Gender checkParent, String parentsText, String parentText, String parentPluralText, List<Message> errors) {
        // A null or UNKNOWN gender passes; only an explicit opposite gender fails.
        if (validParent.getGender() != null && validParent.getGender() != checkParent && validParent.getGender() != Gender.UNKNOWN) {
            if (errors != null) {
                errors.add(new Message("\"" + validParent.toDisplayString() + "\" is not valid " + parentText.toLowerCase() + " for %P%", this, Message.MessageType.ERROR));
            }
            return false;
        }

        // A candidate with a split down counterpart is refused silently, without a message.
        if (validParent.getSplitDownPerson() != null) {
            return false;
        }

        FamilyTreeDate dateOfBirth = getBirthDate();
        FamilyTreeDate dateOfDeath = getDateOfDeath();

        FamilyTreeDate parentBirthDate = validParent.getBirthDate();
        boolean returnValue = true;

        // The birth-order checks need the candidate's birth date to parse.
        if (parentBirthDate.isParsable()) {
            if (dateOfBirth.isParsable()) {
                if (dateOfBirth.before(parentBirthDate) || dateOfBirth.equals(parentBirthDate)) {
                    if (errors != null) {
                        errors.add(new Message("Birth date \"" + dateOfBirth + "\" is before or equal to " + parentsText + " birth date \"" + parentBirthDate + "\" for %P%", this, Message.MessageType.ERROR));
                    }
                    returnValue = false;
                } else {
                    // Only the first matching age branch reports. The female and male upper limits
                    // apply only to a parent with that gender, so a parent with no gender skips
                    // them and can still reach MAX_WARN_PARENT_AGE.
                    int ageOfParent = FamilyTreeUtil.calculateAge(parentBirthDate.toDate(), dateOfBirth.toDate());

                    if (ageOfParent < FamilyTreeConstants.MIN_PARENT_AGE) {
                        if (errors != null) {
                            errors.add(new Message(parentPluralText + " age (" + ageOfParent + ") at birth of child is too low (<" + FamilyTreeConstants.MIN_PARENT_AGE + ") for %P%", this, Message.MessageType.ERROR));
                        }
                        returnValue = false;
                    } else if (ageOfParent < FamilyTreeConstants.MIN_WARN_PARENT_AGE) {
                        if (errors != null) {
                            errors.add(new Message(parentPluralText + " age (" + ageOfParent + ") at birth of child is low (<" + FamilyTreeConstants.MIN_WARN_PARENT_AGE + ") for %P%", this, Message.MessageType.WARNING));
                        }
                    } else if (ageOfParent > FamilyTreeConstants.MAX_FEMALE_AGE && validParent.getGender() == Gender.FEMALE) {
                        if (errors != null) {
                            errors.add(new Message(parentPluralText + " age (" + ageOfParent + ") at birth of child is too high (>" + FamilyTreeConstants.MAX_FEMALE_AGE + ") for %P%", this, Message.MessageType.ERROR));
                        }
                        returnValue = false;
                    } else if (ageOfParent > FamilyTreeConstants.MAX_MALE_AGE && validParent.getGender() == Gender.MALE) {
                        if (errors != null) {
                            errors.add(new Message(parentPluralText + " age (" + ageOfParent + ") at birth of child is too high (>" + FamilyTreeConstants.MAX_MALE_AGE + ") for %P%", this, Message.MessageType.ERROR));
                        }
                        returnValue = false;
                    } else if (ageOfParent > FamilyTreeConstants.MAX_VERY_HIGH_WARN_MALE_PARENT_AGE && validParent.getGender() == Gender.MALE) {
                        if (errors != null) {
                            errors.add(new Message(parentPluralText + " age (" + ageOfParent + ") at birth of child is very high (>" + FamilyTreeConstants.MAX_VERY_HIGH_WARN_MALE_PARENT_AGE + ") for %P%", this, Message.MessageType.WARNING));
                        }
                    } else if (ageOfParent > FamilyTreeConstants.MAX_WARN_PARENT_AGE) {
                        if (errors != null) {
                            errors.add(new Message(parentPluralText + " age (" + ageOfParent + ") at birth of child is high (>" + FamilyTreeConstants.MAX_WARN_PARENT_AGE + ") for %P%", this, Message.MessageType.WARNING));
                        }
                    }
                }
            }
            // This person dying on or before the parent's birth is an error.
            if (dateOfDeath.isParsable()) {
                if (dateOfDeath.before(parentBirthDate) || dateOfDeath.equals(parentBirthDate)) {
                    if (errors != null) {
                        errors.add(new Message("Date of death \"" + dateOfDeath + "\" is before or equal to " + parentsText + " birth date \"" + parentBirthDate + "\" for %P%", this, Message.MessageType.ERROR));
                    }
                    returnValue = false;
                }
            }
        }

        FamilyTreeDate validParentDateOfDeath = validParent.getDateOfDeath();

        // A parent's death date is compared with this person's birth, more loosely for fathers
        // than for others.
        if (validParentDateOfDeath.isParsable()) {
            if (dateOfBirth.isParsable()) {
                if (validParent.getGender() == Gender.MALE) {
                    Date birthDate = dateOfBirth.toDate();
                    long timeDifferenceInMillis = validParentDateOfDeath.toDate().getTime() - birthDate.getTime();

                    // The two negative thresholds are millisecond offsets of the father's death
                    // before the birth: beyond the first is an error, between the two a warning,
                    // and any earlier death a milder warning.
                    if (timeDifferenceInMillis < -25401600000l) {
                        if (errors != null) {
                            errors.add(new Message(parentText + " died long before birth of child for %P%", this, Message.MessageType.ERROR));
                        }
                        returnValue = false;
                    } else if (timeDifferenceInMillis < -21168000000l) {
                        if (errors != null) {
                            errors.add(new Message(parentText + " died some time before birth of child for %P%", this, Message.MessageType.WARNING));
                        }
                    } else if (timeDifferenceInMillis < 0) {
                        if (errors != null) {
                            errors.add(new Message(parentText + " died before birth of child for %P%", this, Message.MessageType.WARNING));
                        }
                    }
                } else {
                    // For a mother or a parent with no gender, any birth after the parent's death
                    // is an error.
                    if (dateOfBirth.after(validParentDateOfDeath)) {
                        if (errors != null) {
                            errors.add(new Message("Birth date \"" + dateOfBirth + "\" is after " + parentsText + " date of death \"" + validParentDateOfDeath + "\" for %P%", this, Message.MessageType.ERROR));
                        }
                        returnValue = false;
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Throws when this person has a split down counterpart; the candidates must be female or have
     * no gender.
     */
    public List<Person> getValidBrides() {
        if (splitDownPerson != null) {
            throw new RuntimeException("Only works on split down");
        }

        return getValidBrideGrooms(Gender.FEMALE);
    }

    public List<Person> getValidGrooms() {
        if (splitDownPerson != null) {
            throw new RuntimeException("Only works on split down");
        }

        return getValidBrideGrooms(Gender.MALE);
    }

    /**
     * Candidates are every person in the list minus the whole connected tree (splits included),
     * but the spouse closure is put back so existing spouses stay eligible. The remaining persons
     * are then filtered by isPersonValidBrideGroom.
     */
    private List<Person> getValidBrideGrooms(Gender checkPersonGender) {

        if (personList == null) {
            return new ArrayList<>();
        }

        List<Person> validSpouses = new ArrayList<>(personList);
        // Including splits keeps split counterparts of relatives out of the candidates.
        List<Person> fullTree = getFullTree(true);
        // Removing the spouse closure from the tree list means those persons are not removed from
        // the candidates below.
        fullTree.removeAll(getSpousesAndHalfSpouses());
        validSpouses.removeAll(fullTree);
        List<Person> returnValue = new ArrayList<>();
        for (Person validSpouse : validSpouses) {
            if (isPersonValidBrideGroom(validSpouse, checkPersonGender)) {
                returnValue.add(validSpouse);
            }
        }

        return returnValue;
    }

    public boolean isPersonValidBride(Person validSpouse) {
        return isPersonValidBrideGroom(validSpouse, Gender.FEMALE);
    }

    public boolean isPersonValidGroom(Person validSpouse) {
        return isPersonValidBrideGroom(validSpouse, Gender.MALE);
    }

    /**
     * A null or UNKNOWN gender passes. Persons with a split down counterpart and this person
     * itself are refused.
     */
    private boolean isPersonValidBrideGroom(Person validSpouse, Gender checkPersonGender) {
        if ((validSpouse.getGender() != null && validSpouse.getGender() != checkPersonGender) && validSpouse.getGender() != Gender.UNKNOWN) {
            return false;
        }

        if (validSpouse.getSplitDownPerson() != null) {
            return false;
        }

        if (validSpouse == this) {
            return false;
        }

        return true;
    }

    // ============================================================ Methods ==========================================================

    @Override
    public Object clone() {
        // Copies the persisted scalar fields, deep-clones the links and copies the suppression
        // set. Parent and split references stay null for mapFrom to fill, the transient kinship
        // state stays empty, and no person list is attached.
        Person clone = new Person();
        clone.id = id;
        clone.familyRelation = familyRelation;
        clone.degree = degree;
        clone.title = title;
        clone.nickname = nickname;
        clone.firstName = firstName;
        clone.middleName = middleName;
        clone.lastName = lastName;
        clone.birthName = birthName;
        clone.gender = gender;
        clone.birthDateString = birthDateString;
        clone.birthPlace = birthPlace;
        clone.dateOfDeathString = dateOfDeathString;
        clone.placeOfDeath = placeOfDeath;
        clone.dateOfBurialString = dateOfBurialString;
        clone.placeOfBurial = placeOfBurial;
        clone.comment = comment;
        // LinkList.deepClone keeps the link data separate from the original person's list.
        clone.links = LinkList.deepClone(links);
        clone.split = split;

        if (suppressedErrorAndWarnings != null) {
            clone.suppressedErrorAndWarnings = new LinkedHashSet<>(suppressedErrorAndWarnings);
        }

        return clone;
    }

    /**
     * Meant to run after every person has been cloned: each reference is translated through the
     * map from originals to clones, and a reference with no entry in the map becomes null.
     */
    public void mapFrom(Person fromPerson, Map<Person, Person> mappedPersons) {
        mother = mappedPersons.get(fromPerson.getMother());
        father = mappedPersons.get(fromPerson.getFather());
        splitTopPerson = mappedPersons.get(fromPerson.getSplitTopPerson());
        splitDownPerson = mappedPersons.get(fromPerson.getSplitDownPerson());
    }

    @Override
    public boolean equals(Object object) {
        // Anything that is not a Person, null included, is unequal. Equality rests on the id alone,
        // so two persons that both have id 0 are equal.
        if (!(object instanceof Person)) {
            return false;
        }
        return id == ((Person) object).id;
    }
    
    /**
     * Compares content field by field, including parent and split references. The id, the split
     * flag and the suppressed problem names are not compared.
     */
    public boolean fullEquals(Person object) {
        if (!objectEquals(familyRelation, object.familyRelation)) return false;
        if (!objectEquals(degree, object.degree)) return false;
        if (!objectEquals(title, object.title)) return false;
        if (!objectEquals(nickname, object.nickname)) return false;
        if (!objectEquals(firstName, object.firstName)) return false;
        if (!objectEquals(middleName, object.middleName)) return false;
        if (!objectEquals(lastName, object.lastName)) return false;
        if (!objectEquals(birthName, object.birthName)) return false;
        if (!objectEquals(gender, object.gender)) return false;
        if (!objectEquals(birthDateString, object.birthDateString)) return false;
        if (!objectEquals(birthPlace, object.birthPlace)) return false;
        if (!objectEquals(dateOfDeathString, object.dateOfDeathString)) return false;
        if (!objectEquals(placeOfDeath, object.placeOfDeath)) return false;
        if (!objectEquals(dateOfBurialString, object.dateOfBurialString)) return false;
        if (!objectEquals(placeOfBurial, object.placeOfBurial)) return false;
        if (!objectEquals(mother, object.mother)) return false;
        if (!objectEquals(father, object.father)) return false;
        if (!objectEquals(comment, object.comment)) return false;
        if (!objectEquals(links, object.links)) return false;
        if (!objectEquals(splitTopPerson, object.splitTopPerson)) return false;
        if (!objectEquals(splitDownPerson, object.splitDownPerson)) return false;
        
        return true;
    }

    /**
     * Matches equals. Because the hash is the id, changing the id through checkId, giveNewId or
     * setIdHack while the person sits in a hash set or map leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
