/*
 * Holds the persons of a family tree in display order, together with tree-wide data: title,
 * comment, base person, marriages, backup settings, accumulated edit time and a changelog. The
 * add, remove and move overrides attach each person to this list and assign ids. They also log
 * each edit through addChange, which calls markAsChanged to add edit time and notify listeners,
 * and they mark the derived relations dirty. updatePersonRelations rebuilds the transient
 * PersonRelation groups from parents and marriages and links relations that share siblings into
 * one group. Loading clears a static flag so construction and add skip their side effects;
 * validateAfterLoad then repairs ids, references and split data. A split person is either a linked
 * top/down pair of Person objects or a single person with a split flag, and the code converts
 * between the two forms.
 */
package familytree.data;

import arcommon.DateUtil;
import arcommon.StringUtil;
import arcommon.Util;
import arcommon.persistens.SerializableUtil;

import familytree.util.FamilyTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The list order is the person order that move, moveToTop and moveToBottom change. Persons and
 * marriages are pointed back at this object through setPersonList and setChangeable (see
 * updateChangeable).
 */
public class PersonList extends ArrayList<Person> implements Changeable {

    private static final long serialVersionUID = -633786451267085660L;

    // *********************************************************
    // Start xml deserializer code
    // *********************************************************

    public static final int CURRENT_VERSION_NUMBER = 3;

    /**
     * The static flag is false while the XML reader builds objects, so the no-arg constructor and
     * add(Person) skip defaults, id checks and changelog entries for every PersonList built during
     * the load. The flag is restored before the version upgrade runs.
     */
    public static PersonList loadPersonListFromXmlFile(String sourceFileName) {
        xmlDeserializerComplete = false;
        Object loaded = SerializableUtil.loadObjectFromFileAsXml(sourceFileName);
        xmlDeserializerComplete = true;
        // instanceof is false for null, so a failed or foreign load yields null rather than an
        // exception here.
        PersonList personList = loaded instanceof PersonList ? (PersonList) loaded : null;
        // The upgrade runs only after the flag is back to true, so the markAsChanged it may
        // trigger works as for a normal edit.
        if (personList != null)
            personList.updateToCurrentVersion();
        return personList;
    }

    /**
     * Defaults to true so that ordinary construction gets default settings and add(Person) keeps
     * its full bookkeeping.
     */
    static boolean xmlDeserializerComplete = true;

    // *********************************************************
    // End xml deserializer code
    // *********************************************************


    // *********************************************************
    // Start Changeable code
    // *********************************************************

    public interface ChangedCallBack {
        /**
         * Called from markAsChanged on every change, including changes that add no changelog
         * entry, such as setter updates and setEditTime.
         */
        public void changed();
    }

    /**
     * Set by markAsChanged and cleared only by resetChanged. It is transient, so a freshly loaded
     * list starts as unchanged.
     */
    private transient boolean changed;
    /**
     * Created lazily by addChangedCallBackListener and set back to null when the last listener is
     * removed, so null means no listeners.
     */
    private transient List<PersonList.ChangedCallBack> changedCallBacks;
    /**
     * Each entry is a single line that starts with a timestamp. The list is null while empty (see
     * resetChangelog and limitChangelog) and, unlike the other changelog fields, it is not
     * transient.
     */
    private List<String> changelog;
    /**
     * Indentation depth for new entries, at four spaces per level. It is raised by
     * increaseChangelogLevel and lowered only by resetChangelogLevel.
     */
    private transient int changelogLevel;
    /**
     * When true, limitChangelog trims the changelog down to changelogLimit entries.
     */
    private boolean useChangelogLimit;
    private int changelogLimit;

    // *********************************************************
    // End Changeable code
    // *********************************************************

    private int version;
    /**
     * The next id that checkId(int) hands out. It starts at 1, so an id of 0 can mean that a
     * person has no id yet.
     */
    private int nextId;
    /**
     * Cleared by removeLocal, removeReference and removeAll whenever this person leaves the list.
     */
    private Person basePerson;
    private String title;
    private String comment;
    // Backup settings
    private boolean backupOnSave;
    /**
     * A value above 0 makes backupFilesMightExist return true. The setter does not mark the list
     * as changed.
     */
    private int backupFileNumber;
    private boolean deleteOldBackupFiles;
    private int deleteAfterDays;
    private int keepNumberOfVersions;
    private int keepVersionsForDays;

    /**
     * Accumulated editing time in milliseconds, increased by markAsChanged.
     * getEditTimeDisplayString shows it only from 10000 ms upwards.
     */
    private long editTime;
    // Must be updated in markAsChanged
    private transient Date lastEdit;

    // Person relation => Extracted info
    private List<Marriage> marriages;
    /**
     * Derived from the parents of persons and from marriages, and never serialized. It stays null
     * until the first build through ensurePersonRelations or updatePersonRelations.
     */
    private transient List<PersonRelation> personRelations;
    /**
     * Set by every structural edit and cleared at the start of updatePersonRelations.
     * ensurePersonRelations does not read it, so callers that need fresh relations call
     * updatePersonRelationsIfDirty.
     */
    private transient boolean personRelationsIsDirty;
    /**
     * Increases by one on each rebuild, so a caller can compare two readings to tell whether a
     * rebuild happened in between.
     */
    private transient int updatePersonRelationsCount;

    /**
     * Result of getSplitType. NONE means no split persons, OLD means only linked top/down pairs,
     * NEW means only persons with the split flag, and BOTH means the list contains both kinds.
     */
    public enum SplitType {
        NONE, OLD, NEW, BOTH
    }

    /**
     * During an XML load the constructor returns at once and leaves every field at its Java
     * default. A field absent from an older file therefore stays 0 or false, and
     * updateToCurrentVersion fills it from the stored version.
     */
    public PersonList() {
        if (!xmlDeserializerComplete)
            return;

        useChangelogLimit = FamilyTreeConstants.DEFAULT_USE_CHANGELOG_LIMIT;
        changelogLimit = FamilyTreeConstants.DEFAULT_CHANGELOG_LIMIT;

        // A new list starts at the current version, so updateToCurrentVersion has nothing to
        // upgrade for it.
        version = CURRENT_VERSION_NUMBER;
        nextId = 1;
        backupOnSave = true;
        deleteOldBackupFiles = true;
        deleteAfterDays = FamilyTreeConstants.DEFAULT_DELETE_AFTER_DAYS;
        keepNumberOfVersions = FamilyTreeConstants.DEFAULT_KEEP_NUMBER_OF_VERSIONS;
        keepVersionsForDays = FamilyTreeConstants.DEFAULT_KEEP_VERSIONS_FOR_DAYS;
    }

    /**
     * The checks are cumulative. For example, a file at version 0 gets both blocks, a file at
     * version 2 gets only the changelog-limit defaults, and a file at version 3 is left alone.
     */
    private void updateToCurrentVersion() {

        if (version == 0) {
            keepNumberOfVersions = FamilyTreeConstants.DEFAULT_KEEP_NUMBER_OF_VERSIONS;
            keepVersionsForDays = FamilyTreeConstants.DEFAULT_KEEP_VERSIONS_FOR_DAYS;
        }

        // Files up to version 2 predate the changelog limit fields, which loaded as false and 0
        // and would otherwise keep those values.
        if (version <= 2) {
            useChangelogLimit = FamilyTreeConstants.DEFAULT_USE_CHANGELOG_LIMIT;
            changelogLimit = FamilyTreeConstants.DEFAULT_CHANGELOG_LIMIT;
        }

        // Only an actual upgrade marks the list as changed. A current file loads as unchanged.
        if (version != CURRENT_VERSION_NUMBER) {
            version = CURRENT_VERSION_NUMBER;
            markAsChanged();
        }
    }

    public int getUpdatePersonRelationsCount() {
        return updatePersonRelationsCount;
    }

    /**
     * Builds the relations only if they have never been built. Relations that exist but are dirty
     * are returned as they are.
     */
    public void ensurePersonRelations() {
        if (personRelations == null)
            updatePersonRelations();
    }

    public List<PersonRelation> getPersonRelations() {
        ensurePersonRelations();
        return personRelations;
    }

    public boolean isPersonRelationsIsDirty() {
        return personRelationsIsDirty;
    }

    /**
     * Synchronized, like updatePersonRelations, so setting the flag and clearing it during a
     * rebuild do not interleave.
     */
    public synchronized void markPersonRelationsDirty() {
        personRelationsIsDirty = true;
    }

    /**
     * Returns true only when a rebuild actually ran, which lets callers skip work that depends on
     * the relations.
     */
    public boolean updatePersonRelationsIfDirty() {
        if (personRelationsIsDirty == false)
            return false;
        updatePersonRelations();
        return true;
    }

    /**
     * Runs in three stages: group children by parent pair, attach marriages (possibly creating
     * childless relations), then join relations that share siblings into groups. Every person's
     * transient data is reset first, because the stages below only append to it through addChild,
     * setParentPersonRelation and the marriage setters.
     */
    public synchronized void updatePersonRelations() {
        personRelationsIsDirty = false;

        // Extract marriages and children to List<PersonRelations>
        updatePersonRelationsCount++;

        // Must run before the loops below, which add to each parent's children list through
        // addChild.
        for (Person person : this)
            person.resetTransient();

        // Find personRelations
        personRelations = new ArrayList<>();
        // A linear search over existing relations for each person, so the grouping is quadratic in
        // the number of persons.
        for (Person person : this) {
            // Persons with no known parent get no parent relation. They can still appear in
            // relations as a parent or spouse.
            if (person.getMother() == null && person.getFather() == null)
                continue;
            PersonRelation existingPersonRelation = null;
            for (PersonRelation personRelation : personRelations) {
                // The parent pair matches in either order, and an absent parent is null and
                // matches null. For example, children with (A, B) and (B, A) share one relation,
                // (A, null) forms a separate one, and two children with (A, null) share that one.
                if (personRelation.getMother() == person.getMother() && personRelation.getFather() == person.getFather() ||
                    personRelation.getMother() == person.getFather() && personRelation.getFather() == person.getMother()) {
                    existingPersonRelation = personRelation;
                    break;
                }
            }
            if (existingPersonRelation == null) {
                ArrayList<Person> children = new ArrayList<Person>();
                children.add(person);
                // The new relation keeps the mother and father order of the first child found with
                // that pair.
                PersonRelation personRelation = new PersonRelation(person.getMother(), person.getFather(), children);
                personRelations.add(personRelation);

                person.setParentPersonRelation(personRelation);
            } else {
                existingPersonRelation.getChildren().add(person);
                person.setParentPersonRelation(existingPersonRelation);
            }

            // These children lists feed the sibling search below and getChildren in the gender
            // validation.
            if (person.getMother() != null)
                person.getMother().addChild(person);
            if (person.getFather() != null)
                person.getFather().addChild(person);
        }

        // Add marriages to personRelations
        updateMarriages();

        // Update SiblingsPersonRelations
        for (PersonRelation personRelation : personRelations) {
            // A relation already has a sibling group when an earlier iteration reached it, because
            // each group is assigned to all its members at the end.
            if (personRelation.getSiblingsPersonRelations() != null)
                continue;

            // LinkedHashSets keep discovery order, so the shared list built from personRelationSet
            // has a stable order.
            LinkedHashSet<Person> siblings = new LinkedHashSet<>();
            LinkedHashSet<Person> parents = new LinkedHashSet<>();

            // First round
            if (personRelation.getMother() != null) {
                parents.add(personRelation.getMother());
                if (personRelation.getMother().getChildren() != null)
                    siblings.addAll(personRelation.getMother().getChildren());
            }
            if (personRelation.getFather() != null) {
                parents.add(personRelation.getFather());
                if (personRelation.getFather().getChildren() != null)
                    siblings.addAll(personRelation.getFather().getChildren());
            }

            LinkedHashSet<PersonRelation> personRelationSet = new LinkedHashSet<>();

            // Repeats two expansions until neither finds anything new: from siblings to their
            // other parents and those parents' children, and from parents to their childless
            // marriages and the spouses' children.
            boolean updated = true;
            while (updated) {
                updated = false;
                LinkedHashSet<Person> list = new LinkedHashSet<>(siblings);
                // Breadth-first pass that visits only newly found siblings after the first round.
                // For example, with R1 = (M, F1) holding child A and R2 = (M, F2) holding child B,
                // the seeds are M's children {A, B}; visiting B adds F2 to parents and R2 to the
                // group, so R1 and R2 end up sharing one group.
                while (true) {
                    LinkedHashSet<Person> newList = new LinkedHashSet<>();
                    for (Person person : list) {
                        if (person.getMother() != null) {
                            if (parents.contains(person.getMother()) == false)
                                parents.add(person.getMother());
                            if (person.getMother().getChildren() != null)
                                for (Person sibling : person.getMother().getChildren())
                                    if (siblings.contains(sibling) == false)
                                        newList.add(sibling);
                        }
                        if (person.getFather() != null) {
                            if (parents.contains(person.getFather()) == false)
                                parents.add(person.getFather());
                            if (person.getFather().getChildren() != null)
                                for (Person sibling : person.getFather().getChildren())
                                    if (siblings.contains(sibling) == false)
                                        newList.add(sibling);
                        }
                        // Any person that addChild placed in a children list also received a
                        // parent relation in the first loop. A null here means inconsistent data,
                        // and the method throws.
                        if (person.getParentPersonRelation() != null)
                            personRelationSet.add(person.getParentPersonRelation());
                        else
                            throw new RuntimeException("person.getParentPersonRelation() == null");
                    }

                    // Any newly found sibling sets updated, so the outer loop runs the parent
                    // expansion again with the larger sets.
                    if (newList.size() == 0)
                        break;
                    list = newList;
                    siblings.addAll(newList);
                    // newList holds only persons not already in siblings, so siblings grows
                    // strictly on every pass and the loop ends.
                    updated = true;
                }

                // Brings in marriages that have no common children. For example, if M also married
                // F3 with no children together, relation (M, F3) joins the group, and F3's
                // children from other relations become siblings, which sets updated and repeats
                // the child expansion.
                LinkedHashSet<Person> list2 = new LinkedHashSet<>(parents);
                while (true) {
                    LinkedHashSet<Person> newList2 = new LinkedHashSet<>();
                    for (Person person : list2) {
                        // Null when the person has no childless marriage; updateMarriages sets
                        // this list.
                        List<PersonRelation> marriagesWithoutChildrenRelations = person.getMarriagesWithoutChildrenRelations();
                        if (marriagesWithoutChildrenRelations == null)
                            continue;
                        for (PersonRelation personRel : marriagesWithoutChildrenRelations) {
                            personRelationSet.add(personRel);
                            // Todo: Simplify
                            if (personRel.getMother() != null && !parents.contains(personRel.getMother())) {
                                newList2.add(personRel.getMother());
                                if (personRel.getMother().getChildren() != null)
                                    for (Person sibling : personRel.getMother().getChildren())
                                        if (!siblings.contains(sibling)) {
                                            siblings.add(sibling);
                                            updated = true;
                                        }
                            }
                            if (personRel.getFather() != null && !parents.contains(personRel.getFather())) {
                                newList2.add(personRel.getFather());
                                if (personRel.getFather().getChildren() != null)
                                    for (Person sibling : personRel.getFather().getChildren())
                                        if (!siblings.contains(sibling)) {
                                            siblings.add(sibling);
                                            updated = true;
                                        }
                            }
                        }
                    }

                    if (newList2.size() == 0)
                        break;
                    list2 = newList2;
                    parents.addAll(newList2);
                    updated = true;
                }

            }

            // A relation with children reaches itself through a child's parent relation, and a
            // childless one through its spouses' childless-marriage lists. An empty set therefore
            // means inconsistent data, and the method throws.
            if (personRelationSet.size() == 0)
                throw new RuntimeException("personRelationSet.size() == 0");

            ArrayList<PersonRelation> sharedList = new ArrayList<>(personRelationSet);
            for (PersonRelation personRel : sharedList)
                personRel.setSiblingsPersonRelations(sharedList);
        }
    }

    /**
     * Clears each person's marriage lists, then attaches every marriage to a relation whose mother
     * is the bride and whose father is the groom. This match depends on order, unlike the child
     * grouping. When no relation matches, a childless relation is created and recorded in both
     * spouses' childless-marriage lists.
     */
    private void updateMarriages() {
        for (Person person : this) {
            person.setMarriages(null);
            person.setMarriagesWithoutChildrenRelations(null);
        }

        // Without marriages, every person keeps null marriage lists and no childless relations are
        // created.
        if (marriages == null)
            return;

        for (Marriage marriage : marriages) {
            boolean found = false;
            // The search also covers relations created for earlier marriages. A second marriage of
            // the same bride and groom therefore joins the first one's childless relation instead
            // of creating another.
            for (PersonRelation personRelation : personRelations) {
                if (personRelation.getMother() == marriage.getBride() &&
                    personRelation.getFather() == marriage.getGroom()) {
                    personRelation.addMarriage(marriage);
                    found = true;
                    break;
                }
            }
            // The new relation has null children, which the sibling search handles through
            // getMarriagesWithoutChildrenRelations rather than through children.
            if (found == false) {
                PersonRelation personRelation = new PersonRelation(marriage.getBride(), marriage.getGroom(), null);
                personRelations.add(personRelation);
                personRelation.addMarriage(marriage);

                // PersonRelation without children. Use marriagesWithoutChildrenRelations to reference
                List<Person> list = new ArrayList<>();
                list.add(marriage.getBride());
                list.add(marriage.getGroom());

                for (Person person : list) {
                    List<PersonRelation> marriagesWithoutChildrenRelations = person.getMarriagesWithoutChildrenRelations();
                    if (marriagesWithoutChildrenRelations == null) {
                        marriagesWithoutChildrenRelations = new ArrayList<>();
                        person.setMarriagesWithoutChildrenRelations(marriagesWithoutChildrenRelations);
                    }
                    marriagesWithoutChildrenRelations.add(personRelation);
                }
            }

            // Both spouses receive the marriage whether or not a relation matched.
            marriage.getBride().addMarriage(marriage);
            marriage.getGroom().addMarriage(marriage);
        }

        // Sort
        sortMarriages();
    }

    public void sortMarriages() {
        for (Person person : this) person.sortMarriages();
    }

    /**
     * Matches by id, not by identity, and returns this list's Person objects in this list's order,
     * not in the input's order. A null input gives an empty list. Each persons.contains call is a
     * linear scan of the collected ids.
     */
    public List<Person> mapPersonsById(List<Person> personsIn) {
        List<Person> persons = new ArrayList<>();

        List<Integer> ids = new ArrayList<>();
        if (personsIn != null)
            for (Person person : personsIn)
                ids.add(person.getId());

        for (Person person : this)
            if (ids.contains(person.getId()))
                persons.add(person);
        return persons;
    }

    /**
     * A linear search that returns the first person with the id, or null when none has it.
     */
    public Person findPersonWithId(int id) {
        for (Person person : this)
            if (id == person.getId())
                return person;
        return null;
    }

    /**
     * During an XML load the person is only appended. Its back-reference, id check, changelog
     * entry and dirty mark are skipped, and validateAfterLoad later restores the back-references
     * through updateChangeable.
     */
    @Override
    public boolean add(Person person) {
        // Runs before the null check, so during a load a null element is appended.
        if (!xmlDeserializerComplete)
            return superAdd(person);

        if (person == null)
            return false;
        // The back-reference is set before checkId runs, so the id check sees this list.
        person.setPersonList(this);
        person.checkId();

        boolean ok = superAdd(person);
        if (!ok)
            return ok;

        addChange("Person \"" + person.toChangelogString() + "\" added");

        markPersonRelationsDirty();
        return ok;

    } // add

    /**
     * Lets deepClone and add(Person) reach ArrayList.add without going through the overridden
     * bookkeeping.
     */
    private boolean superAdd(Person person) {
        return super.add(person);
    }

    /**
     * Unlike add(Person), this has no branch for the deserializer. An index outside 0..size()
     * makes super.add throw after the person has already been attached and checked.
     */
    @Override
    public void add(int index, Person person) {
        if (person == null)
            return;
        person.setPersonList(this);
        person.checkId();
        super.add(index, person);
        addChange("Person \"" + person.toChangelogString() + "\" added at index " + index);
        markPersonRelationsDirty();
    }

    // To track whats is added/removed
    @Override
    public boolean addAll(Collection<? extends Person> persons) {
        // Every person is attached and checked before any is inserted. A null element throws here,
        // before the list changes.
        for (Person person : persons) {
            person.setPersonList(this);
            person.checkId();
        }

        // An empty collection makes super.addAll return false, so there is no changelog entry and
        // no dirty mark.
        boolean ok = super.addAll(persons);
        if (!ok)
            return false;

        addChange(persons.size() + " persons added");
        markPersonRelationsDirty();
        return ok;
    }

    /**
     * The source's own Person and Marriage objects are inserted, not copies; setPersonList and
     * setChangeable repoint them at this list. Persons go in first because addMarriage throws
     * unless both spouses are already in this list.
     */
    public boolean addAll(PersonList personList) {
        boolean change = addAll((Collection<? extends Person>) personList);

        // This local shadows the marriages field and reads the source list's marriages.
        List<Marriage> marriages = personList.getMarriages();
        if (marriages != null)
            for (Marriage marriage : marriages) {
                addMarriage(marriage);
                change = true;
            }
        return change;
    }

    /**
     * Delegates to remove(Object), so split partners and references are handled too. An
     * out-of-range index throws in get before anything changes.
     */
    @Override
    public Person remove(int index) {
        Person person = get(index);
        boolean ok = remove(person);
        if (!ok)
            return null;
        return person;
    }

    @Override
    public boolean remove(Object object) {
        // A non-Person argument throws ClassCastException on the next line instead of returning
        // false.
        if (object == null)
            return false;
        Person person = (Person) object;

        // Both partners are read before any removal, because removeLocal clears the split links
        // through removeReference.
        Person person2 = person.getSplitTopPerson();
        Person person3 = person.getSplitDownPerson();

        boolean ok = false;

        // Remove person
        if (removeLocal(object))
            ok = true;
        // Remove SplitDownPerson first or else reference from splitTopPerson to splitDownPerson will be removed
        if (ok && person3 != null)
            if (removeLocal(person3))
                ok = true;
        // Partners are removed only when the person itself was removed, so ok reflects only the
        // first removal.
        if (ok && person2 != null)
            if (removeLocal(person2))
                ok = true;

        if (!ok)
            return ok;

        markPersonRelationsDirty();
        addChange("Person \"" + person.toChangelogString() + "\" removed");
        return ok;
    } // remove

    /**
     * ArrayList.remove(Object) removes the first element equal to the argument. The base person is
     * cleared before that check, even when the object is not in the list.
     */
    private boolean removeLocal(Object object) {
        if (object == null)
            return false;
        // The check uses identity, while super.remove uses equals.
        if (basePerson == object)
            basePerson = null;

        Person person = (Person) object;

        boolean ok = super.remove(object);
        if (!ok)
            return false;

        removeReference(person);

        return true;
    } // removeLocal

    /**
     * Removes in bulk without split-partner removal and without the reference rerouting that
     * removeReference does. References in the remaining persons are cleared in one pass after all
     * removals.
     */
    @Override
    public boolean removeAll(Collection<?> personsToRemove) {
        if (personsToRemove == null)
            return false;

        // The unchecked cast makes a non-Person element throw ClassCastException partway through,
        // after earlier elements have been removed.
        for (Person person : (Collection<Person>) personsToRemove) {
            person.setPersonList(null);
            super.remove(person);
        }

        // The set gives constant-time lookups in the scan over remaining persons and marriages.
        HashSet<Object> all = new HashSet<>(personsToRemove);

        if (basePerson != null && all.contains(basePerson))
            basePerson = null;

        // Parents and split partners that were removed become null. Unlike removeReference,
        // nothing is moved to a split top person.
        for (Person person : this) {
            if (all.contains(person.getMother()))
                person.setMother(null, false);
            if (all.contains(person.getFather()))
                person.setFather(null, false);
            if (all.contains(person.getSplitTopPerson()))
                person.setSplitTopPerson(null);
            if (all.contains(person.getSplitDownPerson()))
                person.setSplitDownPerson(null);
        }

        // Drops every marriage with a removed bride or groom, and sets the list to null when it
        // ends empty so that null keeps meaning no marriages.
        if (marriages != null) {
            Iterator<Marriage> marriageIterator = marriages.iterator();
            while (marriageIterator.hasNext()) {
                Marriage marriage = marriageIterator.next();
                if (!all.contains(marriage.getBride()) && !all.contains(marriage.getGroom()))
                    continue;
                marriageIterator.remove();
            }
            if (marriages.size() == 0)
                marriages = null;
        }

        // The result and the changelog entry depend only on the input being non-empty, not on how
        // many of its persons super.remove found.
        if (all.size() > 0) {
            markPersonRelationsDirty();
            addChange(personsToRemove.size() + " persons removed");
        }

        return all.size() > 0;
    } // removeAll

    /**
     * Detaches a removed person and reroutes references to it. A down person's references move to
     * its top person; a person without a top partner has its parent and split references set to
     * null and its marriages dropped. For example, removing down person D of top T makes D's
     * children point to T as parent and D's marriages name T.
     */
    private void removeReference(Person person) {
        if (basePerson == person)
            basePerson = null;
        person.setPersonList(null);

        // Read before the split link is cleared, because changeSplitPerson below needs it as the
        // replacement.
        Person splitTopPerson = person.getSplitTopPerson();
        if (splitTopPerson != null) {
            splitTopPerson.setSplitDownPerson(null);
            person.setSplitTopPerson(null);
        }

        // Runs after the person has left the list, so the scan does not visit the removed person
        // itself.
        changeSplitPerson(person, splitTopPerson);
    }

    @Override
    public Iterator<Person> iterator() {
        // Every for-each loop in this class uses this iterator. Iterator.remove also reroutes
        // references but adds no changelog entry and no dirty mark.
        Iterator<Person> superIterator = super.iterator();
        return new Iterator<Person>() {

            // The element last returned by next, which remove needs for removeReference.
            private Person person;

            @Override
            public boolean hasNext() {
                return superIterator.hasNext();
            }

            @Override
            public Person next() {
                person = superIterator.next();
                return person;
            }

            /*
                To handle connections
             */
            @Override
            public void remove() {
                superIterator.remove();
                removeReference(person);
            }
        };
    }

    /**
     * Creates the down partner as a clone of person1 and places it at the smallest index among
     * person1's children and its spouses other than itself, or at the end. For example, children
     * at 7 and 4 and a spouse at 5 give index 4. Children and marriages then move to the clone,
     * while person1 keeps its parents.
     */
    public void splitPersonOld(Person person1) {
        Person person2 = (Person) person1.clone();

        int index = -1;

        List<Person> children = person1.getChildren();
        if (children != null && children.size() > 0) {
            for (Person child : children) {
                int indexOfChild = indexOf(child);
                if (index > indexOfChild || index == -1)
                    index = indexOfChild;
            }
        }

        List<Person> spouses = person1.getSpousesAndHalfSpouses();
        if (spouses != null) {
            for (Person spouse : spouses) {
                if (spouse == person1)
                    continue;
                int indexOfSpouse = indexOf(spouse);
                if (index > indexOfSpouse || index == -1)
                    index = indexOfSpouse;
            }
        }

        // Both partners share one link list object, which validateAfterLoad checks for split
        // pairs.
        person2.setLinksDirect(person1.getLinksDirect());

        if (index != -1)
            add(index, person2);
        else
            add(person2);
        person2.giveNewId();

        // Repoints children, split links and marriages from person1 to person2. This must run
        // before the pair is linked below, because otherwise person2's splitTopPerson of person1
        // would be rewritten to person2.
        changeSplitPerson(person1, person2);

        person1.setSplitDownPerson(person2);
        person2.setSplitTopPerson(person1);

        // Rebuilt at once, because the children and marriages just moved.
        updatePersonRelations();
    }

    /**
     * Replaces every reference to split with unsplit in parents, split links and marriages. When
     * unsplit is null, the references become null and every marriage involving split is removed.
     * For example, with unsplit null a marriage whose bride is split is deleted; with unsplit X,
     * its bride becomes X.
     */
    private void changeSplitPerson(Person split, Person unsplit) {
        for (Person person : this) {
            if (person.getMother() == split)
                person.setMother(unsplit, false);
            if (person.getFather() == split)
                person.setFather(unsplit, false);
            if (person.getSplitTopPerson() == split)
                person.setSplitTopPerson(unsplit);
            if (person.getSplitDownPerson() == split)
                person.setSplitDownPerson(unsplit);
        }

        if (marriages != null) {
            Iterator<Marriage> marriageIterator = marriages.iterator();
            while (marriageIterator.hasNext()) {
                Marriage marriage = marriageIterator.next();
                boolean update = false;
                if (marriage.getBride() == split) {
                    if (unsplit != null)
                        marriage.setBride(unsplit);
                    update = true;
                }
                if (marriage.getGroom() == split) {
                    if (unsplit != null)
                        marriage.setGroom(unsplit);
                    update = true;
                }
                // Only marriages that actually involved split are removed.
                if (update == true && unsplit == null)
                    marriageIterator.remove();
            }
            if (marriages.size() == 0)
                marriages = null;
        }
    }

    /**
     * The newer split form is only a flag on the person; no second Person object is created.
     */
    public void splitPerson(Person person) {
        person.setSplit(true);
    }

    /**
     * Accepts either partner of a pair, removes the down person and returns the top person, or
     * returns null when the person is not in a pair. Removing the down person moves its children
     * and marriages back to the top through removeReference. This path adds no changelog entry and
     * no dirty mark but rebuilds the relations directly.
     */
    public Person unsplitPersonOld(Person splitPerson) {
        boolean modified = false;
        Person unSplitPerson = null;
        if (splitPerson.getSplitTopPerson() != null) {
            unSplitPerson = splitPerson.getSplitTopPerson();
            if (unSplitPerson.getPersonList() != splitPerson.getPersonList())
                throw new RuntimeException("result.getPersonList() != splitPerson.getPersonList()");
            if (removeLocal(splitPerson))
                modified = true;
        } else if (splitPerson.getSplitDownPerson() != null) {
            unSplitPerson = splitPerson;
            if (splitPerson.getSplitDownPerson().getPersonList() != splitPerson.getPersonList())
                throw new RuntimeException("splitPerson.getSplitDownPerson().getPersonList() != splitPerson.getPersonList()");
            if (removeLocal(splitPerson.getSplitDownPerson()))
                modified = true;
        }
        if (modified)
            updatePersonRelations();
        return unSplitPerson;
    }

    public void unsplitPerson(Person splitPerson) {
        splitPerson.setSplit(false);
    }

    /**
     * For example, -3 gives "3 persons up", 1 gives "1 person down", and 0 gives "0 person down".
     */
    public String calculateMoveDistanceString(int offset) {
        String distString = "" + Math.abs(offset);
        distString = Math.abs(offset) > 1 ? distString + " persons " : distString + " person ";
        if (offset < 0)
            distString = distString + "up";
        else
            distString = distString + "down";
        return distString;
    }

    /**
     * Moves one person by adjacent swaps, so the persons in between shift by one. For example,
     * index 5 with offset -2 swaps (5,4) then (4,3) and leaves the person at index 3. A target
     * outside the list throws partway through, after some swaps have already been made.
     */
    public void move(int index, int offset) {
        Person person = get(index);
        if (offset < 0)
            for (int i = 0; i < -offset; i++)
                Collections.swap(this, index - i, index - i - 1);
        else
            for (int i = 0; i < offset; i++)
                Collections.swap(this, index + i, index + i + 1);
        String moveDistanceString = calculateMoveDistanceString(offset);
        addChange("Person \"" + person.toChangelogString() + "\" moved " + moveDistanceString +
            " (From index " + index + " to " + (index + offset) + ")");

        markPersonRelationsDirty();
    }

    /**
     * Persons are collected first because the indices shift once moving starts. Each person goes
     * to index 0 in turn, so the last index given ends on top: [2, 5] puts the person from 5 first
     * and the person from 2 second. Relations are not marked dirty, and with several indices the
     * changelog level stays raised until resetChangelogLevel.
     */
    public void moveToTop(int[] indices) {
        boolean many = indices.length > 1;
        if (many)
            increaseChangelogLevel("Persons moved to the top");

        // Create list of persons to change
        List<Person> list = new ArrayList<Person>();
        for (int i = 0; i < indices.length; i++)
            list.add(get(indices[i]));

        // Update list
        for (Person person : list) {
            super.remove(person); // super.remove => No events
            super.add(0, person); // super.add => No events
            if (many)
                addChange(person.toChangelogString());
            else
                addChange("Person \"" + person.toChangelogString() + "\" moved to the top");
        }
    }

    /**
     * Each person is appended in turn, so the given order is kept at the end. For example, [2, 5]
     * leaves the person from 2 second to last and the person from 5 last. The changelog level
     * behaves as in moveToTop.
     */
    public void moveToBottom(int[] indices) {
        boolean many = indices.length > 1;
        if (many)
            increaseChangelogLevel("Persons moved to the bottom");

        // Create list of persons to change
        List<Person> list = new ArrayList<Person>();
        for (int i = 0; i < indices.length; i++)
            list.add(get(indices[i]));

        // Update list
        for (Person person : list) {
            super.remove(person); // super.remove => No events
            super.add(size(), person); // super.add => No events
            if (many)
                addChange(person.toChangelogString());
            else
                addChange("Person \"" + person.toChangelogString() + "\" moved to the bottom");
        }
    }

    // Gives a new id when id is 0
    public synchronized int checkId(int id) {

        // Post-increment: with nextId 7, an id of 0 becomes 7 and nextId becomes 8. A nonzero id
        // is returned unchanged and does not raise nextId; validateAfterLoad does that.
        if (id == 0)
            id = nextId++;

        return id;
    }

    /**
     * Restores the back-references first, then gives a new id to each person whose stored id was
     * already seen. The first holder of an id keeps it. Changes to nextId are reported only on
     * standard output.
     */
    public void checkAllIds() {
        updateChangeable();

        HashSet<Integer> idSet = new HashSet<>();
        int subMaxId = nextId;  // Todo: Fix maxId using max id in children
        for (Person person : this) {
            int id = person.getId(false);
            if (idSet.contains(id)) {
                System.out.println("Id is not unique => new id given");
                person.giveNewId();
            }
            idSet.add(id);

            person.checkId();
        }
        if (subMaxId != nextId)
            System.out.println("Next id is updated from " + subMaxId + " to " + nextId);
    }

    /**
     * Needed after an XML load, because add(Person) skipped setPersonList during deserialization
     * and marriages were not pointed at this list.
     */
    private void updateChangeable() {
        for (Person person : this)
            person.setPersonList(this);

        if (marriages != null)
            for (Marriage marriage : marriages)
                marriage.setChangeable(this);
    }

    /**
     * Repairs a loaded list in a fixed order and returns the repairs as messages: raise nextId,
     * restore back-references, convert split persons to the flag form, then check ids, parent and
     * split references, link sharing, marriages and the base person.
     */
    public List<Message> validateAfterLoad() {
        List<Message> messages = new ArrayList<>();

        // nextId ends above the largest stored id so that later ids from checkId(int) cannot
        // collide. For example, ids 1, 4 and 9 with nextId 5 give nextId 10 and a warning.
        int subMaxNextId = nextId;
        for (Person person : this) {
            int id = person.getId(false);
            if (nextId <= id)
                nextId = id + 1; // Todo: Fix maxId using max id in children
        }
        if (subMaxNextId != nextId)
            messages.add(new Message("Next id is updated from " + subMaxNextId + " to " + nextId,
                        null, Message.MessageType.WARNING));

        // Runs before the split conversion and the per-person checks, which rely on each person
        // pointing back to this list.
        updateChangeable();

        // Change real or fake split to new split type
        SplitType splitType = getSplitType(false);
        // OLD and BOTH are converted to the flag form, which removes the down persons and adds
        // changelog entries through setSplitType.
        if (splitType != SplitType.NEW && splitType != SplitType.NONE) {
            messages.add(new Message("Split type has been changed from " + splitType + " to " + SplitType.NEW,
                        null, Message.MessageType.WARNING));
            setSplitType(true);
        }

        // Multi references of links
        List<LinkList> linkListUnique = new ArrayList<>();
        List<Link> linkUnique = new ArrayList<>();
        HashSet<Integer> idSet = new HashSet<>();

        for (Person person : this) {
            messages.addAll(person.validateAfterLoad());

            // Check unique
            int id = person.getId(false);

            // Id 0 is not checked for uniqueness. For any other repeated id, the later person gets
            // a new id.
            if (id != 0 && idSet.contains(id)) {
                messages.add(new Message("Id is not unique => new id is given to %P%",
                        person, Message.MessageType.ERROR));
                person.giveNewId();
            }
            idSet.add(id);

            // Rewrite to LinkedHashSet. To preserve the order
            Set suppressedErrorAndWarnings = person.getSuppressedErrorAndWarnings();
            // The raw Set type accepts whatever set type the file produced. Any set that is not a
            // LinkedHashSet is copied into one, which keeps its iteration order from here on.
            if (suppressedErrorAndWarnings != null && !(suppressedErrorAndWarnings instanceof LinkedHashSet)) {
                messages.add(new Message("suppressedErrorAndWarnings changed from HashSet to LinkedHashSet for %P%",
                        person, Message.MessageType.WARNING));
                person.setSuppressedErrorAndWarnings(new LinkedHashSet<>(suppressedErrorAndWarnings));
            }

            // Missing Mother, Father, SplitTopPerson, SplitDownPerson links
            if (person.getMother() != null && indexOf(person.getMother()) == -1) {
                // indexOf is a linear search by equals, so these reference checks make the loop
                // quadratic.
                messages.add(new Message("Mother for %P% set to null because mother \"" +
                                            person.getMother().toDisplayString() + "\" is not in PersonList.",
                                            person, Message.MessageType.ERROR));
                person.setMother(null);
            }
            if (person.getFather() != null && indexOf(person.getFather()) == -1) {
                messages.add(new Message("Father for %P% set to null because father \"" +
                        person.getFather().toDisplayString() + "\" is not in PersonList.",
                        person, Message.MessageType.ERROR));
                person.setFather(null);
            }
            if (person.getSplitTopPerson() != null && indexOf(person.getSplitTopPerson()) == -1) {
                messages.add(new Message("SplitTopPerson for %P% set to null because SplitTopPerson \"" +
                        person.getSplitTopPerson().toDisplayString() + "\" is not in PersonList.",
                        person, Message.MessageType.ERROR));
                person.setSplitTopPerson(null);
            }
            if (person.getSplitDownPerson() != null && indexOf(person.getSplitDownPerson()) == -1) {
                messages.add(new Message("getSplitDownPerson for %P% set to null because getSplitDownPerson \"" +
                        person.getSplitDownPerson().toDisplayString() + "\" is not in PersonList.",
                        person, Message.MessageType.ERROR));
                person.setSplitDownPerson(null);
            }

            // Mismatch between (real) split persons
            if (person.getSplitTopPerson() != null) {
                // A split link must point both ways. When the partner does not point back, the
                // links on both sides are cleared and an error is reported.
                Person splitTopPerson = person.getSplitTopPerson();
                Person splitDownPerson = splitTopPerson.getSplitDownPerson();
                if (splitDownPerson != person) {
                    if (splitDownPerson == null)
                        messages.add(new Message("splitDownPerson != person for %P% set to null because getSplitDownPerson is null",
                                person, Message.MessageType.ERROR));
                    else
                        messages.add(new Message("splitDownPerson != person for %P% set to null because getSplitDownPerson \"" +
                            splitDownPerson.toDisplayString() + "\" mismatch", person, Message.MessageType.ERROR));

                    person.setSplitTopPerson(null);
                    splitTopPerson.setSplitDownPerson(null);
                }
            }
            if (person.getSplitDownPerson() != null) {
                Person splitDownPerson = person.getSplitDownPerson();
                Person splitTopPerson = splitDownPerson.getSplitTopPerson();
                if (splitTopPerson != person) {
                    if (splitTopPerson == null)
                        messages.add(new Message("splitDownPerson.getSplitTopPerson() != person for %P% set to null because getSplitDownPerson is null",
                                person, Message.MessageType.ERROR));
                    else
                        messages.add(new Message("splitDownPerson.getSplitTopPerson() != person for %P% set to null because getSplitDownPerson \"" +
                                splitTopPerson.toDisplayString() + "\" mismatch", person, Message.MessageType.ERROR));

                    person.setSplitDownPerson(null);
                    splitDownPerson.setSplitTopPerson(null);
                }
            }

            // Check multi references of links
            if (person.getSplitDownPerson() != null) {
                // A top person's link list must be the same object as its down partner's, and this
                // is only reported, not repaired. The top's list is not added to the seen lists,
                // so the down partner can register it without a false duplicate report.
                if (person.getLinksDirect() != person.getSplitDownPerson().getLinksDirect())
                    messages.add(new Message("Link list on split top and split down mismatches for \"" +
                            person.toDisplayString() + "\".", person, Message.MessageType.ERROR));
            } else {
                // Reached for unsplit and down persons. A link list or link already registered
                // under an earlier person is reported as shared.
                LinkList linkList = person.getLinksDirect();
                if (linkList != null) {
                    if (FamilyTreeUtil.simpleListContains(linkListUnique, linkList))
                        messages.add(new Message("Link list has multi references \"" + linkList + "\"" +
                                " for \"" + person.toDisplayString() + "\".", person, Message.MessageType.ERROR));
                    linkListUnique.add(linkList);
                    for (Link link : linkList) {
                        if (FamilyTreeUtil.simpleListContains(linkUnique, link))
                            messages.add(new Message("Link has multi references \"" + link + "\""
                                    + " for \"" + person.toDisplayString() + "\".", person, Message.MessageType.ERROR));
                        linkUnique.add(link);
                    }
                }
            }
        } // for (Person person

        // Validate marriages
        if (marriages != null)
            for (Marriage marriage : marriages)
                messages.addAll(marriage.validateAfterLoad());

        // basePerson
        if (basePerson != null && indexOf(basePerson) == -1) {
            // Unlike the per-person checks, this message has no person attached.
            messages.add(new Message("BasePerson set to null because basePerson \"" +
                basePerson.toDisplayString() + "\" is not in PersonList.",
                null, Message.MessageType.ERROR));
            basePerson = null;
        }

        return messages;
    }

    /**
     * Scans for both split forms. Without debug it stops as soon as the result is BOTH; with debug
     * it scans and prints every person. For example, a top person early in the list gives OLD, and
     * a later flagged person turns that into BOTH.
     */
    public SplitType getSplitType(boolean debug) {
        SplitType split = SplitType.NONE;
        for (Person person : this) {
            if (debug)
                System.out.print(person.toString() + "   " + person.getId());
            // Only the top person of a pair counts, because only it has a down partner.
            if (person.getSplitDownPerson() != null) {
                if (debug)
                    System.out.print(" person.getSplitDownPerson()");
                if (split == SplitType.NONE)
                    split = SplitType.OLD;
                else if (split == SplitType.NEW) {
                    split = SplitType.BOTH;
                    if (!debug)
                        break;
                }
            }

            // A person that is both a top person and flagged reaches BOTH within this single
            // iteration.
            if (person.isSplit()) {
                if (debug)
                    System.out.print(" isSplit()");
                if (split == SplitType.NONE)
                    split = SplitType.NEW;
                else if (split == SplitType.OLD) {
                    split = SplitType.BOTH;
                    if (!debug)
                        break;
                }
            }
            if (debug)
                System.out.println();
        }
        return split;
    }

    // Change from old to new
    // Change both to new
    public void setSplitType(boolean newType) {
        // Raises the changelog level for the entries that follow and does not lower it again.
        increaseChangelogLevel("Setting split type to " + (newType ? "new" : "old"));
        // Iterates over a copy because the conversions add and remove persons. A down person
        // removed earlier is still visited, but it has no down partner and no split flag, so
        // nothing happens to it.
        for (Person person : new ArrayList<>(this)) {
            if (newType) {
                if (person.getSplitDownPerson() != null) {
                    unsplitPersonOld(person);
                    person.setSplit(true);
                }
            } else {
                if (person.isSplit()) {
                    person.setSplit(false);
                    splitPersonOld(person);
                }
            }
        }
    }

    // Validate errors, warnings => Remove not existing
    public List<Message> removeNonExistingSuppressedErrorAndWarnings() {
        // Collects the current gender (with warnings and errors kept) and content messages, and
        // groups each one's text, with the person placeholder replaced, by person. It then passes
        // that map to every person, which may append to removeMessages, and returns that list.
        List<Message> messages = new ArrayList<>();

        // Add messages used to validate the tree
        messages.addAll(validateGender(true, true));
        messages.addAll(validateContent());

        Map<Person, List<String>> messagePersonMap = new HashMap<>();
        for (Message message : messages) {
            // Messages about the tree as a whole are not tied to any person's suppressions.
            if (message.getPerson() == null)
                continue;
            List<String> messagePersons = messagePersonMap.get(message.getPerson());
            if (messagePersons == null) {
                messagePersons = new ArrayList<>();
                messagePersonMap.put(message.getPerson(), messagePersons);
            }
            messagePersons.add(message.getMessagePersonReplaced());
        }

        ArrayList<Message> removeMessages = new ArrayList<>();
        for (Person person : this)
            person.removeNoExistingSuppressedErrorAndWarnings(messagePersonMap, removeMessages);

        return removeMessages;
    }

    /**
     * Drops the oldest entries so that at most changelogLimit remain. For example, 120 entries
     * with limit 100 drop 20, keep entries 20 to 119 and return "20 items were removed from the
     * changelog". Returns null when the limit is off or not exceeded.
     */
    public String limitChangelog() {
        if (useChangelogLimit == false)
            return null;
        if (changelog == null || changelog.size() <= changelogLimit)
            return null;

        // With a limit of 0 every entry is removed and the changelog becomes null.
        int remove = changelog.size() - changelogLimit;
        String result;
        if (changelog.size() - remove > 0) {
            // Copies the sublist into a new ArrayList, so the field does not keep a view onto the
            // old list.
            changelog = new ArrayList<>(changelog.subList(remove, changelog.size()));
        } else
            changelog = null;
        // Marks the list as changed without adding a changelog entry about the trimming.
        markAsChanged();

        result = remove + " item" + ((remove > 1) ? "s were" : " was") +
                " removed from the changelog";
        return result;
    }

    /**
     * Collects content messages from persons, marriages, the relations and the title and comment
     * fields.
     */
    public List<Message> validateContent() {
        List<Message> messages = new ArrayList<>();
        for (Person person : this)
            messages.addAll(person.validateContent());

        if (marriages != null)
            for (Marriage marriage : marriages)
                messages.addAll(marriage.validateContent());

        // Relations are validated only if they were built, and as of their last build; this method
        // does not rebuild them.
        if (personRelations != null)
            for (PersonRelation personRelation : personRelations)
                messages.addAll(personRelation.validateContent());

        // Check title
        FamilyTreeUtil.validateFieldValue("Title", title, "the family tree", null,
                false, true, true, false, messages);
        FamilyTreeUtil.validateCommentFieldValue("Comment", comment, "the family tree", null, messages);
        return messages;
    }

    public List<Message> validateGender(boolean keepWarnings, boolean keepErrors) {
        return validateUpdateGender(false, keepWarnings, keepErrors);
    }

    /**
     * Applies the inferred genders. Passing false for both keep flags removes all warnings and
     * errors, so only INFO messages about persons without contradictions remain.
     */
    public List<Message> updateGender() {
        return validateUpdateGender(true, false, false);
    }

    /**
     * Derives each person's expected gender from their roles: mother or bride gives FEMALE, father
     * or groom gives MALE. The first role seen fixes the expectation in updatePersons and is the
     * only one compared with the stored gender. A later conflicting role puts the person in
     * errorPersons, and such persons are never updated.
     */
    private List<Message> validateUpdateGender(boolean updateGender, boolean keepWarnings, boolean keepErrors) {
        List<Message> messages = new ArrayList<>();

        HashSet<Person> errorPersons = new HashSet<>(); // Contradiction between genders
        HashMap<Person, Person.Gender> updatePersons = new HashMap<>(); // List of persons to update gender

        for (Person person : this) {
            // After splitPersonOld the down partner holds the children and marriages, so inference
            // uses it, and the result is copied to both partners at the end.
            if (person.getSplitDownPerson() != null) // Skip persons with a split down person
                continue;

            // Only in update mode is UNKNOWN cleared to null; otherwise it is reported as a
            // warning.
            if (person.getGender() == Person.Gender.UNKNOWN) {
                if (updateGender) {
                    messages.add(new Message("Gender set to null for %P%", person, Message.MessageType.WARNING));
                    person.setGender(null);
                } else
                    messages.add(new Message("Gender is " + Person.Gender.UNKNOWN + " for " +
                        FamilyTreeConstants.PERSON_REPLACE_STRING, person, Message.MessageType.WARNING));
            }

            List<Person> children = person.getChildren();
            List<Marriage> marriages = person.getMarriages();
            // Persons with no children and no marriages have no role to infer from, so at most a
            // missing gender is reported.
            if ((children == null || children.size() == 0) && (marriages == null || marriages.size() == 0)) {
                if (person.getGender() == null)
                    messages.add(new Message("Gender is not set for %P%", person, Message.MessageType.WARNING));
                continue; // Nothing to compare against => Next
            }

            if (children != null)
                for (Person child : children) {
                    // Should be male or female depending on child
                    Person.Gender gender = null;
                    if (person == child.getMother())
                        gender = Person.Gender.FEMALE;
                    if (person == child.getFather())
                        gender = Person.Gender.MALE;

                    // For example, a person who is the mother of one child and the groom of a
                    // marriage records FEMALE first, then MALE conflicts, which produces an ERROR
                    // and puts them in errorPersons.
                    if (updatePersons.get(person) != null) {
                        if (updatePersons.get(person) != gender) { // Contradiction between Male and Female
                            errorPersons.add(person);
                            messages.add(new Message("Gender should be set to " + Person.Gender.FEMALE + " AND " +
                                Person.Gender.MALE + " for " + FamilyTreeConstants.PERSON_REPLACE_STRING + " because of relation to child " +
                                "\"" + child.toDisplayString() + "\". This is NOT possible!!",
                                person, Message.MessageType.ERROR));
                        }
                    } else {
                        updatePersons.put(person, gender);
                        if (person.getGender() != gender) {
                            if (updateGender == false) {
                                if (person.getGender() == null)
                                    messages.add(new Message("Gender is not set for %P% and this is wrong because of relation to child \"" +
                                            child.toDisplayString() + "\". Gender should be " + gender, person, Message.MessageType.ERROR));
                                else
                                    messages.add(new Message("Gender " + person.getGender() + " is wrong for " + FamilyTreeConstants.PERSON_REPLACE_STRING +
                                        " because of relation to child \"" + child.toDisplayString() + "\". " +
                                        "Gender should be " + gender, person, Message.MessageType.ERROR));
                            } else {
                                if (person.getGender() == null)
                                    messages.add(new Message("Gender set to " + gender + " for " + FamilyTreeConstants.PERSON_REPLACE_STRING +
                                            " because of relation to child \"" + child.toDisplayString() + "\"",
                                            person, Message.MessageType.INFO));
                                else
                                    messages.add(new Message("Gender changed from " + person.getGender() + " to " + gender +
                                        " for " + FamilyTreeConstants.PERSON_REPLACE_STRING + " because of relation to child \"" + child.toDisplayString() + "\"",
                                            person, Message.MessageType.INFO));
                            }
                        }
                    }
                } // for (Person child

            // Marriages go through the same first-role rule as children, so a role from a child
            // takes precedence over one from a marriage.
            if (marriages != null)
                for (Marriage marriage : marriages) {
                    Person.Gender gender = null;
                    if (person == marriage.getBride())
                        gender = Person.Gender.FEMALE;
                    if (person == marriage.getGroom())
                        gender = Person.Gender.MALE;

                    if (updatePersons.get(person) != null) {
                        if (updatePersons.get(person) != gender) { // Contradiction between Male and Female
                            errorPersons.add(person);
                            messages.add(new Message("Gender should be set to " + Person.Gender.FEMALE + " AND " +
                                Person.Gender.MALE + " for " + FamilyTreeConstants.PERSON_REPLACE_STRING + " because of marriage " +
                                "\"" + marriage.toDisplayString() + "\". This is NOT possible!!", person, Message.MessageType.ERROR));
                        }
                    } else {
                        updatePersons.put(person, gender);
                        if (person.getGender() != gender) {
                            if (updateGender == false) {
                                if (person.getGender() == null)
                                    messages.add(new Message("Gender is not set for " + FamilyTreeConstants.PERSON_REPLACE_STRING +
                                        " and this is wrong because of marriage " +
                                        "\"" + marriage.toDisplayString() + "\". Gender should be " + gender, person, Message.MessageType.ERROR));
                                else
                                    messages.add(new Message("Gender " + person.getGender() + " is wrong for " +
                                        FamilyTreeConstants.PERSON_REPLACE_STRING + " because of marriage " +
                                        "\"" + marriage.toDisplayString() + "\". Gender should be " + gender, person, Message.MessageType.ERROR));
                            } else {
                                if (person.getGender() == null)
                                    messages.add(new Message("Gender set to " + gender + " for " + FamilyTreeConstants.PERSON_REPLACE_STRING +
                                        " because of marriage \"" + marriage.toDisplayString() + "\"", person, Message.MessageType.INFO));
                                else
                                    messages.add(new Message("Gender changed from " + person.getGender() + " to " + gender +
                                        " for " + FamilyTreeConstants.PERSON_REPLACE_STRING + " because of marriage \"" +
                                        marriage.toDisplayString() + "\"", person, Message.MessageType.INFO));
                            }
                        }
                    }
                } // for (Marriage marriage

        } // for (Person person

        // Add new gender for the person
        if (updateGender) {

            // keySet is a view, so removeAll also deletes the contradicting persons from
            // updatePersons.
            Set<Person> updatePersonSet = updatePersons.keySet();
            updatePersonSet.removeAll(errorPersons); // Remove contradictions
            for (Person person : updatePersonSet) {
                Person.Gender gender = updatePersons.get(person);
                person.setGender(gender);
                if (person.getSplitTopPerson() != null)
                    person.getSplitTopPerson().setGender(gender);
                if (person.getSplitDownPerson() != null)
                    person.getSplitDownPerson().setGender(gender);
            }
        }

        // Remove warnings and errors
        if (!keepWarnings || !keepErrors || errorPersons.size() > 0) {
            Iterator<Message> iterator = messages.iterator();
            while (iterator.hasNext()) {
                Message message = iterator.next();
                switch (message.getMessageType()) {
                    case INFO:
                        if (message.getPerson() != null && errorPersons.contains(message.getPerson()))
                            iterator.remove();
                        break;
                    case WARNING:
                        if (!keepWarnings)
                            iterator.remove();
                        break;
                    case ERROR:
                        if (!keepErrors)
                            iterator.remove();
                        break;
                    default:
                        // A new MessageType value must be handled here, or this filter throws.
                        throw new RuntimeException("Unknown message type " + message.getMessageType());
                }
            }
        }

        return messages;
    }


    /**
     * Copies persons in two passes: first clone each person and record original-to-clone in the
     * map, then let mapFrom use the map for each clone's references. Settings, changelog and edit
     * time are copied. Relations, lastEdit and the changed flag are not, so the copy builds its
     * relations on demand.
     */
    public PersonList deepClone(boolean includeCallBacks) {
        PersonList newPersonList = new PersonList();
        Map<Person, Person> map = new HashMap<>();
        for (Person person1 : this) {
            Person person2 = (Person) person1.clone();
            // superAdd skips the id check, the changelog entry and the dirty mark.
            newPersonList.superAdd(person2);
            person2.setPersonList(newPersonList);
            map.put(person1, person2);
        }

        // This runs only after every clone exists, so that mapFrom can find any referenced person
        // in the map.
        for (Person person : this) {
            Person person2 = map.get(person);
            person2.mapFrom(person, map);
            // Split persons links must be a single list
            Person splitTopPerson = person2.getSplitTopPerson();
            if (splitTopPerson != null)
                person2.setLinksDirect(splitTopPerson.getLinksDirect());
        }

        // The listener list is copied, but the listeners are the same objects, so they are
        // notified by both lists.
        if (changedCallBacks != null && includeCallBacks)
            newPersonList.changedCallBacks = new ArrayList<>(changedCallBacks);
        if (changelog != null)
            newPersonList.changelog = new ArrayList<>(changelog);
        newPersonList.useChangelogLimit = useChangelogLimit;
        newPersonList.changelogLimit = changelogLimit;

        newPersonList.nextId = nextId;

        newPersonList.version = version;

        // HashMap returns null for a null key with no mapping, so a missing base person stays
        // null.
        newPersonList.basePerson = map.get(basePerson);
        newPersonList.title = title;
        newPersonList.comment = comment;

        newPersonList.backupOnSave = backupOnSave;
        newPersonList.backupFileNumber = backupFileNumber;
        newPersonList.deleteOldBackupFiles = deleteOldBackupFiles;
        newPersonList.deleteAfterDays = deleteAfterDays;
        newPersonList.keepNumberOfVersions = keepNumberOfVersions;
        newPersonList.keepVersionsForDays = keepVersionsForDays;

        newPersonList.editTime = editTime;

        // addMarriage with doChange false adds neither a changelog entry nor a dirty mark. Its
        // membership checks pass because the spouses were mapped to clones in newPersonList.
        if (marriages != null)
            for (Marriage marriage : marriages) {
                Marriage marriage2 = (Marriage) marriage.clone();
                marriage2.mapFrom(marriage, map);
                newPersonList.addMarriage(marriage2, false);
            }

        return newPersonList;
    }

    /**
     * Clones the whole list, then removes every clone for which persons.contains is false, so
     * selection relies on Person.equals between a clone and the selected person. It cuts split
     * links that cross the selection boundary, checks the result and returns it with an empty
     * changelog.
     */
    public PersonList getSubListCloned(Collection<Person> persons, boolean keepOrderInPersonList, boolean onlyOneGenRenewIds) {
        PersonList clonedPersonList = this.deepClone(false);

        ArrayList<Person> removeList = new ArrayList<>();
        for (Person clonedPerson : clonedPersonList) {
            // For example, a selected top person with an unselected down partner loses its down
            // link, and the down clone is removed below.
            boolean inPersons = persons.contains(clonedPerson);
            // Split top person outside the selection => Reference removed
            if (clonedPerson.getSplitTopPerson() != null)
                if (inPersons != persons.contains(clonedPerson.getSplitTopPerson()))
                    clonedPerson.setSplitTopPerson(null);
            // Split down person outside the selection => Reference removed
            if (clonedPerson.getSplitDownPerson() != null)
                if (inPersons != persons.contains(clonedPerson.getSplitDownPerson()))
                    clonedPerson.setSplitDownPerson(null);

            if (inPersons == false)
                removeList.add(clonedPerson);

        }
        // Clears references to the removed clones and drops their marriages, but does not reroute
        // anything to split top persons.
        clonedPersonList.removeAll(removeList);
        // A flagged person left without parents or without children in the subset has its split
        // flag cleared.
        if (removeList.size() > 0) {

            // Set new split type
            clonedPersonList.updatePersonRelationsIfDirty();
            for (Person clonedPerson : clonedPersonList)
                if (clonedPerson.isSplit()) {
                    boolean hasParents = clonedPerson.getParents().size() != 0;
                    boolean hasChildren = clonedPerson.getChildren() == null ? false : clonedPerson.getChildren().size() != 0;
                    if (!hasParents || !hasChildren) {
                        clonedPerson.setSplit(false); // Not the same as unSplitPerson
                    }
                }

        }

        // When the selection dropped the base person, the title is stored with the placeholder
        // already replaced by the original base person's name, since the subset has no base person
        // to fill it.
        if (clonedPersonList.getBasePerson() == null && getBasePerson() != null)
            clonedPersonList.setTitle(calculateTitle());

        // The check fails when the collection holds duplicates or persons that do not match any
        // person in this list.
        if (!(clonedPersonList.size() == persons.size()))
            throw new RuntimeException("clonedPersonList.size() != persons.size()");
        // Swaps each selected person into positions 0, 1, 2 and so on, in the collection's
        // iteration order.
        if (keepOrderInPersonList) {
            int index = 0;
            for (Person person : persons) {
                int indexOf = clonedPersonList.indexOf(person);
                if (indexOf != -1)
                    Collections.swap(clonedPersonList, indexOf, index++);
                else
                    throw new RuntimeException("indexOf == -1 " + person);
            }
        }

        // Validate
        List<Message> messages = clonedPersonList.validateAfterLoad();
        // Warnings are only printed; any ERROR message makes the method throw with all messages
        // included.
        if (messages.size() > 0) {
            String messageString = Message.messagesToString(messages);
            Util.printMessageWithSourceLine("validateAfterLoad.size() > 0");
            System.out.println(messageString);
            boolean error = false;
            for (Message message : messages) {
                if (message.getMessageType() == Message.MessageType.ERROR) {
                    error = true;
                    break;
                }
            }
            if (error)
                throw new RuntimeException("validateAfterLoad.size() > 0\n" + messageString);
        }

        // New ids are given after validation, whose duplicate check works on the ids copied from
        // the source.
        if (onlyOneGenRenewIds)
            for (Person clonedPerson : clonedPersonList)
                clonedPerson.giveNewId();

        clonedPersonList.updatePersonRelations();

        // Clears the copied changelog. When the changelog was not null this also marks the subset
        // as changed.
        clonedPersonList.resetChangelog();

        return clonedPersonList;
    } // getSubListCloned

    /**
     * Returns the person, its parents, spouses, siblings and children, together with the same for
     * its split partners. The result is built from a HashSet, so its order is unspecified.
     */
    public List<Person> getRelatedPersons(Person originalPerson) {
        HashSet<Person> persons = new HashSet<>();

        getRelatedLocal(persons, originalPerson);
        if (originalPerson.getSplitTopPerson() != null)
            getRelatedLocal(persons, originalPerson.getSplitTopPerson());
        if (originalPerson.getSplitDownPerson() != null)
            getRelatedLocal(persons, originalPerson.getSplitDownPerson());

        return new ArrayList<>(persons);
    }

    /**
     * Spouses and siblings are added without null checks, so getSpouses and getSiblings must not
     * return null.
     */
    private void getRelatedLocal(HashSet<Person> persons, Person person) {
        persons.add(person);
        if (person.getMother() != null)
            persons.add(person.getMother());
        if (person.getFather() != null)
            persons.add(person.getFather());
        persons.addAll(person.getSpouses());
        persons.addAll(person.getSiblings());
        if (person.getChildren() != null)
            persons.addAll(person.getChildren());
    }

    /**
     * Counts each old-style pair once by skipping top persons. For example, 10 persons including 2
     * top persons give 8.
     */
    public int sizeNoSplit() {
        int accum = 0;
        for (Person person : this) {
            if (person.getSplitDownPerson() != null)
                continue;
            accum++;
        }
        return accum;
    }

    public boolean getChanged() {
        return changed;
    }

    public void resetChanged() {
        changed = false;
    }

    public void markAsChanged() {
        markAsChanged(true);
    }

    /**
     * With calculateEditTime true, each change adds edit time. Gaps shorter than EDIT_TIME minutes
     * count in full, and longer gaps count only as EDIT_MIN_CHANGE_TIME seconds. For example, two
     * edits two minutes apart under the threshold add 120000 ms.
     */
    private void markAsChanged(boolean calculateEditTime) {
        changed = true;
        if (calculateEditTime) {
            // No time spent
            if (lastEdit == null) {
                // The first change after startup or after resetLastEdit only starts the clock. It
                // adds the minimum only if some edit time already exists, so a new tree's first
                // change adds nothing.
                lastEdit = new Date();
                if (editTime > 0)
                    editTime += FamilyTreeConstants.EDIT_MIN_CHANGE_TIME * 1000; // 10 Sec
            } else {
                Date now = new Date();
                // A system clock set backwards gives a negative difference, which is below the
                // threshold and is added as it is.
                long diffInMilliSeconds = now.getTime() - lastEdit.getTime();

                // < 5 min
                if (diffInMilliSeconds < FamilyTreeConstants.EDIT_TIME * 60 * 1000)
                    editTime += diffInMilliSeconds;
                else
                    editTime += FamilyTreeConstants.EDIT_MIN_CHANGE_TIME * 1000; // 10 Sec
                lastEdit = now;
            }
        }

        // Listeners run on every call, also when calculateEditTime is false.
        if (changedCallBacks != null && changedCallBacks.size() > 0)
            for (PersonList.ChangedCallBack changedCallBack : changedCallBacks)
                changedCallBack.changed();
    }

    public void resetLastEdit() {
        lastEdit = null;
    }

    /**
     * Converts the persons to changelog strings; a null person stays null, for example when a base
     * person is set or cleared.
     */
    private void addChange(String changeObjectName, Person object1, Person object2) {
        String string1 = null;
        if (object1 != null)
            string1 = object1.toChangelogString();
        String string2 = null;
        if (object2 != null)
            string2 = object2.toChangelogString();
        addChange(changeObjectName, string1, string2);
    }

    /**
     * The formatting of old and new values is left to FamilyTreeUtil.addChange, with this list as
     * the target.
     */
    private void addChange(String changeObjectName, String string1, String string2) {
       FamilyTreeUtil.addChange(this, changeObjectName + " on the family tree was", string1, string2, "");
    }

    /**
     * Each entry becomes one line: newlines are escaped, the text is indented by four spaces per
     * level and prefixed with a timestamp. For example, at level 1 "Anna" becomes the time, ": ",
     * four spaces, then "Anna". No limit is applied here; limitChangelog trims separately.
     */
    @Override
    public void addChange(String text) {
        if (changelog == null)
            changelog = new ArrayList<>();
        // Keeps a multi-line text as a single changelog entry.
        text = StringUtil.replace(text, "\n", "\\n"); // "\n" => "\" newline

        if (changelogLevel > 0)
            text = StringUtil.stringWithNumberOfChar((changelogLevel * 4), ' ') + text;

        text = DateUtil.dateToString(FamilyTreeConstants.CHANGELOG_TIME_FORMAT, new Date()) + ": " + text;
        changelog.add(text);
        markAsChanged();
    }

    /**
     * The heading is logged at the current level, and only the entries after it are indented one
     * step deeper.
     */
    public void increaseChangelogLevel(String text) {
        addChange(text);
        changelogLevel++;
    }

    public void resetChangelogLevel() {
        changelogLevel = 0;
    }

    public List<String> getChangelog() {
        return changelog;
    }

    /**
     * A changelog that is already null produces no change mark.
     */
    public void resetChangelog() {
        if (changelog == null)
            return;
        changelog = null;
        markAsChanged();
    }

    /**
     * Listeners are kept at most once, and the list is created on the first registration.
     */
    public void addChangedCallBackListener(PersonList.ChangedCallBack changedCallBack) {
        if (changedCallBacks == null)
            changedCallBacks = new ArrayList<>();
        else if (changedCallBacks.contains(changedCallBack))
            return;
        changedCallBacks.add(changedCallBack);
    }

    /**
     * Requires a registered listener, because the list is null whenever it is empty and remove
     * would then throw.
     */
    public void removeChangedCallBackListener(PersonList.ChangedCallBack changedCallBack) {
        changedCallBacks.remove(changedCallBack);
        if (changedCallBacks.size() == 0)
            changedCallBacks = null;
    }

    public boolean getUseChangelogLimit() {
        return useChangelogLimit;
    }

    /**
     * Like the backup setters below, this marks the list as changed only on a real change and
     * writes no changelog entry.
     */
    public void setUseChangelogLimit(boolean useChangelogLimit) {
        if (this.useChangelogLimit == useChangelogLimit)
            return;
        this.useChangelogLimit = useChangelogLimit;
        markAsChanged();
    }

    public int getChangelogLimit() {
        return changelogLimit;
    }

    public void setChangelogLimit(int changelogLimit) {
        if (this.changelogLimit == changelogLimit)
            return;
        this.changelogLimit = changelogLimit;
        markAsChanged();
    }

    public Person getBasePerson() {
        return basePerson;
    }

    /**
     * True for the base person or its down partner, so both halves of a split base person count. A
     * null argument throws.
     */
    public boolean isBasePerson(Person person) {
        if (person == null)
            throw new IllegalArgumentException("person == null");
        return basePerson == person || basePerson != null && basePerson.getSplitDownPerson() == person;
    }

    /**
     * The new base person is not checked for membership; the change is logged with old and new
     * names.
     */
    public void setBasePerson(Person basePerson) {
        if (this.basePerson == basePerson)
            return;
        Person oldBasePerson = this.basePerson;
        this.basePerson = basePerson;
        addChange("Base person", oldBasePerson, this.basePerson);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The value is passed through nullIfEmpty before comparing, so setting the same title again
     * logs nothing.
     */
    public void setTitle(String title) {
        title = FamilyTreeUtil.nullIfEmpty(title);
        if (FamilyTreeUtil.objectEquals(this.title, title))
            return;
        String oldTitle = this.title;
        this.title = title;
        addChange("Title", oldTitle, this.title);
    }

    /**
     * Replaces the placeholder BASE_PERSON_REPLACE_STRING with the base person's full name.
     * Without a title or a base person, the title is returned unchanged.
     */
    public String calculateTitle() {
        String title = getTitle();
        if (title != null && getBasePerson() != null)
            title = title.replace(FamilyTreeConstants.BASE_PERSON_REPLACE_STRING, getBasePerson().fullName());
        return title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        comment = FamilyTreeUtil.nullIfEmpty(comment);
        if (FamilyTreeUtil.objectEquals(this.comment, comment))
            return;
        String oldComment = this.comment;
        this.comment = comment;
        addChange("Comment", oldComment, this.comment);
    }

    public List<Marriage> getMarriages() {
        return marriages;
    }

    public void addMarriage(Marriage marriage) {
        addMarriage(marriage, true);
    }

    /**
     * Both spouses must be non-null and in this list, checked by contains, which uses equals. The
     * list is created before the checks, so a rejected first marriage leaves an empty list rather
     * than null. With doChange false there is no dirty mark and no log entry.
     */
    public void addMarriage(Marriage marriage, boolean doChange) {
        if (marriages == null)
            marriages = new ArrayList<>();
        if (marriage.getBride() == null) throw new RuntimeException("marriage.getBride() == null");
        if (!contains(marriage.getBride())) throw new RuntimeException("!contains(marriage.getBride()");
        if (marriage.getGroom() == null) throw new RuntimeException("marriage.getGroom() == null");
        if (!contains(marriage.getGroom())) throw new RuntimeException("!contains(marriage.getGroom()");
        marriages.add(marriage);
        marriage.setChangeable(this);
        if (doChange) {
            markPersonRelationsDirty();
            addChange("Marriage \"" + marriage.toDisplayString() + "\" added");
        }
    }

    /**
     * Requires a non-null marriages list. The list is set to null when it becomes empty, and a
     * changelog entry is written even if the marriage was not in the list.
     */
    public void removeMarriage(Marriage marriage) {
        marriages.remove(marriage);
        if (marriages.size() == 0)
            marriages = null;

        markPersonRelationsDirty();
        addChange("Marriage \"" + marriage.toDisplayString() + "\" removed");
    }

    /**
     * Replaces the list without checking spouses, setting back-references or marking relations
     * dirty.
     */
    public void setMarriages(List<Marriage> marriages) {
        this.marriages = marriages;
        markAsChanged();
    }

    public boolean getBackupOnSave() {
        return backupOnSave;
    }

    /**
     * Only a real change marks the list as changed, with no changelog entry; the other backup
     * setters follow the same rule.
     */
    public void setBackupOnSave(boolean backupOnSave) {
        if (this.backupOnSave == backupOnSave)
            return;
        this.backupOnSave = backupOnSave;
        markAsChanged();
    }

    public boolean getDeleteOldBackupFiles() {
        return deleteOldBackupFiles;
    }

    public void setDeleteOldBackupFiles(boolean deleteOldBackupFiles) {
        if (this.deleteOldBackupFiles == deleteOldBackupFiles)
            return;
        this.deleteOldBackupFiles = deleteOldBackupFiles;
        markAsChanged();
    }

    public int getDeleteAfterDays() {
        return deleteAfterDays;
    }

    public void setDeleteAfterDays(int deleteAfterDays) {
        if (this.deleteAfterDays == deleteAfterDays)
            return;
        this.deleteAfterDays = deleteAfterDays;
        markAsChanged();
    }

    public int getKeepNumberOfVersions() {
        return keepNumberOfVersions;
    }

    public void setKeepNumberOfVersions(int keepNumberOfVersions) {
        if (this.keepNumberOfVersions == keepNumberOfVersions)
            return;
        this.keepNumberOfVersions = keepNumberOfVersions;
        markAsChanged();
    }

    public int getKeepVersionsForDays() {
        return keepVersionsForDays;
    }

    public void setKeepVersionsForDays(int keepVersionsForDays) {
        if (this.keepVersionsForDays == keepVersionsForDays)
            return;
        this.keepVersionsForDays = keepVersionsForDays;
        markAsChanged();
    }

    /**
     * backupFileNumber acts as a counter here: any value above 0 means backup files may exist.
     */
    public boolean backupFilesMightExist() {
        return backupFileNumber > 0;
    }

    public void noBackupFilesExist() {
        setBackupFileNumber(0);
    }

    public int getBackupFileNumber() {
        return backupFileNumber;
    }

    // No changelog
    public void setBackupFileNumber(int backupFileNumber) {
        this.backupFileNumber = backupFileNumber;
    }

    public long getEditTime() {
        return editTime;
    }

    /**
     * Calls markAsChanged with false, so setting the total does not also add elapsed time to it.
     */
    public void setEditTime(long editTime) {
        this.editTime = editTime;
        markAsChanged(false);
    }

    /**
     * Totals below 10000 ms give null. Milliseconds are multiplied by 1000000 to get the
     * nanoseconds that nanoTimeDiffToString expects.
     */
    public String getEditTimeDisplayString() {
        if (editTime < 10000)
            return null;
        return DateUtil.nanoTimeDiffToString(editTime * 1000000, true);
    }

    public int getVersion() {
        return version;
    }


    /**
     * For example: "12 marriages.size(): 3, base person: \"…\", nextId: 20, changelog.size: 5".
     * Parts for null fields are left out, and there is no separator after the person count.
     */
    @Override
    public String toString() {
        return size() + (marriages == null ? "" : " marriages.size(): " + marriages.size()) +
            (basePerson == null ? "" : ", base person: \"" +
                basePerson.toDisplayString() + "\"") +
            ", nextId: " + nextId + (changelog == null ? "" : ", changelog.size: " + changelog.size());
    }
}
