package familytree.data;

import familytree.util.FamilyTreeUtil;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The line.
 * A line between persons in a person relation presentation.
 */
public class Line {
    /* The enum LineType. */
    public enum LineType {
        /**
         * The enum constants are printed by name in toString.
         */
        MOTHER, FATHER, PARENT, CENTER, CHILD, CHILD_N_DOWN
    }

    /* The rectangle. */
    private Rectangle rectangle;
    /* The line type. */
    private LineType type;
    /* The person relation presentation this line is for. */
    private PersonRelationPresentation personRelationPresentation;
    /* The generation Y the line is placed in. */
    private int generationY;
    /* The shadow for this line. If it is a shadow itself then this is null.  */
    private Line shadow;
    /* The line that has this line as a shadow. If it does not have one then this is null.  */
    private Line shadowFor;
    /* The lines this line overlaps with. */
    private List<Line> overlapsWith;

    /**
     * The line.
     * @param rectangle the rectangle.
     * @param type the line type.
     * @param personRelationPresentation the PersonRelationPresentation this line is for.
     */
    public Line(Rectangle rectangle, LineType type, PersonRelationPresentation personRelationPresentation) {
        // A null rectangle is refused here. Every geometry method later reads it without checking.
        if (rectangle == null) {
            throw new RuntimeException("prectangle == null");
        }
        this.rectangle = rectangle;
        this.type = type;
        // The presentation must not be null, since its parent Y is read right away. That Y is
        // stored once, so later changes to the presentation do not move the line's generation.
        this.personRelationPresentation = personRelationPresentation;
        // The generation Y is the parent Y of the person relation presentation.
        generationY = this.personRelationPresentation.getParentY();
    }

    /**
     * Add overlap with.
     * @param overlapLine the line this line overlaps with.
     */
    public void addOverlap(Line overlapLine) {
        // The list is created on first use, so getOverlapsWith() returns null until an overlap is
        // added.
        if (overlapsWith == null) {
            overlapsWith = new ArrayList<Line>();
        }
        // Adding the same line twice throws. The link is one-way: adding B to A does not add A to
        // B, so callers must record each direction themselves.
        if (overlapsWith.contains(overlapLine)) {
            throw new RuntimeException("overlapsWith.contains(line)");
        }
        // This list is the same one getOverlapsWith() hands out; callers get the live list, not a
        // copy.
        overlapsWith.add(overlapLine);
    }

    /**
     * Is the line vertical.
     * @return vertical.
     */
    public boolean isVertical() {
        // Is the width smaller than the height.
        return rectangle.width < rectangle.height;
    }

    /**
     * Do this line overlap with another line on the corner only.
     * @param line the other line.
     * @return If they overlap on the corner only.
     */
    public boolean cornerOverlapOnly(Line line) {
        // Only a vertical line and a horizontal one can give true. Two parallel lines always give
        // false. A square rectangle counts as horizontal, because width < height is false.
        if (line.isVertical() != isVertical()) {
            // One is vertical and one is horizontal.
            Rectangle otherRectangle = line.getRectangle();
            // Only the edge coordinates are compared; the rectangles are not tested for
            // intersection. For example, a vertical line at x=100 and a horizontal line spanning
            // x=100..150 give true even if their y ranges are far apart.
            Rectangle ownRectangle = getRectangle();

            // Is a x or y corner the same.
            boolean cornerOverlap = otherRectangle.x == ownRectangle.x ||
                    (otherRectangle.x + otherRectangle.width) == ownRectangle.x ||
                    otherRectangle.x == (ownRectangle.x + ownRectangle.width) ||
                    (otherRectangle.x + otherRectangle.width) == (ownRectangle.x + ownRectangle.width) ||

                    otherRectangle.y == ownRectangle.y ||
                    (otherRectangle.y + otherRectangle.height) == ownRectangle.y ||
                    otherRectangle.y == (ownRectangle.y + ownRectangle.height) ||
                    (otherRectangle.y + otherRectangle.height) == (ownRectangle.y + ownRectangle.height);
            if (cornerOverlap) {
                return true;
            }
        }
        // This is also returned when the orientations differ but no edge coordinate matches.
        return false;
    }

    /**
     * Returns the rectangle
     * @return Returns the rectangle
     */
    public Rectangle getRectangle() {
        return rectangle;
    }

    /**
     * Returns the LineType
     * @return Returns the LineType
     */
    public LineType getType() {
        return type;
    }

    /**
     * Returns the person relation presentation.
     * @return the person relation presentation.
     */
    public PersonRelationPresentation getPersonRelationPresentation() {
        return personRelationPresentation;
    }

    /**
     * Returns the generation Y this line is in.
     * @return the generation Y this line is in.
     */
    public int getGenerationY() {
        return generationY;
    }

    /**
     * Is this line a shadow.
     * @return If this line is a shadow (It has no shadow itself).
     */
    public boolean isThisLineAShadow() {
        // A line with no shadow assigned counts as a shadow. A main line must get setShadow()
        // before this gives false.
        return shadow == null;
    }

    /**
     * Returns this lines shadow.
     * @return This lines shadow.
     */
    public Line getShadow() {
        return shadow;
    }

    /**
     * Set the shadow for this line.
     * @param shadow the shadow for this line.
     */
    public void setShadow(Line shadow) {
        // Only this side is set. The shadow's setShadowFor() has to be called separately to link
        // back.
        this.shadow = shadow;
    }

    /**
     * Returns the line this line is a shadow for.
     * @return The line this line is a shadow for.
     */
    public Line getShadowFor() {
        return shadowFor;
    }

    /**
     * Set the shadow for for this line.
     * @param shadowFor the shadow for for this line.
     */
    public void setShadowFor(Line shadowFor) {
        // This is not mirrored either: the other line's shadow field is left unchanged.
        this.shadowFor = shadowFor;
    }

    /**
     * Returns the overlaps with.
     * @return Returns the overlaps with.
     */
    public List<Line> getOverlapsWith() {
        // May be null. When it is not null, it is the live list that addOverlap() appends to.
        return overlapsWith;
    }

    /**
     * Returns the string Line presentation of this line.
     * @return The string Line presentation of this line.
     */
    @Override
    public String toString() {
        // Lines with no shadow are labelled " SHADOW", following isThisLineAShadow().
        String typeString = "\"" + type + (isThisLineAShadow() ? " SHADOW" : "") + "\"";
        String result = typeString + " of " + personRelationPresentation.toString();
        result += " with " + FamilyTreeUtil.rectangleToString(rectangle);
        return result;
    }
}
