/*
 * Holds the drawing layout of one parent–child relation: where the mother and father connect, the
 * horizontal parent line, the vertical center line and the child line with one drop per child.
 * updateDerived resolves the relation's persons, marriages and children into presentation objects
 * through the shared PersonPresentationList. The coordinate setters then store values, recompute
 * the derived horizontal spans and, for most of them, call markDirty. markDirty rebuilds the Line
 * objects through the same list only while the object is marked ready; otherwise the rebuild waits
 * until markReady(true). Equality and hash code use only the relation's id.
 */
package familytree.data;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PersonRelationPresentation
{
	// Objects
	private PersonPresentationList personPresentationList;
	/**
	 * The underlying model relation; getId, toString, equals and hashCode all delegate to it.
	 */
	private PersonRelation personRelation;
	
	/**
	 * Mother and father stay null until updateDerived runs. getParentY, the log rectangles and
	 * getDebugPerson fall back to the father when the mother is null, so they need at least one
	 * parent.
	 */
	private PersonPresentation mother;
	private PersonPresentation father;
	private List<MarriagePresentation> marriages;
	private List<PersonPresentation> children;
	/**
	 * Presentations of the relations listed as siblings of this one, resolved together with
	 * allChildren in updateDerived.
	 */
	private List<PersonRelationPresentation> siblingsPersonRelations;
	
	// Calculated and used to place everything
	private List<PersonPresentation> allChildren;
	
	
	// Parental marriage
	private boolean useParentLine;
	/**
	 * Stored, compared and logged here; updateLines does not read it.
	 */
	private int parentOffsetY;
	/**
	 * Its setter does not call markDirty, since no line drawn here depends on it.
	 */
	private int parentSplitDownOffset; 	
	/**
	 * Top end of the mother's vertical line; the line runs from (motherX, motherY) down to
	 * parentLineY.
	 */
	private int motherX;
	private int motherY;
	private int fatherX;
	private int fatherY;
	/**
	 * Y of the horizontal parent line. setParentLineY keeps childLineY at or below it.
	 */
	private int parentLineY;
	/**
	 * Plain stored values; their setters trigger no redraw.
	 */
	private int parentLineIndex;
	private int parentLineStep;
	/**
	 * Left and right ends of the parent line, derived only by updateParentLineLeftAndRightX; there
	 * is no setter.
	 */
	private int parentLineLeftX;
	private int parentLineRightX;
	/**
	 * X of the vertical center line, which runs from parentLineY down to childLineY. It also seeds
	 * both the parent span and the child span.
	 */
	private int centerLineX;

	// Children
	private int childLineY;
	/**
	 * Like the parent index and step, these are stored without a redraw.
	 */
	private int childLineIndex; 
	private int childLineStep;
	private int childSplitUpOffset; 					
	/**
	 * Span of the horizontal child line, derived only by updateChildLineLeftAndRightX from the
	 * child centers and centerLineX.
	 */
	private int leftChildX;
	private int rightChildX;
	
	
	// draw
	private boolean ready;
	/**
	 * Set when a change arrives before the object is ready, so that markReady(true) can perform
	 * the deferred rebuild.
	 */
	private boolean dirty;
	/**
	 * Line objects are created, reused and replaced by personPresentationList.updateLine. A null
	 * entry means the line does not exist yet or has been removed.
	 */
	private Line motherLine;
	private Line fatherLine;
	private Line parentLine;
	private Line centerLine;
	private Line childLine;
	/**
	 * One vertical drop per child, kept at the same index as the child in children.
	 */
	private List<Line> childLines;
	
	
	/**
	 * Created lazily with this object as its only member; see the getters below.
	 */
	private List<PersonRelationPresentation> overlappingPersonRelationPresentations;
	private List<PersonRelationPresentation> overlappingPersonRelationPresentationsFullGeneration;


	/**
	 * Only stores its arguments; the derived persons and lists stay null until updateDerived is
	 * called.
	 */
	public PersonRelationPresentation(PersonPresentationList personPresentationList, PersonRelation personRelation)
	{
		this.personPresentationList = personPresentationList;
		this.personRelation = personRelation;
	}
	
	/**
	 * Must run before drawing or debugging, because updateLines, getDebugPerson and the span
	 * updates all read the mapped presentations. The boolean arguments are passed through to
	 * PersonPresentationList as they stand.
	 */
	void updateDerived()
	{
		// Mother and father
		this.mother = this.personPresentationList.mapPerson(this.personRelation.getMother(), false);
		this.father = this.personPresentationList.mapPerson(this.personRelation.getFather(), false);
		
		// Marriages
		this.marriages = this.personPresentationList.mapMarriages(this.personRelation.getMarriages());
		
		// Children
		this.children = this.personPresentationList.mapPersons(this.personRelation.getChildren(), true);	
		
		// All children (also children of related persons)
		this.siblingsPersonRelations = this.personPresentationList.mapPersonRelations(this.personRelation.getSiblingsPersonRelations());
		this.allChildren = this.personPresentationList.mapPersons(this.personRelation.getAllChildren(), true);	

	}
	
	
	
	
	
	/************************************************************/
	/*                                                          */
	/* Mark Dirty and Ready functions                           */
	/*                                                          */
	/************************************************************/
	void markDirty()
	{
		// While ready, each change redraws at once. Before that, changes only set the flag, so a
		// burst of setter calls costs a single rebuild later.
		if (this.ready)
			updateLines();
		else
			this.dirty = true;
	}

	/**
	 * Turning ready on flushes any pending change. For example, setMotherX, setFatherX and
	 * setParentLineY all called while not ready lead to one updateLines call here.
	 */
	public void markReady(boolean ready)
	{
		this.ready = ready;
		if (this.ready && this.dirty)
			updateLines();
	}
	
	
	/**
	 * Rebuilds the lines in a fixed order: parent connectors, parent line, center and child lines,
	 * then per-child drops. It validates the whole list only after all updates, then clears dirty.
	 */
	private void updateLines()
	{
// With a parent line, each parent gets a vertical line down to parentLineY. Without it, any
// existing parent lines are removed from the shared list together with their shadow lines.
if (useParentLine)
{
	this.motherLine = this.personPresentationList.updateLine(this.motherLine, this.motherX, this.motherY, this.motherX, this.parentLineY, Line.LineType.MOTHER,  this);
	this.fatherLine = this.personPresentationList.updateLine(this.fatherLine, this.fatherX, this.fatherY, this.fatherX, this.parentLineY, Line.LineType.FATHER,  this);
}
else
{
	if (this.motherLine != null)
	{
		this.personPresentationList.removeLine(this.motherLine);
		this.personPresentationList.removeLine(this.motherLine.getShadow());
		this.motherLine = null;
	}

	if (this.fatherLine != null)
	{
		this.personPresentationList.removeLine(this.fatherLine);
		this.personPresentationList.removeLine(this.fatherLine.getShadow());
		this.fatherLine = null;
	}
}

		// The parent line is rebuilt in both cases. When only one endpoint contributes, left and
		// right are equal and the line has zero length.
		this.parentLine = this.personPresentationList.updateLine(this.parentLine, this.parentLineLeftX, this.parentLineY, this.parentLineRightX, this.parentLineY, Line.LineType.PARENT,  this);
		
// A null children list skips all child geometry. An empty list still gets a center line and a
// child line.
if (this.children != null)
{
		this.centerLine = this.personPresentationList.updateLine(this.centerLine, this.centerLineX, this.parentLineY, this.centerLineX, this.childLineY, Line.LineType.CENTER,  this);
		this.childLine = this.personPresentationList.updateLine(this.childLine, this.leftChildX, this.childLineY, this.rightChildX, this.childLineY, Line.LineType.CHILD,  this);
		int childX;
		if (this.childLines == null)
			this.childLines = new ArrayList<Line>();
		// Existing lines are reused by index. A new index first gets a null placeholder so that
		// set(index) below is valid.
		for (int index = 0; index < this.children.size(); index++)
		{
			PersonPresentation child = this.children.get(index);
			Line childLine = null;
			if (index < this.childLines.size())
				childLine = this.childLines.get(index);
			else
				this.childLines.add(null);

			// The drop starts at the child's horizontal center, e.g. x=100 and width=60 give
			// childX=130, and runs from childLineY to the child's top Y.
			childX = child.getX() + child.getWidth()/2;
			childLine = this.personPresentationList.updateLine(childLine, childX, this.childLineY, childX, child.getY(), Line.LineType.CHILD_N_DOWN,  this);

			this.childLines.set(index, childLine);
		}
}
		// Runs once after every line has been updated, so validation sees the whole new layout.
		this.personPresentationList.validateLines();
		this.dirty = false;
	}

	/**
	 * Writes every layout value to the debug person. X and Y values also get a 1-pixel marker
	 * rectangle from the helpers below.
	 */
	public void log() 
	{
		PersonPresentation deugPerson = getDebugPerson();

		deugPerson.addDebug("UseParentLine: " + useParentLine);
		deugPerson.addDebug("parentOffsetY: " + parentOffsetY, getLogRectangleForY(parentOffsetY));
		deugPerson.addDebug("parentSplitDownOffset: " + parentSplitDownOffset);
		deugPerson.addDebug("motherX: " + motherX, getLogRectangleForX(motherX));
		deugPerson.addDebug("motherY: " + motherY, getLogRectangleForY(motherY));
		deugPerson.addDebug("fatherX: " + fatherX, getLogRectangleForX(fatherX));
		deugPerson.addDebug("fatherY: " + fatherY, getLogRectangleForY(fatherY));
		deugPerson.addDebug("parentLineY: " + parentLineY, getLogRectangleForY(parentLineY));
		deugPerson.addDebug("parentLineIndex: " + parentLineIndex);
		deugPerson.addDebug("parentLineStep: " + parentLineStep);
		deugPerson.addDebug("parentLineLeftX: " + parentLineLeftX, getLogRectangleForX(parentLineLeftX));
		deugPerson.addDebug("parentLineRightX: " + parentLineRightX, getLogRectangleForX(parentLineRightX));
		deugPerson.addDebug("centerLineX: " + centerLineX, getLogRectangleForX(centerLineX));
		deugPerson.addDebug("childLineY: " + childLineY, getLogRectangleForY(childLineY));
		deugPerson.addDebug("childLineIndex: " + childLineIndex);
		deugPerson.addDebug("childLineStep: " + childLineStep);
		deugPerson.addDebug("childSplitUpOffset: " + childSplitUpOffset);
		deugPerson.addDebug("leftChildX: " + leftChildX, getLogRectangleForX(leftChildX));
		deugPerson.addDebug("rightChildX: " + rightChildX, getLogRectangleForX(rightChildX));

	}
	
	/**
	 * Builds a 1-pixel-wide vertical marker at x, spanning the mother's box height, or the
	 * father's when there is no mother.
	 */
	private Rectangle getLogRectangleForX(int x)
	{
		int y;
		int height;
		if (this.getMother() != null)
		{
			y = this.getMother().getY();
			height = this.getMother().getHeight();
		}
		else
		{
			y = this.getFather().getY();
			height = this.getFather().getHeight();
		}
		
		return new Rectangle(x, y, 1, height);
	}
	
	/**
	 * Builds a 1-pixel-high horizontal marker at y, as wide as the mother's box, or the father's.
	 */
	private Rectangle getLogRectangleForY(int y)
	{
		int x;
		int width;
		if (this.getMother() != null)
		{
			x = this.getMother().getX();
			width = this.getMother().getWidth();
		}
		else
		{
			x = this.getFather().getX();
			width = this.getFather().getWidth();
		}
		
		return new Rectangle(x, y, width, 1);
	}
	/**
	 * Dumps each existing line with its overlaps and shadow, skipping lines that are null.
	 */
	public void logLines() 
	{
		addDebug("logLines:");
		logLine(this.motherLine);
		logLine(this.fatherLine);
		logLine(this.parentLine);
		logLine(this.centerLine);
		logLine(this.childLine);
		if (this.childLines != null)
			for (Line line : this.childLines)
				logLine(line);
	}

	/**
	 * For each overlap it notes whether the other line is a shadow and marks corner-only overlaps
	 * with "(c)". It then repeats the same listing for this line's shadow.
	 */
	private void logLine(Line line) {
		if (line == null)
			return;
		addDebug("  " + line.toString(), line.getRectangle());

		List<Line> overlapsWith = line.getOverlapsWith();
		if (overlapsWith != null)
			for (Line overlappingLine : overlapsWith)
				addDebug("      overlapsWith: " + overlappingLine.getType() + (overlappingLine.isThisLineAShadow() ? " SHADOW" : "") + " " + (line.cornerOverlapOnly(overlappingLine) ? "(c) " : "") + overlappingLine.getPersonRelationPresentation(), overlappingLine.getRectangle());
		
		Line shadow = line.getShadow();
		if (shadow != null)
		{
			addDebug("      shadow: " + shadow.getType() + (shadow.isThisLineAShadow() ? " SHADOW" : "") + " " + shadow.getPersonRelationPresentation(), shadow.getRectangle());
			List<Line> overlapsWithShadow = shadow.getOverlapsWith();
			if (overlapsWithShadow != null) 
				for (Line overlappingShadowWithLine : overlapsWithShadow)
				addDebug("        overlapsWith: " + overlappingShadowWithLine.getType() + (overlappingShadowWithLine.isThisLineAShadow() ? " SHADOW" : "") + " " + (shadow.cornerOverlapOnly(overlappingShadowWithLine) ? "(c) " : "") + overlappingShadowWithLine.getPersonRelationPresentation(), overlappingShadowWithLine.getRectangle());
		}
	}
	
	/**
	 * True when the given line is one of this relation's lines or a shadow of one. The comparison
	 * is by reference, not by equals.
	 */
	public boolean contains(Line lineToContain)
	{
		if (check(this.motherLine, lineToContain)) return true;
		if (check(this.fatherLine, lineToContain)) return true;
		if (check(this.parentLine, lineToContain)) return true;
		if (check(this.centerLine, lineToContain)) return true;
		if (check(this.parentLine, lineToContain)) return true;
		if (check(this.childLine, lineToContain)) return true;
		if (this.childLines != null)
			for (Line line : this.childLines)
				if (check(line, lineToContain)) return true;

		return false;
	}
	
	/**
	 * Matches either the line itself or its shadow; a null lineToCheck matches only a null
	 * lineToContain.
	 */
	private boolean check(Line lineToCheck, Line lineToContain) {
		if (lineToCheck == lineToContain)
			return true;
		if (lineToCheck != null && lineToCheck.getShadow() == lineToContain)
			return true;
		return false;
	}


	/**
	 * Takes the span of centerLineX (when children exist), motherX and fatherX, each present
	 * endpoint in turn. The any flag makes the first contributor seed the range instead of mixing
	 * with stale values. For example, center 200, mother 150 and father 260 give left 150 and
	 * right 260. With no contributor, both fields keep their old values.
	 */
	private void updateParentLineLeftAndRightX() {
		boolean any = false;
		if (this.children != null)
		{
			this.parentLineLeftX = this.centerLineX;
			this.parentLineRightX = this.centerLineX;
			any = true;
		}
		if (this.getMother() != null)
		{
			if (any)
			{
				this.parentLineLeftX = Math.min(this.motherX, this.parentLineLeftX);
				this.parentLineRightX = Math.max(this.motherX, this.parentLineRightX);
			}
			else
			{
				this.parentLineLeftX = this.motherX;
				this.parentLineRightX = this.motherX;
			}
			any = true;
		}
		if (this.getFather() != null)
		{
			if (any)
			{
				this.parentLineLeftX = Math.min(this.fatherX, this.parentLineLeftX);
				this.parentLineRightX = Math.max(this.fatherX, this.parentLineRightX);
			}
			else
			{
				this.parentLineLeftX = this.fatherX;
				this.parentLineRightX = this.fatherX;
			}
			any = true;
		}
	}
	
	
	
	/************************************************************/
	/*                                                          */
	/*             get- and set-functions                       */
	/*                                                          */
	/************************************************************/
	public int getId() {
		return this.personRelation.getId();
	}

	public PersonRelation getPersonRelation() {
		return this.personRelation;
	}

	public PersonPresentation getMother() {
		return this.mother;
	}

	public PersonPresentation getFather() {
		return this.father;
	}

	public List<MarriagePresentation> getMarriages() {
		return this.marriages;
	}

	public List<PersonPresentation> getChildren() {
		return this.children;
	}
	
	public List<PersonRelationPresentation> getSiblingsPersonRelations() {
		return this.siblingsPersonRelations;
	}

	public List<PersonPresentation> getAllChildren() {
		return this.allChildren;
	}
	
	@Override
	public String toString() {
		return this.personRelation.toString();
	}

	
	public boolean getUseParentLine() {
		return this.useParentLine;
	}
	
	/**
	 * An unchanged value returns early, which avoids a needless rebuild.
	 */
	public void setUseParentLine(boolean useParentLine) {
		if (this.useParentLine == useParentLine)
			return;
		this.useParentLine = useParentLine;
		markDirty();
	}
	
	/**
	 * Top Y of the mother's box, or of the father's. The range checks in setParentLineY and
	 * setChildLineY measure from it.
	 */
	public int getParentY() {
		if (this.getMother() != null)
			return this.getMother().getY();
		else
			return this.getFather().getY();
	}
	
	public int getParentOffsetY() {
		return this.parentOffsetY;
	}

	public void setParentOffsetY(int parentOffsetY) {
		if (this.parentOffsetY == parentOffsetY)
			return;
		this.parentOffsetY = parentOffsetY;
		markDirty();
	}

	public int getParentSplitDownOffset() {
		return this.parentSplitDownOffset;
	}

	/**
	 * Unlike most setters here, this one does not call markDirty.
	 */
	public void setParentSplitDownOffset(int parentSplitDownOffset) {
		if (this.parentSplitDownOffset == parentSplitDownOffset)
			return;
		this.parentSplitDownOffset = parentSplitDownOffset;
	}

	public int getMotherX() {
		return this.motherX;
	}

	/**
	 * The motive only appears in the trace text. The parent span is recomputed before markDirty
	 * because a ready object redraws immediately and must see the new span.
	 */
	public void setMotherX(int motherX, String motive) {
		if (this.motherX == motherX)
			return;
		if (FamilyTreeSettings.load().getTraceMotherX())
			addDebug("motherX changed from " + this.motherX + " to " + motherX + (motive == null ? "" : " by " + motive), getLogRectangleForX(motherX));
		this.motherX = motherX;
		updateParentLineLeftAndRightX();
		markDirty();
	}

	public int getMotherY() {
		return this.motherY;
	}

	public void setMotherY(int motherY) {
		if (this.motherY == motherY)
			return;
		this.motherY = motherY;
		markDirty();
	}

	public int getFatherX() {
		return this.fatherX;
	}

	/**
	 * Same flow as setMotherX, but the trace message carries no marker rectangle.
	 */
	public void setFatherX(int fatherX, String motive) {
		boolean log = FamilyTreeSettings.load().getTraceFatherX();
		
		if (this.fatherX == fatherX) {
			return;
		}
		if (log)
			addDebug("fatherX changed from " + this.fatherX + " to " + fatherX + (motive == null ? "" : " by " + motive));
		this.fatherX = fatherX;
		updateParentLineLeftAndRightX();
		markDirty();
	}

	public int getFatherY() {
		return this.fatherY;
	}

	public void setFatherY(int fatherY) {
		if (this.fatherY == fatherY)
			return;
		this.fatherY = fatherY;
		markDirty();
	}

	public int getParentLineY() {
		return this.parentLineY;
	}

	/**
	 * Range-checked by default.
	 */
	public void setParentLineY(int parentLineY, String motive) {
		setParentLineY(parentLineY, motive, true);
	}
	/**
	 * The new value is stored before the range check, so when it throws the field already holds
	 * the rejected value. Example: parent top 100 and personYSpace 80 allow up to 180, so 190
	 * throws. Raising the parent line below the child line pulls the child line along: with
	 * childLineY 150, setting 170 makes childLineY 170.
	 */
	public void setParentLineY(int parentLineY, String motive, boolean checkRange) {
		boolean log = FamilyTreeSettings.load().getTraceParentLineY();
		
		if (this.parentLineY == parentLineY) {
			return;
		}
		
		if (log)
			addDebug("parentLineY changed from " + this.parentLineY + " to " + parentLineY + (motive == null ? "" : " by " + motive), getLogRectangleForY(parentLineY));
		this.parentLineY = parentLineY;
		if (checkRange && this.parentLineY > this.personPresentationList.getPersonYSpace() + this.getParentY())
			throw new RuntimeException("parentLineY > personPresentationList.getPersonYSpace() + getParentY() " + this + " " + this.parentLineY + " > " + (this.personPresentationList.getPersonYSpace() + this.getParentY()));
		// The same checkRange flag applies to the child line that is pulled along.
		if (this.childLineY < this.parentLineY)
			setChildLineY(this.parentLineY, motive + " (By setParentLineY)", checkRange);
		markDirty();
	}

	public int getParentLineIndex() {
		return this.parentLineIndex;
	}

	/**
	 * No markDirty call; the index and step only take effect through callers that read them.
	 */
	public void setParentLineIndex(int parentLineIndex) {
		this.parentLineIndex = parentLineIndex;
	}

	public int getParentLineStep() {
		return this.parentLineStep;
	}

	public void setParentLineStep(int parentLineStep) {
		this.parentLineStep = parentLineStep;
	}

	public int getParentLineLeftX() {
		return this.parentLineLeftX;
	}

	public int getParentLineRightX() {
		return this.parentLineRightX;
	}

	public int getCenterLineX() {
		return this.centerLineX;
	}

	/**
	 * Both spans are recomputed, because centerLineX seeds each of them.
	 */
	public void setCenterLineX(int centerLineX) {
		boolean log = FamilyTreeSettings.load().getTraceCenterLineX();
		
		if (this.centerLineX == centerLineX) {
			return;
		}
		
		if (log) {
			if (centerLineX == 926) {
				
				System.out.println("q");
				logLines();
			}
			addDebug("centerLineX changed from " + this.centerLineX + " to " + centerLineX, getLogRectangleForX(centerLineX));
		}
		this.centerLineX = centerLineX;
		updateParentLineLeftAndRightX();
		updateChildLineLeftAndRightX();
		markDirty();
	}
	/**
	 * Child positions are read at call time, so a moved child updates the span only when this is
	 * called again. For example, center 200 with child centers 130 and 290 gives left 130 and
	 * right 290. Does nothing when children is null.
	 */
	public void updateChildLineLeftAndRightX()
	{
		if (this.children == null)
			return;
		
		this.leftChildX = this.centerLineX;
		this.rightChildX = this.centerLineX;
		
		for (PersonPresentation child : this.children)
		{
			int childCenterX = child.getX() + child.getWidth() / 2;
			this.leftChildX = Math.min(childCenterX, this.leftChildX);
			this.rightChildX = Math.max(childCenterX, this.rightChildX);
		}
	}

	public int getChildLineY() {
		return this.childLineY;
	}

	public void setChildLineY(int childLineY, String motive) {
		setChildLineY(childLineY, motive, true);
	}
	/**
	 * Same store-then-check rule as setParentLineY. This setter does not move parentLineY.
	 */
	public void setChildLineY(int childLineY, String motive, boolean checkRange) {
		boolean log = FamilyTreeSettings.load().getTraceChildLineY();
		
		if (this.childLineY == childLineY) {
			return;
		}
		
		if (log) 
			addDebug("childLineY changed from " + this.childLineY + " to " + childLineY + (motive == null ? "" : " by " + motive), getLogRectangleForY(childLineY));
		this.childLineY = childLineY;
		
		if (checkRange && this.childLineY > this.personPresentationList.getPersonYSpace() + this.getParentY())
			throw new RuntimeException("childLineY > personPresentationList.getPersonYSpace() + getParentY() " + this + " " + this.childLineY + " " + this.getParentY());
		markDirty();
	}

	public int getChildLineIndex() {
		return this.childLineIndex;
	}

	public void setChildLineIndex(int childLineIndex) {
		this.childLineIndex = childLineIndex;
	}

	public int getChildLineStep() {
		return this.childLineStep;
	}

	public void setChildLineStep(int childLineStep) {
		this.childLineStep = childLineStep;
	}

	public int getChildSplitUpOffset() {
		return this.childSplitUpOffset;
	}

	/**
	 * No markDirty call, like setParentSplitDownOffset.
	 */
	public void setChildSplitUpOffset(int childSplitUpOffset) {
		if (this.childSplitUpOffset == childSplitUpOffset)
			return;
		this.childSplitUpOffset = childSplitUpOffset;
	}

	public int getLeftChildX() {
		return this.leftChildX;
	}

	public int getRightChildX() {
		return this.rightChildX;
	}

	public Line getMotherLine() {
		return this.motherLine;
	}

	public Line getFatherLine() {
		return this.fatherLine;
	}

	public Line getParentLine() {
		return this.parentLine;
	}

	public Line getCenterLine() {
		return this.centerLine;
	}

	public Line getChildLine() {
		return this.childLine;
	}

	public List<Line> getChildLines() {
		return this.childLines;
	}

	/**
	 * The returned list is this object's own, so adding to it changes what later callers see. A
	 * set replaces it entirely.
	 */
	public List<PersonRelationPresentation> getOverlappingPersonRelationPresentations() {
		if (this.overlappingPersonRelationPresentations == null)
		{
			this.overlappingPersonRelationPresentations = new ArrayList<PersonRelationPresentation>();
			this.overlappingPersonRelationPresentations.add(this);
		}
		
		return this.overlappingPersonRelationPresentations;
	}

	public void setOverlappingPersonRelationPresentations(List<PersonRelationPresentation> overlappingPersonRelationPresentations) {
		this.overlappingPersonRelationPresentations = overlappingPersonRelationPresentations;
	}

	/**
	 * Same lazy default and sharing as the list above.
	 */
	public List<PersonRelationPresentation> getOverlappingPersonRelationPresentationsFullGeneration() {
		if (this.overlappingPersonRelationPresentationsFullGeneration == null)
		{
			this.overlappingPersonRelationPresentationsFullGeneration = new ArrayList<PersonRelationPresentation>();
			this.overlappingPersonRelationPresentationsFullGeneration.add(this);
		}
		
		return this.overlappingPersonRelationPresentationsFullGeneration;
	}

	public void setOverlappingPersonRelationPresentationsFullGeneration(List<PersonRelationPresentation> overlappingPersonRelationPresentationsFullGeneration) {
		this.overlappingPersonRelationPresentationsFullGeneration = overlappingPersonRelationPresentationsFullGeneration;
	}

	
	/**
	 * All debug helpers route through getDebugPerson, so messages appear on that person's
	 * presentation.
	 */
	public void addDebugPersons(String message, PersonPresentation... persons)
	{
		PersonPresentation deugPerson = getDebugPerson();
		deugPerson.addDebugPersons(message, persons);
	}
	public void addDebugPersons(String message, Collection<PersonPresentation> persons)
	{
		PersonPresentation deugPerson = getDebugPerson();
		deugPerson.addDebugPersons(message, persons);
	}
	public void addDebugPersonRelations(String message, Collection<PersonRelationPresentation> personRelationPresentations)
	{
		PersonPresentation deugPerson = getDebugPerson();
		deugPerson.addDebugPersonRelations(message, personRelationPresentations);
	}
	
	
	/************************************************************/
	/*                                                          */
	/*                     DEBUG INFO                           */
	/*                                                          */
	/************************************************************/
	public PersonPresentation getDebugPerson()
	{
		// Picks the first child, else the mother, else the father. It returns null when all are
		// absent.
		PersonPresentation debugPerson = null;
		if (this.children != null && this.children.size() > 0)
			debugPerson = this.children.get(0);
		else
		{
			if (this.mother != null)
				debugPerson = this.mother;
			else
				debugPerson = this.getFather();
		}
		return debugPerson;
	}
	public void addDebug(String message, Rectangle... rectangle)
	{
		PersonPresentation deugPerson = getDebugPerson();
		deugPerson.addDebug(message, rectangle);
	}
	public void addDebug(String message, List<Rectangle> rectangles)
	{
		PersonPresentation deugPerson = getDebugPerson();
		deugPerson.addDebug(message, rectangles);
	}


	/************************************************************/
	/*                                                          */
	/*                     OVERRIDDEN EQUALS (and HashCode)     */
	/*                                                          */
	/************************************************************/
	/* When comparing presentations, only the id's are checked
	 */
	@Override
	public boolean equals(Object object) {
		// Equality is by id only, matching hashCode. Null or any other type is unequal.
		if (!(object instanceof PersonRelationPresentation))
			return false;
		return this.getId() == ((PersonRelationPresentation) object).getId();
	}
	
	/*
	 * Only returns true when *all* fields are equal
	 */
	public boolean fullEquals(PersonRelationPresentation other) {
		// First compares the underlying relations, then the layout values. The index and step
		// fields, the parent line ends, the derived lists and the Line objects are not compared.
		if (!personRelation.fullEquals(other.getPersonRelation()))
			return false;
		
		if (this.useParentLine == other.useParentLine				&&
			this.parentOffsetY == other.parentOffsetY 				&&
			this.parentSplitDownOffset == other.parentSplitDownOffset 	&&
			this.parentLineY == other.parentLineY 					&&
			this.motherX == other.motherX 							&&
			this.motherY == other.motherY 							&&
			this.fatherX == other.fatherX 							&&
			this.fatherY == other.fatherY 							&&
			this.centerLineX == other.centerLineX 					&&
			this.childLineY == other.childLineY 					&&
			this.childSplitUpOffset == other.childSplitUpOffset 		&&
			this.leftChildX == other.leftChildX 					&&
			this.rightChildX == other.rightChildX
				)
		return true;
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Matches equals, which compares only the id.
		return this.getId();
	}

	/**
	 * Format: (parentLineY, childLineY, [motherX, motherY] [fatherX, fatherY] (centerLineX,
	 * leftChildX, rightChildX).
	 */
	public String toStringExtra() {
		String result = 
				"(" + this.parentLineY + ", " + this.childLineY + ", " +
				"[" + this.motherX + ", " + this.motherY + "] " +
				"[" + this.fatherX + ", " + this.fatherY + "] " +
				"(" + this.centerLineX + ", " + this.leftChildX + ", " + this.rightChildX + ")";
				
		return result;
	}
	

}
