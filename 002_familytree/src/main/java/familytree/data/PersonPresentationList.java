/*
 * Builds and owns the drawable form of a family tree: each person in the source list becomes a
 * presentation held in this list, or two linked presentations (top and down) when the person is
 * split, and each relation becomes a cached relation presentation. mapPerson and mapPersonRelation
 * create presentations on first request and return the cached one after that, so every caller
 * shares the same objects. Connector lines are kept in buckets keyed by generation y, and
 * updateLine records which lines overlap so that the overlap lists stay symmetric. The constructor
 * maps persons, creates the line buckets, maps relations and then runs the derived updates.
 */
package familytree.data;

import familytree.data.comparators.PersonPresentationXComparator;
import familytree.data.comparators.PersonXComparator;
import familytree.util.FamilyTreeUtil;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonPresentationList extends ArrayList<PersonPresentation> {
	private static final long serialVersionUID = 1697303029631373706L;
	private PersonList _personList;
	private int _personYSpace;
	private int _newPersonYSpace;
	private int _titleWidth, _titleHeight, _titleTopX, _titleTopY;
	private List<PersonRelationPresentation> _personRelationPresentations;
	private List<LinkPresentation> _linkPresentations;
	/**
	 * Keyed by person; for a split person the value is the top presentation, and the down one is
	 * reached through getSplitDownPerson.
	 */
	private Map<Person, PersonPresentation> _personToPersonPresentationMap;
	private Map<PersonRelation, PersonRelationPresentation> _personRelationToPersonRelationPresentationMap;
	// key is the generation y of the lines
	private Map<Integer, Set<Line>> _linesMap;

	public PersonPresentationList(PersonList personList) {
		_personList = personList;
		_personToPersonPresentationMap = new LinkedHashMap<Person, PersonPresentation>();
		_personRelationToPersonRelationPresentationMap = new LinkedHashMap<PersonRelation, PersonRelationPresentation>();
		// A split person is added twice: the first call creates both halves, and the second
		// returns the down half from the cache.
		for (Person p : _personList) {
			if (p.isSplit()) {
				add(mapPerson(p, true));
				add(mapPerson(p, false));
			} else {
				add(mapPerson(p, true));
			}
		}
		// The line buckets are created after the persons are mapped and before the relation and
		// derived updates run.
		_linesMap = new HashMap<Integer, Set<Line>>();
		updatePersonRelations();
		updateDerived();
	}

	private void updatePersonRelations() {
		_personRelationPresentations = mapPersonRelations(_personList.getPersonRelations());
		// mapPersonRelations returns an unmodifiable list, so it is copied into a modifiable
		// ArrayList.
		_personRelationPresentations = new ArrayList<PersonRelationPresentation>(_personRelationPresentations);
	}

	public boolean isPersonRelationsIsDirty() {
		return _personList.isPersonRelationsIsDirty();
	}

	private void updateDerived() {
		for (PersonPresentation p : this) {
			p.updateDerived();
		}
		for (PersonRelationPresentation pr : _personRelationPresentations) {
			pr.updateDerived();
		}
		// The full-tree pass starts only after every person and every relation has had its derived
		// update.
		for (PersonPresentation p : this) {
			p.updateFullTree();
		}
	}

	public Line updateLine(Line line, int x, int y, int x2, int y2,
			Line.LineType lineType, PersonRelationPresentation p) {
		// The old shadow is read before the main line is replaced, because the main line may be
		// removed and recreated.
		Line shadow = null;
		if (line != null) {
			shadow = line.getShadow();
		}
		Line ret = updateLine(line, x, y, x2, y2, lineType, p, false, null);
		// The shadow follows the main line
		if (ret != line && ret != null || shadow != null) {
			Line newShadow = updateLine(shadow, x, y, x2, y2, lineType, p, true, ret);
			if (ret == null && newShadow != null) {
				throw new RuntimeException("newLine == null && shadow != null");
			} else if (ret != null && newShadow == null) {
				throw new RuntimeException("newLine != null && shadow == null");
			}
			// Main line and shadow point at each other, which later lets the overlap check find
			// the main line from a shadow.
			if (ret != null) {
				ret.setShadow(newShadow);
				newShadow.setShadowFor(ret);
			}
		}
		return ret;
	}
	
	/**
	 * @param daddy the main line, only used for shadow
	 */
	private Line updateLine(Line line, int x, int y, int x2, int y2,
			Line.LineType lineType, PersonRelationPresentation p, boolean shadow, Line daddy) {
		boolean trace = FamilyTreeSettings.load().getTraceUpdateLine();
		// Ends that differ by at most one pixel on both axes count as a dot: any existing line is
		// unregistered and null is returned.
		if (Math.abs(x - x2) <= 1 && Math.abs(y - y2) <= 1) {
			// This "line" is just a tiny dot - it views as it the two points
			// are overlapping
			removeLine(line);
			return null;
		}
		int width = 0, height = 0;
		// A shadow is 4 wide across the line and one pixel shorter at each end, so a vertical line
		// from y=10 to y=50 gives a shadow from y=11 to y=49.
		if (shadow) {
			if (x == x2) {
				width = 4;
				int minY = Math.min(y, y2);
				y2 = Math.max(y, y2) - 1;
				y = minY + 1;
			}
			if (y == y2) {
				height = 4;
				int minX = Math.min(x, x2);
				x2 = Math.max(x, x2) - 1;
				x = minX + 1;
			}
		}
		Rectangle rectangle = FamilyTreeUtil.createRectangle(x, y, x2, y2, width, height);
		// An identical rectangle keeps the existing line and its recorded overlaps untouched.
		if (line != null && line.getRectangle() != null && line.getRectangle().equals(rectangle)) {
			//It is the same
			return line;
		}
		removeLine(line);
		line = new Line(rectangle, lineType, p);
		Set<Line> lines = _linesMap.get(line.getGenerationY());
		if (lines == null) {
			lines = new LinkedHashSet<Line>();
			_linesMap.put(line.getGenerationY(), lines);
		}
		Rectangle rectangle2 = new Rectangle(rectangle);
		// Each rectangle grows by one along its longer side, so lines that only meet end to end,
		// such as x 0..10 and x 10..20, still count as intersecting with Rectangle.intersects.
		if (rectangle2.height > rectangle2.width) {
			++rectangle2.height;
		} else {
			++rectangle2.width;
		}
		for (Line l : lines) {
			Rectangle rectangle3 = new Rectangle(l.getRectangle());
			if (rectangle3.height > rectangle3.width) {
				++rectangle3.height;
			} else {
				++rectangle3.width;
			}
			//We ignore full lines vs the shadow of the same line here
			if (rectangle3.intersects(rectangle2)) {
				//But not the "main" line vs the shadow
				if (!l.isThisLineAShadow() || !shadow) {
					//Nor is the same if it is from the same relation
					if (l.getPersonRelationPresentation() != p) {
						// When exactly one of the pair is a shadow, the two main lines are
						// compared instead (the shadow's main line against the other line), so an
						// overlap is not recorded again through a shadow.
						boolean skip = false;
						if (l.isThisLineAShadow() || shadow) {
							Line mainlineToCheck, mainlineToCheck2;
							//Only if one is a shadow
							if (l.isThisLineAShadow()) {
								Line shadowFor = l.getShadowFor();
								mainlineToCheck = shadowFor; mainlineToCheck2 = line;
							} else {
								mainlineToCheck = daddy;
								mainlineToCheck2 = l;
							}
							List<Line> overlapsWith = mainlineToCheck.getOverlapsWith();
							if (overlapsWith != null && overlapsWith.contains(mainlineToCheck2)) {
								//The main lines already overlap, skip this
								skip = true;
							}
						}
						if (!skip) {
							Rectangle r1 = l.getRectangle();
							Rectangle r2 = line.getRectangle();
							// An overlap is recorded when both lines run the same way, or when any
							// edge of one lines up with an edge of the other.
							if (l.isVertical() == line.isVertical() || 
									(r1.x == r2.x || r1.x + r1.width == r2.x || r1.x == r2.x + r2.width || r1.x + r1.width == r2.x + r2.width ||  
									r1.y == r2.y || r1.y + r1.height == r2.y || r1.y == r2.y + r2.height || r1.y + r1.height == r2.y + r2.height
									)) {
								String debug = "\"" + l.getType() + "\" overlaps with \"" + line.getType() + "\" from " + l.getPersonRelationPresentation() + " and " + line.getPersonRelationPresentation();
								// Overlaps are recorded on both lines; validateLines checks that
								// the lists stay symmetric.
								l.addOverlap(line);
								line.addOverlap(l);
								if (trace) {
									l.getPersonRelationPresentation().addDebug(debug, l.getRectangle(), rectangle);
									p.addDebug(debug, l.getRectangle(), rectangle);
								}
							}
						}
					}
				}
			}
		}
		lines.add(line);
		if (trace) {
			p.addDebug("updateLine for " + lineType + (shadow ? " SHADOW" : ""), rectangle);
		}
		return line;
	}

	/**
	 * Checks the bucket invariants and throws RuntimeException on the first breach. Each line must
	 * belong to its relation presentation. Every overlapping line must sit in the same generation
	 * bucket, must list this line back, and must also belong to its own relation presentation.
	 */
	public void validateLines() {
		for (Integer i : _linesMap.keySet()) {
			Set<Line> lineSet = _linesMap.get(i);
			for (Line l : lineSet) {
				if (!l.getPersonRelationPresentation().contains(l)) {
					throw new RuntimeException("!line.getPersonRelationPresentation().contains(line)");
				}
				List<Line> overlapsWith = l.getOverlapsWith();
				if (overlapsWith == null) {
					continue;
				}
				for (Line l2 : overlapsWith) {
					if (!lineSet.contains(l2)) {
						throw new RuntimeException("Missing: " + l2);
					}
					if (!l2.getOverlapsWith().contains(l)) {
						throw new RuntimeException("Missing2: " + l);
					}
					if (!l2.getPersonRelationPresentation().contains(l2)) {
						throw new RuntimeException("!l.getPersonRelationPresentation().contains(l)");
					}
				}
			}
		}
	}

	/**
	 * A null line is ignored. A line missing from its bucket throws. The removed line is also
	 * taken out of every overlap list that names it.
	 */
	public void removeLine(Line line) {
		if (line == null) {
			return;
		}
		Set<Line> lines = _linesMap.get(line.getGenerationY());
		if (!lines.remove(line)) {
			throw new RuntimeException("!removed");
		}
		List<Line> overlapsWith = line.getOverlapsWith();
		if (overlapsWith == null) {
			return;
		}
		for (Line l : overlapsWith) {
			List<Line> otherOverlaps = l.getOverlapsWith();
			if (otherOverlaps == null) {
				continue;
			}
			otherOverlaps.remove(line);
		}
	}

	public void logPersons() {
		for (PersonPresentation pp : this) {
			pp.log();
		}
	}
	
	public void logPersonRelations() {
		for (PersonRelationPresentation pr : getPersonRelations()) {
			pr.log();
		}
	}
	
	public void logLines() {
		// The line buckets are validated before anything is logged.
		validateLines();
		for (PersonRelationPresentation pr : getPersonRelations()) {
			pr.logLines();
		}
	}
	
	public void markReady(boolean ready) {
		for (PersonRelationPresentation pr : getPersonRelations()) {
			pr.markReady(ready);
		}
	}
	
	public Map<Integer, Set<Line>> getLinesMap() {
		return _linesMap;
	}

	public int getUpdatePersonRelationsCount() {
		return _personList.getUpdatePersonRelationsCount();
	}

	/**
	 * Null input gives null; otherwise the result is an unmodifiable list.
	 */
	public List<PersonPresentation> mapPersons(Collection<Person> persons, boolean top) {
		if (persons == null) {return null;}
		List<PersonPresentation> ret = new ArrayList<PersonPresentation>();
		for (Person p : persons) {
			ret.add(mapPerson(p, top));
		}
		return Collections.unmodifiableList(ret);
	}

	/**
	 * Presentations with no match in this list are dropped, so the result can be shorter than the
	 * input.
	 */
	public List<PersonPresentation> mapPersonPresentationsInThisListNoCreate(List<PersonPresentation> persons) {
		ArrayList<PersonPresentation> l = new ArrayList<PersonPresentation>();
		for (PersonPresentation pp : persons) {
			PersonPresentation m = mapPersonPresentationInThisListNoCreate(pp);
			if (m != null) {
				l.add(m);
			}
		}
		return l;
	}

	/**
	 * Looks for a matching id in this list first, then falls back to the cached presentation for
	 * the same person, which is the top half for a split person. It never creates a presentation.
	 */
	public PersonPresentation mapPersonPresentationInThisListNoCreate(PersonPresentation personPresentation) {
		int id = personPresentation.getId();
		for (PersonPresentation pp : this) {
			if (pp.getId() == id) {
				return pp;
			}
		}
		Person p = personPresentation.getPerson();
		return _personToPersonPresentationMap.get(p);
	}
	
	/**
	 * Maps a person. A split person gets a top and a down presentation;
	 * top selects which one is returned.
	 */
	public PersonPresentation mapPerson(Person p, boolean top) {
		if (p == null) {return null;}
		PersonPresentation ret = _personToPersonPresentationMap.get(p);
		// Presentations created here are cached but not added to this list; only the constructor
		// adds them.
		if (ret == null) {
			if (p.isSplit()) {
				PersonPresentation first = new PersonPresentation(this, p, true);
				_personToPersonPresentationMap.put(p, first);
				PersonPresentation second = new PersonPresentation(this, p, false);
				first.setSplitTopAndSplitDown(null, second);
				second.setSplitTopAndSplitDown(first, null);
				ret = first;
			} else {
				ret = new PersonPresentation(this, p, true);
				_personToPersonPresentationMap.put(p, ret);
			}
		}
		// The top flag matters only for split persons; a person that is not split always gets its
		// single presentation.
		if (p.isSplit() && !top) {
			ret = ret.getSplitDownPerson();
		}
		return ret;
	}
	
	public PersonRelationPresentation mapPersonRelation(PersonRelation pr) {
		if (pr == null) {return null;}
		PersonRelationPresentation ret = _personRelationToPersonRelationPresentationMap.get(pr);
		if (ret == null) {
			ret = new PersonRelationPresentation(this, pr);
			_personRelationToPersonRelationPresentationMap.put(pr, ret);
		}
		return ret;
	}

	public List<PersonRelationPresentation> mapPersonRelations(Collection<PersonRelation> personRelations) {
		List<PersonRelationPresentation> ret = new ArrayList<PersonRelationPresentation>();
		if (personRelations != null) {
			for (PersonRelation pr : personRelations) {
				ret.add(mapPersonRelation(pr));
			}
		}
		return Collections.unmodifiableList(ret);
	}

	public List<MarriagePresentation> mapMarriages(
			Collection<Marriage> marriagesCollection) {
		if (marriagesCollection == null) {return null;}
		List<MarriagePresentation> c = new ArrayList<MarriagePresentation>();
		for (Marriage marriage : marriagesCollection) {
			// Both partners are mapped with top set to false, so a split person is shown by its
			// down half.
			PersonPresentation personInTree = mapPerson(marriage.getBride(), false);
			PersonPresentation divorcedFrom = mapPerson(marriage.getGroom(), false);
			MarriagePresentation marriagePresentation = new MarriagePresentation(
					personInTree, divorcedFrom,
					marriage.getDateOfMarriageString(),
					marriage.getDateOfSeparationString(),
					marriage.getDateOfDivorceString());
			c.add(marriagePresentation);
		}
		return Collections.unmodifiableList(c);
	}
	
	public void addDebugAll(String text) {
		for (PersonPresentation pp : this) {
			pp.addDebug(text);
		}
	}
	
	/**
	 * Returns Rectangle for all items including the title. If no items null is returned.
	 * 
	 * @return
	 */
	public Rectangle getBoundary() {
		Rectangle rectangle = PersonPresentation.getListBoundary(this);
		if (rectangle == null) {return null;}
		if (_personList.getTitle() != null && _personList.getTitle().length() > 0) {
			int topX = _titleTopX;
			// A title that starts left of the items and is narrower than them is moved to the
			// items' left edge: items at x=100 with width 500 and a title at x=50 with width 200
			// give a title at x=100.
			if (_titleTopX < rectangle.x && _titleWidth < rectangle.width) {
				topX = rectangle.x;
			}
			rectangle.add(new Rectangle(topX, _titleTopY, _titleWidth, _titleHeight));
		}
		return rectangle;
	}
	
	/**
	 * Returns Rectangle for none title items. null only on no items
	 * 
	 * @return
	 */
	public Rectangle getBoundaryWithoutTitle() {
		return PersonPresentation.getListBoundary(this);
	}

	public void sortPersonsOnX(List<Person> persons) {
		// The comparator is given this list, which it receives together with the persons to be
		// sorted.
		Collections.sort(persons, new PersonXComparator(this));
	}
	
	public void sortPersonPresentationsOnX(List<PersonPresentation> persons) {
		Collections.sort(persons, new PersonPresentationXComparator());
	}

	public int getPersonYSpace() {
		return _personYSpace;
	}

	public void setPersonYSpace(int personYSpace) {
		this._personYSpace = personYSpace;
	}

	public int getNewPersonYSpace() {
		return _newPersonYSpace;
	}

	public void setNewPersonYSpace(int newPersonYSpace) {
		this._newPersonYSpace = newPersonYSpace;
	}

	public String getTitle() {
		return _personList.getTitle();
	}
	
	public String calculateTitle() {
		return _personList.calculateTitle();
	}

	public PersonPresentation getBasePerson() {
		// The base person is always mapped to its top presentation.
		return mapPerson(_personList.getBasePerson(), true);
	}

	public boolean isBasePerson(PersonPresentation personPresentation) {
		return _personList.isBasePerson(personPresentation.getPerson());
	}

	public List<PersonRelationPresentation> getPersonRelations() {
		return _personRelationPresentations;
	}

	public List<LinkPresentation> getLinkPresentations() {
		return _linkPresentations;
	}

	public void setLinkPresentations(List<LinkPresentation> linkPresentations) {
		_linkPresentations = linkPresentations;
	}

	public int getTitleWidth() {
		return _titleWidth;
	}

	public void setTitleWidth(int titleWidth) {
		_titleWidth = titleWidth;
	}

	public int getTitleHeight() {
		return _titleHeight;
	}

	public void setTitleHeight(int titleHeight) {
		_titleHeight = titleHeight;
	}

	public int getTitleTopX() {
		return _titleTopX;
	}

	public void setTitleTopX(int titleTopX) {
		_titleTopX = titleTopX;
	}

	public int getTitleTopY() {
		return _titleTopY;
	}

	public void setTitleTopY(int titleTopY) {
		_titleTopY = titleTopY;
	}


}
