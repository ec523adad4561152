package familytree.gui;

import arcommon.MathUtil;
import arcommon.MyTimer;
import arcommon.ui.other.GUIUtil;

import familytree.data.Message;
import familytree.data.PersonList;
import familytree.data.PersonPresentation;
import familytree.data.PersonPresentationList;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * A JPanel containing a {@link FamilyTreeJComponent},
 * a horizontal scroll bar and a vertical scroll bar
 *
 * Supports animated scrolling to the selected persons.
 */
public class FamilyTreeJPanel extends JPanel {
	private static final long serialVersionUID = 2531912701533250106L;
	private FamilyTreeController familyTreeController;
	/** Main JComponent */
	private FamilyTreeJComponent familyTreeJComponent;
	/** Horizontal scrollbar */
	private JScrollBar horizontalJScrollBar;
	/** Vertical scrollbar */
	private JScrollBar verticallyJScrollBar;
	/**
	 * The scroll target, in the same units as the scroll bar values and component offsets.
	 */
	private int targetOffsetX, targetOffsetY;
	/** The scrolling speed in horizontal direction */
	private int speedX;
	/** The scrolling speed in vertical direction */
	private int speedY;
	/** The slow down factor for scrolling in horizontal direction */
	private int factorX;
	/** The slow down factor for scrolling in vertical direction */
	private int factorY;
	private ActionListener actionListener;
	/**
	 * This flag alone is not the effective switch. Scroll lock can override it, see
	 * getDoAnimateToVisibleLocal.
	 */
	private boolean doAnimateToVisible;
	/**
	 * Informs the adjustment listeners of the scroll bars that a change
	 * to the scrollbar value is caused by the program itself.
	 */
	private boolean ignoreSetEvent;
	/** True if the middle mouse button is pressed */
	private boolean middleButtonPressed;

	/**
	 * Constructor
	 */
	public FamilyTreeJPanel(FamilyTreeController familyTreeController) {
		this.familyTreeController = familyTreeController;
		setLayout(new BorderLayout());

		familyTreeJComponent = new FamilyTreeJComponent(familyTreeController) {
			private static final long serialVersionUID = -2219384042738661107L;

			// Subclasses receive their own copy of the list. A null list is passed on as null.
			@Override protected void onClick(List<PersonPresentation> personPresentations) {
				FamilyTreeJPanel.this.animateToVisible();
				List<PersonPresentation> clickedPersonPresentations;
				if (personPresentations == null) {
					clickedPersonPresentations = null;
				} else {
					clickedPersonPresentations = new ArrayList<>();
					for (PersonPresentation personPresentation : personPresentations) {
						clickedPersonPresentations.add(personPresentation);
					}
				}
				FamilyTreeJPanel.this.onClick(clickedPersonPresentations);
			}

			// Animation is switched off before the jump, so after a layout the selection is shown
			// without scrolling. It also stays off for later calls until
			// setDoAnimateToVisible(true).
			@Override protected void onLayoutDone() {
				updateScrollBars();
				FamilyTreeJPanel.this.doAnimateToVisible = false;
				FamilyTreeJPanel.this.makeVisible(true);
				FamilyTreeJPanel.this.onLayoutDone();
			}

			@Override protected void onLayoutFailed(Exception e) {
				updateScrollBars();
				FamilyTreeJPanel.this.doAnimateToVisible = false;
				FamilyTreeJPanel.this.makeVisible(true);
				FamilyTreeJPanel.this.onLayoutFailed(e);
			}

			@Override protected void updateScrollBars() {
				FamilyTreeJPanel.this.updateScrollBars();
			}

			@Override protected void dragInProgress() {
				FamilyTreeJPanel.this.dragInProgress();
			}
		};
		add(familyTreeJComponent, BorderLayout.CENTER);
		familyTreeJComponent.addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {
				// Do nothing
			}

			@Override
			public void componentResized(ComponentEvent e) {
				sizeChanged();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				// Do nothing
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				// Do nothing
			}
		});

		// Horizontal scrollbar
		horizontalJScrollBar = new JScrollBar();
		add(horizontalJScrollBar, BorderLayout.SOUTH);
		horizontalJScrollBar.setOrientation(JScrollBar.HORIZONTAL);
		horizontalJScrollBar.setUnitIncrement(8);
		horizontalJScrollBar.setBlockIncrement(50);
		horizontalJScrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Only changes made by the user get past here. They stop any animation and move
				// the tree without writing back to the bar.
				if (ignoreSetEvent) {
					return;
				}
				stopScrolling();
				setOffsetX(horizontalJScrollBar.getValue(), false);
			}
		});

		// Vertical scrollbar
		verticallyJScrollBar = new JScrollBar();
		add(verticallyJScrollBar, BorderLayout.EAST);
		verticallyJScrollBar.setBlockIncrement(50);
		verticallyJScrollBar.setUnitIncrement(8);
		verticallyJScrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (ignoreSetEvent) {
					return;
				}
				stopScrolling();
				setOffsetY(verticallyJScrollBar.getValue(), false);
			}
		});

		addMouseWheelListener(new MouseWheelListener() {

			@Override public void mouseWheelMoved(MouseWheelEvent e) {
				Adjustable scrollBar = null;
				if (horizontalJScrollBar.isVisible() && verticallyJScrollBar.isVisible()) {
					// When both bars are shown, Shift or a held middle button selects horizontal
					// scrolling.
					if ((e.getModifiersEx() & MouseWheelEvent.SHIFT_DOWN_MASK) == MouseWheelEvent.SHIFT_DOWN_MASK ||
							middleButtonPressed) {
						// Horizontal scrolling
						scrollBar = horizontalJScrollBar;
					} else {
						// Vertical scrolling
						scrollBar = verticallyJScrollBar;
					}
				} else if (horizontalJScrollBar.isVisible()) {
					scrollBar = horizontalJScrollBar;
				} else if (verticallyJScrollBar.isVisible()) {
					scrollBar = verticallyJScrollBar;
				}
				if (scrollBar != null) {
					if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
						// The step scales with the visible amount. For example, 3 units with a
						// visible amount of 1000 give 3 * 1000 / 50 = 60.
						int changeValue = e.getUnitsToScroll() * scrollBar.getVisibleAmount() / 50;
						scrollBar.setValue(scrollBar.getValue() + changeValue);
					}
				}
			}
		});

		familyTreeJComponent.addMouseListener(new MouseAdapter() {
			@Override public void mousePressed(MouseEvent e) {
				// The flag is set only for the middle button and cleared on any release.
				middleButtonPressed = e.getButton() == MouseEvent.BUTTON2;
			}

			@Override public void mouseReleased(MouseEvent e) {
				middleButtonPressed = false;
			}
		});
	}

	/**
	 * Called when a click occurs on a {@link PersonPresentation}.
	 */
	protected void onClick(List<PersonPresentation> clickedPersonPresentation) {
		// Subclasses to override this method
	}

	/**
	 * Called when relayout is done.
	 */
	protected void onLayoutDone() {
		// Subclasses to override this method
	}

	/**
	 * Called when the layout operation has failed.
	 */
	protected void onLayoutFailed(Exception e) {
		// Subclasses to override this method
	}

	/**
	 * Scrolls to a horizontal position
	 */
	private void setOffsetX(int x) {
		setOffsetX(x, true);
	}

	/**
	 * Scrolls to a horizontal position, optionally also setting the scroll bar
	 */
	private void setOffsetX(int x, boolean setScrollBar) {
		if (setScrollBar) {
			// The adjustment listeners run during setValue, so the flag is only needed around that
			// call.
			ignoreSetEvent = true;
			horizontalJScrollBar.setValue(x);
			ignoreSetEvent = false;
		}
		familyTreeJComponent.setOffsetX(x);
	}

	/**
	 * Scrolls to a vertical position
	 */
	private void setOffsetY(int y) {
		setOffsetY(y, true);
	}

	/**
	 * Scrolls to a vertical position, optionally also setting the scroll bar
	 */
	private void setOffsetY(int y, boolean setScrollBar) {
		if (setScrollBar) {
			ignoreSetEvent = true;
			verticallyJScrollBar.setValue(y);
			ignoreSetEvent = false;
		}
		familyTreeJComponent.setOffsetY(y);
	}

	/**
	 * Called when a drag operation is in progress.
	 */
	private void dragInProgress() {
		// The component has already moved itself. The bars only mirror its offsets, without
		// events, and the animation is stopped so it does not fight the drag.
		ignoreSetEvent = true;
		int offsetX = familyTreeJComponent.getOffsetX();
		int offsetY = familyTreeJComponent.getOffsetY();
		horizontalJScrollBar.setValue(offsetX);
		verticallyJScrollBar.setValue(offsetY);
		ignoreSetEvent = false;
		stopScrolling();
	}

	/* +--------------+
	 * | Scroll bars  |
	 * +--------------+ */

	/**
	 * Updates the scroll bars after the size of the {@link #familyTreeJComponent}
	 * or the family tree has been changed.
	 */
	public void updateScrollBars() {
		PersonPresentationList personPresentationList = familyTreeJComponent.
				getPersonPresentationList();
		if (personPresentationList == null) {
			horizontalJScrollBar.setVisible(false);
			verticallyJScrollBar.setVisible(false);
			return;
		}
		Rectangle boundingRectangle = personPresentationList.
				getBoundary();
		if (boundingRectangle == null) {
			horizontalJScrollBar.setVisible(false);
			verticallyJScrollBar.setVisible(false);
			return;
		}
		float zoom = familyTreeJComponent.getZoom();
		// The tree fits if the view is wider than the tree plus 20 screen pixels (10 on each
		// side). The centring offset can be negative. For example, a 800 px view at zoom 1 with a
		// 600-wide tree at x = 100 gives 100 - (800 - 600) / 2 = 0.
		if (familyTreeJComponent.getWidth() / zoom >
				boundingRectangle.width + 20 / zoom) {
			// The family tree will fit in the screen horizontally
			setOffsetX(boundingRectangle.x -
					((int) (familyTreeJComponent.getWidth() / zoom) -
					boundingRectangle.width) / 2, false);
			horizontalJScrollBar.setVisible(false);
		} else {
			// A horizontal scroll bar is needed
			horizontalJScrollBar.setVisible(true);
			// Changing value and range fires adjustment events. Without the flag these would stop
			// a running animation and move the tree to intermediate values.
			ignoreSetEvent = true;
			// The previous offset is read before the value is overwritten by the range update.
			int lastOffsetX = horizontalJScrollBar.getValue();
			horizontalJScrollBar.setValue(boundingRectangle.x);
			horizontalJScrollBar.setMinimum((int)
					(boundingRectangle.x - 10 / zoom));
			horizontalJScrollBar.setVisibleAmount((int) (familyTreeJComponent.
					getWidth() / zoom));
			horizontalJScrollBar.setMaximum((int)
					(boundingRectangle.x + boundingRectangle.width + 10 / zoom));
			ignoreSetEvent = false;
			// Keep last X offset, but fix if outside new bounds
			int offsetX = Math.max(horizontalJScrollBar.getMinimum(), lastOffsetX);
			setOffsetX(Math.min(horizontalJScrollBar.getMaximum() -
					horizontalJScrollBar.getVisibleAmount(), offsetX));
		}
		if (familyTreeJComponent.getHeight() / zoom >
				boundingRectangle.height + 20 / zoom) {
			// The family tree will fit in the screen vertically
			setOffsetY(boundingRectangle.y -
					((int) (familyTreeJComponent.getHeight() / zoom) -
					boundingRectangle.height) / 2, false);
			verticallyJScrollBar.setVisible(false);
		} else {
			// A vertical scroll bar is needed
			verticallyJScrollBar.setVisible(true);
			ignoreSetEvent = true;
			int lastOffsetY = verticallyJScrollBar.getValue();
			verticallyJScrollBar.setValue(boundingRectangle.y);
			verticallyJScrollBar.setMinimum((int)
					(boundingRectangle.y - 10 / zoom));
			verticallyJScrollBar.setVisibleAmount((int) (familyTreeJComponent.
					getHeight() / zoom));
			verticallyJScrollBar.setMaximum((int)
					(boundingRectangle.y + boundingRectangle.height + 10 / zoom));
			ignoreSetEvent = false;
			// Keep last Y offset, but fix if outside new bounds
			int offsetY = Math.max(verticallyJScrollBar.getMinimum(), lastOffsetY);
			setOffsetY(Math.min(verticallyJScrollBar.getMaximum() -
					verticallyJScrollBar.getVisibleAmount(), offsetY));
		}
		// Runs last, because setTarget reads the scroll bar visibility and range that were just
		// set.
		makeVisible();
	}

	/**
	 * Scrolls so that the selected persons in the family tree are visible
	 */
	public void makeVisible() {
		makeVisible(false);
	}

	/**
	 * Scrolls so that the selected persons in the family tree are visible
	 */
	public void makeVisible(boolean immediately) {
		// With immediately set, the offsets are written even when setTarget reports no change.
		if (setTarget() || immediately) {
			// Check if an animation is needed
			boolean startScroll = false;

			// Check if the animation needs to start in X direction
			int offsetX = horizontalJScrollBar.getValue() - targetOffsetX;
			// Jumps larger than a fifth of the component size are done immediately, and shorter
			// ones are animated. For example, a 1000 px wide component gives a threshold of 200.
			int w = familyTreeJComponent.getWidth() / 5;
			if (Math.abs(offsetX) > w || !getDoAnimateToVisibleLocal()) {
				setOffsetX(targetOffsetX);
			} else if (offsetX != 0) {
				startScroll = true;
			}

			// Check if the animation needs to start in Y direction
			int offsetY = verticallyJScrollBar.getValue() - targetOffsetY;
			int h = familyTreeJComponent.getHeight() / 5;
			if (Math.abs(offsetY) > h || !getDoAnimateToVisibleLocal()) {
				setOffsetY(targetOffsetY);
			} else if (offsetY != 0) {
				startScroll = true;
			}

			// Start the animation if needed
			if (startScroll) {
				startScroll();
			}

			// If animation is disabled: Stop it
			if (!getDoAnimateToVisibleLocal()) {
				stopScrolling();
			}
		}
	}

	/**
	 * Scrolls so that the selected persons in the family tree are visible,
	 * with animation
	 */
	public void animateToVisible() {
		// Without animation, makeVisible writes the target offsets directly.
		if (!getDoAnimateToVisibleLocal()) {
			// Make visible without scrolling animation
			makeVisible();
			return;
		}
		if (setTarget()) {
			startScroll();
		}
	}

	/**
	 * Sets a new scroll target
	 *
	 * @return true if the scroll target differs from the current offset
	 */
	private boolean setTarget() {
		List<PersonPresentation> selectedPersonPresentations =
				familyTreeJComponent.getSelectedPersonPresentations();
		// With nothing selected, the target is pinned to the current offset, so a running
		// animation settles where it is.
		if (selectedPersonPresentations == null ||
				selectedPersonPresentations.size() == 0) {
			// No person presentations selected: Can't scroll
			targetOffsetX = familyTreeJComponent.getOffsetX();
			targetOffsetY = familyTreeJComponent.getOffsetY();
			return false;
		}

		// Get the right boundary to use
		PersonPresentation personPresentation = selectedPersonPresentations.get(0);
		Rectangle boundary = personPresentation.getBoundary();
		// Check boundary for bad value
		if (boundary.width == 0 || boundary.height == 0) {
			// Can't scroll
			targetOffsetX = familyTreeJComponent.getOffsetX();
			targetOffsetY = familyTreeJComponent.getOffsetY();
			return false;
		}
		// With several selected persons, the one whose centre is nearest to the current offset is
		// chosen. The flag makes the first person seed d_min.
		if (selectedPersonPresentations.size() > 1) {
			// Use the selected person closest to the current offset
			boolean boundaryChanged = false;
			int lastOffsetX = familyTreeJComponent.getOffsetX();
			int lastOffsetY = familyTreeJComponent.getOffsetY();
			double d, d_min = 0;
			for (PersonPresentation personPresentationI : selectedPersonPresentations) {
				d = MathUtil.xyDiffToLength(lastOffsetX, lastOffsetY,
						personPresentationI.getX() + personPresentationI.getWidth() / 2,
						personPresentationI.getY() + personPresentationI.getHeight() / 2);
				if (!boundaryChanged || d < d_min) {
					boundaryChanged = true;
					d_min = d;
					boundary = personPresentationI.getBoundary();
				}
			}
		}
		float zoom = familyTreeJComponent.getZoom();
		boolean isScrolling = false;

		// Horizontal
		// Make space around person box
		int w = (int) (familyTreeJComponent.getWidth() / zoom);
		// The margin is 2% of the visible width in tree units. For example, a 1000-unit view gives
		// 20.
		int spaceX = w / 50;
		if (horizontalJScrollBar.isVisible()) {
			int lastOffsetX = familyTreeJComponent.getOffsetX();
			targetOffsetX = lastOffsetX;
			int x = lastOffsetX;
			// Order matters. First the left edge plus margin is brought into view, then the right
			// edge. If the box plus margin is wider than the view, both cannot fit, so the box is
			// centred instead.
			if (x > boundary.x - spaceX) {
				x = boundary.x - spaceX;
			}
			if (x + w < boundary.x + boundary.width + spaceX) {
				x = (boundary.x + boundary.width + spaceX) - w;
			}
			if (boundary.width + spaceX > w) {
				x = boundary.x + boundary.width / 2 - w / 2;
			}
			// The maximum is checked before the minimum, so when the range is smaller than the
			// visible amount the minimum wins.
			if (x > (horizontalJScrollBar.getMaximum() -
					horizontalJScrollBar.getVisibleAmount())) {
				x = horizontalJScrollBar.getMaximum() -
						horizontalJScrollBar.getVisibleAmount();
			}
			if (x < horizontalJScrollBar.getMinimum()) {
				x = horizontalJScrollBar.getMinimum();
			}
			if (lastOffsetX != x) {
				targetOffsetX = x;
				// Acceleration per tick grows with the jump length. With both offsets positive,
				// moving from 150 to 900 gives 750 / 100 = 7.
				int countX = Math.abs(
							Math.abs(targetOffsetX) -
							Math.abs(familyTreeJComponent.getOffsetX())) / 100;
				// While an animation is running the factor only grows, so a new target never makes
				// an ongoing scroll react more sluggishly.
				if (speedX == 0) {
					factorX = countX;
				} else {
					factorX = Math.max(factorX, countX);
				}
				// Distances under 100 give 0. A factor of at least 1 is needed or the speed could
				// never change.
				if (factorX == 0) {
					factorX = 1;
				}
				isScrolling = true;
			}
		} else {
			targetOffsetX = familyTreeJComponent.getOffsetX();
		}

		// Vertical
		// Make space around person box
		int h = (int) (familyTreeJComponent.getHeight() / zoom);
		int spaceY = h / 50;
		if (verticallyJScrollBar.isVisible()) {
			int lastOffsetY = familyTreeJComponent.getOffsetY();
			targetOffsetY = lastOffsetY;
			int y = lastOffsetY;
			if (y > boundary.y - spaceY) {
				y = boundary.y - spaceY;
			}
			if (y + h < boundary.y + boundary.height + spaceY) {
				y = (boundary.y + boundary.height + spaceY) - h;
			}
			if (boundary.height + spaceY > h) {
				y = boundary.y + boundary.height / 2 - h / 2;
			}
			if (y > (verticallyJScrollBar.getMaximum() -
					verticallyJScrollBar.getVisibleAmount())) {
				y = verticallyJScrollBar.getMaximum() -
						verticallyJScrollBar.getVisibleAmount();
			}
			if (y < verticallyJScrollBar.getMinimum()) {
				y = verticallyJScrollBar.getMinimum();
			}
			if (lastOffsetY != y) {
				targetOffsetY = y;
				// Unlike the horizontal case, the vertical factor is only recomputed when no
				// vertical motion is in progress. Otherwise the previous factorY is kept.
				if (speedY == 0) {
					factorY = Math.abs(Math.abs(targetOffsetY) -
							Math.abs(familyTreeJComponent.getOffsetY())) / 100;
				}
				if (factorY == 0) {
					factorY = 1;
				}
				isScrolling = true;
			}
		} else {
			targetOffsetY = familyTreeJComponent.getOffsetY();
		}
		return isScrolling;
	}

	/**
	 * Starts an animated scrolling to {@link #targetOffsetX},
	 * {@link #targetOffsetY}
	 */
	private void startScroll() {
		// Only one timer listener exists at a time. Calls during an animation just keep the new
		// target and the current speeds.
		if (actionListener == null) {
			speedX = 0;
			speedY = 0;
			actionListener = new ActionListener() {
				@Override
	            public void actionPerformed(ActionEvent e) {
					// The timer callback is handed to the Swing event thread, where the component
					// and scroll bars are changed.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							scrollToTarget();
						}
					});
	            }
			};
			MyTimer.addActionListener(1, actionListener);
		}
	}

	/**
	 * Scrolls {@link FamilyTreeJComponent} towards the {@link #targetOffsetX}
	 * and {@link #targetOffsetY} deltas using an acceleration algorithm
	 *
	 * <p>Called repeatedly from a {@link MyTimer}
	 */
	private void scrollToTarget() {
		boolean scrollStillOngoing = false;
		if (horizontalJScrollBar.isVisible()) {
			// Calculate new scroll speeds
			int currentOffsetX = familyTreeJComponent.getOffsetX();
			// Each tick adds the speed change and then moves by the new speed.
			speedX += calculateSpeedChange(targetOffsetX - currentOffsetX, speedX, factorX);

			// Set new offset
			int newOffsetX = currentOffsetX + speedX;
			// The scroll continues while either axis is off target or still moving.
			if (newOffsetX != targetOffsetX || speedX != 0) {
				scrollStillOngoing = true;
			}
			setOffsetX(newOffsetX);
		}

		if (verticallyJScrollBar.isVisible()) {
			// Calculate new scroll speeds
			int currentOffsetY = familyTreeJComponent.getOffsetY();
			speedY += calculateSpeedChange(targetOffsetY - currentOffsetY, speedY, factorY);

			// Set new offset
			int newOffsetY = currentOffsetY + speedY;
			if (newOffsetY != targetOffsetY || speedY != 0) {
				scrollStillOngoing = true;
			}
			setOffsetY(newOffsetY);
		}

		if (!scrollStillOngoing) {
			stopScrolling();
		}
	}

	/**
	 * Calculate how much the speed should change in a scrolling direction
	 *
	 * @param targetOffset the distance to go for scrolling
	 * @param speed the current scrolling speed
	 * @param factor the maximum speed up or down per cycle
	 * @return the acceleration in the given scrolling direction
	 */
	private int calculateSpeedChange(int targetOffset, int speed, int factor) {
		// Calculate scroll speed change (using a square root brake)
		if (factor == 0) {
			factor = 1;
		}
		// Square-root brake: the target speed is the largest speed that can still be braked to
		// zero within the remaining distance, in steps of factor. For example, a distance of 200
		// with factor 2 gives (int) sqrt(2 * 100) = 14, minus 1 = 13, times 2 = 26.
		int targetSpeed = ((int) Math.sqrt(2 * Math.abs(targetOffset / factor)) - 1) * factor;
		if (targetOffset < 0) {
			targetSpeed = -targetSpeed;
		}
		// Near the target the formula rounds down to 0 (for example, distance 1 with factor 1
		// gives sqrt(2) = 1, minus 1 = 0). This keeps a minimum crawl of one factor so the move
		// still finishes.
		if (targetSpeed == 0 && targetOffset > 0) {
			targetSpeed = factor;
		}
		if (targetSpeed == 0 && targetOffset < 0) {
			targetSpeed = -factor;
		}
		// At the target, any leftover speed below one factor step is cancelled in a single tick so
		// the offset stops exactly there and does not overshoot.
		if (Math.abs(targetOffset) == 0) {
			// Stop the move exactly in the target
			targetSpeed = 0;
			if (factor > Math.abs(speed)) {
				// Stop immediately
				return -speed;
			}
		} else if (factor > Math.abs(targetOffset)) {
			// Get exactly in the target immediately
			return targetOffset - speed;
		}
		// Otherwise speed changes by at most one factor per tick, in either direction.
		if (speed < targetSpeed) {
			// Speed up
			return factor;
		} else if (speed > targetSpeed) {
			// Slow down
			return -factor;
		}
		return 0;
	}

	/**
	 * Stops scrolling by removing the timer listener
	 */
	private void stopScrolling() {
		// Speeds are reset so that the next setTarget recomputes the factors from scratch.
		speedX = 0;
		speedY = 0;
		if (actionListener != null) {
			MyTimer.removeActionListener(actionListener);
		}
		actionListener = null;
	}

	/*+----------------------------------+
	 *| Setters for FamilyTreeJComponent |
	 *+----------------------------------+*/

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setMaxWidth(int)}
	 */
	public void setMaxWidth(int maxWidth) {
		familyTreeJComponent.setMaxWidth(maxWidth);
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#setZoom(float)}
	 */
	public void setZoom(float zoom) {
		familyTreeJComponent.setZoom(zoom);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowFamilyRelation(boolean)}
	 */
	public void setShowFamilyRelation(boolean showFamilyRelation) {
		familyTreeJComponent.setShowFamilyRelation(showFamilyRelation);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowDegreeTitle(boolean)}
	 */
	public void setShowDegreeTitle(boolean showDegreeTitle) {
		familyTreeJComponent.setShowDegreeTitle(showDegreeTitle);
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#setShowFullName(boolean)}
	 */
	public void setShowFullName(boolean showFullName) {
		familyTreeJComponent.setShowFullName(showFullName);
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#setShowNickname(boolean)}
	 */
	public void setShowNickname(boolean showNickname) {
		familyTreeJComponent.setShowNickname(showNickname);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowBirthName(boolean)}
	 */
	public void setShowBirthName(boolean showBirthName) {
		familyTreeJComponent.setShowBirthName(showBirthName);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowGender(boolean)}
	 */
	public void setShowGender(boolean showGender) {
		familyTreeJComponent.setShowGender(showGender);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowBirthDeath(boolean)}
	 */
	public void setShowBirthDeath(boolean showBirthDeath) {
		familyTreeJComponent.setShowBirthDeath(showBirthDeath);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowBirthDeathIcons(boolean)}
	 */
	public void setShowBirthDeathIcons(boolean showBirthDeathIcons) {
		familyTreeJComponent.setShowBirthDeathIcons(showBirthDeathIcons);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setSplitDates(boolean)}
	 */
	public void setSplitDates(boolean splitDates) {
		familyTreeJComponent.setSplitDates(splitDates);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowFullDate(boolean)}
	 */
	public void setShowFullDate(boolean showFullDate) {
		familyTreeJComponent.setShowFullDate(showFullDate);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowAge(boolean)}
	 */
	public void setShowAge(boolean showAge) {
		familyTreeJComponent.setShowAge(showAge);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowAgeOfDeadPersonsOnly(boolean)}
	 */
	public void setShowAgeOfDeadPersonsOnly(boolean showAgeOfDeadPersonsOnly) {
		familyTreeJComponent.setShowAgeOfDeadPersonsOnly(showAgeOfDeadPersonsOnly);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowBirthDeathPlace(boolean)}
	 */
	public void setShowBirthDeathPlace(boolean showBirthDeathPlace) {
		familyTreeJComponent.setShowBirthDeathPlace(showBirthDeathPlace);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowPlaceOfBurial(boolean)}
	 */
	public void setShowPlaceOfBurial(boolean showPlaceOfBurial) {
		familyTreeJComponent.setShowPlaceOfBurial(showPlaceOfBurial);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowDeathIcon(boolean)}
	 */
	public void setShowDeathIcon(boolean showDeathIcon) {
		familyTreeJComponent.setShowDeathIcon(showDeathIcon);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setShowLinks(boolean)}
	 */
	public void setShowLinks(boolean showLinks) {
		familyTreeJComponent.setShowLinks(showLinks);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setDebugLayout(boolean)}
	 */
	public void setDebugLayout(boolean debugLayout) {
		familyTreeJComponent.setDebugLayout(debugLayout);
		// The scroll bars are recomputed after the debug layout setting changes.
		updateScrollBars();
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#setDebugPersonRelation(boolean)}
	 */
	public void setDebugPersonRelation(boolean debugPersonRelation) {
		familyTreeJComponent.setDebugPersonRelation(debugPersonRelation);
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#setSelectedPersonPresentations(List)}
	 */
	public void setSelectedPersons(List<PersonPresentation> personPresentations) {
		familyTreeJComponent.setSelectedPersonPresentations(personPresentations);
		// The selection must be set first, because setTarget reads it.
		animateToVisible();
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#getPersonPresentationList()}
	 */
	public PersonPresentationList getPersonPresentationList() {
		return familyTreeJComponent.getPersonPresentationList();
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#setPersonList(PersonList)}
	 */
	public void setPersonList(PersonList personList) {
		familyTreeJComponent.setPersonList(personList);
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#getDoLayout()}
	 */
	public boolean getDoLayout() {
		return familyTreeJComponent.getDoLayout();
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#setDoLayout(boolean)}
	 */
	public void setDoLayout(boolean doLayout) {
		familyTreeJComponent.setDoLayout(doLayout);
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#doSimpleLayout()}
	 */
	public void doSimpleLayout() {
		familyTreeJComponent.doSimpleLayout();
	}

	/**
	 * Starts a relayout of {@link FamilyTreeJComponent}
	 */
	public void startRelayout() {
		familyTreeJComponent.startRelayout();
	}

	/**
	 * Updates the scrollbars and repaints the family tree
	 */
	public void sizeChanged() {
		updateScrollBars();
		familyTreeJComponent.repaint();
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#getBounds()}
	 */
	public Rectangle getFamilyTreeJComponentBounds() {
		return familyTreeJComponent.getBounds();
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#addMessages(List)}
	 */
	public void addMessages(List<Message> messageList) {
		familyTreeJComponent.addMessages(messageList);
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#addMessage(String, Message.MessageType)}
	 */
	public Message addMessage(String text, Message.MessageType messagetype) {
		return familyTreeJComponent.addMessage(text, messagetype);
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#addMessage(Message)}
	 */
	public void addMessage(Message message) {
		familyTreeJComponent.addMessage(message);
	}

	/**
	 * Delegates to
	 * {@link FamilyTreeJComponent#removeAllMessages()}
	 */
	public void removeAllMessages() {
		familyTreeJComponent.removeAllMessages();
	}

	/**
	 * Sets whether {@link #makeVisible()} and {@link #animateToVisible()}
	 * will cause animated or immediate scrolling
	 */
	public void setDoAnimateToVisible(boolean doAnimateToVisible) {
		this.doAnimateToVisible = doAnimateToVisible;
	}

	/**
	 * Returns whether {@link #makeVisible()} and {@link #animateToVisible()}
	 * should cause animated or immediate scrolling. The returned value is also
	 * depending on the scroll lock state.
	 */
	private boolean getDoAnimateToVisibleLocal() {
		// Scroll lock overrides the setting and turns animation off.
		if (GUIUtil.getScrollLockSate()) {
			// Animation is turned off by the scroll lock key
			return false;
		}
		return doAnimateToVisible;
	}

	/**
	 * Returns whether {@link #makeVisible()} and {@link #animateToVisible()}
	 * should cause animated or immediate scrolling
	 */
	public boolean getDoAnimateToVisible() {
		return doAnimateToVisible;
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#hasFocus()}
	 */
	public boolean hasFamilyTreeJComponentFocus() {
		return familyTreeJComponent.hasFocus();
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#requestFocusInWindow()}
	 */
	public boolean requestFocusOnFamilyTreeJComponentInWindow() {
		return familyTreeJComponent.requestFocusInWindow();
	}

	/**
	 * Delegates to {@link FamilyTreeJComponent#addKeyListener(KeyListener)}
	 */
	public void addFamilyTreeJComponentKeyListener(KeyListener keyListener) {
		familyTreeJComponent.addKeyListener(keyListener);
	}
}
