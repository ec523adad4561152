/*
 * Links a mother, a father and their children, with optional marriages and a list of relations
 * whose children are gathered together by getAllChildren. Each instance takes a process-wide id
 * from a synchronized static counter when it is built. That id drives equals and hashCode, while
 * fullEquals compares content. validateContent turns the data into warning messages for unmarried
 * parents and for children who share a first name.
 */
package familytree.data;

import familytree.util.FamilyTreeUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PersonRelation {
	private static int nextId = 1;
	/**
	 * Transient, so Java serialization does not keep the id and it is handed out only by the
	 * constructor.
	 */
	private transient int id;
	private Person mother, father;
	private ArrayList<Person> children;
	private List<PersonRelation> siblingsPersonRelations;
	private List<Marriage> marriages;

	/**
	 * Synchronized on the class, so relations built on several threads get distinct, increasing
	 * ids starting at 1.
	 */
	private synchronized static void giveId(PersonRelation personRelation) {
		personRelation.id = nextId;
		++nextId;
	}

	public PersonRelation(Person mother, Person father,
			ArrayList<Person> children) {
		super();
		this.mother = mother;
		this.father = father;
		this.children = children;
		giveId(this);
	}

	public int getId() {
		return id;
	}

	public Person getMother() {
		return mother;
	}

	public void setMother(Person mother) {
		this.mother = mother;
	}

	public Person getFather() {
		return father;
	}

	public void setFather(Person father) {
		this.father = father;
	}

	public ArrayList<Person> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<Person> children) {
		this.children = children;
	}

	public List<PersonRelation> getSiblingsPersonRelations() {
		return siblingsPersonRelations;
	}

	public void setSiblingsPersonRelations(List<PersonRelation> siblingsPersonRelations) {
		this.siblingsPersonRelations = siblingsPersonRelations;
	}

	/**
	 * The list is created on the first marriage, so getMarriages returns null until then.
	 */
	public void addMarriage(Marriage marriage) {
		if (marriages == null) {
			marriages = new ArrayList<Marriage>();
		}
		marriages.add(marriage);
	}

	public List<Marriage> getMarriages() {
		return marriages;
	}

	public List<Message> validateContent() {
		List<Message> ret = new ArrayList<Message>();
		// A null marriage list and an empty one give the same warning, which is raised only when
		// both parents are known.
		if (mother != null && father != null) {
			if (marriages != null) {
				if (marriages.size() == 0) {
					ret.add(new Message("Parents are not married for \""
							+ mother.toDisplayString() + "\" and \""
							+ father.toDisplayString() + "\"", mother, Message.MessageType.WARNING));
				}
			} else {
				ret.add(new Message("Parents are not married for \""
						+ mother.toDisplayString() + "\" and \""
						+ father.toDisplayString() + "\"", mother, Message.MessageType.WARNING));
			}
		}
		//Validate same first names
		if (children != null && children.size() > 1) {
			// Each unordered pair of children is checked once (j below i), and any warning is
			// attached to the later child in the list.
			for (int i = 1; i < children.size(); i++) {
				Person p2 = children.get(i);
				for (int j = 0; j < i; j++) {
					Person p1 = children.get(j);
					if (p2.getFirstName() == null || p1.getFirstName() == null) {
						continue;
					}
					if (p2.getFirstName().equals(p1.getFirstName())) {
						boolean oldestWasAlive = false;
						String msg = "The two children \"" + p2.toDisplayString() + "\" (" + p2.getBirthDate().toString(true, false, true) + ") and \"" + p1.toDisplayString() + "\" (" + p1.getBirthDate().toString(true, false, true) + ") have the same first name";
						// With both birth dates parsable the children are ordered by birth. If the
						// elder is not dead, or died after the younger was born, the message says
						// so. Example: an elder born 1900 who died 1950 and a younger born 1910
						// give the longer warning.
						if (p2.getBirthDate().isParsable() && p1.getBirthDate().isParsable()) {
							Person first, last;
							if (p2.getBirthDate().before(p1.getBirthDate())) {
								first = p2;
								last = p1;
							} else {
								first = p1;
								last = p2;
							}
							//The case where the first was still alive, when last was born
							if (!first.isDead() || first.getDateOfDeath().isParsable() && first.getDateOfDeath().after(last.getBirthDate())) {
								oldestWasAlive = true;
								ret.add(new Message(msg + " and the oldest was alive, when the youngest was born", p2, Message.MessageType.WARNING));
							}
						}
						if (!oldestWasAlive) {
							ret.add(new Message(msg, p2, Message.MessageType.WARNING));
						}
					}
				}
			}
		}
		return ret;
	}
	
	public List<Person> getAllChildren() {
		Set<Person> allChildren = new LinkedHashSet<Person>();
		// siblingsPersonRelations must be set before this is called. The LinkedHashSet removes
		// children found in several relations and keeps the order in which they were first seen.
		for (PersonRelation pr : siblingsPersonRelations) {
			if (pr.getChildren() != null) {
				allChildren.addAll(pr.getChildren());
			}
		}
		return new ArrayList<Person>(allChildren);
	}

	@Override
	public boolean equals(Object object) {
		// Equality is by id alone, so two relations with the same content are unequal. Use
		// fullEquals to compare content. Null or any other type returns false.
		if (!(object instanceof PersonRelation)) {
			return false;
		}
		PersonRelation personRelation = (PersonRelation) object;
		return id == personRelation.id;
	}
	
	/**
	 * Compares mother, father and children
	 */
	public boolean fullEquals(PersonRelation obj) {
		// Marriages, siblings and ids are not part of this comparison.
		if (!FamilyTreeUtil.objectEquals(mother, obj.mother)) {return false;}
		if (!FamilyTreeUtil.objectEquals(father, obj.father)) {return false;}
		if (!FamilyTreeUtil.objectEquals(children, obj.children)) {return false;}
		return true;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		// Absent or empty parts are skipped and the id always ends the text, so a relation with no
		// data prints as "{Id: 5}".
		StringBuilder builder = new StringBuilder();
		if (mother != null) {
			builder.append("M: ");
			builder.append(mother.toString());
		}
		if (father != null) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append("F: ");
			builder.append(father.toString());
		}
		if (marriages != null && marriages.size() > 0) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append("Marriage: ");
			builder.append(marriages.toString());
		}
		if (children != null && children.size() > 0) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append("C: ");
			builder.append(children.toString());
		}
		if (builder.length() > 0) {
			builder.append(", ");
		}
		builder.append("Id: ");
		builder.append(id);
		return "{" + builder.toString() + "}";
	}

}
