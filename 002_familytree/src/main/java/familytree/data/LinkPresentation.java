/*
 * Pairs a Link with its Rectangle2D location in public, mutable fields.
 */
package familytree.data;

import java.awt.geom.Rectangle2D;

public class LinkPresentation
{
	public Link link;
	public Rectangle2D location;
}
