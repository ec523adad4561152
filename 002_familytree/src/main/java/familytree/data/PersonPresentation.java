/*
 * Wraps one Person as a node of the drawn family tree. Each node holds delegated personal data,
 * layout state (position, size, move group, layout error), editor selection indices and a growing
 * list of debug entries. Tree links are translated through the owning PersonPresentationList into
 * presentations and cached lazily: each derived getter first runs ensureDerived, which fills every
 * link in one updateDerived pass. The constructor's split flag sets the sign of the id, and
 * equality, hashing and the full-tree walk all key on that id. Coordinate setters check
 * MAX_LOCATION bounds, mark the parent relation dirty and, when tracing is on, log before and
 * after boxes.
 */
package familytree.data;

import familytree.layout.FamilyTreeLayoutDebug;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// Contains all properties for the UI.

public class PersonPresentation {

	/**
	 * Owning list; every link is mapped through it, and setChildren requires each child to share
	 * it.
	 */
	private PersonPresentationList personPresentationList;
	private Person person;

	/**
	 * Static counter behind personPresentationId; it only grows, once per construction.
	 */
	private static int nextId = 0;

	/**
	 * One debug entry: a caption plus copies of the rectangles to highlight; toString shows only
	 * the caption.
	 */
	public static class DebugData {
		public String text;
		public List<Rectangle> rectangles;

		public String toString() {
			return text;
		}
	}

	/**
	 * The id is the person's id when split is true and its negation otherwise, e.g. person 7 gives
	 * 7 or -7, while person id 0 gives 0 either way. No links are computed here; they wait for the
	 * first derived getter.
	 */
	public PersonPresentation(PersonPresentationList personPresentationList, Person person, boolean split) {
		this.personPresentationList = personPresentationList;
		this.person = person;

		if (split) {
			id = person.getId();
		} else {
			id = -person.getId();
		}
	}

	/**
	 * Lazy guard: links are computed on first use and then served from the fields; once the flag
	 * is set, only another direct call to updateDerived recomputes them.
	 */
	private void ensureDerived() {
		if (derivedHasBeenUpdated) {
			return;
		}

		updateDerived();
	}

	void updateDerived() {
		// parents is false only for a split person with no split-down link, and children is false
		// only for a split person with no split-top link. For example, a split person with
		// splitTopPerson set and splitDownPerson null skips the parent side and keeps the child
		// side. For split persons these two fields are never filled below, so
		// setSplitTopAndSplitDown must run before the first derived getter.
		boolean parents = (person.isSplit() && (splitDownPerson == null) ? false : true);
		boolean children = (person.isSplit() && (splitTopPerson == null) ? false : true);

		// When a side is skipped, its single-valued links (mother, father, parent relation,
		// children, sibling flags, childless marriages) keep their old values, which are null or
		// false on a first run.
		if (parents) {
			mother = personPresentationList.mapPerson(person.getMother(), false);
			father = personPresentationList.mapPerson(person.getFather(), false);
		}

		if (children) {
			// Children are mapped with the split flag true; parents and spouses are mapped with
			// false.
			this.children = personPresentationList.mapPersons(person.getChildren(), true);
		}

		if (parents) {
			parentPersonRelation = personPresentationList.mapPersonRelation(person.getParentPersonRelation());
		}

		// Only an unsplit person pulls its split links from Person; split presentations get them
		// through setSplitTopAndSplitDown.
		if (!person.isSplit()) {
			splitTopPerson = personPresentationList.mapPerson(person.getSplitTopPerson(), false);
			splitDownPerson = personPresentationList.mapPerson(person.getSplitDownPerson(), true);
		}

		if (parents) {
			this.parents = personPresentationList.mapPersons(person.getParents(), false);
		} else {
			this.parents = new ArrayList<PersonPresentation>();
		}

		if (children) {
			spouses = personPresentationList.mapPersons(person.getSpouses(), false);
			spousesAndHalfSpouses = personPresentationList.mapPersons(person.getSpousesAndHalfSpouses(), false);
		} else {
			// Without the child side, both spouse lists hold only this person, mapped with split
			// true.
			spouses = new ArrayList<PersonPresentation>();
			spouses.add(personPresentationList.mapPerson(person, true));
			spousesAndHalfSpouses = new ArrayList<PersonPresentation>();
			spousesAndHalfSpouses.add(personPresentationList.mapPerson(person, true));
		}

		if (parents) {
			allParentsAndSiblings = personPresentationList.mapPersons(person.getAllParentsAndSiblings(), true);
			allParentsAndSiblingsMaxLevel0 = personPresentationList.mapPersons(person.getAllParentsAndSiblings(0), true);

		} else {
			// Without the parent side, the parent-and-sibling and sibling lists hold only this
			// person, mapped with split false.
			allParentsAndSiblings = new ArrayList<PersonPresentation>();
			allParentsAndSiblings.add(personPresentationList.mapPerson(person, false));
			allParentsAndSiblingsMaxLevel0 = new ArrayList<PersonPresentation>();
			allParentsAndSiblingsMaxLevel0.add(personPresentationList.mapPerson(person, false));
		}

		if (parents) {
			siblings = personPresentationList.mapPersons(person.getSiblings(), true);
			siblingsAndHalfSiblings = personPresentationList.mapPersons(person.getSiblingsAndHalfSiblings(), true);
		} else {
			siblings = new ArrayList<PersonPresentation>();
			siblings.add(personPresentationList.mapPerson(person, false));
			siblingsAndHalfSiblings = new ArrayList<PersonPresentation>();
			siblingsAndHalfSiblings.add(personPresentationList.mapPerson(person, false));
		}

		// Cousins are mapped whichever sides were skipped.
		cousins = personPresentationList.mapPersons(person.getCousins(), false);

		if (parents) {
			hasSiblings = person.hasSiblings();
			hasSiblingsOrHalfSiblings = person.hasSiblingsOrHalfSiblings();
		}

		if (children) {
			marriagesWithoutChildrenRelations = personPresentationList
					.mapPersonRelations(person.getMarriagesWithoutChildrenRelations());
		}

		// Set last, so an exception partway through leaves the flag false and the next getter
		// retries the whole pass.
		derivedHasBeenUpdated = true;
	}

	// Call at least once to initialize the list.
	void updateFullTree() {
		// Returns at once if this node already holds a list, including one handed over by another
		// member's walk below.
		if (fullTree != null) {
			return;
		}
		// The walk starts from this node; set membership uses equals, so presentations with the
		// same id count once.
		Set<PersonPresentation> fullTreeSet = new HashSet<PersonPresentation>();
		calculateFullTree(fullTreeSet, this);
		// List order follows HashSet iteration, not tree order.
		fullTree = new ArrayList<PersonPresentation>(fullTreeSet);
		fullTree = Collections.unmodifiableList(fullTree);

		// Every member gets the same unmodifiable list, so a later call on any member returns
		// early without walking again.
		for (PersonPresentation personPresentation : fullTree) {
			personPresentation.fullTree = fullTree;
		}
	}

	/**
	 * Depth-first walk over parents, children, the sibling relations of each part's parent
	 * relation, and marriages. The set stops revisits through id-based equality. Recursion depth
	 * grows with the length of a line of descent.
	 */
	private void calculateFullTree(Set<PersonPresentation> fullTree, PersonPresentation part) {
		if (fullTree.contains(part)) {
			return;
		}
		// Added before recursing, so a cycle through parents and children ends at the contains
		// check.
		fullTree.add(part);

		if (part.getMother() != null) {
			calculateFullTree(fullTree, part.getMother());
		}
		if (part.getFather() != null) {
			calculateFullTree(fullTree, part.getFather());
		}
		// Through the parent relation's sibling relations the walk reaches other parent pairs and
		// their children.
		if (part.getParentPersonRelation() != null) {
			List<PersonRelationPresentation> siblingsPersonRelations = part.getParentPersonRelation().getSiblingsPersonRelations();
			if (siblingsPersonRelations != null) {
				for (PersonRelationPresentation siblingPersonRelationPresentation : siblingsPersonRelations) {
					if (siblingPersonRelationPresentation.getMother() != null) {
						calculateFullTree(fullTree, siblingPersonRelationPresentation.getMother());
					}
					if (siblingPersonRelationPresentation.getFather() != null) {
						calculateFullTree(fullTree, siblingPersonRelationPresentation.getFather());
					}
					if (siblingPersonRelationPresentation.getChildren() != null) {
						for (PersonPresentation personPresentation : siblingPersonRelationPresentation.getChildren()) {
							calculateFullTree(fullTree, personPresentation);
						}
					}
				}
			}
		}
		if (part.getChildren() != null) {
			for (PersonPresentation personPresentation : part.getChildren()) {
				calculateFullTree(fullTree, personPresentation);
			}
		}
		// Marriages are followed only when there is no split-down link; bride and groom are mapped
		// through the list with split false.
		if (part.getSplitDownPerson() == null && part.getPerson().getMarriages() != null) {
			for (Marriage marriage : part.getPerson().getMarriages()) {
				calculateFullTree(fullTree, personPresentationList.mapPerson(marriage.getBride(), false));
				calculateFullTree(fullTree, personPresentationList.mapPerson(marriage.getGroom(), false));
			}
		}
	}

	public Person getPerson() {
		return person;
	}

	// gui editor
	private transient int commentSelectionStart;
	/**
	 * transient, so these editor fields are skipped by default Java serialization.
	 */
	private transient int commentSelectionEnd;
	private transient int linkIndex;
	private transient int marriageIndex;
	private transient int suppressedErrorOrWarningIndex;

	public int getCommentSelectionStart() {
		return commentSelectionStart;
	}

	public void setCommentSelectionStart(int commentSelectionStart) {
		this.commentSelectionStart = commentSelectionStart;
	}

	public int getCommentSelectionEnd() {
		return commentSelectionEnd;
	}

	public void setCommentSelectionEnd(int commentSelectionEnd) {
		this.commentSelectionEnd = commentSelectionEnd;
	}

	public int getLinkIndex() {
		return linkIndex;
	}

	public void setLinkIndex(int linkIndex) {
		this.linkIndex = linkIndex;
	}

	public int getMarriageIndex() {
		return marriageIndex;
	}

	public void setMarriageIndex(int marriageIndex) {
		this.marriageIndex = marriageIndex;
	}

	public int getSuppressedErrorOrWarningIndex() {
		return suppressedErrorOrWarningIndex;
	}

	public void setSuppressedErrorOrWarningIndex(int suppressedErrorOrWarningIndex) {
		this.suppressedErrorOrWarningIndex = suppressedErrorOrWarningIndex;
	}

	/**
	 * Null entries in people are skipped; a null array gives an entry with an empty rectangle
	 * list.
	 */
	public void addDebugPersons(String text, PersonPresentation... people) {
		List<Rectangle> rectangles = new ArrayList<Rectangle>();
		if (people != null) {
			for (int i = 0; i < people.length; i++) {
				if (people[i] != null) {
					rectangles.add(people[i].getBoundary());
				}
			}
		}
		addDebug(text, rectangles);
	}

	/**
	 * A null collection gives an entry whose rectangles field is null, whereas the array form
	 * gives an empty list.
	 */
	public void addDebugPersons(String text, Collection<PersonPresentation> people) {
		List<Rectangle> rectangles = null;
		if (people != null) {
			rectangles = new ArrayList<Rectangle>();
			for (PersonPresentation personPresentation : people) {
				rectangles.add(personPresentation.getBoundary());
			}
		}
		addDebug(text, rectangles);
	}

	public void addDebugPersonRelations(String text, Collection<PersonRelationPresentation> personRelations) {
		// The LinkedHashSet drops repeats by id and keeps first-seen order: each relation's
		// mother, then father, then children.
		Set<PersonPresentation> people = new LinkedHashSet<PersonPresentation>();
		for (PersonRelationPresentation personRelationPresentation : personRelations) {
			if (personRelationPresentation.getMother() != null) {
				people.add(personRelationPresentation.getMother());
			}
			if (personRelationPresentation.getFather() != null) {
				people.add(personRelationPresentation.getFather());
			}
			if (personRelationPresentation.getChildren() != null) {
				people.addAll(personRelationPresentation.getChildren());
			}
		}

		addDebugPersons(text, people);
	}

	/**
	 * Null rectangles are dropped before the entry is stored.
	 */
	public void addDebug(String text, Rectangle... rectangles2) {
		List<Rectangle> rectangles = new ArrayList<Rectangle>();
		for (Rectangle rectangle : rectangles2) {
			if (rectangle != null) {
				rectangles.add(rectangle);
			}
		}
		addDebug(text, rectangles);
	}

	public void addDebug(String text, List<Rectangle> rectangles) {
		// Created on the first entry; getDebugData returns null until then.
		if (debugData == null) {
			debugData = new ArrayList<PersonPresentation.DebugData>();
		}
		DebugData debug = new DebugData();
		debug.text = text;
		if (rectangles != null) {
			debug.rectangles = new ArrayList<Rectangle>();
			for (Rectangle rectangle : rectangles) {
				// Each rectangle is copied, so later changes to the caller's rectangles do not
				// alter the stored entry.
				debug.rectangles.add(new Rectangle(rectangle));
			}
		}
		debugData.add(debug);
	}

	private transient ArrayList<DebugData> debugData;
	/**
	 * Starts at -1, outside the list's index range.
	 */
	private transient int debugIndex = -1;

	public ArrayList<DebugData> getDebugData() {
		return debugData;
	}

	public void setDebugData(ArrayList<DebugData> debugData) {
		this.debugData = debugData;
	}

	public int getDebugIndex() {
		return debugIndex;
	}

	public void setDebugIndex(int debugIndex) {
		this.debugIndex = debugIndex;
	}

	/**
	 * Per-instance serial from the static counter, e.g. 0, 1, 2 in creation order; it is separate
	 * from id, which equality uses.
	 */
	public int personPresentationId = nextId++;

	private int x;
	private int y;
	private int width;
	private int height;

	public int getX() {
		return x;
	}

	public void setX(int px, String tracePersonXReason) {
		// Settings are read on every call, even when the early return below follows.
		boolean tracePersonX = FamilyTreeSettings.load().getTracePersonX();
		boolean tracePersonXStep = FamilyTreeSettings.load().getTracePersonXStep();

		// Setting the same value returns early, with no range check, no dirty mark and no trace
		// entry.
		if (x == px) {
			return;
		}

		// The allowed range is -MAX_LOCATION to MAX_LOCATION inclusive; anything outside throws
		// and leaves x unchanged.
		if (px < -FamilyTreeConstants.MAX_LOCATION || px > FamilyTreeConstants.MAX_LOCATION) {
			throw new RuntimeException("px < -FamilyTreeConstants.MAX_LOCATION || px > FamilyTreeConstants.MAX_LOCATION  " + px);
		}

		Rectangle before = null;

		// The before box is taken only when tracing, and only the tracing branch reads it.
		if (tracePersonX) {
			before = getBoundary();
		}

		int o = x;

		x = px;

		// The parent relation is told of every real move; width and height changes do not do this.
		if (getParentPersonRelation() != null) {
			getParentPersonRelation().markDirty();
		}

		if (tracePersonX) {
			Rectangle after = getBoundary();
			addDebug("Moved x from " + before.x + " to " + after.x + " by " + tracePersonXReason, before, after);

			// Step mode pauses through FamilyTreeLayoutDebug.sleep, with the old and new x in its
			// message.
			if (tracePersonXStep) {
				FamilyTreeLayoutDebug
						.sleep("x from " + o + " to " + x + " by " + tracePersonXReason + " for " + this);
			}
		}
	}

	public void setXAndY(int px, int py, String extra) {
		// Tracing here is on if either the X or the Y trace setting is on, and stepping works the
		// same way.
		boolean tracePersonX = (FamilyTreeSettings.load().getTracePersonX() || FamilyTreeSettings.load()
				.getTracePersonY());
		boolean tracePersonXStep = (FamilyTreeSettings.load().getTracePersonXStep() || FamilyTreeSettings.load()
				.getTracePersonYStep());

		if (x == px && y == py) {
			return;
		}

		// Unlike setX, the before box is taken whether or not tracing is on.
		Rectangle before = getBoundary();

		// Both coordinates are checked before either is written, so a bad py also leaves x
		// unchanged.
		if (px < -FamilyTreeConstants.MAX_LOCATION || px > FamilyTreeConstants.MAX_LOCATION) {
			throw new RuntimeException("px < -FamilyTreeConstants.MAX_LOCATION || px > FamilyTreeConstants.MAX_LOCATION  " + px);
		}
		if (py < -FamilyTreeConstants.MAX_LOCATION || py > FamilyTreeConstants.MAX_LOCATION) {
			throw new RuntimeException("py < -FamilyTreeConstants.MAX_LOCATION || py > FamilyTreeConstants.MAX_LOCATION  " + py);
		}
		int oX = x;
		int oY = y;

		x = px;
		y = py;

		if (getParentPersonRelation() != null) {
			getParentPersonRelation().markDirty();
		}

		if (tracePersonX) {
			Rectangle after = getBoundary();
			addDebug("Moved from " + before.x + ", " + before.y + " to " + after.x + ", " + after.y + " by " + extra,
					before, after);

			if (tracePersonXStep) {
				FamilyTreeLayoutDebug.sleep("x from " + oX + " to " + x + " and y from " + oY + " to " + y + " by "
						+ extra + " for " + this);
			}

		}
	}

	public int getY() {
		return y;
	}

	/**
	 * Same flow as setX, but traced by the Y setting only and with no step pause; the trace text
	 * also names this presentation.
	 */
	public void setY(int py, String tracePersonXReason) {
		boolean tracePersonY = FamilyTreeSettings.load().getTracePersonY();

		if (y == py) {
			return;
		}
		if (py < -FamilyTreeConstants.MAX_LOCATION || py > FamilyTreeConstants.MAX_LOCATION) {
			throw new RuntimeException("py < -FamilyTreeConstants.MAX_LOCATION || py > FamilyTreeConstants.MAX_LOCATION  " + py);
		}

		Rectangle before = null;

		if (tracePersonY) {
			before = getBoundary();
		}

		y = py;

		if (getParentPersonRelation() != null) {
			getParentPersonRelation().markDirty();
		}

		if (tracePersonY) {
			Rectangle after = getBoundary();
			addDebug("Moved y from " + before.y + " to " + after.y + " by " + tracePersonXReason + " for " + this,
					before, after);
		}
	}

	public void setWidth(int pwidth) {
		if (width == pwidth) {
			return;
		}

		// Width and height accept 0 to MAX_LOCATION and, unlike position, do not mark the parent
		// relation dirty.
		if (pwidth < 0 || pwidth > FamilyTreeConstants.MAX_LOCATION) {
			throw new RuntimeException("pwidth < 0 || pwidth > FamilyTreeConstants.MAX_LOCATION  " + pwidth);
		}

		width = pwidth;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int pheight) {
		if (height == pheight) {
			return;
		}

		if (pheight < 0 || pheight > FamilyTreeConstants.MAX_LOCATION) {
			throw new RuntimeException("pheight < 0 || pheight > FamilyTreeConstants.MAX_LOCATION  " + pheight);
		}

		height = pheight;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Layout state for a group moved together, with its offset person and x offset; this class
	 * only stores them.
	 */
	private List<PersonPresentation> moveGroup;
	private PersonPresentation moveGroupOffsetPerson;
	private int moveGroupOffsetX;

	public List<PersonPresentation> getMoveGroup() {
		return moveGroup;
	}

	public void setMoveGroup(List<PersonPresentation> moveGroup) {
		// Stores a read-only view of the caller's list, not a copy, so the caller's later changes
		// still show through; a null argument throws NullPointerException.
		this.moveGroup = Collections.unmodifiableList(moveGroup);
	}

	public PersonPresentation getMoveGroupOffsetPerson() {
		return moveGroupOffsetPerson;
	}

	public void setMoveGroupOffsetPerson(PersonPresentation moveGroupOffsetPerson) {
		this.moveGroupOffsetPerson = moveGroupOffsetPerson;
	}

	public int getMoveGroupOffsetX() {
		return moveGroupOffsetX;
	}

	public void setMoveGroupOffsetX(int moveGroupOffsetX) {
		this.moveGroupOffsetX = moveGroupOffsetX;
	}

	private boolean layoutError;

	public boolean getLayoutError() {
		return layoutError;
	}

	public void setLayoutError(boolean layoutError) {
		// Setting true also flags the Person as erroneous; setting false does not clear the
		// Person's flag.
		this.layoutError = layoutError;
		if (this.layoutError) {
			person.setError(true);
		}
	}

	public Rectangle getBoundary() {
		return getBoundary(true);
	}

	public Rectangle getBoundary(boolean addExtraBaseMargin) {
		// The base person gets a 4-pixel margin on every side, e.g. x 100, y 50, width 80, height
		// 40 gives 96, 46, 88, 48; everyone else gets the plain box.
		if (addExtraBaseMargin && personPresentationList.isBasePerson(this)) {
			int s = 4;
			return new Rectangle(x - s, y - s, width + s * 2, height + s * 2);
		}

		return getBoundaryWithExtraSpace(0);
	}

	public Rectangle getBoundaryWithExtraSpace(int s) {
		// Widens by s on the left and right only, leaving y and height alone, e.g. s 10 turns x
		// 100 width 80 into x 90 width 100.
		return new Rectangle(x - s, y, width + s * 2, height);
	}

	public Rectangle getBoundarySplit() {
		// Null when the presentation has no split link at all.
		if (splitTopPerson == null && splitDownPerson == null) {
			return null;
		}

		boolean basePerson = personPresentationList.isBasePerson(this);
		// The marker x is the box centre minus 5, e.g. x 100 and width 80 give 135.
		int x2 = x + width / 2 - 5;
		// With no split-top link, the marker sits just under the box, 4 lower for the base person
		// to clear its margin. Otherwise it sits just above, 3 higher for the base person. When
		// both links are set, the marker goes above.
		if (splitTopPerson == null) {
			int y2 = y + height;
			int e = (basePerson ? 4 : 0);
			return new Rectangle(x2, y2 + e, FamilyTreeConstants.PERSON_SPLIT_SIZE, FamilyTreeConstants.PERSON_SPLIT_SIZE);
		} else {
			int y2 = y - FamilyTreeConstants.PERSON_SPLIT_SIZE;
			int e = (basePerson ? 3 : 0);
			return new Rectangle(x2, y2 - e, FamilyTreeConstants.PERSON_SPLIT_SIZE, FamilyTreeConstants.PERSON_SPLIT_SIZE);
		}
	}

	// Personal data
	private int id;

	public int getId() {
		return id;
	}

	/**
	 * Personal data from here on is read from and written straight to the wrapped Person; nothing
	 * is cached in this class.
	 */
	public String getFamilyRelation() {
		return person.getFamilyRelation();
	}

	public void setFamilyRelation(String s) {
		person.setFamilyRelation(s);
	}

	public String getDegree() {
		return person.getDegree();
	}

	public void setDegree(String s) {
		person.setDegree(s);
	}

	public String getTitle() {
		return person.getTitle();
	}

	public void setTitle(String s) {
		person.setTitle(s);
	}

	public String getNickname() {
		return person.getNickname();
	}

	public void setNickname(String s) {
		person.setNickname(s);
	}

	public String getFirstName() {
		return person.getFirstName();
	}

	public String getFirstNameNotEmpty() {
		return person.getFirstNameNotEmpty();
	}

	public void setFirstName(String s) {
		person.setFirstName(s);
	}

	public String getMiddleName() {
		return person.getMiddleName();
	}

	public void setMiddleName(String s) {
		person.setMiddleName(s);
	}

	public String getLastName() {
		return person.getLastName();
	}

	public void setLastName(String s) {
		person.setLastName(s);
	}

	public String getBirthName() {
		return person.getBirthName();
	}

	public void setBirthName(String s) {
		person.setBirthName(s);
	}

	public Person.Gender getGender() {
		return person.getGender();
	}

	public void setGender(Person.Gender gender) {
		person.setGender(gender);
	}

	public String getBirthDateString() {
		return person.getBirthDateString();
	}

	public void setBirthDateString(String s) {
		person.setBirthDateString(s);
	}

	public FamilyTreeDate getBirthDate() {
		return person.getBirthDate();
	}

	public String getBirthPlace() {
		return person.getBirthPlace();
	}

	public void setBirthPlace(String s) {
		person.setBirthPlace(s);
	}

	public String getBirthPlaceDisplayString() {
		return person.getBirthPlaceDisplayString();
	}

	public String getDateOfDeathString() {
		return person.getDateOfDeathString();
	}

	public void setDateOfDeathString(String dateOfDeath) {
		person.setDateOfDeathString(dateOfDeath);
	}

	public FamilyTreeDate getDateOfDeath() {
		return person.getDateOfDeath();
	}

	public boolean isDead() {
		return person.isDead();
	}

	public String getDateOfBurialString() {
		return person.getDateOfBurialString();
	}

	public void setDateOfBurialString(String dateOfBurial) {
		person.setDateOfBurialString(dateOfBurial);
	}

	public FamilyTreeDate getDateOfBurial() {
		return person.getDateOfBurial();
	}

	public String getPlaceOfDeath() {
		return person.getPlaceOfDeath();
	}

	public void setPlaceOfDeath(String placeOfDeath) {
		person.setPlaceOfDeath(placeOfDeath);
	}

	public String getPlaceOfDeathDisplayString() {
		return person.getPlaceOfDeathDisplayString();
	}

	public String getPlaceOfBurial() {
		return person.getPlaceOfBurial();
	}

	public void setPlaceOfBurial(String placeOfBurial) {
		person.setPlaceOfBurial(placeOfBurial);
	}

	public String getPlaceOfBurialDisplayString() {
		return person.getPlaceOfBurialDisplayString();
	}

	// Tree connections
	private boolean derivedHasBeenUpdated;

	/**
	 * Derived links are filled by updateDerived and read through ensureDerived. The exceptions are
	 * splitTopPerson and splitDownPerson, whose getters skip ensureDerived.
	 */
	private PersonPresentation mother;
	private PersonPresentation father;
	private List<PersonPresentation> children;
	private PersonRelationPresentation parentPersonRelation;
	private PersonPresentation splitTopPerson;
	private PersonPresentation splitDownPerson;

	private List<PersonPresentation> parents;
	private List<PersonPresentation> spouses;
	private List<PersonPresentation> spousesAndHalfSpouses;
	/**
	 * fullTree is filled separately by updateFullTree and shared by all members of one tree.
	 */
	private List<PersonPresentation> fullTree;
	private List<PersonPresentation> allParentsAndSiblings;
	private List<PersonPresentation> allParentsAndSiblingsMaxLevel0;
	private List<PersonPresentation> siblings;
	private List<PersonPresentation> siblingsAndHalfSiblings;
	private List<PersonPresentation> cousins;
	private boolean hasSiblings;
	private boolean hasSiblingsOrHalfSiblings;
	private List<PersonRelationPresentation> marriagesWithoutChildrenRelations;

	public String getComment() {
		return person.getComment();
	}

	public void setComment(String comment) {
		person.setComment(comment);
	}

	public PersonPresentation getMother() {
		ensureDerived();
		return mother;
	}

	public PersonPresentation getFather() {
		ensureDerived();
		return father;
	}

	public List<PersonPresentation> getChildren() {
		ensureDerived();
		return children;
	}

	/**
	 * Every child must belong to this same list, or the call throws before the Person is changed.
	 * Only the children field is replaced; other derived lists such as spouses keep their old
	 * values, and if derivation has not run yet, the first derived getter overwrites this field
	 * from Person.
	 */
	public void setChildren(List<PersonPresentation> children) {
		List<Person> personChildren = new ArrayList<Person>();

		for (PersonPresentation personPresentation : children) {
			personChildren.add(personPresentation.getPerson());
			if (personPresentationList != personPresentation.personPresentationList) {
				throw new RuntimeException("personPresentationList != personPresentation.personPresentationList");
			}
		}
		person.setChildren(personChildren);
		this.children = children;
	}

	public PersonRelationPresentation getParentPersonRelation() {
		ensureDerived();
		return parentPersonRelation;
	}

	/**
	 * Reads the field without ensureDerived, so it yields an empty list until some derived getter
	 * has run. It returns the parent relation's sibling relations, or a one-element list holding
	 * the parent relation when there are none.
	 */
	public List<PersonRelationPresentation> findParentPersonRelations() {
		if (parentPersonRelation == null) {
			return new ArrayList<PersonRelationPresentation>();
		}
		List<PersonRelationPresentation> result = parentPersonRelation.getSiblingsPersonRelations();
		if (result == null || result.size() == 0) {
			result = new ArrayList<PersonRelationPresentation>();
			result.add(parentPersonRelation);
		}
		return result;
	}

	public List<PersonRelationPresentation> findSpousePersonRelations() {
		// Also reads fields directly. With children, it uses the siblings of the first child's
		// parent relation, falling back to a new empty list. With only childless marriages, it
		// uses the first marriage's siblings, falling back to the marriages list itself, returned
		// without copying.
		if (children != null && children.size() != 0) {
			List<PersonRelationPresentation> result = children.get(0).getParentPersonRelation()
					.getSiblingsPersonRelations();
			if (result == null || result.size() == 0) {
				result = new ArrayList<PersonRelationPresentation>();
			}
			return result;
		} else if (marriagesWithoutChildrenRelations != null && marriagesWithoutChildrenRelations.size() != 0) {
			List<PersonRelationPresentation> result = marriagesWithoutChildrenRelations.get(0)
					.getSiblingsPersonRelations();
			if (result == null || result.size() == 0) {
				return marriagesWithoutChildrenRelations;
			}
			return result;
		}
		return new ArrayList<PersonRelationPresentation>();
	}

	/**
	 * Split links are returned without ensureDerived, so for an unsplit person they stay null
	 * until derivation runs.
	 */
	public PersonPresentation getSplitTopPerson() {
		return splitTopPerson;
	}

	public PersonPresentation getSplitDownPerson() {
		return splitDownPerson;
	}

	public boolean isSplit() {
		return person.isSplit();
	}

	public int getLevelToTop() {
		return person.getLevelsToTop();
	}

	public List<PersonPresentation> getParents() {
		ensureDerived();
		// These guards throw when derivation left a list null, which updateDerived does only if
		// mapPersons returns null.
		if (parents == null) {
			throw new RuntimeException("parents == null");
		}
		return parents;
	}

	public List<PersonPresentation> getSpouses() {
		ensureDerived();
		if (spouses == null) {
			throw new RuntimeException("spouses == null");
		}
		return spouses;
	}

	public List<PersonPresentation> getSpousesAndHalfSpouses() {
		ensureDerived();
		if (spousesAndHalfSpouses == null) {
			throw new RuntimeException("spousesAndHalfSpouses == null");
		}
		return spousesAndHalfSpouses;
	}

	public List<PersonPresentation> getFullTree() {
		// Builds the tree on the first call for any member and shares it with the rest.
		updateFullTree();
		return fullTree;
	}

	public List<PersonPresentation> getAllParentsAndSiblings() {
		ensureDerived();
		return allParentsAndSiblings;
	}

	public List<PersonPresentation> getAllParentsAndSiblingsMaxLevel0() {
		ensureDerived();
		return allParentsAndSiblingsMaxLevel0;
	}

	public List<PersonPresentation> getSiblings() {
		ensureDerived();
		if (siblings == null) {
			throw new RuntimeException("siblings == null");
		}
		return siblings;
	}

	public List<PersonPresentation> getSiblingsAndHalfSiblings() {
		ensureDerived();
		if (allParentsAndSiblings == null) {
			throw new RuntimeException("allParentsAndSiblings == null");
		}
		return siblingsAndHalfSiblings;
	}

	public List<PersonPresentation> getCousins() {
		ensureDerived();
		return cousins;
	}

	/**
	 * Stays false when the parent side was skipped on the first derivation.
	 */
	public boolean hasSiblings() {
		ensureDerived();
		return hasSiblings;
	}

	public boolean hasSiblingsOrHalfSiblings() {
		ensureDerived();
		return hasSiblingsOrHalfSiblings;
	}

	public void resetTransient() {
		person.resetTransient();
	}

	public boolean isAgeKnown() {
		return person.isAgeKnown();
	}

	public int calculateAge() {
		return person.calculateAge();
	}

	public String calculateAgeString(boolean dateOfDeathKnown) {
		return person.calculateAgeString(dateOfDeathKnown);
	}

	public String fullName() {
		return person.fullName();
	}

	public String fullName(boolean addMiddleName) {
		return person.fullName(addMiddleName);
	}

	/**
	 * On a split presentation this must precede the first derived getter, since updateDerived
	 * chooses which sides to fill from these two fields.
	 */
	public void setSplitTopAndSplitDown(PersonPresentation splitTop, PersonPresentation splitDown) {
		this.splitTopPerson = splitTop;
		this.splitDownPerson = splitDown;
	}

	public String toString() {
		String s = person.toString();
		// A set split-top link is labeled "Split down" and a set split-down link "Split top"; the
		// bracketed id shows its sign, e.g. [-7].
		s += (splitTopPerson != null ? " \"Split down\"" : "") + (splitDownPerson != null ? " \"Split top\"" : "");
		s += " [" + id + "]";
		return s;
	}

	/**
	 * Anything but a PersonPresentation, including null, is unequal.
	 */
	public boolean equals(Object object) {
		// Equality is by id alone, so the split and unsplit presentations of person 7 (ids 7 and
		// -7) differ, while two built with the same person and flag are equal.
		if ((object instanceof PersonPresentation)) {
			return getId() == ((PersonPresentation) object).getId();
		}
		return false;
	}

	/**
	 * Compares the Person's content and the box, not the id; a null argument throws.
	 */
	public boolean fullEquals(PersonPresentation other) {
		if (!person.fullEquals(other.getPerson())) {
			return false;
		}
		if (x != other.x || y != other.y || width != other.width || height != other.height) {
			return false;
		}
		return true;
	}

	public void log() {
		// Logs the raw box and the boundary, which for the base person includes its 4-pixel
		// margin.
		addDebug("[" + x + ", " + y + "] w: " + width + ", h: " + height,
				new Rectangle(x, y, width, height), getBoundary());
	}

	/**
	 * Matches equals, so hash sets and maps key on the id.
	 */
	public int hashCode() {
		return getId();
	}

	public static Rectangle getListBoundary(Collection<PersonPresentation> personPresentations) {
		// Null or empty input gives null rather than an empty rectangle.
		if (personPresentations == null || personPresentations.size() == 0) {
			return null;
		}
		// Seeded from the first element, which the loop then visits again with no effect.
		Rectangle rectangle = personPresentations.iterator().next().getBoundary();
		int minX = rectangle.x;
		int minY = rectangle.y;
		int maxX = rectangle.x + rectangle.width;
		int maxY = rectangle.y + rectangle.height;

		for (PersonPresentation personPresentation : personPresentations) {
			rectangle = personPresentation.getBoundary();
			if (minX > rectangle.x) {
				minX = rectangle.x;
			}
			if (minY > rectangle.y) {
				minY = rectangle.y;
			}
			if (maxX < (rectangle.x + rectangle.width)) {
				maxX = rectangle.x + rectangle.width;
			}
			if (maxY < (rectangle.y + rectangle.height)) {
				maxY = rectangle.y + rectangle.height;
			}
			// Split markers can widen the union, e.g. a marker above a box whose top is y 50
			// lowers minY to 50 minus PERSON_SPLIT_SIZE.
			rectangle = personPresentation.getBoundarySplit();
			if (rectangle != null) {
				if (minX > rectangle.x) {
					minX = rectangle.x;
				}
				if (minY > rectangle.y) {
					minY = rectangle.y;
				}
				if (maxX < (rectangle.x + (int) rectangle.getWidth())) {
					maxX = rectangle.x + (int) rectangle.getWidth();
				}
				if (maxY < (rectangle.y + (int) rectangle.getHeight())) {
					maxY = rectangle.y + (int) rectangle.getHeight();
				}
			}
		}

		// Width and height are the spans of the union, e.g. min 96, 46 and max 184, 94 give 96,
		// 46, 88, 48.
		return new Rectangle(minX, minY, (maxX - minX), (maxY - minY));
	}
}
