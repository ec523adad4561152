/*
 * Places the persons of a family tree and the lines that join partners to their children, and can
 * audit the result. layout picks a generation spacing from the list size and clamps box widths. It
 * then lays out each connected tree by recursing from partner relations up to each parent's own
 * parents and back down to the children. After that it aligns split copies, pushes whole trees
 * apart, computes line geometry, moves overlapping lines and shrinks the vertical spacing. The
 * static fields that layout sets are read by the later steps and by checkLayout, so checkLayout
 * depends on an earlier layout call. checkLayout reports gaps, overlaps and spacing errors, while
 * doSimpleLayout lays boxes out in a grid and drops all relations.
 */
package familytree.layout;

import arcommon.Util;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.data.Line;
import familytree.data.Message;
import familytree.data.ParentsAndSpousesSortEnum;
import familytree.data.Person;
import familytree.data.PersonPresentation;
import familytree.data.PersonPresentationList;
import familytree.data.PersonRelationPresentation;
import familytree.data.comparators.ParentCenterPersonRelationPresentationComparator;
import familytree.data.comparators.PersonPresentationYComparator;
import familytree.data.comparators.PersonPresentationYXComparator;
import familytree.data.comparators.PersonRelationPresentationCenterLineXComparator;
import familytree.util.FamilyTreeUtil;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and static state; nothing is per instance, so every caller shares and
 * overwrites the same spacing fields.
 */
public class FamilyTreeLayoutManager {

    /**
     * Vertical distance between generation rows used while laying out. layout resets it to 400 or
     * 1000 on each call, and moveChildLinesUpAndCalculateYSpace only runs while the list's current
     * spacing still equals it.
     */
    private static int newSpaceYSpace = 1000;
    /**
     * Initial distance from the bottom of a parent box down to the child line, a quarter or half
     * of newSpaceYSpace. moveChildLinesUpAndCalculateYSpace subtracts it again to find how far a
     * child line has been stepped down since it was first placed.
     */
    private static int newSpaceChildOffset = newSpaceYSpace / 2;
    /**
     * Horizontal gap between neighbouring boxes, chosen in layout after widths are clamped. It is
     * used as collision padding, for spacing inside child rows, in the parent line decision and in
     * the gap check of checkLayout.
     */
    private static int tempPersonXSpace;
    /**
     * checkLayout returns an empty message list, without running any checks, for lists with more
     * persons than this.
     */
    private static final int DROP_LIMIT = 2050;

    /**
     * Runs the whole pipeline on personList in place. Relations must be up to date on entry. It
     * throws if they are dirty, if their update count changes during layout, or if the current y
     * spacing changes before the compression phase.
     */
    public static void layout(PersonPresentationList personList) {
        FamilyTreeLayoutDebug.logLayoutStart(personList);
        // An empty list is left untouched, apart from the start log.
        if (personList.size() == 0) {
            return;
        }

        if (personList.size() < 40) {
            newSpaceYSpace = 400;
            newSpaceChildOffset = newSpaceYSpace / 4;
        } else {
            newSpaceYSpace = 1000;
            newSpaceChildOffset = newSpaceYSpace / 2;
        }

        personList.addDebugAll("--- Layout start ---");

        // The current and target spacing start out equal. moveChildLinesUpAndCalculateYSpace later
        // lowers the target, and changePersonYSpace rescales every y from the current spacing to
        // the target.
        personList.setPersonYSpace(newSpaceYSpace);
        personList.setNewPersonYSpace(personList.getPersonYSpace());

        if (personList.isPersonRelationsIsDirty()) {
            throw new RuntimeException("personList.isPersonRelationsIsDirty()");
        }

        // Remembered so that the closing check can detect any rebuild of the relation list
        // triggered during layout.
        int updatePersonRelationsCount = personList.getUpdatePersonRelationsCount();

        // Widths are clamped before the gap is chosen, because the gap test below reads the first
        // person's clamped width.
        updatePersonWidthToMinOrMax(personList);

        // If the first box is narrower than the standard gap, a gap of 5 pixels is used for all
        // boxes in this layout.
        tempPersonXSpace = FamilyTreeConstants.PERSON_X_SPACE;
        if (personList.get(0).getWidth() < tempPersonXSpace) {
            tempPersonXSpace = 5;
        }

        // layoutLocal must leave the current spacing as it found it; only the target spacing may
        // change, otherwise layout aborts.
        int startPersonYSpace = personList.getPersonYSpace();
        layoutLocal(personList);
        if (startPersonYSpace != personList.getPersonYSpace()) {
            throw new RuntimeException("Error startPersonYSpace != personYSpace " + startPersonYSpace + " " + personList.getPersonYSpace());
        }

        // Compression phase, in this order: rescale every y to the target spacing, renumber line
        // indices so each overlap group uses 0..n without holes, then spread the lines evenly
        // using those indices. Holes in the indices would leave empty slots in the even spread.
        if (!FamilyTreeSettings.load().getDoNotChangePersonYSpace()) {
            changePersonYSpace(personList);
            correctMissingParentAndChildIndices(personList);
            if (!FamilyTreeSettings.load().getDoNotSpreadParentAndChildLinesEvenly()) {
                spreadParentAndChildLinesEvenly(personList);
            }
            // changePersonYSpace copies the target into the current spacing, so this prints only
            // if a later step changed one of them.
            if (personList.getNewPersonYSpace() != personList.getPersonYSpace()) {
                System.out.println("personList.getNewPersonYSpace() != personList.getPersonYSpace()");
            }
            // 1000 is the largest spacing layout ever starts with, so a larger target means
            // compression grew the rows instead of shrinking them.
            if (personList.getNewPersonYSpace() > 1000) {
                throw new RuntimeException("personList.getNewPersonYSpace() > 1000");
            }
        }

        // The final relation order is by centre line x. It replaces the min-parent-x order that
        // sortPersonRelations set up for the line passes.
        Collections.sort(personList.getPersonRelations(), new PersonRelationPresentationCenterLineXComparator());

        personList.addDebugAll("--- Layout done ---");
        FamilyTreeLayoutDebug.logLayoutResult(personList);

        // Post-condition: the relation list must be the same one that was checked on entry.
        if (personList.isPersonRelationsIsDirty() || updatePersonRelationsCount != personList.getUpdatePersonRelationsCount()) {
            throw new RuntimeException("personList.isPersonRelationsIsDirty() || updatePersonRelationsCount != personList.getUpdatePersonRelationsCount() " + updatePersonRelationsCount + " " + personList.getUpdatePersonRelationsCount());
        }
    }

    /**
     * Gives every box a common minimum width derived from the busiest parent, and optionally caps
     * widths. What is counted is the number of relations in which a person is a parent (one per
     * partner set), not the number of individual children.
     */
    private static void updatePersonWidthToMinOrMax(PersonPresentationList personList) {
        boolean traceUpdateMinPersonWidth = FamilyTreeSettings.load().getTraceUpdateMinPersonWidth();
        if (personList.size() == 0) {
            return;
        }
        // Since so many lines are drawn to the person with most children, it is hard to follow
        // all the lines, so we must increase the space between the boxes, we increase them dependening on the
        // person with most children.
        int maxNumberOfChildren = 0;
        // Both parents of every relation already counted are recorded here and skipped when the
        // loop reaches them.
        Set<PersonPresentation> alreadyLookedAt = new HashSet<>();
        for (PersonPresentation personPresentation : personList) {
            // To reduce the number of calls to getChildRelations()
            if ((alreadyLookedAt.contains(personPresentation))) {
                continue;
            }
            // A person whose children list is null is skipped before any relation lookup.
            if (personPresentation.getChildren() == null) {
                continue;
            }
            // true keeps every relation where the person is mother or father, whether or not it
            // uses a parent line.
            ArrayList<PersonRelationPresentation> childRelations = getChildRelations(personPresentation, true);
            if (maxNumberOfChildren < childRelations.size()) {
                maxNumberOfChildren = childRelations.size();
            }

            for (PersonRelationPresentation personRelationPresentation : childRelations) {
                if (personRelationPresentation.getMother() != null) {
                    alreadyLookedAt.add(personRelationPresentation.getMother());
                }
                if (personRelationPresentation.getFather() != null) {
                    alreadyLookedAt.add(personRelationPresentation.getFather());
                }
            }
        }
        // Each extra relation adds 5 pixels, the minimum step calculateParentX uses between a
        // parent's line ends. For example, 3 relations give 10 + 10 + 2 = 22, and a list with no
        // parents at all gives 7.
        int minWidth = 10 + (maxNumberOfChildren - 1) * 5 + 2;

        // The cap applies only when the setting is on and the minimum already exceeds the
        // configured size. Otherwise maxWidth stays at Integer.MAX_VALUE and no box shrinks.
        int maxWidth = Integer.MAX_VALUE;
        if (FamilyTreeSettings.load().getMaxWidth() && minWidth > FamilyTreeSettings.load().getMaxWidthSize()) {
            maxWidth = FamilyTreeSettings.load().getMaxWidthSize();
        }

        if (traceUpdateMinPersonWidth) {
            personList.addDebugAll("updateMinPersonWidth: minWidth: " + minWidth + ", maxWidth: " + maxWidth);
        }

        // A box narrower than minWidth grows to it. Only boxes at least minWidth wide can be
        // reduced to maxWidth, so no box is changed twice.
        for (PersonPresentation personPresentation : personList) {
            int personWidth = personPresentation.getWidth();
            if (personWidth < minWidth) {
                personPresentation.setWidth(minWidth);

                if (traceUpdateMinPersonWidth) {
                    personPresentation.addDebug("updateMinPersonWidth: Width changed from " + personWidth + " to " + minWidth + " (minWidth)");
                }
            } else if (personWidth > maxWidth) {
                personPresentation.setWidth(maxWidth);
                if (traceUpdateMinPersonWidth) {
                    personPresentation.addDebug("updateMinPersonWidth: Width changed from " + personWidth + " to " + maxWidth + " (maxWidth)");
                }
            }
        }
    }

    /**
     * Lays out every connected tree, then aligns split copies, separates the trees horizontally,
     * sorts relations and computes all line coordinates. The two sets collect persons and
     * relations across trees, so each tree is handled only once.
     */
    private static void layoutLocal(PersonPresentationList personList) {
        Set<PersonPresentation> alreadyLayouted = new HashSet<>();
        Set<PersonRelationPresentation> alreadyLayoutedPersonRelations = new HashSet<>();

        // The first unplaced person of each tree, in list order, starts that tree's layout.
        // doLayoutOfTree places the whole tree, so its other members are skipped here.
        for (PersonPresentation personPresentation : personList) {
            if (alreadyLayouted.contains(personPresentation)) {
                continue;
            }

            doLayoutOfTree(alreadyLayouted, alreadyLayoutedPersonRelations, personPresentation, personList);
        }

        List<PersonRelationPresentation> personRelations = personList.getPersonRelations();
        // Every relation should have been reached through some partner. A shortfall is logged and
        // the debug person of one missing relation is flagged, but layout carries on.
        if (alreadyLayoutedPersonRelations.size() != personRelations.size()) {
            System.err.println("alreadyLayoutedPersonRelations.size() != personRelations.size()");
            System.err.println("alreadyLayoutedPersonRelations.size(): " + alreadyLayoutedPersonRelations.size());
            System.err.println("personRelations.size(): " + personRelations.size());
            System.err.println("alreadyLayoutedPersonRelations: " + alreadyLayoutedPersonRelations);
            System.err.println("personRelations: " + personRelations);
            Set<PersonRelationPresentation> missing = new HashSet<>(personRelations);
            missing.removeAll(alreadyLayoutedPersonRelations);
            System.err.println("missing: " + missing);
            missing.iterator().next().getDebugPerson().setLayoutError(true);
        }

        // The vertical alignment of split copies comes first, because the overlap tests in
        // moveFullTreeRight compare rectangles that include y.
        moveSplitDownDownToSplitTop(personList);
        moveFullTreeRight(personList);

        // Relations are ordered by their leftmost parent before line coordinates are computed, so
        // the overlap passes started from setPersonRelationGuiFields visit them left to right.
        sortPersonRelations(personList);
        setPersonRelationGuiFields(personList);
    }

    /**
     * Lays out one connected tree into local sets and checks that exactly its members were placed.
     * It then merges them into the caller's sets, removes overlaps per generation, and decides
     * which partner pairs need a parent line.
     */
    private static void doLayoutOfTree(Set<PersonPresentation> alreadyLayouted, Set<PersonRelationPresentation> alreadyLayoutedPersonRelations, PersonPresentation currentPerson, PersonPresentationList personList) {
        // Members are visited in personList order, so the first member with partner relations
        // drives the recursion for the tree.
        List<PersonPresentation> notLayouted = FamilyTreeUtil.inSameOrder(personList, currentPerson.getFullTree());

        Set<PersonPresentation> alreadyLayoutedPersonsLocal = new HashSet<>();
        HashSet<PersonRelationPresentation> alreadyLayoutedPersonRelationsLocal = new HashSet<>();

        for (PersonPresentation personPresentation : notLayouted) {
            FamilyTreeLayoutDebug.debugCheck(personPresentation, "FamilyTreeLayoutManager.doLayoutOfTree", "q");

            // These are the relations where this person is a partner. layoutPersonRelations
            // returns at once when they were already handled through someone else.
            List<PersonRelationPresentation> personRelations = personPresentation.findSpousePersonRelations();
            layoutPersonRelations(alreadyLayoutedPersonsLocal, alreadyLayoutedPersonRelationsLocal, personRelations, personList);

            // A person without partner relations is marked as placed here. Children are also
            // marked by layoutChildren, so duplicates collapse in the set.
            if (personRelations.size() == 0) {
                alreadyLayoutedPersonsLocal.add(personPresentation);
            }
        }

        // Invariant: the placed set must equal the tree. Missing and extra persons are logged and
        // one of each is flagged before the exception aborts layout.
        if (alreadyLayoutedPersonsLocal.size() != notLayouted.size()) {
            System.err.println("alreadyLayoutedPersons.size() != notLayouted.size()");
            System.err.println("alreadyLayoutedPersonRelations.size(): " + alreadyLayoutedPersonsLocal.size());
            System.err.println("notLayouted.size(): " + notLayouted.size());
            System.err.println("alreadyLayoutedPersonsLocal: " + alreadyLayoutedPersonsLocal);
            System.err.println("notLayouted: " + notLayouted);
            Set<PersonPresentation> missing = new HashSet<>(notLayouted);
            missing.removeAll(alreadyLayoutedPersonsLocal);
            System.err.println("missing: " + missing);
            if (missing.size() > 0) {
                missing.iterator().next().setLayoutError(true);
            }

            Set<PersonPresentation> extra = new HashSet<>(alreadyLayoutedPersonsLocal);
            extra.removeAll(notLayouted);
            System.err.println("extra: " + extra);
            if (extra.size() > 0) {
                extra.iterator().next().setLayoutError(true);
            }

            throw new RuntimeException("alreadyLayoutedPersons.size() != notLayouted.size()");
        }

        // Merged only after the check, so the caller's sets never hold a partly laid-out tree.
        alreadyLayouted.addAll(alreadyLayoutedPersonsLocal);
        alreadyLayoutedPersonRelations.addAll(alreadyLayoutedPersonRelationsLocal);

        // Overlap removal runs before setUseParentLine, because the parent line decision tests the
        // final x positions within each row.
        if (!FamilyTreeSettings.load().getDoNotMoveOverlappingPersons()) {
            moveOverlappingPersons(currentPerson, personList);
        }

        setUseParentLine(alreadyLayoutedPersonsLocal);
    }

    /**
     * Places one person's partner relations. The parents are ordered, their own ancestors are laid
     * out recursively, the parent trees are moved side by side on one row, and the children are
     * spread centred below them. Recursion through layoutParentsAndSpouses reaches ancestors
     * before descendants.
     */
    private static void layoutPersonRelations(Set<PersonPresentation> alreadyLayouted, Set<PersonRelationPresentation> alreadyLayoutedPersonRelations, List<PersonRelationPresentation> personRelations, PersonPresentationList personList) {
        if (personRelations == null) {
            return;
        }
        if (personRelations.size() == 0) {
            return;
        }
        // All relations are added together, so checking the first one is enough
        if (alreadyLayoutedPersonRelations.contains(personRelations.get(0))) {
            return;
        }
        // Marked before recursing, so a path that climbs through ancestors back to these relations
        // stops at the check above instead of looping.
        alreadyLayoutedPersonRelations.addAll(personRelations);

        // currentPerson is the relation's debug person. Besides debug output, it is excluded from
        // the pool of persons that moveParents may move.
        PersonPresentation currentPerson = personRelations.get(0).getDebugPerson(); // Used for debugging
        FamilyTreeLayoutDebug.debugCheck(currentPerson, "FamilyTreeLayoutManager.doLayout", "q");

        // A set, so that a parent shared by several relations, such as a person with two partners,
        // is counted once. The order is lost here and restored by sortParentsAndSpouses.
        HashSet<PersonPresentation> allParentsHashSet = new HashSet<>();
        for (PersonRelationPresentation personRelationPresentation : personRelations) {
            if (personRelationPresentation.getMother() != null) {
                allParentsHashSet.add(personRelationPresentation.getMother());
            }
            if (personRelationPresentation.getFather() != null) {
                allParentsHashSet.add(personRelationPresentation.getFather());
            }
        }
        List<PersonPresentation> allParents = new ArrayList<>(allParentsHashSet);
        List<PersonPresentation> singleSpouses = null;
        if (allParents.size() > 0) {
            // The order of this list becomes the left-to-right order of the parent trees.
            allParents = sortParentsAndSpouses(allParents, personRelations, personList);
            if (FamilyTreeSettings.load().getMergeSingleSpousesAndSibling()) {
                // Partners who have no parents of their own, and whose partner has siblings, are
                // taken out here so they are not moved as separate parent trees. They are appended
                // again just before the children are placed.
                singleSpouses = removeSingleSpousesHasSibling(allParents, personRelations, personList);
            }

            // Ancestors of the parents are laid out first, which in turn places each parent as a
            // child of its own parents.
            if (!alreadyLayouted.containsAll(allParents)) {
                layoutParentsAndSpouses(allParents, alreadyLayouted, alreadyLayoutedPersonRelations, currentPerson, personList);
            }
            // mergeMoveGroups must follow moveParents, because it records each parent's x offset
            // from the group anchor after the move.
            moveParents(allParents, alreadyLayouted, currentPerson, personRelations, personList);
            mergeMoveGroups(allParents);
        }

        alreadyLayouted.addAll(allParents);

        if (singleSpouses != null) { // Add single spouses last if they are set as parents too
            allParents.addAll(singleSpouses);
        }
        // Children are collected from all these relations and placed centred under all parents,
        // including any single spouses appended just above.
        List<PersonPresentation> allChildren = calculateChildren(personRelations, currentPerson, personList);
        layoutChildren(alreadyLayouted, allParents, allChildren, currentPerson, personList);

        FamilyTreeLayoutDebug.debugCheck(currentPerson, "Layout done", "q");
    }

    /**
     * Returns the partner order for a relation group. With the longest-chain setting and more than
     * two people, the first chain of partner links that covers everyone wins; otherwise the
     * configured parent sort decides.
     */
    private static List<PersonPresentation> sortParentsAndSpouses(List<PersonPresentation> personPresentationList, Collection<PersonRelationPresentation> personRelations, PersonPresentationList personList) {
        // Example: relations A–B and B–C. Starting at B the chain may be [B, A] and miss C, while
        // starting at A gives [A, B, C], which covers all three, so B sits between its two
        // partners.
        if (FamilyTreeSettings.load().getUseTheLongestChainIfPossible() && personPresentationList.size() > 2) {
            List<PersonPresentation> personPresentationListLocal = FamilyTreeUtil.inSameOrder(personList, personPresentationList);
            for (PersonPresentation personPresentation : personPresentationListLocal) {
                List<PersonPresentation> longestChain = calculateLongestChain(personPresentation, personRelations);
                if (longestChain.containsAll(personPresentationListLocal)) {
                    return longestChain;
                }
            }
        }

        // IN_ORDER keeps the order of personList.
        if (FamilyTreeSettings.load().getParentSort() == ParentsAndSpousesSortEnum.IN_ORDER) {
            return FamilyTreeUtil.inSameOrder(personList, personPresentationList);
        }

        // MOTHERS_FIRST and FATHERS_FIRST put every person of the chosen gender first and then all
        // others, each part in personList order. Any other sort value throws.
        final Person.Gender firstGenderGender;
        switch (FamilyTreeSettings.load().getParentSort()) {
            case MOTHERS_FIRST:
                firstGenderGender = Person.Gender.FEMALE;
                break;
            case FATHERS_FIRST:
                firstGenderGender = Person.Gender.MALE;
                break;
            default:
                throw new RuntimeException("Unknown parentSort " + FamilyTreeSettings.load().getParentSort());
        }

        List<PersonPresentation> firstParentList = new ArrayList<>();
        List<PersonPresentation> secondParentList = new ArrayList<>();
        // Anyone not of the chosen gender, whatever other gender value they have, lands in the
        // second part.
        for (PersonPresentation personPresentation : personPresentationList) {
            if (personPresentation.getGender() == firstGenderGender) {
                firstParentList.add(personPresentation);
            } else {
                secondParentList.add(personPresentation);
            }
        }

        List<PersonPresentation> inOrder1 = FamilyTreeUtil.inSameOrder(personList, firstParentList);
        List<PersonPresentation> inOrder2 = FamilyTreeUtil.inSameOrder(personList, secondParentList);

        List<PersonPresentation> newParentList = new ArrayList<>();
        newParentList.addAll(inOrder1);
        newParentList.addAll(inOrder2);
        return newParentList;
    }

    /**
     * Walks partner links from the given person. At each step the first relation that contains the
     * current person and has an unvisited partner extends the chain, and the walk stops when no
     * relation does. The walk is greedy, so the result depends on relation order and need not be
     * the longest possible chain.
     */
    private static List<PersonPresentation> calculateLongestChain(PersonPresentation firstPersonPresentation, Collection<PersonRelationPresentation> personRelations) {
        List<PersonPresentation> longestChain = new ArrayList<>();

        PersonPresentation currentPersonPresentation = firstPersonPresentation;
        longestChain.add(firstPersonPresentation);

        boolean hasMatch = true;
        while (hasMatch) {
            hasMatch = false;
            for (PersonRelationPresentation personRelationPresentation : personRelations) {
                List<PersonPresentation> allParents = new ArrayList<>();
                if (personRelationPresentation.getMother() != null) {
                    allParents.add(personRelationPresentation.getMother());
                }
                if (personRelationPresentation.getFather() != null) {
                    allParents.add(personRelationPresentation.getFather());
                }

                if (!allParents.contains(currentPersonPresentation)) {
                    continue;
                }

                // Chains must be straight, no looping is allowed
                allParents.removeAll(longestChain);
                // Both parents of this relation are already in the chain, so it cannot extend it.
                if (allParents.size() == 0) {
                    continue;
                }
                if (allParents.size() > 1) {
                    throw new RuntimeException("allParents.size() > 1");
                }

                currentPersonPresentation = allParents.get(0);
                longestChain.add(currentPersonPresentation);
                hasMatch = true;
                break;
            }
        }

        return longestChain;
    }

    /**
     * Removes from personPresentationList, in place, every partner with no parents of their own
     * who belongs to a person with siblings. It returns the removed people. Iteration runs over a
     * copy, so the removals do not disturb it.
     */
    private static List<PersonPresentation> removeSingleSpousesHasSibling(List<PersonPresentation> personPresentationList, List<PersonRelationPresentation> personRelations, PersonPresentationList personList) {
        boolean traceRemoveSingleSpousesHasSibling = FamilyTreeSettings.load().getTraceRemoveSingleSpousesHasSibling();
        List<PersonPresentation> removeList = new ArrayList<>();
        ArrayList<PersonPresentation> personPresentationListLocal = new ArrayList<>(personPresentationList);
        for (PersonPresentation personPresentation : personPresentationListLocal) {
            if (!personPresentation.hasSiblings()) {
                continue;
            }

            ArrayList<PersonPresentation> allSpouses = new ArrayList<>();
            allSpouses.add(personPresentation);
            // addSingleSpouses inserts this person's partners that have no parents and no move
            // group; removing the person again leaves only those partners.
            addSingleSpouses(allSpouses, personRelations, personList);
            allSpouses.remove(personPresentation);
            for (PersonPresentation singleSpousePersonPresentation : allSpouses) {
                if (singleSpousePersonPresentation.getMother() != null || singleSpousePersonPresentation.getFather() != null) {
                    continue;
                }
                // Only partners that are actually in the list being filtered can be removed from
                // it.
                if (!personPresentationList.contains(singleSpousePersonPresentation)) {
                    continue;
                }

                if(traceRemoveSingleSpousesHasSibling) {
                    singleSpousePersonPresentation.addDebug("removeSingleSpouses: " + singleSpousePersonPresentation + " " + personPresentationList);
                }
                personPresentationList.remove(singleSpousePersonPresentation);
                removeList.add(singleSpousePersonPresentation);
            }
        }

        return removeList;
    }

    /**
     * For a two-parent relation, returns the partner with no parents whose partner has siblings,
     * checking the mother's siblings first. Returns null for single-parent relations or when
     * neither case fits.
     */
    private static PersonPresentation findSingleSpouseAndHasSibling(PersonRelationPresentation personRelationPresentation) {
        if (personRelationPresentation.getMother() == null || personRelationPresentation.getFather() == null) {
            return null;
        }

        PersonPresentation mother = personRelationPresentation.getMother();
        PersonPresentation father = personRelationPresentation.getFather();
        if (mother.hasSiblings() && father.getMother() == null && father.getFather() == null) {
            return father;
        }
        if (father.hasSiblings() && mother.getMother() == null && mother.getFather() == null) {
            return mother;
        }

        return null;
    }

    /**
     * Recurses into each parent's own parent relations, in the sorted parent order. Each parent's
     * ancestors are placed this way, and the parent is put under them as a child.
     */
    private static void layoutParentsAndSpouses(List<PersonPresentation> allParents, Set<PersonPresentation> alreadyLayouted, Set<PersonRelationPresentation> alreadyLayoutedPersonRelations, PersonPresentation originalPerson, PersonPresentationList personList) {
        boolean traceLayoutParentsAndSpouses = FamilyTreeSettings.load().getTraceLayoutParentsAndSpouses();

        FamilyTreeLayoutDebug.debugCheck(originalPerson, "Layout parent", "q");
        for (PersonPresentation parentPersonPresentation : allParents) {
            if (traceLayoutParentsAndSpouses) {
                originalPerson.addDebug("Layout parent " + parentPersonPresentation);
            }
            layoutPersonRelations(alreadyLayouted, alreadyLayoutedPersonRelations, parentPersonPresentation.findParentPersonRelations(), personList);
            FamilyTreeLayoutDebug.debugCheck(originalPerson, "Layout parent", "q");
        }
    }

    /**
     * Moves each parent, together with the already placed relatives reachable from it, onto a
     * common row. These parent trees are packed left to right without overlap, in the order of
     * allParents.
     */
    private static void moveParents(List<PersonPresentation> allParents, Set<PersonPresentation> alreadyLayouted, PersonPresentation originalPerson, List<PersonRelationPresentation> personRelations, PersonPresentationList personList) {
        boolean traceMoveParents = FamilyTreeSettings.load().getTraceMoveParents();

        FamilyTreeLayoutDebug.debugCheck(originalPerson, "Move parents: currentPerson: " + originalPerson + ", all: " + allParents, "q");
        if (traceMoveParents) {
            originalPerson.addDebug("Move parents: " + allParents);
        }
        List<PersonPresentation> movedParent = new ArrayList<>();
        // The pool of placed persons a parent tree may take: everyone placed except these parents
        // and the current person, so one parent's tree cannot swallow the other parents.
        Set<PersonPresentation> otherLayouted = new HashSet<>(alreadyLayouted);
        otherLayouted.removeAll(allParents);
        otherLayouted.remove(originalPerson);

        Map<PersonPresentation, Set<PersonPresentation>> parentTreeMap = new HashMap<>();
        Set<PersonPresentation> removeFromOtherLayouted = new HashSet<>();
        // Each parent is added to the pool just long enough to start its own search. Persons
        // claimed by an earlier parent tree are excluded, so each person moves with at most one
        // parent, and a parent already claimed is not moved on its own.
        for (PersonPresentation parentPersonPresentation : allParents) {
            if (removeFromOtherLayouted.contains(parentPersonPresentation)) {
                continue;
            }
            otherLayouted.add(parentPersonPresentation);

            Set<PersonPresentation> otherLayoutedLocal = new HashSet<>(otherLayouted);
            otherLayoutedLocal.removeAll(removeFromOtherLayouted);
            Set<PersonPresentation> parentTree = findFullTreeFiltered(parentPersonPresentation, otherLayoutedLocal);

            otherLayouted.remove(parentPersonPresentation);

            parentTreeMap.put(parentPersonPresentation, parentTree);
            removeFromOtherLayouted.addAll(parentTree);
            movedParent.add(parentPersonPresentation);

            if (traceMoveParents) {
                originalPerson.addDebugPersons("Move parents: parent: " + parentPersonPresentation + ", parentTree: " + parentTree, parentTree);
            }
        }

        otherLayouted.removeAll(removeFromOtherLayouted);

        if (traceMoveParents) {
            originalPerson.addDebug("Move parents: otherLayouted " + otherLayouted);
        }

        List<Rectangle> layoutedRectangles = new ArrayList<>();

        // yStart is the lowest row among the parents; every parent tree is shifted so that its
        // parent ends up on that row.
        boolean first = true;
        int yStart = 0;
        for (PersonPresentation parentPersonPresentation : movedParent) {
            if (first) {
                first = false;
                yStart = parentPersonPresentation.getY();
            } else {
                yStart = Math.max(yStart, parentPersonPresentation.getY());
            }
        }
        if (traceMoveParents) {
            originalPerson.addDebug("Move parents: bottomY: " + yStart, new Rectangle(0, yStart, 500, 1)); // mark yStart
        }

        // All trees start at the left edge of the first parent's tree and are then pushed right
        // past the trees already placed.
        Set<PersonPresentation> firstParentTree = parentTreeMap.get(movedParent.get(0));
        Rectangle firstParentTreeBoundary = PersonPresentation.getListBoundary(firstParentTree);
        int xStart = firstParentTreeBoundary.x;
        if (traceMoveParents) {
            originalPerson.addDebug("Move parents: leftX: " + xStart, new Rectangle(xStart, 0, 1, 500)); // mark xStart
        }

        List<PersonPresentation> layoutedParents = new ArrayList<>();
        Set<PersonPresentation> allParentsSet = new HashSet<>();

        for (PersonPresentation parentPersonPresentation : movedParent) {
            FamilyTreeLayoutDebug.debugCheck(parentPersonPresentation, "Move parent", "q");

            layoutedParents.add(parentPersonPresentation);
            Set<PersonPresentation> parentTree = parentTreeMap.get(parentPersonPresentation);
            Rectangle boundaryWithExtraForAll = PersonPresentation.getListBoundary(parentTree);

            if (traceMoveParents) {
                originalPerson.addDebug("Move parents: parentTreeRectangle " + parentPersonPresentation, boundaryWithExtraForAll);
            }

            List<Rectangle> parentRectangleList = new ArrayList<>();
            int initialMoveSizeX;
            // With merging, a tree is represented by one rectangle per row, so a later tree may
            // slide into rows the earlier tree leaves empty. Without merging, one bounding box
            // covers the whole tree.
            if (FamilyTreeSettings.load().getMergeParentTrees()) {
                Map<Integer, Rectangle> rectangleMap = new HashMap<>();
                for (PersonPresentation parent : parentTree) { // Find all rectangles for all ys
                    Rectangle temp = parent.getBoundary();
                    int y = parent.getY();
                    Rectangle r = rectangleMap.get(y);
                    if (first) {
                        parentRectangleList.add(temp);
                        continue;
                    }
                    if (r == null) {
                        rectangleMap.put(y, temp);
                        parentRectangleList.add(temp);
                    } else {
                        // r is already in parentRectangleList, so growing it also grows the
                        // rectangle used by the overlap test.
                        r.add(temp);
                    }
                }
                // A merged tree aligns the parent itself at xStart, while an unmerged tree aligns
                // its left edge.
                initialMoveSizeX = xStart - parentPersonPresentation.getX(); // Align based on the parent itself
            } else {
                parentRectangleList.add(boundaryWithExtraForAll);
                initialMoveSizeX = xStart - boundaryWithExtraForAll.x; // Align based on left edge of parent tree
            }
            int initialMoveSizeY = yStart - parentPersonPresentation.getY();
            // The test rectangles get the same shift as the persons below, so the overlap loop
            // starts from the new positions.
            for (Rectangle s : parentRectangleList) {
                s.x += initialMoveSizeX;
                s.y += initialMoveSizeY;
            }

            for (PersonPresentation parent : parentTree) {
                parent.setXAndY(parent.getX() + initialMoveSizeX, parent.getY() + initialMoveSizeY, "Move parents: Initial move of parent tree of parent " + parentPersonPresentation + ": initialMoveSizeX: " + initialMoveSizeX + ", initialMoveSizeY: " + initialMoveSizeY);
            }

            FamilyTreeLayoutDebug.sleep("Move parents: After initial move " + parentPersonPresentation);

            if (traceMoveParents) {
                originalPerson.addDebug("Move parents: parentRectangle (After initial move)", parentRectangleList);
            }

            // temp holds this parent's parents and siblings not already claimed by an earlier
            // parent. When nothing remains, the parent is flagged and keeps its initial move only:
            // it gets no collision push and is not added to layoutedRectangles.
            List<PersonPresentation> allParentsAndSiblings = parentPersonPresentation.getAllParentsAndSiblings();

            List<PersonPresentation> temp = new ArrayList<>(allParentsAndSiblings);
            temp.removeAll(allParentsSet);
            if (FamilyTreeSettings.load().getMergeSingleSpousesAndSibling()) {
                removeSingleSpousesHasSibling(temp, personRelations, personList);
            }
            allParentsSet.addAll(allParentsAndSiblings);
            if (temp.size() == 0) {
                if (traceMoveParents) {
                    originalPerson.addDebug("Move parents: temp.size() == 0 for " + parentPersonPresentation);
                }
                parentPersonPresentation.setLayoutError(true);
                System.out.println("Move parents: temp.size() == 0 for " + parentPersonPresentation);
                continue;
            }

            int count = 0;
            boolean overlapFound = true;
            int moveSizeTotal = 0;
            // Pushes the tree right until none of its rectangles intersects or starts left of an
            // earlier rectangle. Each round moves by the smallest positive distance that clears
            // one obstacle; for example, a rectangle at x 100 against obstacles ending at 180 and
            // 200 first moves 80, then the test repeats.
            while (overlapFound) {
                overlapFound = false;
                if (count++ > 10000) {
                    throw new RuntimeException("count++ > 10000");
                }

                int minMoveSize = Integer.MAX_VALUE;
                for (Rectangle parentRectangle : parentRectangleList) {
                    for (Rectangle layoutedRectangle : layoutedRectangles) {
                        // Starting left of an earlier rectangle also counts as a collision, so the
                        // trees end up ordered left to right as in movedParent.
                        if (parentRectangle.intersects(layoutedRectangle) || parentRectangle.x < layoutedRectangle.x) {
                            overlapFound = true;
                            int tempMoveSize = layoutedRectangle.x + layoutedRectangle.width - parentRectangle.x;
                            if (tempMoveSize > 0) {
                                minMoveSize = Math.min(minMoveSize, tempMoveSize);
                            }

                            if (traceMoveParents) {
                                if (parentRectangle.intersects(layoutedRectangle)) {
                                    originalPerson.addDebug("Move parents: parentRectangle.intersects(layoutedRectangle), tempMoveSize: " + tempMoveSize + ", minMoveSize: " + minMoveSize, parentRectangle, layoutedRectangle);
                                } else if (parentRectangle.x < layoutedRectangle.x) {
                                    originalPerson.addDebug("Move parents: parentRectangle.intersects(layoutedRectangle), tempMoveSize: " + tempMoveSize + ", minMoveSize: " + minMoveSize, parentRectangle, layoutedRectangle);
                                } else {
                                    throw new RuntimeException("!(parentRectangle.intersects(layoutedRectangle) || parentRectangle.x < layoutedRectangle.x)");
                                }
                            }
                        }
                    }
                }
                if (overlapFound) {
                    moveSizeTotal += minMoveSize;
                    if (minMoveSize == 0) {
                        throw new RuntimeException("moveSize == 0");
                    }

                    for (Rectangle parentRectangle : parentRectangleList) {
                        parentRectangle.x += minMoveSize;
                    }
                    if (traceMoveParents) {
                        originalPerson.addDebug("Move parents: parentRectangle (After)", parentRectangleList);
                    }
                }
            }

            // Persons are moved once, by the total distance. Trees of more than two persons get an
            // extra PARENT_TREES_X_SPACE when that setting is on.
            if (moveSizeTotal != 0) {
                if (traceMoveParents) {
                    originalPerson.addDebug("Move parents: moveSizeTotal " + moveSizeTotal);
                }

                if (FamilyTreeSettings.load().getSpaceBetweenParentTrees()) {
                    if (parentTree.size() > 2) { // No extra space for small parent trees
                        moveSizeTotal += FamilyTreeConstants.PARENT_TREES_X_SPACE;
                    }
                }

                for (PersonPresentation parent : parentTree) {
                    parent.setX(parent.getX() + moveSizeTotal, "Move parents: Move parent tree of parent " + parentPersonPresentation + " to the right");
                }

                FamilyTreeLayoutDebug.sleep("Move parents: After move of " + parentPersonPresentation);
            }

            // Boxes are recorded with the gap padding, so the next parent tree keeps at least that
            // distance from this one.
            for (PersonPresentation parent : parentTree) {
                layoutedRectangles.add(parent.getBoundaryWithExtraSpace(tempPersonXSpace));
            }
            if (traceMoveParents) {
                originalPerson.addDebug("Move parents: layoutedRectangles After move of " + parentPersonPresentation, layoutedRectangles);
            }
        }
    }

    /**
     * Collects the persons that move with a parent: a walk through mother, father and children
     * that stays inside the pool.
     */
    private static Set<PersonPresentation> findFullTreeFiltered(PersonPresentation personPresentation, Set<PersonPresentation> otherLayoutedLocal) {
        Set<PersonPresentation> moveSet = new HashSet<>();
        findFullTreeFiltered(moveSet, personPresentation, otherLayoutedLocal, true);
        return moveSet;
    }

    /**
     * When useMoveGroup is set and the person has a move group, the whole group is taken instead
     * of the person alone, including members outside the pool. Members are entered with
     * useMoveGroup false, so their own groups are not expanded again, but their relatives are
     * still followed. The moveSet check ends cycles.
     */
    private static void findFullTreeFiltered(Set<PersonPresentation> moveSet, PersonPresentation personPresentation, Set<PersonPresentation> otherLayoutedLocal, boolean useMoveGroup) {
        if (moveSet.contains(personPresentation)) {
            return;
        }

        List<PersonPresentation> moveGroupList = personPresentation.getMoveGroup();
        if (moveGroupList != null && useMoveGroup) {
            for (PersonPresentation p : moveGroupList) {
                findFullTreeFiltered(moveSet, p, otherLayoutedLocal, false);
            }
        } else {
            moveSet.add(personPresentation);
        }

        PersonPresentation mother = personPresentation.getMother();
        if (mother != null && otherLayoutedLocal.contains(mother)) {
            findFullTreeFiltered(moveSet, mother, otherLayoutedLocal, true);
        }

        PersonPresentation father = personPresentation.getFather();
        if (father != null && otherLayoutedLocal.contains(father)) {
            findFullTreeFiltered(moveSet, father, otherLayoutedLocal, true);
        }

        List<PersonPresentation> children = personPresentation.getChildren();
        if (children != null) {
            for (PersonPresentation child : children) {
                if (otherLayoutedLocal.contains(child)) {
                    findFullTreeFiltered(moveSet, child, otherLayoutedLocal, true);
                }
            }
        }
    }

    /**
     * Marks two-parent relations that need a parent line, meaning lines that go down from each
     * parent's box instead of a direct link between the boxes. A pair needs one when the parents
     * are more than one box plus the gap apart and another person of the tree sits between them on
     * the same row.
     */
    private static void setUseParentLine(Set<PersonPresentation> alreadyLayoutedPersons) {
        boolean traceSetUseParentLine = FamilyTreeSettings.load().getTraceSetUseParentLine();

        // A relation reached through both partners is examined only once.
        Set<PersonRelationPresentation> traced = new HashSet<>();
        for (PersonPresentation p : alreadyLayoutedPersons) {
            List<PersonRelationPresentation> personRelations = p.findSpousePersonRelations();
            for (PersonRelationPresentation personRelation : personRelations) {
                if (traced.contains(personRelation)) {
                    continue;
                }
                traced.add(personRelation);

                if (personRelation.getMother() == null || personRelation.getFather() == null) {
                    continue;
                }
                // With merging, a single spouse paired with a person who has siblings keeps the
                // direct link when this person has only that one relation.
                if (FamilyTreeSettings.load().getMergeSingleSpousesAndSibling()) {
                    PersonPresentation singleSpouseAndHasSibling = findSingleSpouseAndHasSibling(personRelation);
                    if (singleSpouseAndHasSibling != null && personRelations.size() == 1) {
                        continue;
                    }
                }

                // If we got here, check if we find any overlaps
                int motherX = personRelation.getMother().getX();
                int fatherX = personRelation.getFather().getX();
                // Example: mother at x 0, father at 300, width 100, gap 20. Since 300 exceeds 120,
                // any tree member on that row with x strictly between 0 and 300 switches the pair
                // to a parent line. The mother's width stands in for both boxes.
                if (Math.abs(fatherX - motherX) > personRelation.getMother().getWidth() + tempPersonXSpace) {
                    int rangeLeft = Math.min(motherX, fatherX);
                    int rangeRight = Math.max(motherX, fatherX);
                    for (PersonPresentation temp : alreadyLayoutedPersons) {
                        if (temp == personRelation.getMother() || temp == personRelation.getFather()) {
                            continue;
                        }
                        if (temp.getY() != personRelation.getMother().getY()) {
                            continue;
                        }

                        if (temp.getX() > rangeLeft && temp.getX() < rangeRight) {
                            personRelation.setUseParentLine(true);
                            if (traceSetUseParentLine) {
                                personRelation.addDebugPersons("setUseParentLine: overlap", temp);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins the move groups of the given parents into one group, expanding through members' groups
     * until a round adds nobody. For each member it records the x offset from the first offset
     * person found. moveOverlappingPersons later restores members to that offset, so the parents
     * move as one.
     */
    private static void mergeMoveGroups(List<PersonPresentation> personPresentationList) {
        boolean traceMergeMoveGroups = FamilyTreeSettings.load().getTraceMergeMoveGroups();

        LinkedHashSet<PersonPresentation> moveGroupSet = new LinkedHashSet<>(personPresentationList);

        PersonPresentation moveGroupOffsetPerson = null;
        while (true) {
            LinkedHashSet<PersonPresentation> newMoveGroupSet = new LinkedHashSet<>();
            for (PersonPresentation personPresentation : moveGroupSet) {
                if (personPresentation.getMoveGroup() != null) {
                    newMoveGroupSet.addAll(personPresentation.getMoveGroup());
                } else {
                    newMoveGroupSet.add(personPresentation);
                }

                if (moveGroupOffsetPerson == null && personPresentation.getMoveGroupOffsetPerson() != null) {
                    moveGroupOffsetPerson = personPresentation.getMoveGroupOffsetPerson();
                }
            }
            if (moveGroupSet.size() == newMoveGroupSet.size()) {
                break;
            }
            moveGroupSet = newMoveGroupSet;
        }
        List<PersonPresentation> moveGroupList = new ArrayList<>(moveGroupSet);
        for (PersonPresentation personPresentation : moveGroupList) {

            personPresentation.setMoveGroup(moveGroupList);

            // Without any offset person the list is still shared, but no offsets are set.
            if (moveGroupOffsetPerson != null) {
                personPresentation.setMoveGroupOffsetPerson(moveGroupOffsetPerson);
                int offsetX = personPresentation.getX() - moveGroupOffsetPerson.getX();
                personPresentation.setMoveGroupOffsetX(offsetX);
                if (traceMergeMoveGroups) {
                    personPresentation.addDebug("mergeMoveGroups: moveGroupList: " + moveGroupList);
                }
            }
        }
    }

    /**
     * Builds the ordered child row for a relation group. Children of relations sorted by parent
     * centre are taken in that order, each child once, so children of the leftmost pair come
     * first. With merging and more than one child, partners without parents are inserted beside
     * the child they belong to.
     */
    private static List<PersonPresentation> calculateChildren(List<PersonRelationPresentation> listPersonRelation, PersonPresentation currentPerson, PersonPresentationList personList) {
        boolean traceLayoutChildren = FamilyTreeSettings.load().getTraceLayoutChildren();

        List<PersonPresentation> allChildren = new ArrayList<>();
        List<PersonRelationPresentation> relations = new ArrayList<>(listPersonRelation);
        Collections.sort(relations, new ParentCenterPersonRelationPresentationComparator());
        for (PersonRelationPresentation personRelationPresentation : relations) {
            List<PersonPresentation> children = personRelationPresentation.getChildren();
            if (children != null) {
                for (PersonPresentation child : children) {
                    if (!allChildren.contains(child)) {
                        allChildren.add(child);
                    }
                }
            }
        }
        if (traceLayoutChildren) {
            currentPerson.addDebug("calculateChildren: allChildren: " + allChildren);
        }

        List<PersonPresentation> allChildrenAndSingleSpouses = new ArrayList<>(allChildren);
        if (allChildren.size() > 1 && FamilyTreeSettings.load().getMergeSingleSpousesAndSibling()) {
            LinkedHashSet<PersonRelationPresentation> personRelationsLocal = new LinkedHashSet<>();
            for (PersonPresentation child : allChildrenAndSingleSpouses) {
                personRelationsLocal.addAll(child.findSpousePersonRelations());
            }
            if (personRelationsLocal.size() > 0) {
                addSingleSpouses(allChildrenAndSingleSpouses, personRelationsLocal, personList);
                if (traceLayoutChildren) {
                    currentPerson.addDebug("calculateChildren: allChildrenAndSingleSpouses (After addSingleSpouses): " + allChildrenAndSingleSpouses);
                }
            }
        }

        return allChildrenAndSingleSpouses;
    }

    /**
     * A person with neither parent set; child rows use this test to recognise single spouses.
     */
    private static boolean isSingleSpouse(PersonPresentation child) {
        return child.getMother() == null && child.getFather() == null;
    }

    /**
     * Places the child row centred under the parents, one generation below. It inserts extra gaps
     * between half siblings and around single spouses, and makes the row one move group anchored
     * at the first parent.
     */
    private static void layoutChildren(Set<PersonPresentation> alreadyLayouted, List<PersonPresentation> allParents, List<PersonPresentation> allChildrenAndSingleSpouses, PersonPresentation currentPerson, PersonPresentationList personList) {
        boolean traceLayoutChildren = FamilyTreeSettings.load().getTraceLayoutChildren();

        FamilyTreeLayoutDebug.debugCheck(currentPerson, "Layout children", "q");

        FamilyTreeLayoutDebug.debugCheck(currentPerson, "Layout children", "q");
        // With no parents there is no row to place the children under, so they keep their
        // positions.
        if (allParents.size() == 0) {
            return;
        }

        if (traceLayoutChildren) {
            currentPerson.addDebug("layoutChildren: allParents: " + allParents);
        }

        boolean first = true;
        int boundaryLeftX = 0;
        int boundaryRightX = 0;
        int parentBottomY = 0;
        // Horizontal extent of all parents. The row goes one spacing below the first parent's y.
        for (PersonPresentation parent : allParents) {
            if (first) {
                first = false;
                boundaryLeftX = parent.getX();
                boundaryRightX = parent.getX() + parent.getWidth();
                parentBottomY = parent.getY() + personList.getPersonYSpace();

            } else {
                boundaryLeftX = Math.min(boundaryLeftX, parent.getX());
                boundaryRightX = Math.max(boundaryRightX, parent.getX() + parent.getWidth());
            }
        }
        int allParentWidth = (boundaryRightX - boundaryLeftX);
        // Example: parents at x 0 and 120, both 100 wide, give an extent of 0..220 and a split at
        // 110.
        int xParentSplit = boundaryLeftX + allParentWidth / 2;
        if (traceLayoutChildren) {
            PersonPresentation parent = allParents.get(0);
            currentPerson.addDebug("layoutChildren: Parent boundary: ", new Rectangle(boundaryLeftX, parent.getY(), allParentWidth, parent.getHeight()));
            currentPerson.addDebug("layoutChildren: Parent center: ", new Rectangle(xParentSplit, parent.getY(), 2, parent.getHeight()));
        }

        // One slot per neighbour pair, allocated only when a spacing setting is on. With both
        // settings off it stays null and no extra gaps are added.
        int[] spaceList = null;
        if (allChildrenAndSingleSpouses.size() > 0) {
            if (FamilyTreeSettings.load().getSpaceBetweenHalfSiblings() || FamilyTreeSettings.load().getSpaceBetweenSingleSpouses()) {
                spaceList = new int[allChildrenAndSingleSpouses.size() - 1];
            }
        }

        // Add a space between children that are not siblings (half siblings),
        // it is often easier to follow the lines if there is a space
        if (FamilyTreeSettings.load().getSpaceBetweenHalfSiblings() && allChildrenAndSingleSpouses.size() > 1) {
            // A slot gets HALF_SIBLINGS_X_SPACE when neither neighbour is a single spouse and the
            // two are not siblings of each other.
            for (int i = 1; i < allChildrenAndSingleSpouses.size(); i++) {
                PersonPresentation child1 = allChildrenAndSingleSpouses.get(i - 1);
                if (isSingleSpouse(child1)) {
                    continue;
                }

                PersonPresentation child2 = allChildrenAndSingleSpouses.get(i);
                if (isSingleSpouse(child2)) {
                    continue;
                }

                if (child1.getSiblings().contains(child2)) {
                    continue;
                }

                spaceList[i - 1] = FamilyTreeConstants.HALF_SIBLINGS_X_SPACE;
            }
        }

        if (FamilyTreeSettings.load().getSpaceBetweenSingleSpouses()) {
            // Runs after the half sibling pass, so for the same pair this gap replaces that one.
            for (int i = 1; i < allChildrenAndSingleSpouses.size(); i++) {
                PersonPresentation child1 = allChildrenAndSingleSpouses.get(i - 1);
                PersonPresentation child2 = allChildrenAndSingleSpouses.get(i);
                List<PersonRelationPresentation> lastSpouses1 = child1.findSpousePersonRelations();
                List<PersonRelationPresentation> lastSpouses2 = child2.findSpousePersonRelations();

                // Neighbours with identical partner relation lists stay together with no extra
                // gap.
                if (lastSpouses1.equals(lastSpouses2)) {
                    continue;
                }

                // Only add space if a single spouse shares one of the two spouse sets
                boolean sharedSpaceForSingles = false;
                for (PersonPresentation sibling : allChildrenAndSingleSpouses) {
                    if (!isSingleSpouse(sibling)) {
                        continue;
                    }

                    List<PersonRelationPresentation> spousesSibling = sibling.findSpousePersonRelations();
                    if (spousesSibling.equals(lastSpouses1) || spousesSibling.equals(lastSpouses2)) {
                        sharedSpaceForSingles = true;
                        break;
                    }
                }
                if (!sharedSpaceForSingles) {
                    continue;
                }

                spaceList[i - 1] = FamilyTreeConstants.SINGLE_SPOUSES_X_SPACE;
            }
        }

        int totalSpaceList = 0;
        if (spaceList != null) {
            for (int i = 0; i < spaceList.length; i++) {
                totalSpaceList += spaceList[i];
            }
        }

        // Each width includes the gap except the last. For example, three boxes 100 wide with a
        // gap of 20 total 340, and with no extra gaps the row starts at 110 - 170 = -60.
        int allChildrenTotalWidth = 0;
        int[] personWidthList = new int[allChildrenAndSingleSpouses.size()];
        for (int i = 0; i < allChildrenAndSingleSpouses.size(); i++) {
            PersonPresentation personPresentation = allChildrenAndSingleSpouses.get(i);
            int personWidth = personPresentation.getWidth();
            if (i < allChildrenAndSingleSpouses.size() - 1) {
                personWidth += tempPersonXSpace;
            }
            allChildrenTotalWidth += personWidth;
            personWidthList[i] = personWidth;
        }

        int xStart = xParentSplit - (allChildrenTotalWidth + totalSpaceList) / 2;
        // A lone child of two parents is centred in the gap between them. A first parent ending at
        // 100 and a second starting at 120 put a 100-wide child at 110 - 50 = 60. This uses list
        // order, not x order.
        if (allChildrenAndSingleSpouses.size() == 1 && allParents.size() == 2) {
            boundaryLeftX = allParents.get(0).getX() + allParents.get(0).getWidth();
            boundaryRightX = allParents.get(1).getX();
            xStart = boundaryLeftX + (boundaryRightX - boundaryLeftX) / 2 - allChildrenAndSingleSpouses.get(0).getWidth() / 2;
            if (traceLayoutChildren) {
                PersonPresentation mother1 = allParents.get(0);
                currentPerson.addDebug("layoutChildren: c.size == 1 && p.size() == 2 x: ", new Rectangle(boundaryLeftX + (boundaryRightX - boundaryLeftX) / 2, mother1.getY(), 2, mother1.getHeight()));
            }
        }

        PersonPresentation parentPerson = null;
        if (allParents.size() > 0) {
            parentPerson = allParents.get(0);
        }

        // Precondition: a person is placed as a child only once, so none may already belong to a
        // group. All members share this list object and anchor to the first parent.
        for (PersonPresentation personPresentation : allChildrenAndSingleSpouses) {
            if (personPresentation.getMoveGroup() != null) {
                throw new RuntimeException("personPresentation.getMoveGroup() != null");
            }
            personPresentation.setMoveGroup(allChildrenAndSingleSpouses);
            if (parentPerson != null) {
                personPresentation.setMoveGroupOffsetPerson(parentPerson);
            }
        }

        if (traceLayoutChildren) {
            if (allChildrenAndSingleSpouses.size() > 0) {
                PersonPresentation firstChild = allChildrenAndSingleSpouses.get(0);
                currentPerson.addDebug("layoutChildren: Children boundary: ", new Rectangle(xStart, parentBottomY, allChildrenTotalWidth + totalSpaceList, firstChild.getHeight()));
                currentPerson.addDebug("layoutChildren: startX: ", new Rectangle(xStart, parentBottomY, 2, firstChild.getHeight()));
            } else {
                currentPerson.addDebug("layoutChildren: allChildren.size() == 0");
            }
        }

        alreadyLayouted.addAll(allChildrenAndSingleSpouses);
        int x = xStart;
        // Children are placed left to right, each advancing by its width plus the gap plus any
        // extra gap. Each child stores its x offset from the anchor, which moveOverlappingPersons
        // uses to pull the row after its parents.
        for (int j = 0; j < allChildrenAndSingleSpouses.size(); j++) {
            PersonPresentation child = allChildrenAndSingleSpouses.get(j);
            if (traceLayoutChildren) {
                child.addDebug("Set child " + child + " to " + x + ", " + parentBottomY + " for " + currentPerson);
            }
            child.setXAndY(x, parentBottomY, "Set child " + child + " to " + x + ", " + parentBottomY + " for " + currentPerson + ". All: " + allChildrenAndSingleSpouses);
            x += personWidthList[j];
            if (spaceList != null) {
                if (j + 1 < allChildrenAndSingleSpouses.size()) {
                    x += spaceList[j];
                }
            }

            PersonPresentation personPresentation = child.getMoveGroupOffsetPerson();
            int offsetX = child.getX() - personPresentation.getX();
            child.setMoveGroupOffsetX(offsetX);
        }

        FamilyTreeLayoutDebug.debugCheck(currentPerson, "layoutChildren done", "q");
    }

    /**
     * Inserts, in place, partners with no parents and no move group beside each listed person,
     * ordered together with that person by sortParentsAndSpouses. For example, [C1, C2] where C1
     * has such a partner S that sorts first becomes [S, C1, C2]. The list must not be empty.
     */
    private static void addSingleSpouses(List<PersonPresentation> personPresentationList, Collection<PersonRelationPresentation> personRelations, PersonPresentationList personList) {
        FamilyTreeLayoutDebug.debugCheck(personPresentationList.get(0), "addSingleSpouses", "7a");
        ArrayList<PersonPresentation> personPresentationListLocal = new ArrayList<>(personPresentationList);
        for (int i = 0; i < personPresentationListLocal.size(); i++) {
            // Note: Only go through one set, do not add children of children!
            PersonPresentation personPresentation = personPresentationListLocal.get(i);
            List<PersonPresentation> allSpouses = personPresentation.getSpousesAndHalfSpouses();

            allSpouses = new ArrayList<>(allSpouses);
            allSpouses.remove(personPresentation);
            if (allSpouses.size() == 0) {
                continue;
            }

            List<PersonPresentation> singleSpouseFound = new ArrayList<>();
            for (PersonPresentation p : allSpouses) {
                // Partners already in the list, or already in a move group from another row, are
                // left where they are.
                if (p.getMother() == null && p.getFather() == null && p.getMoveGroup() == null && !personPresentationList.contains(p)) {
                    singleSpouseFound.add(p);
                }
            }
            if (singleSpouseFound.size() == 0) {
                continue;
            }

            singleSpouseFound.add(personPresentation);

            singleSpouseFound = sortParentsAndSpouses(singleSpouseFound, personRelations, personList);

            // The index is looked up in the live list, because earlier insertions shift positions.
            int index = personPresentationList.indexOf(personPresentation);
            personPresentationList.remove(personPresentation);
            // Now we need to add all of singleSpouseFound to personPresentationList but in the right order
            for (PersonPresentation p : singleSpouseFound) {
                personPresentationList.add(index++, p);
            }
        }
    }

    /**
     * Aligns trees joined through split links. When a person has a split top or split down partner
     * in a tree not yet visited, that whole tree is moved vertically so the partner lands on the
     * person's row. Trees are walked outward from the first list person, and each tree moves at
     * most once.
     */
    private static void moveSplitDownDownToSplitTop(PersonPresentationList personList) {
        if (FamilyTreeSettings.load().getDoNotMoveSplitDownDownToSplitTop()) {
            return;
        }
        boolean traceMoveSplitDownDownToSplitTop = FamilyTreeSettings.load().getTraceMoveSplitDownDownToSplitTop();

        if (personList.size() == 0) {
            return;
        }

        // A single connected tree that covers the whole list has nothing to align.
        if (personList.get(0).getFullTree().size() == personList.size()) {
            return;
        }

        Set<PersonPresentation> foundTreePersons = new HashSet<>();
        LinkedHashSet<PersonPresentation> findTreePersons = new LinkedHashSet<>();

        while (true) {
            if (findTreePersons.size() == 0) {
                // Find the first person that is not part of a group
                for (PersonPresentation p : personList) {
                    if (!foundTreePersons.contains(p)) {
                        findTreePersons.add(p);
                        break;
                    }
                }
                if (findTreePersons.size() == 0) {
                    return; // We failed to find a person => we have walked through the full tree
                }
            }

            PersonPresentation p = findTreePersons.iterator().next();
            findTreePersons.remove(p);
            foundTreePersons.add(p);

            HashSet<PersonPresentation> allMatching = new HashSet<>();
            List<PersonPresentation> mainFullTree = p.getFullTree();
            allMatching.addAll(mainFullTree);

            int diffY = 0;
            List<PersonPresentation> fullTree = null;
            PersonPresentation personUp = null;
            // The split top link is preferred; the split down link is used only when there is
            // none.
            if (p.getSplitTopPerson() != null) {
                personUp = p.getSplitTopPerson();
            } else if (p.getSplitDownPerson() != null) {
                personUp = p.getSplitDownPerson();
            }
            if (personUp != null && !foundTreePersons.contains(personUp)) {
                // Example: a person at y 2000 with a partner at 1000 moves the partner's whole
                // tree down by 1000.
                diffY = p.getY() - personUp.getY();
                fullTree = personUp.getFullTree();
                allMatching.addAll(fullTree);
            }

            if (diffY != 0) {
                for (PersonPresentation personPresentation : fullTree) {
                    if (traceMoveSplitDownDownToSplitTop) {
                        personPresentation.addDebugPersons("moveSplitDownDownToSplitTop: diffY: " + diffY + ", fullTree: " + mainFullTree, mainFullTree);
                    }
                    personPresentation.setY(personPresentation.getY() + diffY, "moveSplitDownDownToSplitTop");
                }
            }

            // Persons of both trees are queued and then all marked as found, so each is queued
            // once and a tree already seen is never moved again.
            for (PersonPresentation personPresentation : personList) {
                if (foundTreePersons.contains(personPresentation)) {
                    continue;
                }
                if (allMatching.contains(personPresentation)) {
                    findTreePersons.add(personPresentation);
                }
            }

            foundTreePersons.addAll(allMatching);
        }
    }

    /**
     * Separates the connected trees horizontally. Each pass visits trees in list order and pushes
     * each one right past those before it. Passes repeat until one moves nothing, up to 1000
     * passes.
     */
    private static void moveFullTreeRight(PersonPresentationList personList) {
        boolean traceMoveFullTreeRight = FamilyTreeSettings.load().getTraceMoveFullTreeRight();

        int count = 0;
        boolean firstLoop = true;
        boolean overlapFound = true;
        while (overlapFound) {
            if (count++ > 1000) { // To avoid infinite loops
                throw new RuntimeException("count >= 1000");
            }

            List<Rectangle> fullTreeBoundaryList = new ArrayList<>();
            List<Rectangle> allMergedList = new ArrayList<>();

            overlapFound = false;

            Set<PersonPresentation> alreadyLayouted = new HashSet<>();

            boolean baseSet = false;
            int baseX = -1;
            PersonPresentation traceFirstPerson = null;
            for (PersonPresentation currentPerson : personList) {
                if (alreadyLayouted.contains(currentPerson)) {
                    continue;
                }
                if (traceFirstPerson == null) {
                    traceFirstPerson = currentPerson;
                }
                List<PersonPresentation> fullTree = currentPerson.getFullTree();
                for (PersonPresentation p : fullTree) {
                    if (alreadyLayouted.contains(p)) {
                        throw new RuntimeException("alreadyLayouted.contains(personPresentation): " + p);
                    }
                }

                Rectangle fullTreeBoundary = PersonPresentation.getListBoundary(fullTree);

                if (traceMoveFullTreeRight) {
                    traceFirstPerson.addDebug("Full tree " + fullTree, fullTreeBoundary);
                }

                int moveSizeTotal0 = 0;
                // In the first pass every tree is first moved to the left edge of the first tree,
                // so all start aligned. That move itself counts as a move and forces another pass.
                if (firstLoop) {
                    // In the first loop all full trees start at the x of the first full tree
                    if (!baseSet) {
                        baseSet = true;
                        baseX = fullTreeBoundary.x;
                    } else {
                        moveSizeTotal0 = baseX - fullTreeBoundary.x;
                        fullTreeBoundary.x = baseX;
                        if (traceMoveFullTreeRight) {
                            traceFirstPerson.addDebug("Full tree (baseX)", fullTreeBoundary);
                        }
                    }
                }

                Rectangle traceOverlapRectangle = null;
                int moveSizeTotal = moveSizeTotal0;
                // Without merging, a tree's bounding box must clear every earlier box. Each
                // intersecting box pushes it to that box's right edge plus the gap, and the
                // shifted box is then tested against the remaining boxes.
                if (!FamilyTreeSettings.load().getMergeFullTrees()) {
                    for (Rectangle rectangle : fullTreeBoundaryList) {
                        if (rectangle.intersects(fullTreeBoundary)) {
                            int tempMoveSize = rectangle.x + rectangle.width + tempPersonXSpace - fullTreeBoundary.x;
                            moveSizeTotal += tempMoveSize;
                            traceOverlapRectangle = rectangle;
                            fullTreeBoundary.x = fullTreeBoundary.x + tempMoveSize;
                        }
                    }
                } else {
                    // With merging, the tree is tested as its person boxes widened by the gap, its
                    // split boxes, and a 4-pixel strip along the direct link of each partner pair
                    // without a parent line. Other trees may fill gaps in the tree but cannot
                    // cross these.
                    List<Rectangle> allRectanglesInc = new ArrayList<>();
                    for (PersonPresentation personPresentation : fullTree) {
                        Rectangle r1 = personPresentation.getBoundary();
                        r1.width += tempPersonXSpace;
                        allRectanglesInc.add(r1);
                        Rectangle r2 = personPresentation.getBoundarySplit();
                        if (r2 != null) {
                            allRectanglesInc.add(r2);
                        }
                        PersonRelationPresentation personRelationPresentation = personPresentation.getParentPersonRelation();
                        if (personRelationPresentation != null && !personRelationPresentation.getUseParentLine()) {
                            if (personRelationPresentation.getMother() != null && personRelationPresentation.getFather() != null) {
                                PersonPresentation mother = personRelationPresentation.getMother();
                                // Example: mother at x 0 and y 0, 40 high and 100 wide, with the
                                // father at 120. The strip starts at x 50, y 17, and is 120 wide.
                                int parentLineY = mother.getY() + mother.getHeight() / 2;

                                int motherX = mother.getX();
                                int fatherX = personRelationPresentation.getFather().getX();
                                int parentLineLeftX = Math.min(motherX, fatherX);
                                int parentLineRightX = Math.max(motherX, fatherX);
                                int parentLWidth = parentLineRightX - parentLineLeftX;
                                int x1 = parentLineLeftX + mother.getWidth() / 2;
                                Rectangle parentLineRectangle = new Rectangle(x1, parentLineY - 3, parentLWidth, 4); // Move down and height to get a shadow
                                allRectanglesInc.add(parentLineRectangle);
                            }
                        }
                    }

                    if (traceMoveFullTreeRight) {
                        traceFirstPerson.addDebug("moveFullTreeRight (Start)", allRectanglesInc);
                    }

                    for (Rectangle r : allRectanglesInc) {
                        r.x += moveSizeTotal0;
                    }
                    if (traceMoveFullTreeRight) {
                        traceFirstPerson.addDebug("moveFullTreeRight (Initial move)", allRectanglesInc);
                    }

                    int count2 = 0;
                    boolean overlapFound2 = true;
                    // Each round moves by the smallest overlap found; for example, obstacles
                    // ending 30 and 50 pixels past a rectangle's left edge move the tree 30, and
                    // the test repeats.
                    while (overlapFound2) {
                        if (count2++ > 1000) { // To avoid infinite loops
                            throw new RuntimeException("count2 >= 1000");
                        }

                        overlapFound2 = false;

                        int moveSize2 = Integer.MAX_VALUE;
                        for (Rectangle allRectangle : allMergedList) {
                            for (Rectangle rectangle : allRectanglesInc) {
                                if (allRectangle.intersects(rectangle)) {
                                    overlapFound2 = true;
                                    int diffX = allRectangle.x + allRectangle.width - rectangle.x;
                                    moveSize2 = Math.min(diffX, moveSize2);
                                    traceOverlapRectangle = allRectangle;
                                    if (traceMoveFullTreeRight) {
                                        traceFirstPerson.addDebug("DiffX: " + diffX + "  maximumDiffX: " + moveSizeTotal, allRectangle, rectangle);
                                    }
                                }
                            }
                        }
                        if (overlapFound2) {
                            moveSizeTotal += moveSize2;

                            for (Rectangle r : allRectanglesInc) {
                                r.x += moveSize2;
                            }
                            if (traceMoveFullTreeRight) {
                                traceFirstPerson.addDebug("moveFullTreeRight (After)", allRectanglesInc);
                            }
                        }
                    }

                    // The shifted rectangles are kept so later trees in this pass avoid them.
                    for (Rectangle r : allRectanglesInc) {
                        allMergedList.add(r);
                    }
                    if (traceMoveFullTreeRight) {
                        for (PersonPresentation p1 : fullTree) {
                            p1.addDebug("moveFullTreeRight mergeTreeBoundaries (After add)", allMergedList);
                        }
                        traceFirstPerson.addDebug("moveFullTreeRight mergeTreeBoundaries (After add)", allMergedList);
                    }
                }

                // Any move triggers another pass, since trees visited earlier were checked before
                // this one moved.
                if (moveSizeTotal != 0) {
                    if (FamilyTreeSettings.load().getSpaceBetweenFullTrees()) {
                        moveSizeTotal += FamilyTreeConstants.FULL_TREE_X_SPACE;
                    }
                    String traceMessage = "Move full tree " + moveSizeTotal + " right for " + fullTree + " because ";
                    for (PersonPresentation treePersonPresentation : fullTree) {
                        if (traceMoveFullTreeRight) {
                            treePersonPresentation.addDebug(traceMessage, traceOverlapRectangle, fullTreeBoundary);
                        }
                        treePersonPresentation.setX(treePersonPresentation.getX() + moveSizeTotal, traceMessage);
                    }
                    if (traceMoveFullTreeRight) {
                        traceFirstPerson.addDebug(traceMessage, traceOverlapRectangle, fullTreeBoundary);
                    }
                    overlapFound = true;

                    // The boundary is rebuilt from the moved persons, so later trees are compared
                    // with the real box.
                    fullTreeBoundary = PersonPresentation.getListBoundary(fullTree);
                    if (traceMoveFullTreeRight) {
                        for (PersonPresentation personPresentation : fullTree) {
                            personPresentation.addDebug("fullTreeBoundary (After move)", fullTreeBoundary);
                        }
                        traceFirstPerson.addDebug("fullTreeBoundary (After move)", fullTreeBoundary);

                        FamilyTreeLayoutDebug.sleep("moveFullTreeRight: " + traceMessage);
                    }
                }
                fullTreeBoundaryList.add(fullTreeBoundary);
                alreadyLayouted.addAll(fullTree);

                if (traceMoveFullTreeRight) {
                    for (PersonPresentation traceAll : alreadyLayouted) {
                        traceAll.addDebug("moveFullTreeRight (After 2)", fullTreeBoundaryList);
                    }
                    traceFirstPerson.addDebug("moveFullTreeRight (After 2)", fullTreeBoundaryList);
                }
            }
            if (overlapFound) {
                firstLoop = false;
            }
            if (overlapFound && traceMoveFullTreeRight) {
                personList.addDebugAll("Loop " + count);
            }
        }
    }

    /**
     * Orders relations by the smaller x of their parents. A relation without parents gets
     * Integer.MAX_VALUE and sorts last, and ties keep their order because the sort is stable.
     */
    private static void sortPersonRelations(PersonPresentationList personList) {
        Collections.sort(personList.getPersonRelations(), new Comparator<PersonRelationPresentation>() {
            @Override
            public int compare(PersonRelationPresentation o1, PersonRelationPresentation o2) {
                int findMinX1 = findMinX(o1);
                int findMinX2 = findMinX(o2);
                if (findMinX1 < findMinX2) {
                    return -1;
                } else if (findMinX1 > findMinX2) {
                    return 1;
                }
                return 0;
            }

            private int findMinX(PersonRelationPresentation personRelationPresentation) {
                int min = Integer.MAX_VALUE;
                if (personRelationPresentation.getMother() != null) {
                    min = personRelationPresentation.getMother().getX();
                }
                if (personRelationPresentation.getFather() != null) {
                    min = Math.min(min, personRelationPresentation.getFather().getX());
                }
                return min;
            }
        });
    }

    /**
     * Removes overlaps within each row of one tree, processing rows top-down. Each row is first
     * pulled back under its moved parents using the stored anchor offsets. Then every overlapping
     * cluster is packed left to right, centred on its old span, and the children follow.
     */
    private static void moveOverlappingPersons(PersonPresentation currentPerson, PersonPresentationList personList) {
        boolean traceMoveOverlappingPersons = FamilyTreeSettings.load().getTraceMoveOverlappingPersons();
        // When we are done with a generation, check if there are any overlapping persons

        List<PersonPresentation> fullTree = currentPerson.getFullTree();
        // Sorted by y then x, and cut into rows at each change of y. Each person joins its row
        // together with the move group neighbours that still sit close to it, so siblings enter
        // together.
        List<PersonPresentation> allPersonSortedPresentationList = new ArrayList<>(fullTree);
        Collections.sort(allPersonSortedPresentationList, new PersonPresentationYXComparator());

        List<List<PersonPresentation>> generationList = new ArrayList<>();
        int currentY = Integer.MAX_VALUE;
        List<PersonPresentation> generation = null;
        for (PersonPresentation personPresentation : allPersonSortedPresentationList) {
            if (currentY != personPresentation.getY()) {
                currentY = personPresentation.getY();
                generation = new ArrayList<>();
                generationList.add(generation);
            }

            if (generation.contains(personPresentation)) {
                continue;
            }

            generation.add(personPresentation);
            addMoveGroupsCloseOnly(generation);
        }

        boolean firstGeneration = true;
        for (int d = 0; d < generationList.size(); d++) {
            generation = generationList.get(d);

            if (!firstGeneration) {
                FamilyTreeLayoutDebug.debugCheck(currentPerson, "moveOverlappingPersons next generation", "4a");

                // Ensure all parents within this generation that are the child of person above follow their parents
                // They can be moved right/left if they are part of full tree merge
                // This code runs at the start of a generation, not at the end when parents have been moved
                for (PersonPresentation personPresentation : generation) {
                    PersonPresentation moveGroupOffsetPerson = personPresentation.getMoveGroupOffsetPerson();
                    // A person without an anchor is accepted only when neither of its parents is
                    // set; otherwise layout aborts.
                    if (moveGroupOffsetPerson == null) {
                        if (personPresentation.getMother() != null || personPresentation.getFather() != null) {
                            throw new RuntimeException("moveGroupOffsetPerson == null for " + personPresentation);
                        }
                        continue;
                    }

                    if (traceMoveOverlappingPersons) {
                        FamilyTreeLayoutDebug.sleep("moveOverlappingPersons: Layout next generation");
                    }

                    int moveGroupOffsetX = personPresentation.getMoveGroupOffsetX();
                    personPresentation.setX(moveGroupOffsetPerson.getX() + moveGroupOffsetX, "moveOverlappingPersons: Layout next generation");
                }
            }

            firstGeneration = false;

            List<PersonPresentation> totalList = new ArrayList<>(generation);
            for (PersonPresentation personPresentation : generation) {
                FamilyTreeLayoutDebug.debugCheck(personPresentation, "moveOverlappingPersons", "4a");

                List<PersonPresentation> overlapping;
                overlapping = new ArrayList<>();
                // A cluster starts with this person alone and grows while the box of any other row
                // member, padded by half the gap, touches the cluster box.
                overlapping.add(personPresentation);

                Rectangle overlappingBoundary = PersonPresentation.getListBoundary(overlapping);
                if (traceMoveOverlappingPersons) {
                    personPresentation.addDebug("moveOverlappingPersons person: " + personPresentation);
                    personPresentation.addDebug("moveOverlappingPersons overlapping: " + overlapping);
                    personPresentation.addDebug("moveOverlappingPersons overlappingBoundary: ", overlappingBoundary);
                }

                int count = 0;
                boolean overlapFound2 = true;
                boolean anyOverlapFound = false;
                while (overlapFound2) {
                    overlapFound2 = false;
                    // After 100 rounds the method prints and returns, leaving the rest of this row
                    // and all later rows unprocessed.
                    if (count++ > 100) {
                        System.out.println("count++ > 100");
                        return;
                    }

                    int space = tempPersonXSpace / 2;

                    boolean overlapFound = false;
                    for (PersonPresentation personPresentation2 : totalList) {
                        if (overlapping.contains(personPresentation2)) {
                            continue;
                        }

                        Rectangle testBoundary = personPresentation2.getBoundaryWithExtraSpace(space);
                        if (testBoundary.intersects(overlappingBoundary)) {
                            if (traceMoveOverlappingPersons) {
                                personPresentation.addDebug("testBoundary.intersects: " + personPresentation2, testBoundary, overlappingBoundary);
                            }
                            overlapping.add(personPresentation2);
                            overlapFound2 = true;

                            overlapFound = true;
                            anyOverlapFound = true;
                        }
                    }

                    if (overlapFound) {
                        addMoveGroupsCloseOnly(overlapping);
                        Rectangle r = PersonPresentation.getListBoundary(overlapping);
                        Rectangle overlappingBoundaryChanged = r;
                        if (traceMoveOverlappingPersons) {
                            personPresentation.addDebug("overlapFound for: " + personPresentation);
                            personPresentation.addDebug("  overlapping: " + overlapping);
                            personPresentation.addDebug("  overlappingBoundary: ", overlappingBoundaryChanged);
                        }
                        // The cluster box is rebuilt centred on the cluster span, with room for
                        // every member. Two 100-wide boxes at x 0 and 50 with a gap of 20 span
                        // 0..150, centre 75, width 240, so the box runs from -45 to 195 and
                        // anything touching it joins.
                        int centerXChanged = overlappingBoundaryChanged.x + overlappingBoundaryChanged.width / 2;
                        int changedWidth = 0;
                        for (PersonPresentation p : overlapping) {
                            changedWidth += p.getWidth() + tempPersonXSpace;
                        }

                        overlappingBoundary = new Rectangle(centerXChanged - changedWidth / 2, overlappingBoundaryChanged.y, changedWidth, overlappingBoundaryChanged.height);
                        overlapFound2 = true;

                        if (traceMoveOverlappingPersons) {
                            personPresentation.addDebug("  overlappingBoundary (new): ", overlappingBoundary);

                            FamilyTreeLayoutDebug.sleep("moveOverlappingPersons: overlapFound for " + personPresentation);
                        }
                    }
                }

                if (anyOverlapFound) {
                    if (traceMoveOverlappingPersons) {
                        personPresentation.addDebug("moveOverlappingPersons: overlapping: " + overlapping);
                    }

                    // Members are packed from the box's left edge in row order, each at the
                    // previous position plus width and gap. Each member's old-minus-new x
                    // difference is passed on to its children.
                    List<PersonPresentation> overlappingInOrder = FamilyTreeUtil.inSameOrder(generation, overlapping);

                    int xPos = overlappingBoundary.x;
                    for (PersonPresentation p : overlappingInOrder) {

                        int moveSize = p.getX() - xPos;

                        p.setX(xPos, "moveOverlappingPersons " + p + " to " + xPos + " for " + personPresentation);

                        moveChildHierarchy(p, moveSize, generationList, d);

                        if (traceMoveOverlappingPersons) {
                            p.addDebug("moveOverlappingPersons " + p + " to " + xPos + " for " + personPresentation + " all: " + overlappingInOrder);

                            FamilyTreeLayoutDebug.sleep("moveOverlappingPersons: " + p + " to " + xPos + " for " + personPresentation);
                        }

                        xPos += p.getWidth() + tempPersonXSpace;
                    }
                }
            }
        }
    }

    /**
     * Carries a move down to descendants. Each child below the person, together with its whole
     * move group, goes to its anchor plus offset, or to its x plus moveSize when it has no anchor.
     * The new x is set only if it falls strictly inside some box of row d, and then that child's
     * own children follow with row d + 1.
     */
    private static void moveChildHierarchy(PersonPresentation personPresentation, int moveSize, List<List<PersonPresentation>> generationList, int d) {
        List<PersonPresentation> children = personPresentation.getChildren();
        if (children == null) {
            return;
        }
        List<PersonPresentation> childrenLocal = new ArrayList<>(children);
        addMoveGroups(childrenLocal);
        for (PersonPresentation child : childrenLocal) {
            if (child.getY() < personPresentation.getY()) { // We need only to move down
                continue;
            }

            int xPos = child.getX();
            if (child.getMoveGroupOffsetPerson() != null) {
                xPos = child.getMoveGroupOffsetPerson().getX() + child.getMoveGroupOffsetX();
            } else {
                xPos = xPos + moveSize;
            }
            boolean hasChildSibling = false;
            if (d < generationList.size()) {
                for (PersonPresentation pf : generationList.get(d)) {
                    if (pf.getX() < xPos && xPos < pf.getX() + pf.getWidth()) {
                        hasChildSibling = true;
                        break;
                    }
                }
            }
            if (hasChildSibling) {
                child.setX(xPos, "moveChildHierarchy for " + personPresentation);
                moveChildHierarchy(child, moveSize, generationList, d + 1);
            }
        }
    }

    /**
     * Replaces, in place, each person by its whole move group, keeping first-seen order and
     * dropping duplicates.
     */
    private static void addMoveGroups(Collection<PersonPresentation> personList) {
        LinkedHashSet<PersonPresentation> set = new LinkedHashSet<>();
        for (PersonPresentation personPresentation : personList) {
            if (personPresentation.getMoveGroup() != null) {
                set.addAll(personPresentation.getMoveGroup());
            } else {
                set.add(personPresentation);
            }
        }
        personList.clear();
        personList.addAll(set);
    }

    /**
     * Like addMoveGroups, but keeps only group members no farther from the person than tightly
     * packed boxes would be: the index distance times this person's width plus gap. Example: with
     * width 100 and gap 20, the neighbour one place over is kept at 120 pixels away and dropped at
     * 150.
     */
    private static void addMoveGroupsCloseOnly(Collection<PersonPresentation> personList) {
        LinkedHashSet<PersonPresentation> set = new LinkedHashSet<>();
        for (PersonPresentation personPresentation : personList) {
            if (personPresentation.getMoveGroup() != null) {
                List<PersonPresentation> moveGroup = personPresentation.getMoveGroup();
                int index = moveGroup.indexOf(personPresentation);
                if (index == -1) {
                    throw new RuntimeException("indexOf == -1");
                }

                int xSpace = personPresentation.getWidth() + tempPersonXSpace;
                for (int i = 0; i < moveGroup.size(); i++) {
                    int diff = (i - index) * xSpace; // Note: We may be one person wider or smaller, so we need to use the same move size for everyone
                    PersonPresentation pp = moveGroup.get(i);
                    int x1 = pp.getX();
                    int x2 = personPresentation.getX();
                    if (Math.abs(x1 - x2) <= Math.abs(diff)) {
                        set.add(pp);
                    }
                }
            } else {
                set.add(personPresentation);
            }
        }
        personList.clear();
        personList.addAll(set);
    }


    /**
     * Computes drawing coordinates for every relation: parent end points, centre line and split
     * offsets. It then spreads line ends over shared parents, sets line heights, moves overlapping
     * lines, and finally shrinks the spacing where allowed.
     */
    private static void setPersonRelationGuiFields(PersonPresentationList personList) {
        boolean traceSetPersonRelationGuiFields = FamilyTreeSettings.load().getTraceSetPersonRelationGuiFields();

        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            PersonPresentation debugFrom = personRelation.getDebugPerson();

            if (traceSetPersonRelationGuiFields) {
                debugFrom.addDebug("setPersonRelationGuiFields");
            }

            FamilyTreeLayoutDebug.debugCheckFather(personRelation, "setPersonRelationGuiFields", "q");

            // Vertical start of the relation: the bottom of the mother's box, or of the father's
            // box when there is no mother.
            int parentOffsetY;
            if (personRelation.getMother() != null) {
                parentOffsetY = personRelation.getMother().getY() + personRelation.getMother().getHeight();
            } else {
                parentOffsetY = personRelation.getFather().getY() + personRelation.getFather().getHeight();
            }
            personRelation.setParentOffsetY(parentOffsetY);

            int motherX;
            int fatherX;
            // With a parent line, each parent's end is the centre of its box at the bottom edge. A
            // missing parent gets -1, which is replaced by the other parent's value below.
            if (personRelation.getUseParentLine()) {
                if (personRelation.getMother() != null) {
                    motherX = personRelation.getMother().getX();
                    int centerX = personRelation.getMother().getWidth() / 2;
                    motherX += centerX;
                    motherX += 0; // X offset for debug

                    personRelation.setMotherY(personRelation.getMother().getY() + personRelation.getMother().getHeight());
                } else {
                    personRelation.setMotherY(parentOffsetY);
                    motherX = -1;
                }
                if (personRelation.getFather() != null) {
                    fatherX = personRelation.getFather().getX();
                    int centerX = personRelation.getFather().getWidth() / 2;
                    fatherX += centerX;
                    fatherX += 0; // X offset for debug

                    personRelation.setFatherY(personRelation.getFather().getY() + personRelation.getFather().getHeight());
                } else {
                    personRelation.setFatherY(parentOffsetY);
                    fatherX = -1;
                }
            } else {
                if (personRelation.getMother() != null) {
                    motherX = personRelation.getMother().getX();
                    if (personRelation.getFather() != null) {
                        if (personRelation.getFather().getX() > personRelation.getMother().getX()) {
                            motherX += personRelation.getMother().getWidth();
                        }
                    } else {
                        motherX += personRelation.getMother().getWidth() / 2;
                    }
                } else {
                    motherX = -1;
                }
                if (personRelation.getFather() != null) {
                    fatherX = personRelation.getFather().getX();
                    if (personRelation.getMother() != null) {
                        if (personRelation.getFather().getX() < personRelation.getMother().getX()) {
                            fatherX += personRelation.getFather().getWidth();
                        }
                    } else {
                        fatherX += personRelation.getFather().getWidth() / 2;
                    }
                } else {
                    fatherX = -1;
                }
            }

            // A single-parent relation has both ends on the parent that is present, so the centre
            // line lands on that parent.
            if (personRelation.getMother() == null) {
                motherX = fatherX;
            } else if (personRelation.getFather() == null) {
                fatherX = motherX;
            }
            if (personRelation.getMother() != null) {
                personRelation.setMotherX(motherX, "setPersonRelationGuiFields");
            }
            if (personRelation.getFather() != null) {
                personRelation.setFatherX(fatherX, "setPersonRelationGuiFields");
            }

            List<PersonPresentation> children = personRelation.getChildren();
            if (children != null) {
                // Leftmost and rightmost child x. The centres use the width of the first listed
                // child for the left end and the width of the last listed child for the right end.
                PersonPresentation firstPersonPresentation = children.get(0);
                int xLeft = firstPersonPresentation.getX();
                int xRight = firstPersonPresentation.getX();
                for (int i = 1; i < children.size(); i++) {
                    PersonPresentation personPresentation = children.get(i);
                    if (xLeft > personPresentation.getX()) {
                        xLeft = personPresentation.getX();
                    }
                    if (xRight < personPresentation.getX()) {
                        xRight = personPresentation.getX();
                    }
                }
                int childXL = xLeft + firstPersonPresentation.getWidth() / 2;
                int childXR = xRight + children.get(children.size() - 1).getWidth() / 2;

                // The centre line starts midway between the ends. With a parent line it moves
                // toward the children's centre but stays between the ends. Example: ends at 50 and
                // 370 give 210 midway; children centred at 400 give 370, and children centred at
                // 300 give 300.
                int centerLineX = motherX + (fatherX - motherX) / 2;
                if (personRelation.getUseParentLine()) {
                    int childCenter = childXL + (childXR - childXL) / 2;
                    if (childCenter != centerLineX) {
                        if (childCenter > centerLineX) {
                            centerLineX = Math.min(childCenter, Math.max(motherX, fatherX));
                        } else {
                            centerLineX = Math.max(childCenter, Math.min(motherX, fatherX));
                        }
                    }
                }
                personRelation.setCenterLineX(centerLineX);

                personRelation.updateChildLineLeftAndRightX();
            }

            FamilyTreeLayoutDebug.debugCheckFirstChild(personRelation, "moveChildLinesUpAndCalculateYSpace", "Ripaas");

            // The parents' row gets PERSON_SPLIT_SIZE of extra room below when anyone in the
            // mother's or father's level-0 parents-and-siblings list has a split down link.
            boolean motherFatherSplitDown = false;
            if (personRelation.getMother() != null) {
                List<PersonPresentation> parents = personRelation.getMother().getAllParentsAndSiblingsMaxLevel0();
                for (PersonPresentation personPresentation : parents) {
                    if (personPresentation.getSplitDownPerson() != null) {
                        motherFatherSplitDown = true;
                        break;
                    }
                }
            }
            if (personRelation.getFather() != null) {
                if (!motherFatherSplitDown) {
                    List<PersonPresentation> parents = personRelation.getFather().getAllParentsAndSiblingsMaxLevel0();
                    for (PersonPresentation personPresentation : parents) {
                        if (personPresentation.getSplitDownPerson() != null) {
                            motherFatherSplitDown = true;
                            break;
                        }
                    }
                }
            }
            personRelation.setParentSplitDownOffset(motherFatherSplitDown ? FamilyTreeConstants.PERSON_SPLIT_SIZE : 0);

            // The labelled if lets break leave both loops once any grandchild has a parent with a
            // split top link. The child line then gets PERSON_SPLIT_SIZE of extra room.
            boolean childSplitTop = false;
            outer:
            if (children != null) {
                for (PersonPresentation personPresentation : children) {
                    List<PersonPresentation> grandChildren = personPresentation.getChildren();
                    if (grandChildren == null) {
                        continue;
                    }
                    for (PersonPresentation grandChild : grandChildren) {
                        if (grandChild.getMother() != null && grandChild.getMother().getSplitTopPerson() != null) {
                            childSplitTop = true;
                            break outer;
                        } else if (grandChild.getFather() != null && grandChild.getFather().getSplitTopPerson() != null) {
                            childSplitTop = true;
                            break outer;
                        }
                    }
                }
            }
            personRelation.setChildSplitUpOffset(childSplitTop ? FamilyTreeConstants.PERSON_SPLIT_SIZE : 0);
        }

        // Spread the mother/father x of all relations of a parent that uses parent lines
        HashSet<PersonRelationPresentation> overlappingMotherSet = new HashSet<>();
        HashSet<PersonRelationPresentation> overlappingFatherSet = new HashSet<>();
        // A relation is skipped only when both its mother side and its father side were already
        // spread through an earlier relation. Each spread returns the relations it touched for
        // that parent.
        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            if (overlappingMotherSet.contains(personRelation) && overlappingFatherSet.contains(personRelation)) {
                continue;
            }
            overlappingMotherSet.add(personRelation);
            overlappingFatherSet.add(personRelation);
            if (!personRelation.getUseParentLine()) {
                continue;
            }

            if (personRelation.getMother() != null) {
                overlappingMotherSet.addAll(setMotherFatherX(personRelation.getMother()));
            }
            if (personRelation.getFather() != null) {
                overlappingFatherSet.addAll(setMotherFatherX(personRelation.getFather()));
            }
        }

        // Order matters: line heights are set after the x values, and the overlap passes need
        // both.
        setParentAndChildLineY(personList);

        moveOverlappingLines(personList);

        if (!FamilyTreeSettings.load().getDoNotMoveChildLinesUpAndCalculateYSpace()) {
            moveChildLinesUpAndCalculateYSpace(personList);
        }
    }

    /**
     * Spreads the line ends of every parent-line or single-parent relation of this person across
     * its box, in centre line order. A centre line that sat on the old end moves with it to the
     * new end.
     */
    private static ArrayList<PersonRelationPresentation> setMotherFatherX(PersonPresentation parentPerson) {
        ArrayList<PersonRelationPresentation> allPersonRelation = getChildRelations(parentPerson, false);
        int count = 0;
        for (PersonRelationPresentation personRelation : allPersonRelation) {
            int x = calculateParentX(allPersonRelation, parentPerson, count++);
            if (personRelation.getMother() == parentPerson) {
                int personX1 = personRelation.getMotherX();
                personRelation.setMotherX(x, "setMotherFatherX mother");
                if (personRelation.getCenterLineX() == personX1) {
                    personRelation.setCenterLineX(personRelation.getMotherX());
                }
            } else {
                int personX1 = personRelation.getFatherX();
                personRelation.setFatherX(x, "setMotherFatherX father");
                if (personRelation.getCenterLineX() == personX1) {
                    personRelation.setCenterLineX(personRelation.getFatherX());
                }
            }
        }

        return allPersonRelation;
    }

    /**
     * Returns the relations where the person is mother or father. With the flag false, direct-link
     * pairs (both parents, no parent line) are dropped, leaving those whose ends hang from the
     * box. When there is more than one, they are sorted by centre line x.
     */
    private static ArrayList<PersonRelationPresentation> getChildRelations(PersonPresentation person, boolean doNotCareAboutUseParentLine) {
        List<PersonRelationPresentation> allPersonRelation = person.findSpousePersonRelations();
        ArrayList<PersonRelationPresentation> allChildrenPersonRelation = new ArrayList<>(allPersonRelation);

        Iterator<PersonRelationPresentation> iterator = allChildrenPersonRelation.iterator();
        while (iterator.hasNext()) {
            PersonRelationPresentation personRelation = iterator.next();
            // Keep only relations where the person is a parent
            if (personRelation.getMother() != person && personRelation.getFather() != person) {
                iterator.remove();
            }
        }
        if (!doNotCareAboutUseParentLine) {
            iterator = allChildrenPersonRelation.iterator();
            while (iterator.hasNext()) {
                PersonRelationPresentation personRelation = iterator.next();
                if (!personRelation.getUseParentLine()) {
                    if (personRelation.getMother() != null && personRelation.getFather() != null) {
                        iterator.remove();
                    }
                }
            }
        }

        if (allChildrenPersonRelation.size() > 1) {
            Collections.sort(allChildrenPersonRelation, new PersonRelationPresentationCenterLineXComparator());
        }
        return allChildrenPersonRelation;
    }

    /**
     * Line end for the count-th of n relations: the box centre plus a symmetric offset in steps of
     * width/(n+1), at least 5. Width 100 with n 3 gives a step of 25 and ends at -25, 0 and +25
     * from the centre. n 2 gives a step of 33 and offsets -16 and +17 because of integer division.
     * n 1 gives the centre.
     */
    private static int calculateParentX(ArrayList<PersonRelationPresentation> allPersonRelation, PersonPresentation parentPerson, int count) {
        int x = parentPerson.getX() + parentPerson.getWidth() / 2;
        if (allPersonRelation.size() <= 1) {
            return x;
        }

        int delta = parentPerson.getWidth() / (allPersonRelation.size() + 1);
        if (delta < 5) {
            delta = 5;
        }
        int d = -delta * (allPersonRelation.size() - 1) / 2 + (delta * count);
        return x + d;
    }

    /**
     * Sets the first-pass line heights. A parent line sits PERSON_Y_PARENT_OFFSET plus any split
     * offset below the parents' bottom. A direct link sits at mid-box height, half the debug
     * person's height above the bottom, when there are two parents, or at the bottom for one
     * parent. Every child line starts newSpaceChildOffset below the bottom, e.g. 40 + 100 = 140
     * with spacing 400.
     */
    private static void setParentAndChildLineY(PersonPresentationList personList) {
        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            PersonPresentation personInstance = personRelation.getDebugPerson();

            // "Y space between parent and child line is upY"
            int upY = personRelation.getParentSplitDownOffset();

            int newParentOffsetY = personRelation.getParentOffsetY();

            FamilyTreeLayoutDebug.debugCheckMother(personRelation, "setParentAndChildLineY", "1a1");

            int parentLineY;
            if (personRelation.getUseParentLine()) {
                parentLineY = newParentOffsetY + upY + FamilyTreeConstants.PERSON_Y_PARENT_OFFSET;
                personRelation.setParentLineY(parentLineY, "setParentAndChildLineY A");

                // Both branches set the same height; moveChildLinesUpAndCalculateYSpace later
                // lifts child lines based on the same test.
                if (allChildrenOnCenterLine(personRelation)) {
                    personRelation.setChildLineY(newParentOffsetY + newSpaceChildOffset, "setParentAndChildLineY: childOnCenterLine");
                } else {
                    personRelation.setChildLineY(newParentOffsetY + newSpaceChildOffset, "setParentAndChildLineY: !childOnCenterLine");
                }
            } else {
                int motherHeight1 = 0;
                if (personRelation.getMother() != null && personRelation.getFather() != null) {
                    motherHeight1 = -personInstance.getHeight() / 2;
                    parentLineY = newParentOffsetY + motherHeight1;
                    personRelation.setParentLineY(parentLineY, "setParentAndChildLineYAndCenterLineX C1");
                } else {
                    parentLineY = newParentOffsetY + motherHeight1;
                    personRelation.setParentLineY(parentLineY, "setParentAndChildLineYAndCenterLineX C2");
                }
                personRelation.setChildLineY(newParentOffsetY + newSpaceChildOffset, "setParentAndChildLineY !UseParentLine()");
            }
        }
    }

    /**
     * Repeats rounds of line moves until a round changes nothing, with at most 100 rounds. The
     * first phase moves parent, centre and child lines while ignoring corner touches. When it
     * settles, a second phase also counts corner touches and adds moves of the mother and father
     * ends, and runs until it settles too.
     */
    private static void moveOverlappingLines(PersonPresentationList personList) {
        boolean trace = FamilyTreeSettings.load().getTraceMoveOverlappingLines();

        if (personList.size() == 0) {
            return;
        }

        if (!FamilyTreeSettings.load().getDoNotMoveOverlappingLines()) {
            personList.markReady(true);

            boolean overlapFound = true;
            int count = 0;

            boolean moveOverlappingMotherAndFatherLines = false;


            while (overlapFound) {
                if (count++ > 100) {
                    throw new RuntimeException("count++ > 100");
                }
                if (count >= 99) {
                    System.out.println("count >= 99");
                }

                overlapFound = false;

                // Fix overlapping parent lines
                if (moveOverlappingParentLines(personList, moveOverlappingMotherAndFatherLines)) {
                    overlapFound = true;
                }

                // Fix overlapping center lines
                if (moveOverlappingCenterLines(personList, moveOverlappingMotherAndFatherLines)) {
                    overlapFound = true;
                }

                // Fix overlapping child lines
                if (moveOverlappingChildLines(personList, moveOverlappingMotherAndFatherLines)) {
                    overlapFound = true;
                }

                // Fix overlapping mother and father lines
                if (moveOverlappingMotherAndFatherLines) {
                    if (moveOverlappingMotherAndFatherLines(personList)) {
                        overlapFound = true;
                    }
                }

                if (overlapFound) {
                    // After a round with moves, only the regular overlap groups are rebuilt, since
                    // those are what the child line pass reads.
                    boolean resetOverlapRealtiveList = false;
                    updateOverlappingRelationLists(personList, resetOverlapRealtiveList);
                } else {
                    // When the first phase settles, the second phase is switched on and the loop
                    // continues.
                    if (!moveOverlappingMotherAndFatherLines) {
                        moveOverlappingMotherAndFatherLines = true;
                        overlapFound = true;
                    }
                }

                if (trace) {
                    FamilyTreeLayoutDebug.sleep("moveOverlappingLines count: " + count);
                }
            }
        }
    }

    /**
     * Pushes one relation of each overlapping parent line pair down by its step and raises that
     * relation's index. Returns whether anything moved.
     */
    private static boolean moveOverlappingParentLines(PersonPresentationList personList, boolean moveOverlappingMotherAndFatherLines) {
        boolean traceMoveOverlappingParentLines = FamilyTreeSettings.load().getTraceMoveOverlappingParentLines();
        boolean overlapFound = false;

        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            Line line = personRelation.getParentLine();
            if (line == null) {
                continue;
            }

            List<Line> overlapping = line.getOverlapsWith();
            if (overlapping == null || overlapping.size() == 0) {
                continue;
            }

            if (traceMoveOverlappingParentLines) {
                personRelation.addDebug("ParentLine " + line, line.getRectangle());
            }

            boolean overlapFoundLocal = false;
            for (Line overlapLine : overlapping) {
                // In the first phase, touches at corners only, and pairs where neither relation
                // has children, are ignored.
                if (!moveOverlappingMotherAndFatherLines && line.cornerOverlapOnly(overlapLine)) {
                    if (traceMoveOverlappingParentLines) {
                        personRelation.addDebug("cornerOverlapOnly true => skip " + overlapLine);
                    }
                    continue;
                }
                if (!moveOverlappingMotherAndFatherLines && (personRelation.getChildren() == null && overlapLine.getPersonRelationPresentation().getChildren() == null)) {
                    if (traceMoveOverlappingParentLines) {
                        personRelation.addDebug("getChildren() == null => skip " + overlapLine);
                    }
                    continue;
                }
                overlapFoundLocal = true;
                if (traceMoveOverlappingParentLines) {
                    personRelation.addDebug("overlapFound: " + overlapLine, overlapLine.getRectangle());
                    personRelation.addDebug("  cornerOverlapOnly: " + line.cornerOverlapOnly(overlapLine));
                }
                // When both relations have children and the other relation, whose centre lies
                // right of this one, uses a parent line, the other one is moved instead.
                if (personRelation.getChildren() != null && overlapLine.getPersonRelationPresentation().getChildren() != null) {
                    // Note: Important to have one order on keep/remove or we will end up with a loop
                    if (personRelation.getCenterLineX() < overlapLine.getPersonRelationPresentation().getCenterLineX()) {
                        if (overlapLine.getPersonRelationPresentation().getUseParentLine()) {
                            if (traceMoveOverlappingParentLines) {
                                personRelation.addDebug("personRelation.getCenterLineX() < line.getPersonRelationPresentation().getCenterLineX()");
                                overlapLine.getPersonRelationPresentation().addDebug("Swap from " + personRelation);
                            }
                            personRelation = overlapLine.getPersonRelationPresentation();
                        }
                    }
                }
                break;
            }

            if (overlapFoundLocal) {
                personRelation.setParentLineIndex(personRelation.getParentLineIndex() + 1);
                // The first step is PERSON_Y_RELATION_SPACE; spreadParentAndChildLinesEvenly may
                // replace the step later.
                if (personRelation.getParentLineStep() == 0) {
                    personRelation.setParentLineStep(FamilyTreeConstants.PERSON_Y_RELATION_SPACE);
                }
                int y = personRelation.getParentLineY() + personRelation.getParentLineStep();
                personRelation.setParentLineY(y, "moveOverlappingLines");
                personRelation.getParentLine();
                overlapFound = true;
            }
        }

        return overlapFound;
    }

    private static boolean moveOverlappingCenterLines(PersonPresentationList personList, boolean moveOverlappingMotherAndFatherLines) {
        boolean traceMoveOverlappingCenterLines = FamilyTreeSettings.load().getTraceMoveOverlappingCenterLines();
        boolean overlapFound = false;

        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            FamilyTreeLayoutDebug.debugCheckMother(personRelation, "moveOverlappingCenterLines", "q");

            Line line = personRelation.getCenterLine();
            if (line == null) {
                continue;
            }

            List<Line> overlapping = line.getOverlapsWith();
            List<Line> allOverlapping = new ArrayList<>();
            if (overlapping != null) {
                allOverlapping.addAll(overlapping);
            }
            // Overlaps of the centre line's shadow count too. In the second phase, overlaps of its
            // child lines with other child lines are added.
            List<Line> shadowOverlapsWith = line.getShadow().getOverlapsWith();
            if (shadowOverlapsWith != null) {
                allOverlapping.addAll(shadowOverlapsWith);
            }

            overlapping = allOverlapping;
            if (moveOverlappingMotherAndFatherLines) {
                List<Line> childLines = personRelation.getChildLines();
                if (childLines != null) {
                    for (Line childLine : childLines) {
                        if (childLine == null) {
                            Util.printMessageWithSourceLine("ERROR: line == null");
                            continue;
                        }
                        List<Line> overlapping2 = childLine.getOverlapsWith();
                        if (overlapping2 != null) {
                            for (Line overLapLine2 : overlapping2) {
                                if (overLapLine2.getType() == Line.LineType.CHILD_N_DOWN || overLapLine2.getType() == Line.LineType.CHILD) {
                                    overlapping.add(overLapLine2);
                                }
                            }
                        }
                    }
                }
            }

            if (traceMoveOverlappingCenterLines) {
                personRelation.addDebug("CenterLine " + line, line.getRectangle());
            }

            boolean overlapFoundLocal = false;
            for (Line overlapLine : overlapping) {
                // In the first phase only parent-line relations move, and corner touches are
                // ignored.
                if (moveOverlappingMotherAndFatherLines || personRelation.getUseParentLine()) {
                    if (moveOverlappingMotherAndFatherLines || !line.cornerOverlapOnly(overlapLine)) {
                        overlapFoundLocal = true;
                        if (traceMoveOverlappingCenterLines) {
                            personRelation.addDebug("overlapFound: " + overlapLine, overlapLine.getRectangle());
                        }
                        // For an overlap with another centre line, the other relation moves
                        // instead in three cases: it shares the left child end and ends sooner on
                        // the right; it shares the right end and reaches further left; or it lies
                        // further right at both ends. A later test can override an earlier one.
                        if (overlapLine.getType() == Line.LineType.CENTER && overlapLine.getPersonRelationPresentation().getLeftChildX() == line.getPersonRelationPresentation().getLeftChildX() && overlapLine.getPersonRelationPresentation().getRightChildX() < line.getPersonRelationPresentation().getRightChildX()) {
                            personRelation = overlapLine.getPersonRelationPresentation();
                        }
                        if (overlapLine.getType() == Line.LineType.CENTER && overlapLine.getPersonRelationPresentation().getRightChildX() == line.getPersonRelationPresentation().getRightChildX() && overlapLine.getPersonRelationPresentation().getLeftChildX() < line.getPersonRelationPresentation().getLeftChildX()) {
                            personRelation = overlapLine.getPersonRelationPresentation();
                        }
                        if (overlapLine.getType() == Line.LineType.CENTER && overlapLine.getPersonRelationPresentation().getRightChildX() > line.getPersonRelationPresentation().getRightChildX() && overlapLine.getPersonRelationPresentation().getLeftChildX() > line.getPersonRelationPresentation().getLeftChildX()) {
                            personRelation = overlapLine.getPersonRelationPresentation();
                        }
                        break;
                    } else {
                        if (traceMoveOverlappingCenterLines) {
                            personRelation.addDebug("cornerOverlapOnly true => skip " + overlapLine);
                        }
                    }
                }
            }

            if (overlapFoundLocal) {
                // Switching to a parent line needs new line ends for both parents, their box
                // bottoms as start heights, and a parent line below them.
                if (!personRelation.getUseParentLine()) {
                    personRelation.setUseParentLine(true);
                    if (personRelation.getMother() != null) {
                        setMotherFatherX(personRelation.getMother());
                        int y = personRelation.getMother().getY() + personRelation.getMother().getHeight();
                        personRelation.setMotherY(y);
                    }
                    if (personRelation.getFather() != null) {
                        setMotherFatherX(personRelation.getFather());
                        int y = personRelation.getFather().getY() + personRelation.getFather().getHeight();
                        personRelation.setFatherY(y);
                    }

                    personRelation.setParentLineY(personRelation.getParentOffsetY() + FamilyTreeConstants.PERSON_Y_PARENT_OFFSET, "moveOverlappingLinesStep !personRelation.getUseParentLine()");
                }
                int centerLineX = personRelation.getCenterLineX() + 10;

                personRelation.setCenterLineX(centerLineX);
                overlapFound = true;
            }
        }

        return overlapFound;
    }

    /**
     * Pushes an overlapping child line down by its step, unless its overlap group has an unused
     * child index at or below the highest index in use. Returns whether anything moved.
     */
    private static boolean moveOverlappingChildLines(PersonPresentationList personList, boolean moveOverlappingMotherAndFatherLines) {
        boolean traceMoveOverlappingChildLines = FamilyTreeSettings.load().getTraceMoveOverlappingChildLines();
        boolean doDebugSleep = false;
        boolean overlapFound = false;

        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            Line line = personRelation.getChildLine();
            if (line == null) {
                continue;
            }

            List<Line> overlapping = line.getOverlapsWith();
            if (overlapping == null) {
                continue;
            }
            if (overlapping.size() == 0) {
                continue;
            }

            if (traceMoveOverlappingChildLines) {
                personRelation.addDebug("ChildLine " + line, line.getRectangle());
                personRelation.addDebug("  LeftChildX: " + line.getPersonRelationPresentation().getLeftChildX());
                personRelation.addDebug("  RightChildX: " + line.getPersonRelationPresentation().getRightChildX());
                personRelation.addDebug("  CenterLineX " + line.getPersonRelationPresentation().getCenterLineX());
            }

            boolean overlapFoundLocal = false;
            for (Line overlapLine : overlapping) {
                if (line.cornerOverlapOnly(overlapLine)) {
                    if (traceMoveOverlappingChildLines) {
                        personRelation.addDebug("cornerOverlapOnly true => skip " + overlapLine);
                    }
                    continue;
                }
                overlapFoundLocal = true;
                if (traceMoveOverlappingChildLines) {
                    personRelation.addDebug("overlapFound: " + overlapLine, overlapLine.getRectangle());
                    personRelation.addDebug("  LeftChildX: " + overlapLine.getPersonRelationPresentation().getLeftChildX());
                    personRelation.addDebug("  RightChildX: " + overlapLine.getPersonRelationPresentation().getRightChildX());
                    personRelation.addDebug("  CenterLineX " + overlapLine.getPersonRelationPresentation().getCenterLineX());
                }
                // If this centre line sits at its right child end and the other's centre lies
                // further right, the other relation moves instead.
                if (overlapLine.getPersonRelationPresentation().getCenterLineX() > line.getPersonRelationPresentation().getCenterLineX() && line.getPersonRelationPresentation().getCenterLineX() == line.getPersonRelationPresentation().getRightChildX()) {
                    if (traceMoveOverlappingChildLines) {
                        personRelation.addDebug("  swap with: " + overlapLine + " " + line, overlapLine.getRectangle(), line.getRectangle());
                    }
                    personRelation = overlapLine.getPersonRelationPresentation();
                }
                break;
            }

            if (overlapFoundLocal) {
                // Histogram of child indices in the group. For example, indices 0, 0 and 2 give
                // [2, 0, 1], and the empty slot 1 stops the move.
                int[] parentLineList = calculateNumberOfParentOrChildIndices(personRelation, false);
                int countL = 0;
                for (int j : parentLineList) {
                    if (j == 0) {
                        countL++;
                        if (traceMoveOverlappingChildLines) {
                            personRelation.addDebug("number == 0 " + parentLineList);
                        }
                        break;
                    }
                }
                if (countL == 0) {
                    personRelation.setChildLineIndex(personRelation.getChildLineIndex() + 1);
                    if (personRelation.getChildLineStep() == 0) {
                        personRelation.setChildLineStep(FamilyTreeConstants.PERSON_Y_RELATION_SPACE);
                    }
                    int y = personRelation.getChildLineY() + personRelation.getChildLineStep();
                    personRelation.setChildLineY(y, "moveOverlappingLines");
                    overlapFound = true;

                    if (doDebugSleep) {
                        FamilyTreeLayoutDebug.sleep("moveOverlappingChildLines setChildLineY " + personRelation);
                    }
                }
            }
        }

        return overlapFound;
    }

    /**
     * Counts how many relations in this relation's overlap group use each index. With parentLine
     * true it counts parent line indices of parent-line relations; otherwise it counts child line
     * indices of relations that have a child line. Slot i holds the count for index i, up to the
     * highest index in use.
     */
    private static int[] calculateNumberOfParentOrChildIndices(PersonRelationPresentation personRelation, boolean parentLine) {
        List<PersonRelationPresentation> overlappingPersonRelationPresentations = personRelation.getOverlappingPersonRelationPresentations();
        List<Integer> parentLineList = new ArrayList<>();

        for (PersonRelationPresentation overlappingPersonRelation : overlappingPersonRelationPresentations) {
            int index;
            if (parentLine) {
                if (!overlappingPersonRelation.getUseParentLine()) {
                    continue;
                }
                index = overlappingPersonRelation.getParentLineIndex();
            } else {
                if (allChildrenOnCenterLine(overlappingPersonRelation)) {
                    continue;
                }
                index = overlappingPersonRelation.getChildLineIndex();
            }

            while (parentLineList.size() <= index) {
                parentLineList.add(0);
            }
            parentLineList.set(index, parentLineList.get(index) + 1);
        }

        int[] list = new int[parentLineList.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = parentLineList.get(i);
        }

        return list;
    }

    /**
     * For every mother or father end whose line overlaps anything, shifts that end 10 pixels. With
     * the mother left of the father, motherX grows and fatherX shrinks, so the ends move toward
     * each other; the end of a single-parent relation moves right. Returns whether any overlap was
     * seen.
     */
    private static boolean moveOverlappingMotherAndFatherLines(PersonPresentationList personList) {
        boolean traceMoveOverlappingMotherAndFatherLines = FamilyTreeSettings.load().getTraceMoveOverlappingMotherAndFatherLines();
        boolean overlapFound = false;

        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            // i runs 1 then 2: the mother end first, then the father end.
            for (int i = 0; i++ < 2; ) {
                boolean mother = i == 1;
                Line line;
                if (mother) {
                    line = personRelation.getMotherLine();
                } else {
                    line = personRelation.getFatherLine();
                }
                if (line == null) {
                    continue;
                }
                List<Line> overlapping = line.getOverlapsWith();
                if (overlapping == null) {
                    continue;
                }
                if (overlapping.size() <= 0) {
                    continue;
                }

                if (traceMoveOverlappingMotherAndFatherLines) {
                    personRelation.addDebug("motherFatherLine " + line, line.getRectangle());
                }

                for (Line overlapLine : overlapping) {
                    if (traceMoveOverlappingMotherAndFatherLines) {
                        personRelation.addDebug("Test " + overlapLine, overlapLine.getRectangle());
                    }
                    if (traceMoveOverlappingMotherAndFatherLines) {
                        personRelation.addDebug("overlapFound: " + overlapLine, overlapLine.getRectangle());
                    }
                    overlapFound = true;
                    break;
                }

                int m = +1;
                if (mother) {
                    if (personRelation.getMother() != null && personRelation.getFather() != null && personRelation.getMother().getX() > personRelation.getFather().getX()) {
                        m = -1;
                    }
                    personRelation.setMotherX(personRelation.getMotherX() + 10 * m, "Move overlapping mother and father lines");
                } else {
                    if (personRelation.getMother() != null && personRelation.getFather() != null && personRelation.getMother().getX() < personRelation.getFather().getX()) {
                        m = -1;
                    }
                    personRelation.setFatherX(personRelation.getFatherX() + 10 * m, "Move overlapping mother and father lines");
                }
            }
        }

        return overlapFound;
    }

    /**
     * Groups relations whose parents share a row and whose horizontal spans touch, or which share
     * a parent; a span covers the parent line and the children, padded by 5. A group grows until
     * its span stops widening. With the flag true every relation on the same row joins one group.
     * Every member gets the same group list, in the regular or the full-generation field.
     */
    private static void updateOverlappingRelationLists(PersonPresentationList personList, boolean generationList) {
        boolean debug = false;
        Set<PersonRelationPresentation> foundSet = new HashSet<>();

        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            if (foundSet.contains(personRelation)) {
                continue;
            }
            foundSet.add(personRelation);

            FamilyTreeLayoutDebug.debugCheckFirstChild(personRelation, "updateOverlappingRelationLists", "q");

            int personRelationTop = personRelation.getParentY();

            // Use the extended area since lines like to overlap within this area

            int left;
            int right;
            // With a parent line the span also covers the parent line ends, not only the children.
            if (personRelation.getUseParentLine()) {
                int left1 = Math.min(personRelation.getParentLineLeftX(), personRelation.getLeftChildX()) - 5;
                int right1 = Math.max(personRelation.getParentLineRightX(), personRelation.getRightChildX()) + 5;

                left = Math.min(left1, personRelation.getLeftChildX() - 5);
                right = Math.max(right1, personRelation.getRightChildX() + 5);
            } else {
                left = personRelation.getLeftChildX() - 5;
                right = personRelation.getRightChildX() + 5;
            }

            List<PersonRelationPresentation> overlappingPersonRelationPresentations = new ArrayList<>();
            overlappingPersonRelationPresentations.add(personRelation);

            Set<PersonPresentation> parentSet = new HashSet<>();
            if (personRelation.getMother() != null) {
                parentSet.add(personRelation.getMother());
            }
            if (personRelation.getFather() != null) {
                parentSet.add(personRelation.getFather());
            }

            boolean overlapFound = true;
            while (overlapFound) {
                overlapFound = false;
                int left2 = left;
                int right2 = right;

                for (PersonRelationPresentation personRelation2 : personList.getPersonRelations()) {
                    if (overlappingPersonRelationPresentations.contains(personRelation2)) {
                        continue;
                    }
                    if (personRelationTop != personRelation2.getParentY()) {
                        continue;
                    }

                    int personRelationTest0;
                    int personRelationTest1;
                    if (personRelation2.getUseParentLine()) {
                        int personRelation2Test1 = Math.min(personRelation2.getParentLineLeftX(), personRelation2.getLeftChildX()) - 5;
                        int personRelation2Test2 = Math.max(personRelation2.getParentLineRightX(), personRelation2.getRightChildX()) + 5;

                        personRelationTest0 = Math.min(personRelation2Test1, personRelation2.getLeftChildX() - 5);
                        personRelationTest1 = Math.max(personRelation2Test2, personRelation2.getRightChildX() + 5);
                    } else {
                        personRelationTest0 = personRelation2.getLeftChildX() - 5;
                        personRelationTest1 = personRelation2.getRightChildX() + 5;
                    }

                    // For a full generation all relations with the same parent y are combined
                    if (!generationList && !(left <= personRelationTest0 && personRelationTest0 <= right) && !(left <= personRelationTest1 && personRelationTest1 <= right) && !(personRelationTest0 <= left && right <= personRelationTest1)
                            && !parentSet.contains(personRelation2.getMother()) && !parentSet.contains(personRelation2.getFather())) {
                        continue;
                    }

                    left = Math.min(left, personRelationTest0);
                    right = Math.max(right, personRelationTest1);

                    overlappingPersonRelationPresentations.add(personRelation2);

                    if (personRelation2.getMother() != null) {
                        parentSet.add(personRelation2.getMother());
                    }
                    if (personRelation2.getFather() != null) {
                        parentSet.add(personRelation2.getFather());
                    }

                    overlapFound = true;
                }

                // Stops once a sweep leaves the span unchanged, even if it added relations lying
                // inside the span.
                if (left2 == left && right2 == right) {
                    overlapFound = false;
                }
            }

            foundSet.addAll(overlappingPersonRelationPresentations);
            if (overlappingPersonRelationPresentations.size() > 0) {
                for (PersonRelationPresentation r : overlappingPersonRelationPresentations) {
                    if (generationList) {
                        r.setOverlappingPersonRelationPresentationsFullGeneration(overlappingPersonRelationPresentations);
                    } else {
                        r.setOverlappingPersonRelationPresentations(overlappingPersonRelationPresentations);
                    }
                    if (debug) {
                        r.addDebug("updateOverlappingRelationLists: " + overlappingPersonRelationPresentations);
                    }
                }
            }
        }
    }

    /**
     * Lifts child lines to just below the lowest parent line of their overlap group, and sets the
     * target spacing to the smallest row distance that still fits every line and split box. Runs
     * only while the current spacing is still the initial one, so a call after rescaling does
     * nothing.
     */
    private static boolean moveChildLinesUpAndCalculateYSpace(PersonPresentationList personList) {
        if (personList.getPersonYSpace() != newSpaceYSpace) {
            return false;
        }
        if (personList.size() == 0) {
            return false;
        }

        // Groups are rebuilt first, since the lift is computed per group.
        updateOverlappingRelationLists(personList, false);

        PersonPresentation person = personList.get(0);
        int lineSpace = 10;
        // The target starts at one box height plus 10 and only grows from here.
        personList.setNewPersonYSpace(person.getHeight() + lineSpace);

        boolean movedUp = false;
        Set<PersonRelationPresentation> alreadyMovedSet = new HashSet<>();
        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            if (alreadyMovedSet.contains(personRelation)) {
                continue;
            }

            List<PersonRelationPresentation> overlappingPersonRelationPresentations = personRelation.getOverlappingPersonRelationPresentations();
            alreadyMovedSet.addAll(overlappingPersonRelationPresentations);

            int mothersStartUpY = 0;
            int childSplitDown = 0;
            boolean mothersAndFathersLineChanged = false;
            // For parent-line relations, mothersStartUpY is the deepest parent line below the box
            // bottom, and the target must reach 10 past it.
            for (PersonRelationPresentation otherPerson : overlappingPersonRelationPresentations) {
                childSplitDown = Math.max(childSplitDown, otherPerson.getParentSplitDownOffset());
                if (otherPerson.getUseParentLine()) {
                    mothersStartUpY = Math.max(mothersStartUpY, otherPerson.getParentLineY() - otherPerson.getParentOffsetY());
                    mothersAndFathersLineChanged = true;
                    int offset2Up = otherPerson.getParentLineY() - otherPerson.getParentY();
                    offset2Up += 10;
                    if (personList.getNewPersonYSpace() < offset2Up) {
                        personList.setNewPersonYSpace(offset2Up);
                    }
                }
            }

            int splitDown = 0;
            int middleLineSplitDown = 0;
            for (PersonRelationPresentation otherPerson : overlappingPersonRelationPresentations) {
                List<PersonPresentation> children = otherPerson.getChildren();
                if (children != null) {
                    for (PersonPresentation child : children) {
                        if (child.getSplitDownPerson() != null) {
                            splitDown = child.getBoundarySplit().height;
                        }
                    }
                }
                if (otherPerson.getMother() != null && otherPerson.getMother().getSplitTopPerson() != null) {
                    middleLineSplitDown = otherPerson.getMother().getBoundarySplit().height;
                }
                if (otherPerson.getFather() != null && otherPerson.getFather().getSplitTopPerson() != null) {
                    middleLineSplitDown = otherPerson.getFather().getBoundarySplit().height;
                }
            }
            // Room for a box, a 10-pixel line gap, and the tallest split boxes among the group's
            // children and parents.
            int allTheWayUp = person.getHeight() + lineSpace + splitDown + middleLineSplitDown;
            if (personList.getNewPersonYSpace() < allTheWayUp) {
                personList.setNewPersonYSpace(allTheWayUp);
            }

            int moveUpLocal = mothersStartUpY + childSplitDown;
            if (mothersAndFathersLineChanged) {
                moveUpLocal += 10;
            } else {
                moveUpLocal += 10;
            }

            int splitDownUp = 0;
            for (PersonRelationPresentation otherPerson : overlappingPersonRelationPresentations) {
                splitDownUp = Math.max(splitDownUp, otherPerson.getChildSplitUpOffset());
            }
            for (PersonRelationPresentation otherPerson : overlappingPersonRelationPresentations) {

                FamilyTreeLayoutDebug.debugCheckFirstChild(otherPerson, "moveChildLinesUpAndCalculateYSpace", "Rip2");

                // When no child line is needed, the child line collapses onto the parent line or
                // onto the box bottom.
                if (allChildrenOnCenterLine(otherPerson)) {
                    if (otherPerson.getUseParentLine()) {
                        otherPerson.setChildLineY(otherPerson.getParentLineY(), "moveChildLinesUpAndCalculateYSpace B1");
                    } else {
                        otherPerson.setChildLineY(otherPerson.getParentOffsetY(), "moveChildLinesUpAndCalculateYSpace B2");
                    }
                } else {
                    // offset1 is how far the line was stepped below its first position. For
                    // example, with the bottom at 40, the first position at 140 and the line at
                    // 160, it is 20; adding 25 puts the line at 85. A negative value means the
                    // line was above its first position, and layout aborts.
                    int offset1 = otherPerson.getChildLineY() - otherPerson.getParentOffsetY() - newSpaceChildOffset;
                    if (offset1 < 0) {
                        throw new RuntimeException("offset < 0 " + offset1 + " " + otherPerson);
                    }
                    offset1 += moveUpLocal;
                    otherPerson.setChildLineY(otherPerson.getParentOffsetY() + offset1, "moveChildLinesUpAndCalculateYSpace A " + moveUpLocal);
                    movedUp = true;

                    int offset2Up = otherPerson.getChildLineY() - otherPerson.getParentY() + 10;
                    offset2Up += splitDownUp;
                    if (personList.getNewPersonYSpace() < offset2Up) {
                        personList.setNewPersonYSpace(offset2Up);
                    }
                }
            }
        }

        return movedUp;
    }

    /**
     * Rescales every y from the current to the target spacing, keeping each value's offset inside
     * its generation; relation lines use their parent row as the generation base. The updates are
     * bracketed by markReady false and true, and the target becomes the current spacing.
     */
    private static void changePersonYSpace(PersonPresentationList personList) {
        personList.markReady(false);
        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            int basePersonRelationPresentationY = personRelation.getParentY();
            personRelation.setParentOffsetY(calculateNewY(basePersonRelationPresentationY, personRelation.getParentOffsetY(), personList));
            personRelation.setMotherY(calculateNewY(basePersonRelationPresentationY, personRelation.getMotherY(), personList));
            personRelation.setFatherY(calculateNewY(basePersonRelationPresentationY, personRelation.getFatherY(), personList));
            personRelation.setChildLineY(calculateNewY(basePersonRelationPresentationY, personRelation.getChildLineY(), personList), "changePersonYSpace", false);
            personRelation.setParentLineY(calculateNewY(basePersonRelationPresentationY, personRelation.getParentLineY(), personList), "changePersonYSpace", false);
        }

        for (PersonPresentation person : personList) {
            person.setY(calculateNewY(person.getY(), person.getY(), personList), "changePersonYSpace");
        }

        personList.markReady(true);
        personList.setPersonYSpace(personList.getNewPersonYSpace());
    }

    /**
     * Keeps the generation of the base row and the offset within it. With old spacing 400 and new
     * spacing 120, a line at 940 under a parent at 800 is generation 2 with offset 140, so it
     * moves to 380, and the person at 800 moves to 240.
     */
    private static int calculateNewY(int basePersonY, int y, PersonPresentationList personList) {
        int generation = basePersonY / personList.getPersonYSpace();
        int offset = y - generation * personList.getPersonYSpace();
        return generation * personList.getNewPersonYSpace() + offset;
    }

    /**
     * Renumbers the indices in each overlap group to 0..n-1 by rank, moving each line by the
     * change times its step. For example, parent indices {0, 2} become {0, 1}, and that line rises
     * one step. Every change is printed and flags the debug person.
     */
    private static void correctMissingParentAndChildIndices(PersonPresentationList personList) {
        boolean traceCorrectMissingParentAndChildIndices = FamilyTreeSettings.load().getTraceCorrectMissingParentAndChildIndices();
        updateOverlappingRelationLists(personList, false);

        Set<PersonRelationPresentation> alreadyMovedSet = new HashSet<>();
        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            if (alreadyMovedSet.contains(personRelation)) {
                continue;
            }

            List<PersonRelationPresentation> overlappingPersonRelationPresentations = personRelation.getOverlappingPersonRelationPresentations();
            alreadyMovedSet.addAll(overlappingPersonRelationPresentations);

            List<Integer> parentList = new ArrayList<>();
            for (PersonRelationPresentation otherPersonRelation : overlappingPersonRelationPresentations) {
                if (otherPersonRelation.getUseParentLine() && !parentList.contains(otherPersonRelation.getParentLineIndex())) {
                    parentList.add(otherPersonRelation.getParentLineIndex());
                }
            }
            Collections.sort(parentList);

            for (PersonRelationPresentation overlappingPersonRelation : overlappingPersonRelationPresentations) {
                if (overlappingPersonRelation.getUseParentLine()) {
                    // Ensure all numbers from 0 > max are set
                    int indexOf = parentList.indexOf(overlappingPersonRelation.getParentLineIndex());
                    if (indexOf != overlappingPersonRelation.getParentLineIndex()) {
                        System.out.println("correctMissingParentAndChildIndices: overlappingPersonRelation.setParentLineIndex(indexOf): " + overlappingPersonRelation.getParentLineIndex() + " -> " + indexOf + " for " + overlappingPersonRelation);
                        overlappingPersonRelation.getDebugPerson().setLayoutError(true);
                        int move = indexOf - overlappingPersonRelation.getParentLineIndex();
                        overlappingPersonRelation.setParentLineIndex(indexOf);

                        int y = overlappingPersonRelation.getParentLineY() + move * overlappingPersonRelation.getParentLineStep();
                        overlappingPersonRelation.setParentLineY(y, "correctMissingParentAndChildIndices");

                        if (traceCorrectMissingParentAndChildIndices) {
                            overlappingPersonRelation.addDebug("overlappingPersonRelation.setParentLineIndex(indexOf): " + indexOf + " " + overlappingPersonRelation.getParentLineIndex());
                        }
                    }
                }
            }

            List<Integer> allChildList1 = new ArrayList<>();
            for (PersonRelationPresentation otherPersonRelation : overlappingPersonRelationPresentations) {
                if (!allChildrenOnCenterLine(otherPersonRelation) && !allChildList1.contains(otherPersonRelation.getChildLineIndex())) {
                    allChildList1.add(otherPersonRelation.getChildLineIndex());
                }
            }
            Collections.sort(allChildList1);

            for (PersonRelationPresentation overlappingPersonRelation : overlappingPersonRelationPresentations) {
                if (!allChildrenOnCenterLine(overlappingPersonRelation)) {
                    // Ensure all numbers from 0 > max are set
                    int indexOf = allChildList1.indexOf(overlappingPersonRelation.getChildLineIndex());
                    if (indexOf != overlappingPersonRelation.getChildLineIndex()) {
                        int move = indexOf - overlappingPersonRelation.getChildLineIndex();
                        overlappingPersonRelation.setChildLineIndex(indexOf);

                        int y = overlappingPersonRelation.getChildLineY() + move * overlappingPersonRelation.getChildLineStep();
                        overlappingPersonRelation.setChildLineY(y, "correctMissingParentAndChildIndices");
                        System.out.println("correctMissingParentAndChildIndices: overlappingPersonRelation.setChildLineIndex(indexOf): " + indexOf + " " + overlappingPersonRelation.getChildLineIndex() + " " + move);
                        overlappingPersonRelation.getDebugPerson().setLayoutError(true);
                        if (traceCorrectMissingParentAndChildIndices) {
                            overlappingPersonRelation.addDebug("correctMissingParentAndChildIndices: overlappingPersonRelation.setChildLineIndex(indexOf): " + indexOf + " " + move);
                        }
                    }
                }
            }

        }
    }

    /**
     * Distributes parent and child lines evenly in the space between the parents' row and the
     * children, either per overlap group or, with the full-generation setting, with one spacing
     * shared by all groups of a row.
     */
    private static void spreadParentAndChildLinesEvenly(PersonPresentationList personList) {
        boolean traceSpreadParentAndChildLinesEvenly = FamilyTreeSettings.load().getTraceSpreadParentAndChildLinesEvenly();

        boolean resetOverlapRealtiveList = false;
        updateOverlappingRelationLists(personList, resetOverlapRealtiveList);
        if (FamilyTreeSettings.load().getSameSpaceInFullGeneration()) {
            resetOverlapRealtiveList = true;
            updateOverlappingRelationLists(personList, resetOverlapRealtiveList);
        }

        Set<PersonRelationPresentation> alreadyMovedSet1 = new HashSet<>();
        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            if (alreadyMovedSet1.contains(personRelation)) {
                continue;
            }

            FamilyTreeLayoutDebug.debugCheckFirstChild(personRelation, "spreadParentAndChildLinesEvenly", "q");

            List<List<PersonRelationPresentation>> allOverlapList = new ArrayList<>();
            // In full-generation mode, every overlap group in the row that has not yet been
            // handled is collected, so the counts below cover all of them.
            if (FamilyTreeSettings.load().getSameSpaceInFullGeneration()) {
                List<PersonRelationPresentation> tempList = new ArrayList<>(personRelation.getOverlappingPersonRelationPresentationsFullGeneration());
                for (PersonRelationPresentation otherPersonRelation : tempList) {
                    List<PersonRelationPresentation> overlappingPersonRelationPresentations = otherPersonRelation.getOverlappingPersonRelationPresentations();
                    if (alreadyMovedSet1.containsAll(overlappingPersonRelationPresentations)) {
                        continue;
                    }
                    alreadyMovedSet1.addAll(overlappingPersonRelationPresentations);
                    allOverlapList.add(overlappingPersonRelationPresentations);
                }
            } else {
                List<PersonRelationPresentation> overlappingPersonRelationPresentations = personRelation.getOverlappingPersonRelationPresentations();
                alreadyMovedSet1.addAll(overlappingPersonRelationPresentations);
                allOverlapList.add(overlappingPersonRelationPresentations);
            }

            int parentLineCount = 0;
            int childLineCount = 0;

            int maxParentLineIndex = 0;
            int maxChildLineIndex = 0;

            int height = 0;

            boolean simple = true;
            for (List<PersonRelationPresentation> overlappingPersonRelationPresentations : allOverlapList) {
                for (PersonRelationPresentation overlappingPersonRelation : overlappingPersonRelationPresentations) {
                    if (overlappingPersonRelation.getUseParentLine()) {
                        parentLineCount++;
                        maxParentLineIndex = Math.max(maxParentLineIndex, overlappingPersonRelation.getParentLineIndex());
                    }
                    if (!allChildrenOnCenterLine(overlappingPersonRelation)) {
                        childLineCount++;
                        maxChildLineIndex = Math.max(maxChildLineIndex, overlappingPersonRelation.getChildLineIndex());
                    }

                    height = Math.max(height, overlappingPersonRelation.getParentSplitDownOffset() + overlappingPersonRelation.getChildSplitUpOffset());

                    if (overlappingPersonRelation.getOverlappingPersonRelationPresentations().size() > 1) {
                        simple = false;
                    }
                }
            }
            // If fewer lines than indices exist, the count is raised to the highest index plus
            // one, so every slot gets room.
            if (parentLineCount < maxParentLineIndex + 1 && parentLineCount > 0) {
                System.out.println("spreadParentAndChildLinesEvenly: parentLineCount = maxParentIndex + 1: " + parentLineCount + " " + maxParentLineIndex + " " + personRelation);
                parentLineCount = maxParentLineIndex + 1;
            }
            if (childLineCount < maxChildLineIndex + 1 && childLineCount > 0) {
                System.out.println("spreadParentAndChildLinesEvenly: childLineCount = maxChildIndex + 1: " + childLineCount + " " + maxChildLineIndex + " " + personRelation);
                childLineCount = maxChildLineIndex + 1;
            }

            // A simple relation without overlaps gets its lines placed at fixed distances
            if (FamilyTreeSettings.load().getAdjustLayoutOfSimpleRelation() && parentLineCount >= 1 && maxParentLineIndex == 0 && childLineCount >= 1 && maxChildLineIndex == 0 && simple) {
                int personHeight = personList.get(0).getHeight();
                int avgSpace = (personList.getPersonYSpace() - personHeight) / 4;

                for (List<PersonRelationPresentation> overlappingPersonRelationPresentations : allOverlapList) {
                    for (PersonRelationPresentation overlappingPersonRelation : overlappingPersonRelationPresentations) {
                        if (overlappingPersonRelation.getUseParentLine()) {
                            int newParentLineY = overlappingPersonRelation.getParentOffsetY() + overlappingPersonRelation.getParentSplitDownOffset() + avgSpace;
                            overlappingPersonRelation.setParentLineY(newParentLineY, "spreadParentAndChildLinesEvenly adjust layout");
                        }
                        if (!allChildrenOnCenterLine(overlappingPersonRelation)) {
                            // Note: Just put this close to the children. No need to put it under the parents.
                            int newChildLineY = overlappingPersonRelation.getChildren().get(0).getY() - avgSpace;
                            overlappingPersonRelation.setChildLineY(newChildLineY, "spreadParentAndChildLinesEvenly adjust layout");
                        }
                        if (traceSpreadParentAndChildLinesEvenly) {
                            overlappingPersonRelation.addDebug("spreadParentAndChildLinesEvenly adjust layout space " + avgSpace + " for " + overlappingPersonRelation);
                        }
                    }
                }
                continue;
            }

            // Slots: every parent index and every child index, plus one base slot for each kind of
            // line that is present.
            int size = 0;
            size += maxParentLineIndex + maxChildLineIndex;
            if (parentLineCount > 0) {
                size++;
            }
            if (childLineCount > 0) {
                size++;
            }

            int newParentOffsetY = personRelation.getParentOffsetY();
            // The base and the bottom come from the first relation and serve every group collected
            // here.
            int yBottom = 0;
            if (personRelation.getChildren() != null) {
                yBottom = personRelation.getChildren().get(0).getY();
            } else {
                yBottom = personRelation.getParentY();
            }
            // space divides the distance from the box bottom to the first child's top, minus split
            // room, into size + 1 parts. Example: bottom 40, child at 160, highest parent index 1
            // and child index 0 give size 3 and space 30, so the parent lines go to 70 and 100 and
            // the child line to 130.
            int length = yBottom - newParentOffsetY - height;
            int space = length / (size + 1);

            int newChildOffsetY = newParentOffsetY + (maxParentLineIndex + 2) * space;
            // With no parent lines, the child lines move up one slot.
            if (parentLineCount == 0) {
                newChildOffsetY -= space;
            }

            int newParentLineY = newParentOffsetY + space;
            int newChildLineY = newChildOffsetY;

            if (traceSpreadParentAndChildLinesEvenly) {
                for (List<PersonRelationPresentation> overlappingPersonRelationPresentations : allOverlapList) {
                    for (PersonRelationPresentation overlappingPersonRelation : overlappingPersonRelationPresentations) {
                        int xMother = personRelation.getMother() != null ? personRelation.getMother().getX() : personRelation.getFather().getX();
                        int motherWidth = personRelation.getMother() != null ? personRelation.getMother().getWidth() : personRelation.getFather().getWidth();
                        overlappingPersonRelation.addDebugPersonRelations("spreadParentAndChildLinesEvenly for " + overlappingPersonRelationPresentations, overlappingPersonRelationPresentations);
                        overlappingPersonRelation.addDebug("  parentLineCount: " + parentLineCount);
                        overlappingPersonRelation.addDebug("  maxParentIndex: " + maxParentLineIndex);
                        overlappingPersonRelation.addDebug("  childLineCount: " + childLineCount);
                        overlappingPersonRelation.addDebug("  maxChildIndex: " + maxChildLineIndex);
                        overlappingPersonRelation.addDebug("  size: " + size);
                        overlappingPersonRelation.addDebug("  newParentBaseY: " + newParentOffsetY, new Rectangle(xMother, newParentOffsetY, motherWidth, 1));
                        overlappingPersonRelation.addDebug("  yBottom: " + yBottom, new Rectangle(xMother, yBottom, motherWidth, 1));
                        overlappingPersonRelation.addDebug("  length: " + length);
                        overlappingPersonRelation.addDebug("  space: " + space, new Rectangle(xMother, newParentOffsetY + space, motherWidth, 1));
                        overlappingPersonRelation.addDebug("  newChildBaseY: " + newChildOffsetY, new Rectangle(xMother, newChildOffsetY, motherWidth, 1));
                    }
                }
            }

            // A space of 10 pixels or less leaves the lines where they are.
            if (space > 10 && size != 0) {
                for (List<PersonRelationPresentation> overlappingPersonRelationPresentations : allOverlapList) {
                    int splitDownOffset = 0;
                    for (PersonRelationPresentation overlappingPersonRelation : overlappingPersonRelationPresentations) {
                        splitDownOffset = Math.max(splitDownOffset, overlappingPersonRelation.getParentSplitDownOffset());
                    }
                    for (PersonRelationPresentation overlappingPersonRelation : overlappingPersonRelationPresentations) {
                        if (overlappingPersonRelation.getUseParentLine()) {
                            if (overlappingPersonRelation.getParentLineStep() == 0) {
                                overlappingPersonRelation.setParentLineStep(FamilyTreeConstants.PERSON_Y_RELATION_SPACE);
                            }
                            overlappingPersonRelation.setParentLineStep(space);
                            int newParentLineY2 = newParentLineY + splitDownOffset + overlappingPersonRelation.getParentLineIndex() * overlappingPersonRelation.getParentLineStep();
                            overlappingPersonRelation.setParentLineY(newParentLineY2, "spreadParentAndChildLinesEvenly");
                        }

                        if (!allChildrenOnCenterLine(overlappingPersonRelation)) {
                            if (overlappingPersonRelation.getChildLineStep() == 0) {
                                overlappingPersonRelation.setChildLineStep(FamilyTreeConstants.PERSON_Y_RELATION_SPACE);
                            }
                            overlappingPersonRelation.setChildLineStep(space);
                            newChildLineY = newChildOffsetY + splitDownOffset + overlappingPersonRelation.getChildLineIndex() * overlappingPersonRelation.getChildLineStep();
                            overlappingPersonRelation.setChildLineY(newChildLineY, "spreadParentAndChildLinesEvenly");
                        }
                    }
                }
            } else {
                if (traceSpreadParentAndChildLinesEvenly) {
                    for (List<PersonRelationPresentation> overlappingPersonRelationPresentations : allOverlapList) {
                        for (PersonRelationPresentation overlappingPersonRelation : overlappingPersonRelationPresentations) {
                            overlappingPersonRelation.addDebug("    => continue (Space/size)");
                        }
                    }
                }
            }
        }
    }

    /**
     * True when no horizontal child line is needed: no children, or one child whose centre is
     * within 2 pixels of the centre line. Two or more children always need one.
     */
    private static boolean allChildrenOnCenterLine(PersonRelationPresentation overlappingPersonRelation) {
        if (overlappingPersonRelation.getChildren() == null) {
            return true;
        } else if (overlappingPersonRelation.getChildren().size() > 1) {
            return false;
        } else {
            PersonPresentation childPersonPresentation = overlappingPersonRelation.getChildren().get(0);
            int left = childPersonPresentation.getX();
            int x2 = left + childPersonPresentation.getWidth() / 2;
            if (Math.abs(x2 - overlappingPersonRelation.getCenterLineX()) < 3) { // Fuzzy equals because of rounding issues
                return true;
            }
            return false;
        }
    }

    /**
     * One drawn element for the overlap check: its rectangle, the owning person or relation, and a
     * type label used in messages; shadows are recognised by that label.
     */
    private static class CheckLayoutData {
        public Rectangle rectangle;
        public PersonPresentation person;
        public PersonRelationPresentation personRelation;
        public String type;

        public CheckLayoutData(Rectangle rectangle, PersonPresentation person, PersonRelationPresentation personRelation, String type) {
            this.rectangle = rectangle;
            this.person = person;
            this.personRelation = personRelation;
            this.type = type;
        }

        /**
         * The quoted person and relation names, separated by a space when both exist.
         */
        public String toIdString() {
            String id = "";
            if (person != null) {
                id += "\"" + person.toString() + "\"";
            }
            if (personRelation != null) {
                if (!id.isEmpty()) {
                    id += " ";
                }
                id += "\"" + personRelation.toString() + "\"";
            }
            return id;
        }

        @Override
        public String toString() {
            String id = toIdString();
            String s2 = id + " with " + FamilyTreeUtil.rectangleToString(rectangle);
            s2 += " of type \"" + type + "\"";
            return s2;
        }
    }

    /**
     * Audits a finished layout and returns error messages; each error also flags the person
     * involved and adds debug text. It uses tempPersonXSpace from the last layout call.
     */
    public static List<Message> checkLayout(PersonPresentationList personList) {
        List<Message> messageList = new ArrayList<>();

        if (personList.size() > DROP_LIMIT) {
            System.out.println("checkLayout: personList.size() > " + DROP_LIMIT + " => Dropped");
            return messageList;
        }

        if (personList.size() == 0) {
            return messageList;
        }

        // Persons flagged during layout are reported first.
        for (PersonPresentation p : personList) {
            if (p.getLayoutError()) {
                messageList.add(new Message("Internal error", p.getPerson(), Message.MessageType.ERROR));
                p.addDebug("--- Layout errors ---");
            }
        }

        List<PersonPresentation> testList = new ArrayList<>(personList);
        Rectangle rectangle = personList.getBoundary();
        // Each column of the overall width is marked with the last person whose box covers it in
        // any row, so a gap means the column is empty in every row.
        boolean[] spaceOccupied = new boolean[rectangle.width];
        PersonPresentation[] spaceSource = new PersonPresentation[rectangle.width];
        for (PersonPresentation currentPerson : testList) {
            Rectangle r = currentPerson.getBoundary();
            for (int j = 0; j < r.width; ++j) {
                int xPos = r.x + j - rectangle.x;
                spaceOccupied[xPos] = true;
                spaceSource[xPos] = currentPerson;
            }
        }

        PersonPresentation leftPerson = null;
        int xDiff = 0;
        // Counts the empty columns between two different persons. A run wider than the gap is
        // reported unless one of the allowed extra gaps explains it.
        for (int i = 0; i < spaceSource.length; i++) {
            if (!spaceOccupied[i]) {
                xDiff++;
                continue;
            }
            PersonPresentation currentPerson = spaceSource[i];
            if (leftPerson == null) {
                leftPerson = currentPerson;
            } else if (leftPerson != currentPerson) {
                if (xDiff < 0) {
                    addLayoutError(messageList, "diff < 0  " + xDiff, leftPerson, leftPerson.getBoundary(), currentPerson.getBoundary());
                }
                if (xDiff > tempPersonXSpace) {
                    boolean skip = false;
                    // A gap of up to FULL_TREE_X_SPACE extra is allowed only between different
                    // trees. Gaps of up to the half-sibling or single-spouse extra are allowed
                    // anywhere when those settings are on.
                    if (FamilyTreeSettings.load().getSpaceBetweenFullTrees()) {
                        if (!(xDiff > tempPersonXSpace + FamilyTreeConstants.FULL_TREE_X_SPACE)) {
                            if (!currentPerson.getFullTree().equals(leftPerson.getFullTree())) {
                                skip = true;
                            }
                        }
                    }
                    if (FamilyTreeSettings.load().getSpaceBetweenHalfSiblings()) {
                        if (!(xDiff > tempPersonXSpace + FamilyTreeConstants.HALF_SIBLINGS_X_SPACE)) {
                            skip = true;
                        }
                    }
                    if (FamilyTreeSettings.load().getSpaceBetweenSingleSpouses()) {
                        if (!(xDiff > tempPersonXSpace + FamilyTreeConstants.SINGLE_SPOUSES_X_SPACE)) {
                            skip = true;
                        }
                    }

                    if (!skip) {
                        Rectangle leftRectangle = leftPerson.getBoundary();
                        Rectangle betweenRectangle = new Rectangle(leftRectangle.x + leftRectangle.width, rectangle.y, xDiff, rectangle.height);
                        String message = "X diff is too large from " + leftPerson.toString() + " to " + currentPerson.toString() + ". Diff: " + xDiff + ", " + FamilyTreeUtil.rectangleToString(betweenRectangle);
                        if (FamilyTreeSettings.load().getDoNotReportXDiffErrors()) {
                            System.out.println(message);
                        } else {
                            addLayoutError(messageList, message, leftPerson, betweenRectangle, currentPerson.getBoundary());
                        }
                    }
                }
                leftPerson = currentPerson;
                xDiff = 0;
            }

        }

        // After sorting by y, consecutive persons more than one spacing apart leave an empty row.
        Collections.sort(testList, new PersonPresentationYComparator());
        boolean first = true;
        int oldPersonY = 0;
        for (PersonPresentation currentPerson : testList) {
            if (first) {
                first = false;
                oldPersonY = currentPerson.getY();
            } else {
                int yDiff = currentPerson.getY() - oldPersonY;
                if (yDiff > personList.getPersonYSpace()) {
                    if (rectangle == null) {
                        rectangle = personList.getBoundary();
                    }
                    Rectangle betweenRectangle2 = new Rectangle(rectangle.x, oldPersonY + currentPerson.getHeight(), rectangle.width, yDiff - currentPerson.getHeight());
                    addLayoutError(messageList, "Y diff is too large for " + currentPerson.toString() + ". Diff: " + yDiff + ", " + FamilyTreeUtil.rectangleToString(betweenRectangle2), currentPerson, betweenRectangle2, null);
                }
                oldPersonY = currentPerson.getY();
            }
        }

        // Split partners on different rows are allowed only when the trees reached from each of
        // them through split links share someone.
        for (PersonPresentation currentPerson : testList) {
            if (currentPerson.getSplitTopPerson() == null) {
                continue;
            }

            int diffY = currentPerson.getSplitTopPerson().getY() - currentPerson.getY();
            if (diffY == 0) {
                continue;
            }

            HashSet<PersonPresentation> treePerson11 = new HashSet<>();
            calculateSplitTopDownPersonFullTree(currentPerson, currentPerson, treePerson11);
            HashSet<PersonPresentation> treePerson12 = new HashSet<>();
            calculateSplitTopDownPersonFullTree(currentPerson.getSplitTopPerson(), currentPerson.getSplitTopPerson(), treePerson12);

            treePerson11.retainAll(treePerson12); // Only keep elements found in both sets
            if (treePerson11.size() != 0) {
                continue; // We found circular reference, this is ok
            }

            addLayoutError(messageList, "Y diff found between split top and split down, and no circular reference was found for " + currentPerson.toString() + ". Diff: " + diffY, currentPerson.getSplitTopPerson(), currentPerson.getBoundary(), currentPerson.getSplitTopPerson().getBoundary());
        }

        List<CheckLayoutData> checkDataList = new ArrayList<>();
        // Boxes and split boxes go into one list, so any two that overlap are reported; each child
        // must also sit exactly one spacing below this parent.
        for (PersonPresentation personPresentation : personList) {
            addCheckLayoutData(checkDataList, messageList, personPresentation.getBoundary(false), personPresentation, null, "Person boundary");
            Rectangle splitRectangle = personPresentation.getBoundarySplit();
            if (splitRectangle != null) {
                addCheckLayoutData(checkDataList, messageList, splitRectangle, personPresentation, null, "Split boundary");
            }

            List<PersonPresentation> children = personPresentation.getChildren();
            if (children != null && children.size() > 0) {
                // Now make sure each child is one y-space under the parent
                int expectedY = personPresentation.getY() + personList.getPersonYSpace();
                for (PersonPresentation child : children) {
                    if (expectedY != child.getY()) {
                        addLayoutError(messageList, "Y space between generations is wrong (" + (child.getY() - personPresentation.getY()) + " != " + personList.getPersonYSpace() + ", child: " + child + ")", personPresentation, null, null);
                    }
                }
            }
        }

        // Any line that still lists overlaps is reported together with its first overlap.
        Map<Integer, Set<Line>> linesMap = personList.getLinesMap();
        for (Integer key : linesMap.keySet()) {
            for (Line line : linesMap.get(key)) {
                if (line.getOverlapsWith() != null && line.getOverlapsWith().size() > 0) {
                    PersonPresentation debugFrom = line.getPersonRelationPresentation().getDebugPerson();
                    addLayoutError(messageList, "Line has overlaps: " + line + " " + line.getOverlapsWith(), debugFrom, line.getRectangle(), line.getOverlapsWith().get(0).getRectangle());
                }
            }
        }

        // Line segments join the box list, so a line crossing a box is also reported.
        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            if (personRelation.getUseParentLine()) {
                if (personRelation.getMother() != null) {
                    addCheckLayoutData(checkDataList, messageList, personRelation, "Mother down line", personRelation.getMotherX(), personRelation.getMotherY(), personRelation.getMotherX(), personRelation.getParentLineY(), false);
                }
                if (personRelation.getFather() != null) {
                    addCheckLayoutData(checkDataList, messageList, personRelation, "Father down line", personRelation.getFatherX(), personRelation.getFatherY(), personRelation.getFatherX(), personRelation.getParentLineY(), false);
                }
            }
            addCheckLayoutData(checkDataList, messageList, personRelation, "Parent line", personRelation.getParentLineLeftX(), personRelation.getParentLineY(), personRelation.getParentLineRightX(), personRelation.getParentLineY(), false);
            if (personRelation.getChildren() != null) {
                addCheckLayoutData(checkDataList, messageList, personRelation, "Center line", personRelation.getCenterLineX(), personRelation.getParentLineY() + 1, personRelation.getCenterLineX(), personRelation.getChildLineY(), false);

                addCheckLayoutData(checkDataList, messageList, personRelation, "Child line", personRelation.getLeftChildX(), personRelation.getChildLineY(), personRelation.getRightChildX(), personRelation.getChildLineY(), false);

                int count = 0;
                for (PersonPresentation child : personRelation.getChildren()) {
                    addCheckLayoutData(checkDataList, messageList, personRelation, "Child " + (count++) + " down line", child.getX() + child.getWidth() / 2, personRelation.getChildLineY() + 1, child.getX() + child.getWidth() / 2, child.getY(), false);
                }
            }

            // Parent and child lines must stay above the next generation's row.
            if (personRelation.getParentLineY() > personList.getPersonYSpace() + personRelation.getParentY()) {
                addLayoutError(messageList, "personRelation.getParentLineY() > personList.getPersonYSpace() + personRelation.getParentY()", personRelation.getDebugPerson(), null, null);
            }
            if (personRelation.getChildLineY() > personList.getPersonYSpace() + personRelation.getParentY()) {
                addLayoutError(messageList, "personRelation.getChildLineY() > personList.getPersonYSpace() + personRelation.getParentY()", personRelation.getDebugPerson(), null, null);
            }
        }

        // Vertical segments with shadows are checked only against each other, and horizontal
        // segments go into a third list, so shadows of different kinds are never compared.
        List<CheckLayoutData> testDataList = new ArrayList<>();
        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            if (personRelation.getUseParentLine()) {
                if (personRelation.getMother() != null) {
                    addCheckLayoutData(testDataList, messageList, personRelation, "H Mother down line", personRelation.getMotherX(), personRelation.getMotherY(), personRelation.getMotherX(), personRelation.getParentLineY(), true);
                }
                if (personRelation.getFather() != null) {
                    addCheckLayoutData(testDataList, messageList, personRelation, "H Father down line", personRelation.getFatherX(), personRelation.getFatherY(), personRelation.getFatherX(), personRelation.getParentLineY(), true);
                }
            }
            addCheckLayoutData(testDataList, messageList, personRelation, "H Center line", personRelation.getCenterLineX(), personRelation.getParentLineY(), personRelation.getCenterLineX(), personRelation.getChildLineY(), true);
            if (personRelation.getChildren() != null) {
                int count = 0;
                for (PersonPresentation child : personRelation.getChildren()) {
                    addCheckLayoutData(testDataList, messageList, personRelation, "H Child " + (count++) + " down line", child.getX() + child.getWidth() / 2, personRelation.getChildLineY(), child.getX() + child.getWidth() / 2, child.getY(), true);
                }
            }
        }

        List<CheckLayoutData> testDataList2 = new ArrayList<>();
        for (PersonRelationPresentation personRelation : personList.getPersonRelations()) {
            addCheckLayoutData(testDataList2, messageList, personRelation, "V Parent line", personRelation.getParentLineLeftX(), personRelation.getParentLineY(), personRelation.getParentLineRightX(), personRelation.getParentLineY(), true);
            addCheckLayoutData(testDataList2, messageList, personRelation, "V Child line", personRelation.getLeftChildX(), personRelation.getChildLineY(), personRelation.getRightChildX(), personRelation.getChildLineY(), true);
        }

        return messageList;
    }

    /**
     * Adds to allHashSet the full trees reachable from p through split top and split down links,
     * without following links back to currentPersonPresentation. Only newly found persons are
     * expanded, which ends the recursion.
     */
    private static void calculateSplitTopDownPersonFullTree(PersonPresentation currentPersonPresentation, PersonPresentation p, HashSet<PersonPresentation> allHashSet) {
        List<PersonPresentation> fullTreePersonList = p.getFullTree();
        HashSet<PersonPresentation> fullTreeHashSet = new HashSet<>(fullTreePersonList);

        fullTreeHashSet.removeAll(allHashSet);
        allHashSet.addAll(fullTreeHashSet);
        for (PersonPresentation p2 : fullTreeHashSet) {
            if (p2 == currentPersonPresentation) {
                continue;
            }

            if (p2.getSplitTopPerson() != null && p2.getSplitTopPerson() != currentPersonPresentation) {
                calculateSplitTopDownPersonFullTree(currentPersonPresentation, p2.getSplitTopPerson(), allHashSet);
            }
            if (p2.getSplitDownPerson() != null && p2.getSplitDownPerson() != currentPersonPresentation) {
                calculateSplitTopDownPersonFullTree(currentPersonPresentation, p2.getSplitDownPerson(), allHashSet);
            }
        }
    }

    /**
     * Turns a line segment into a check rectangle, skipping zero-length segments. For shadows it
     * passes offsets (3, -1) for vertical segments and (-1, 3) for horizontal segments to
     * createRectangle, and adds (Shadow) to the type.
     */
    private static void addCheckLayoutData(List<CheckLayoutData> testDataList, List<Message> messageList, PersonRelationPresentation personRelation, String type, int fromX, int fromY, int toX, int toY, boolean shadow) {
        if (fromX == toX && fromY == toY) {
            return;
        }
        int sx = 0;
        int sy = 0;
        if (shadow) {
            if (fromX == toX) {
                sx = 3;
                sy = -1;
            }
            if (fromY == toY) {
                sx = -1;
                sy = 3;
            }
            type += " (Shadow)";
        }
        addCheckLayoutData(testDataList, messageList, FamilyTreeUtil.createRectangle(fromX, fromY, toX, toY, sx, sy), null, personRelation, type);
    }

    /**
     * Reports every earlier entry that this rectangle intersects and then adds it, so each pair is
     * checked once. Rectangles of at most 1x1 are ignored. Allowed overlaps are a 1-wide element
     * crossing a 1-high one, and two shadows.
     */
    private static void addCheckLayoutData(List<CheckLayoutData> testDataList, List<Message> messageList, Rectangle betweenRectangle2, PersonPresentation person, PersonRelationPresentation personRelation, String type) {
        if (betweenRectangle2.width <= 1 && betweenRectangle2.height <= 1) {
            return;
        }
        boolean traceAddCheckLayoutData = FamilyTreeSettings.load().getTraceAddCheckLayoutData();
        if (traceAddCheckLayoutData) {
            if (person != null) {
                person.addDebug(type, betweenRectangle2);
            } else {
                personRelation.addDebug(type, betweenRectangle2);
            }
        }

        CheckLayoutData testData0 = new CheckLayoutData(betweenRectangle2, person, personRelation, type);
        for (CheckLayoutData testData : testDataList) {
            if (testData.rectangle.intersects(betweenRectangle2)) {
                if (!(testData.rectangle.width == 1 && betweenRectangle2.height == 1)) { // That is ok
                    if (!(testData.rectangle.height == 1 && betweenRectangle2.width == 1)) { // That is ok
                        if (!(testData.type.contains("Shadow") && type.contains("Shadow"))) { // That is ok
                            String message1 = "\"" + testData0.type + "\" overlaps with \"" + testData.type + "\" for " + testData0.toIdString() + " and " + testData.toIdString();
                            // A relation's error is filed under its debug person.
                            if (personRelation != null && person == null) {
                                person = personRelation.getDebugPerson();
                            }
                            addLayoutError(messageList, message1, person, testData0.rectangle, testData.rectangle);
                        }
                    }
                }
            }
        }
        testDataList.add(testData0);
    }

    /**
     * Adds one message and flags the person, writing a header to its debug text the first time.
     * Once the list reaches LAYOUT_ERROR_LIMIT a final notice is appended, which puts the size
     * above the limit so later calls add nothing. person must not be null.
     */
    private static void addLayoutError(List<Message> messageList, String message, PersonPresentation person, Rectangle rectangle1, Rectangle rectangle2) {
        if (messageList.size() > FamilyTreeConstants.LAYOUT_ERROR_LIMIT) { // Max errors
            return;
        }

        if (!person.getLayoutError()) {
            person.addDebug("--- Layout errors ---");
            person.setLayoutError(true);
        }
        person.addDebug(message, rectangle1, rectangle2);
        messageList.add(new Message("Layout error: " + message, person.getPerson(), Message.MessageType.ERROR));
        if (messageList.size() == FamilyTreeConstants.LAYOUT_ERROR_LIMIT) { // Max errors reached
            System.out.println("Too many layout errors!!!");
            messageList.add(new Message("Too many layout errors!!!", null, Message.MessageType.ERROR));
        }
    }

    /**
     * Grid layout without lines. v is the integer square root of the count, and a row wraps after
     * v + 1 boxes; for example, 10 persons give v 3 and rows of 4, 4 and 2. The cell size is the
     * first box plus 10 each way, so the list must not be empty. Debug data and all relations are
     * cleared.
     */
    public static void doSimpleLayout(PersonPresentationList personList) {
        int v = (int)Math.sqrt(personList.size());
        int xx = 0;
        int yy = 0;
        int xSpace = personList.get(0).getWidth() + 10;
        int ySpace = personList.get(0).getHeight() + 10;
        for (PersonPresentation personPresentation : personList) {
            personPresentation.setXAndY(xx * xSpace, yy, "doSimpleLayout");
            personPresentation.setDebugData(null);
            xx++;
            if(xx > v) {
                yy += ySpace;
                xx = 0;
            }
        }

        personList.getPersonRelations().clear();
    }
}
