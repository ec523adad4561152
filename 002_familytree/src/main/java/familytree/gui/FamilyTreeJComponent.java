/*
 * Swing panel that paints a family tree from a PersonList and turns mouse and key input into
 * selection, panning and link opening. Every drawing helper converts map coordinates to pixels as
 * (value - offset) * zoom, so panning edits offsetX/offsetY and zoom lives in the ShowOptions.
 * Layout runs in cycles: an option setter or setPersonList calls startRelayout, which builds a
 * fresh unlayouted presentation list. The next paintComponent paints that list out of view so text
 * measurement grows each box, then hands it to a background FamilyTreeLayoutThread, whose result
 * comes back on the event thread and replaces the displayed list and its options. Timer callbacks
 * drive the layout-in-progress banner, the blinking of selected boxes while focused, and the
 * fading, scrolling message stack at the panel's bottom.
 */
package familytree.gui;

import arcommon.DateUtil;
import arcommon.FileUtil;
import arcommon.MyTimer;
import arcommon.Util;
import arcommon.exception.ExceptionUtil;
import arcommon.image.ImageUtil;
import arcommon.net.NetUtil;
import arcommon.ui.other.GUIUtil;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.data.Link;
import familytree.data.LinkPresentation;
import familytree.data.Message;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.data.PersonPresentation;
import familytree.data.PersonPresentationList;
import familytree.data.PersonRelationPresentation;
import familytree.data.ShowOptions;
import familytree.layout.FamilyTreeLayoutManager;
import familytree.layout.FamilyTreeLayoutThread;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Familjetræ paint komponent.
 */
public class FamilyTreeJComponent extends JPanel {

    private static final long serialVersionUID = -8891203673304164720L;

    /**
     * Receives arrow-key navigation requests from eventKeyPressed, which maps key and modifier
     * combinations to its selection moves.
     */
    private FamilyTreeController familyTreeController;

    /**
     * Icons for the date rows, drawn left of the birth, death and burial text by paintDates;
     * loaded once in the constructor.
     */
    private BufferedImage birthBufferedImage;
    private BufferedImage deathBufferedImage;
    private BufferedImage burialBufferedImage;

    /**
     * Gender icons that paintGender draws at full size when zoom is at least 1 and boxes are not
     * compact.
     */
    private BufferedImage femaleBufferedImage;
    private BufferedImage maleBufferedImage;

    /**
     * Model being shown; setSelectedPersons rejects any Person whose getPersonList() is not this
     * exact instance.
     */
    private PersonList personList;

    /**
     * Laid-out list that is displayed, panned over and hit-tested; null until the first layout is
     * adopted, and reset to null when setPersonList switches to another model.
     */
    private PersonPresentationList personPresentationList;
    /**
     * Fresh list built by startRelayout; it is painted so its boxes grow to fit their text, then
     * passed to the layout thread, and set back to null when switchToLayoutedList promotes a
     * result.
     */
    private PersonPresentationList notLayoutedPersonPresentationList;

    /**
     * Starts null, which startRelayout treats like a finished cycle; NOT_PAINTED and
     * LAYOUT_IN_PROGRESS mark a cycle still running, during which new requests are deferred.
     */
    private LayoutState layoutState;
    /**
     * Set when startRelayout is called mid-cycle; the done and failed handlers then discard the
     * finished result and start a new cycle.
     */
    private boolean needsRelayout;

    private FamilyTreeLayoutThread familyTreeLayoutThread;
    /**
     * When false, startRelayout returns at once and selection changes do not repaint; changing it
     * triggers nothing by itself.
     */
    private boolean doLayout;

    /**
     * One-shot timer listener that shows the progress banner if layout is still running at its
     * first tick.
     */
    private ActionListener layoutInProgressActionListener;
    private boolean paintLayoutInProgress;

    /**
     * Map coordinate shown at the panel's top-left pixel; helpers draw a map point at (map -
     * offset) * zoom pixels.
     */
    private int offsetX;
    private int offsetY;

    private enum LayoutState {
        NOT_PAINTED,
        LAYOUT_IN_PROGRESS,
        LAYOUT_DONE,
        LAYOUT_FAILED
    }

    /**
     * Options the displayed list was laid out with and that painting reads; replaced from
     * notLayoutedShowOptions when a layout result is adopted.
     */
    private ShowOptions showOptions = new ShowOptions();
    /**
     * Options edited by the public setters and used for the pending list; cloned after being
     * promoted so later edits don't alter the active options.
     */
    private ShowOptions notLayoutedShowOptions = new ShowOptions();

    /**
     * Puts each name word and each place part on its own line inside the box; setting it starts no
     * relayout or repaint.
     */
    private boolean verticalNames;
    private boolean showGeneratedBy;

    /**
     * Current selection; order matters, since getSelectedPerson returns the first entry and click
     * cycling continues after the last.
     */
    private List<PersonPresentation> selectedPersons;

    /**
     * Press position in panel pixels, reset to -1 on release; together with the current position
     * it spans the rubber-band rectangle.
     */
    private int mouseStartX = -1;
    private int mouseStartY = -1;
    private int mouseCurrentX = -1;
    private int mouseCurrentY = -1;
    /**
     * True while Shift is held during press or drag, so the drag draws a selection rectangle
     * instead of panning.
     */
    private boolean multiSelectionActive;
    private boolean dragActive;
    /**
     * Manhattan pixel distance dragged since the press; above 10 the release counts as a pan and
     * selects nothing.
     */
    private int dragDistance;
    /**
     * Offsets at press time; panning sets the offset relative to these, so the map follows the
     * pointer without accumulating drift.
     */
    private int offsetStartX = -1;
    private int offsetStartY = -1;

    /**
     * Lines shown bottom-left; painting stores each line's bounds on it for hit tests, and the
     * messages timer ages, collapses and removes them.
     */
    private List<Message> messages;
    private ActionListener messagesActionListener;
    /**
     * Pixels the message stack is raised above the panel bottom; starting at -10 places new lines
     * just below the visible edge so they scroll up into view.
     */
    private int messagesOffset = -MESSAGES_OFFSET_NOT_SHOWING;
    private static final int MESSAGES_OFFSET_NOT_SHOWING = 10;

    /**
     * Hit areas of drawn hyper links in map coordinates, rebuilt each time paintPersons runs.
     */
    private List<LinkPresentation> linkPresentations;

    /**
     * focusBlink alternates selected boxes between blue and gray while the panel has focus; once
     * disableFocusBlink clears the enabled flag nothing sets it true again.
     */
    private boolean focusBlinkEnabled = true;
    private ActionListener focusActionListener;
    private boolean focusBlink;

    /**
     * Debug switches: relation segments drawn in separate colours, and the pending list shown and
     * hit-tested in place of the laid-out one.
     */
    private boolean debugPersonRelation = false;
    private boolean debugLayout = false;

    /**
     * Konstruktør.
     *
     * @param familyTreeController controller hvortil der skal kildes, hver gang ændringer skal laves og
     *                             hyper links i familietræet bliver trykket på
     */
    public FamilyTreeJComponent(FamilyTreeController familyTreeController) {
        this.familyTreeController = familyTreeController;

        messages = new ArrayList<>();

        // Without focusability the panel would get no key or focus events, so arrow navigation and
        // blinking would stay inactive.
        setFocusable(true);

        // Layout is enabled by default, so the first setPersonList starts a layout cycle.
        doLayout = true;

        // Press and release implement click selection, rubber-band selection and link opening; a
        // click also requests focus, which starts the blink through the focus listener below.
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                eventMousePressed(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                eventMouseReleased(event);
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                requestFocusInWindow();
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent event) {
                eventMouseDragged(event);
            }

            @Override
            public void mouseMoved(MouseEvent event) {
                eventMouseMoved(event);
            }
        });

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                eventKeyPressed(event);
            }
        });

        // Blinking runs only while the panel holds focus.
        addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent event) {
                stopFocusBlink();
            }

            @Override
            public void focusGained(FocusEvent event) {
                startFocusBlink();
            }
        });

        // Icons are read once here and reused by every paint.
        birthBufferedImage = ImageUtil.loadFromFile(FamilyTreeConstants.BIRTH_ICON_FILE_NAME);
        deathBufferedImage = ImageUtil.loadFromFile(FamilyTreeConstants.DEATH_ICON_FILE_NAME);
        burialBufferedImage = ImageUtil.loadFromFile(FamilyTreeConstants.BURIAL_ICON_FILE_NAME);

        femaleBufferedImage = ImageUtil.loadFromFile(FamilyTreeConstants.FEMALE_ICON_FILE_NAME);
        maleBufferedImage = ImageUtil.loadFromFile(FamilyTreeConstants.MALE_ICON_FILE_NAME);
    }

    private void eventKeyPressed(KeyEvent event) {
        // Any key pressed together with AltGr is ignored entirely.
        if (event.isAltGraphDown()) {
            return;
        }

        // Left and Right pick a sibling, or a spouse with Shift; Up passes the Shift state on to
        // the controller; Down ignores Shift; any Ctrl or Alt combination does nothing.
        switch (event.getKeyCode()) {
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_KP_LEFT:
                if (!event.isControlDown() && !event.isAltDown()) {
                    if (event.isShiftDown()) {
                        familyTreeController.selectLeftSpouse();
                        break;
                    }
                    familyTreeController.selectLeftSibling();
                }
                break;
            case KeyEvent.VK_UP:
            case KeyEvent.VK_KP_UP:
                if (!event.isAltDown() && !event.isControlDown()) {
                    familyTreeController.selectUp(event.isShiftDown());
                }
                break;
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_KP_RIGHT:
                if (!event.isControlDown() && !event.isAltDown()) {
                    if (event.isShiftDown()) {
                        familyTreeController.selectRightSpouse();
                        break;
                    }
                    familyTreeController.selectRightSibling();
                }
                break;
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_KP_DOWN:
                if (!event.isAltDown() && !event.isControlDown()) {
                    familyTreeController.selectDown();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records the press point and current offsets for the drag and release handlers; dragDistance
     * restarts at 0 so an earlier drag can't turn this click into a pan.
     */
    private void eventMousePressed(MouseEvent event) {
        mouseStartX = event.getX();
        mouseStartY = event.getY();
        mouseCurrentX = event.getX();
        mouseCurrentY = event.getY();
        multiSelectionActive = event.isShiftDown();
        dragDistance = 0;
        offsetStartX = offsetX;
        offsetStartY = offsetY;
    }

    private void eventMouseMoved(MouseEvent event) {
        // Message lines are hit-tested in panel pixels because paintMessages stores their bounds
        // in pixels; a line counts only if it names a person, since releasing on it selects that
        // person.
        for (Message message : messages) {
            if (message.getPerson() != null &&
                message.getX() <= event.getX() &&
                message.getY() <= event.getY() &&
                message.getX() + message.getWidth() >= event.getX() &&
                message.getY() + message.getHeight() >= event.getY()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                return;
            }
        }

        if (linkPresentations != null) {
            // Links are stored in map coordinates, so the pointer is converted back: at zoom 2 and
            // offsetX 100, pixel x 50 maps to 50 / 2 + 100 = 125.
            int mapX = (int) (event.getX() / showOptions.zoom + offsetX);
            int mapY = (int) (event.getY() / showOptions.zoom + offsetY);

            for (LinkPresentation linkPresentation : linkPresentations) {
                if (linkPresentation.location.intersects(mapX, mapY, 1, 1)) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    return;
                }
            }
        }

        // Default cursor when neither a person message nor a link is under the pointer.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private void eventMouseDragged(MouseEvent event) {
        // Shift may change mid-drag; holding it switches to the rubber band, whose rectangle
        // paintComponent draws from the start and current points.
        multiSelectionActive = event.isShiftDown();
        dragActive = !event.isShiftDown();

        mouseCurrentX = event.getX();
        mouseCurrentY = event.getY();
        if (multiSelectionActive) {
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            repaint();
        } else {
            // Without a laid-out list there is no boundary to clamp against, so panning is
            // skipped.
            if (personPresentationList == null) {
                return;
            }

            // Pixel movement is divided by zoom to become map units: at zoom 0.5, dragging 100
            // pixels left moves offsetX 200 units above its press value.
            int offsetXl = mouseStartX - event.getX();
            int offsetYl = mouseStartY - event.getY();
            dragDistance = Math.abs(offsetXl) + Math.abs(offsetYl);

            // Check at mapOffsetY/mapOffsetY ikke viger for stor
            int width = (int) (getWidth() / showOptions.zoom);
            int height = (int) (getHeight() / showOptions.zoom);

            // Visible map width and height plus a 10-pixel margin converted to map units; an axis
            // on which the whole tree fits on screen is frozen and its offset left unchanged.
            int border = (int) (10 / showOptions.zoom);

            boolean xDirection = true;
            boolean yDirection = true;
            Rectangle rectangle = personPresentationList.getBoundary();

            if (width > rectangle.width + border * 2) {
                offsetXl = 0;
                xDirection = false;
            }
            if (height > rectangle.height + border * 2) {
                offsetYl = 0;
                yDirection = false;
            }

            offsetX = offsetStartX + (int) (offsetXl / showOptions.zoom);

            offsetY = offsetStartY + (int) (offsetYl / showOptions.zoom);

            // Clamping keeps the view within the tree boundary plus the margin: with boundary x 0
            // and width 1000, a visible width of 400 and a margin of 10, offsetX stays between -10
            // and 610.
            if (xDirection && offsetX > rectangle.x + rectangle.width - width + border) {
                offsetX = rectangle.x + rectangle.width - width + border;
            }
            if (xDirection && offsetX < rectangle.x - border) {
                offsetX = rectangle.x - border;
            }

            if (yDirection && offsetY > rectangle.y + rectangle.height - height + border) {
                offsetY = rectangle.y + rectangle.height - height + border;
            }
            if (yDirection && offsetY < rectangle.y - border) {
                offsetY = rectangle.y - border;
            }

            // Hook for subclasses, called on every pan step after the offsets change and before
            // the repaint.
            dragInProgress();
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            repaint();
        }
    }

    private void eventMouseReleased(MouseEvent event) {
        // Cursor 0 is the default cursor, undoing the crosshair or move cursor set while dragging.
        setCursor(Cursor.getPredefinedCursor(0));

        if (personPresentationList == null) {
            return;
        }

        // The release point and, for a rubber band, the press point are converted to map
        // coordinates; a plain click becomes a 1x1 rectangle at the release point.
        int mapStartX = (int) (event.getX() / showOptions.zoom) + offsetX;
        int mapStartY = (int) (event.getY() / showOptions.zoom) + offsetY;
        int mapEndX;
        int mapEndY;
        if (multiSelectionActive) {
            mapEndX = (int) (mouseStartX / showOptions.zoom) + offsetX;
            mapEndY = (int) (mouseStartY / showOptions.zoom) + offsetY;
        } else {
            mapEndX = mapStartX + 1;
            mapEndY = mapStartY + 1;
        }

        Rectangle rectangle = new Rectangle(Math.min(mapStartX, mapEndX),
                Math.min(mapStartY, mapEndY), Math.abs(mapStartX - mapEndX),
                Math.abs(mapStartY - mapEndY));
        // Zero-sized sides are widened to 1 because Rectangle.intersects reports no overlap for an
        // empty rectangle.
        if (rectangle.width == 0) {
            rectangle.width = 1;
        }
        if (rectangle.height == 0) {
            rectangle.height = 1;
        }

        mouseStartX = -1;
        mouseStartY = -1;
        multiSelectionActive = false;

        // A pan longer than 10 pixels ends here without selecting; shorter drags fall through and
        // act like clicks.
        if (dragActive &&
            dragDistance > 10) {
            dragActive = false;
            return;
        }

        // Check for shown message
        for (Message message : messages) {
            if (message.getPerson() != null &&
                message.getX() <= event.getX() &&
                message.getY() <= event.getY() &&
                message.getX() + message.getWidth() >= event.getX() &&
                message.getY() + message.getHeight() >= event.getY()) {
                Person person = message.getPerson();

                setSelectedPerson(person);

                onClick(person);
                return;
            }
        }

        // Links open only for a click-sized rectangle, so a larger rubber band over a link selects
        // persons instead.
        if (linkPresentations != null &&
            rectangle.width < 2 && rectangle.height < 2) {
            for (LinkPresentation linkPresentation : linkPresentations) {
                if (linkPresentation.location.intersects(rectangle)) {
                    NetUtil.openBrowserWithDialog(linkPresentation.link.getUrl());
                    return;
                }
            }
        }

        List<PersonPresentation> personPresentations = new ArrayList<>();

        // In debugLayout mode the pending list is the one on screen, so it is also the one
        // hit-tested.
        PersonPresentationList usePersonPresentationList;
        if (debugLayout &&
            notLayoutedPersonPresentationList != null) {
            usePersonPresentationList = notLayoutedPersonPresentationList;
        } else {
            usePersonPresentationList = this.personPresentationList;
        }

        // Collects each box hit once, in list order; a hit on a box's split marker adds the linked
        // split person (top if set, otherwise down) instead.
        for (PersonPresentation personPresentation : usePersonPresentationList) {
            if (personPresentation.getBoundary().intersects(rectangle)) {
                if (!personPresentations.contains(personPresentation)) {
                    personPresentations.add(personPresentation);
                }
            }

            Rectangle splitRectangle = personPresentation.getBoundarySplit();
            if (splitRectangle != null &&
                splitRectangle.intersects(rectangle)) {
                if (personPresentation.getSplitTopPerson() != null) {
                    if (!personPresentations.contains(personPresentation.getSplitTopPerson())) {
                        personPresentations.add(personPresentation.getSplitTopPerson());
                    }
                } else {
                    if (!personPresentations.contains(personPresentation.getSplitDownPerson())) {
                        personPresentations.add(personPresentation.getSplitDownPerson());
                    }
                }
            }
        }

        // Clicking empty space clears the selection and reports a null list; with Ctrl held the
        // selection is kept.
        if (personPresentations.size() == 0) {
            if (!event.isControlDown()) {
                setSelectedPersons(null);

                onClick((List<PersonPresentation>) null);

                repaint();
            }
            return;
        }

        List<PersonPresentation> newSelected = new ArrayList<>();

        // Under 10 map units in both directions counts as a click, which picks a single box even
        // where boxes overlap; larger rectangles select every box hit.
        if (rectangle.width < 10 && rectangle.height < 10) {
            int index = -1;

            // Repeated clicks cycle through overlapping boxes: with hits [A, B, C] and B last
            // selected, the index moves from 1 to 2 and C is chosen; after C it wraps to A, and if
            // the last selection is not among the hits the first hit is taken.
            if (selectedPersons != null &&
                selectedPersons.size() > 0) {
                index = personPresentations.indexOf(selectedPersons.get(selectedPersons.size() - 1));
            }

            if (index == -1) {
                index = 0;
            } else {
                index++;
                if (index >= personPresentations.size()) {
                    index = 0;
                }
            }

            PersonPresentation selected = personPresentations.get(index);
            // Ctrl toggles the chosen box within the existing selection instead of replacing it.
            if (event.isControlDown()) {
                if (selectedPersons != null) {
                    newSelected.addAll(selectedPersons);
                }

                if (newSelected.contains(selected)) {
                    newSelected.remove(selected);
                } else {
                    newSelected.add(selected);
                }
            } else {
                newSelected.add(selected);
            }
        } else {
            // With Ctrl the rubber band appends its hits after the existing selection; otherwise
            // the hits replace it.
            if (event.isControlDown()) {
                if (selectedPersons != null) {
                    newSelected.addAll(selectedPersons);
                }
            }

            newSelected.addAll(personPresentations);
        }

        // The selection is stored before onClick runs, so overrides see the new state.
        setSelectedPersonPresentations(newSelected);

        onClick(newSelected);
    }

    private void onClick(Person person) {
        // Maps the model person to its box in the displayed list before reporting it as a
        // one-element click.
        PersonPresentation personPresentation = personPresentationList.mapPerson(person, true);

        onClick(personPresentation);
    }

    private void onClick(PersonPresentation personPresentation) {
        List<PersonPresentation> personPresentations = new ArrayList<>();
        personPresentations.add(personPresentation);

        onClick(personPresentations);
    }

    /**
     * Bliver kaldt når en eller flere personer i træet bliver trykket på med museknappen.
     * Metoden bliver kaldt i AWT event thread.
     *
     * @param personPresentations liste med de personer, som er blevet trykket på
     */
    protected void onClick(List<PersonPresentation> personPresentations) {
        // Intet i denne udgave. Skal Ã¸vrskrives.
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // super.paintComponent fills the background of the opaque panel, erasing the previous
        // frame before anything is drawn.
        super.paintComponent(graphics);

        // The laid-out list is drawn first, unless debugLayout asks to see a pending list in its
        // place.
        if (personPresentationList != null &&
            (!debugLayout ||
             notLayoutedPersonPresentationList == null)) {
            paintPersons(graphics, personPresentationList);
        }

        // A pending list is painted on every pass while it exists: its paint helpers grow each box
        // to fit names, dates and icons, the sizes startRelayoutInternal then evens out before
        // handing the list to the layout thread.
        if (notLayoutedPersonPresentationList != null) {
            int oldOffsetX = offsetX;
            int oldOffsetY = offsetY;

            Rectangle rectangle = notLayoutedPersonPresentationList.getBoundary();

            if (!debugLayout &&
                rectangle != null) {
                // Outside debugLayout the offset is shifted so pending boxes land about two panel
                // widths right of the visible area: a box at the list's left edge x gets pixel (x
                // - (x - 2W / zoom)) * zoom = 2W for panel width W.
                offsetX = rectangle.x - (int) (getWidth() * 2 / notLayoutedShowOptions.zoom);
            }

            // The pending options and the offsets are swapped in only for this call and restored
            // in finally, so an exception cannot leave the displayed list with the wrong zoom or
            // offset.
            ShowOptions oldShowOptions = showOptions;
            try {
                showOptions = notLayoutedShowOptions;

                paintPersons(graphics, notLayoutedPersonPresentationList);
            } finally {
                showOptions = oldShowOptions;
                offsetX = oldOffsetX;
                offsetY = oldOffsetY;
            }
        }

        // The layout thread starts only after the pending list has been painted once, so it
        // receives measured box sizes; the state change stops later paints from starting it again.
        if (notLayoutedPersonPresentationList != null &&
            layoutState == LayoutState.NOT_PAINTED) {
            layoutState = LayoutState.LAYOUT_IN_PROGRESS;
            startRelayoutInternal();
        }

        // The rubber band is drawn in panel pixels straight from the mouse fields, with no offset
        // or zoom.
        if (multiSelectionActive) {
            graphics.setColor(Color.BLUE);
            graphics.drawRect(Math.min(mouseStartX, mouseCurrentX), Math.min(mouseStartY, mouseCurrentY),
                Math.abs(mouseStartX - mouseCurrentX), Math.abs(mouseStartY - mouseCurrentY));
        }
    }

    private void paintPersons(Graphics graphics, PersonPresentationList paintPresentationList) {
        // Remembers the incoming font size so it can be restored after the helpers change it.
        int fontSize = graphics.getFont().getSize();

        // Link hit areas are replaced for each painted list and refilled by paintLinks.
        linkPresentations = new ArrayList<>();
        paintPresentationList.setLinkPresentations(linkPresentations);

        // Gray used for secondary text: family relation, title, birth name, dates and the
        // generated-by note.
        int baseColor = 100;
        Color color = new Color(baseColor, baseColor, baseColor);

        boolean showBirthDeath = true;
        int arc = FamilyTreeConstants.ARC_SIZE;

        boolean compact = false;

        // A box width limit at or below the arc size switches to compact mode: arc 5, boxes filled
        // by gender, and the title, birth name, gender, date, death icon and split marker parts
        // skipped.
        if (showOptions.maxWidth <= arc &&
            showOptions.maxWidth != FamilyTreeConstants.MAX_WIDTH_NOT_SET) {
            arc = 5;
            compact = true;
        }

        boolean showTitle = false;

        // Identity comparison tells the paint helpers whether this is the pending list being
        // measured.
        boolean notLayouted = (notLayoutedPersonPresentationList == paintPresentationList);
        // If any person has a degree or title, every box gets a title line, filled with a default
        // title where none is set.
        if (showOptions.showDegreeTitle &&
            !compact) {
            for (PersonPresentation presentation : paintPresentationList) {
                if (presentation.getDegree() != null ||
                    presentation.getTitle() != null) {
                    showTitle = true;
                    break;
                }
            }
        }

        List<PersonRelationPresentation> personRelations = paintPresentationList.getPersonRelations();
        boolean paintRelations = true;
        // A first relation with parentLineY 0 means relation lines are not placed yet; only
        // debugLayout hides them in that case.
        if (personRelations.size() > 0 &&
            personRelations.get(0).getParentLineY() == 0) {
            if (debugLayout) {
                paintRelations = false;
            }
        }

        if (paintRelations) {
            // Iterates a copy, so changes to the relation list during painting do not disturb this
            // loop.
            List<PersonRelationPresentation> personRelationsClone = new ArrayList<>(personRelations);
            for (PersonRelationPresentation presentation : personRelationsClone) {
                paintPersonRelation(graphics, presentation);
            }
        }

        // Boxes are drawn after the relation lines so they cover the line ends.
        for (PersonPresentation personPresentation : paintPresentationList) {
            paintPerson(graphics, personPresentation, compact, showTitle, showBirthDeath, arc, color, notLayouted);
        }

        // The base person's double frame is drawn over its box.
        if (paintPresentationList.getBasePerson() != null) {
            paintBasePerson(graphics, paintPresentationList.getBasePerson(), arc);
        }

        paintDebugInformation(graphics);
        if (messages.size() > 0) {
            paintMessages(graphics);
        }

        paintTitle(graphics, paintPresentationList);
        paintGeneratedBy(graphics, paintPresentationList, color);

        // A failed layout keeps the red banner up, showing the failure text.
        if (paintLayoutInProgress ||
            layoutState == LayoutState.LAYOUT_FAILED) {
            paintLayoutInProgress(graphics);
        }

        // Restores the font size read on entry, since each helper leaves its own size set.
        GUIUtil.setFontSize(graphics, fontSize);
    }

    private void paintPerson(Graphics graphics, PersonPresentation personPresentation, boolean compact, boolean showTitle,
                             boolean showBirthDeath, int arc, Color color, boolean notLayouted) {
        // For models over 500 persons, laid-out boxes far from the screen are skipped; the pending
        // list is painted whole because painting sizes its boxes.
        if (personPresentation.getPerson().getPersonList() != null &&
            personPresentation.getPerson().getPersonList().size() > 500) {
            if (!notLayouted) {
                Dimension dimension = getSize();

                // The box's pixel position is measured from the panel centre and compared with
                // half the panel plus 10 plus the box size, so boxes straddling an edge still
                // draw.
                int tmpWidth = dimension.width / 2 + 10 + personPresentation.getWidth();
                int tmpHeight = dimension.height / 2 + 10 + personPresentation.getHeight();

                int x = scale(personPresentation.getX() - offsetX) - dimension.width / 2;
                int y = scale(personPresentation.getY() - offsetY) - dimension.height / 2;

                if (x < -tmpWidth ||
                    x > tmpWidth ||
                    y < -tmpHeight ||
                    y > tmpHeight) {
                    // outside
                    return;
                }
            }
        }

        boolean isSelected = false;
        // Selected boxes follow the blink phase: gray while focusBlink is set, blue otherwise.
        if (selectedPersons != null &&
            selectedPersons.contains(personPresentation)) {
            isSelected = true;
            if (focusBlink) {
                graphics.setColor(Color.GRAY);
            } else {
                graphics.setColor(Color.BLUE);
            }
        } else {
            graphics.setColor(Color.BLACK);
        }

        // Compact boxes are filled with a colour by gender instead of holding text. UNKNOWN gender
        // keeps the current outline colour.
        if (compact &&
            personPresentation.getGender() != null) {
            Color oldColor = graphics.getColor();

            if (!isSelected) {
                switch (personPresentation.getGender()) {
                    case FEMALE:
                        graphics.setColor(new Color(208, 86, 102)); // Red
                        break;
                    case MALE:
                        graphics.setColor(new Color(137, 207, 240)); // Blue
                        break;
                    case UNKNOWN:
                        break;
                    default:
                        throw new RuntimeException("Unknown gender " + personPresentation.getGender());
                }
            }

            drawFillRoundRect(graphics, personPresentation.getX(), personPresentation.getY(),
                personPresentation.getWidth(), personPresentation.getHeight(), arc, arc);
            graphics.setColor(oldColor);
        } else {
            drawRoundRect(graphics, personPresentation.getX(), personPresentation.getY(),
                personPresentation.getWidth(), personPresentation.getHeight(), arc, arc);
        }

        // The split marker is a square of even pixel size with a cross at its centre: halving then
        // doubling the size keeps both cross lines on the middle pixel.
        Rectangle rectangle = personPresentation.getBoundarySplit();
        if (rectangle != null &&
            !compact) {
            int x = scale((int) (rectangle.getX() - offsetX));
            int y = scale((int) (rectangle.getY() - offsetY));
            int w = scaleOffsetHack((int) rectangle.getWidth() / 2);
            int h = scaleOffsetHack((int) rectangle.getHeight() / 2);
            // When the square's bottom would sit one pixel above the box top, it moves down a
            // pixel to close that gap.
            if (y + h * 2 + 1 == scale(personPresentation.getY() - offsetY)) {
                y++;
            }

            graphics.drawRect(x, y, w * 2, h * 2);

            // Below zoom 0.5 the cross inside the marker is left out.
            if (showOptions.zoom >= 0.5f) {
                graphics.drawLine(x + 2, y + h, x + w * 2 - 2, y + h);
                graphics.drawLine(x + w, y + 2, x + w, y + h * 2 - 2);
            }
        }

        // Error, warning and comment icons are tied to showGender and hidden in compact mode.
        if (!compact &&
            showOptions.showGender) {
            paintErrorWarningInfoIcon(graphics, personPresentation);
        }

        // topY is the running vertical position inside the box in map units; each text helper
        // draws at it and returns it advanced by the drawn height.
        int topY = 2;
        List<Rectangle2D> texts = new ArrayList<>();
        int width = personPresentation.getWidth();
        if (showOptions.showDeathIcon &&
            !compact) {
            // Three units are reserved whenever the death icon option is on, dead or not, so text
            // rows start at the same height in every box.
            topY += 3;

            if (personPresentation.isDead()) {
                // Draw cross
                graphics.setColor(Color.BLACK);

                // A small cross at the top centre, built from a vertical and a short horizontal
                // line.
                int drawX = scale(personPresentation.getX() + personPresentation.getWidth() / 2 - offsetX);
                int drawY = scale(personPresentation.getY() + 3 - offsetY);
                graphics.drawLine(drawX, drawY, drawX, scale(personPresentation.getY() + 7 - offsetY));
                graphics.drawLine(drawX - 1, drawY + 1, drawX + 1, drawY + 1);
            }
        }

        // The relation to the base person is written first, in gray at the family-relation font
        // size.
        if (showOptions.showFamilyRelation &&
            !compact &&
            personPresentation.getFamilyRelation() != null) {
            graphics.setColor(color);
            setFontSize(graphics, FamilyTreeConstants.FAMILY_RELATION_FONT_SIZE);
            Rectangle2D rectangle2D = drawCenterText(graphics, personPresentation.getX(), personPresentation.getY(),
                width, topY, 0, personPresentation.getFamilyRelation(), personPresentation);
            texts.add(rectangle2D);
            topY += rectangle2D.getHeight();
        }

        if (showTitle) {
            topY = paintTitle(graphics, personPresentation, color, texts, width, topY);
        }

        topY = paintName(graphics, personPresentation, texts, topY, width);

        if (showOptions.showBirthName &&
            !compact &&
            personPresentation.getBirthName() != null &&
            personPresentation.getBirthName().length() > 0) {
            topY = paintBirthName(graphics, personPresentation, texts, topY, width, color);
        }

        if (showOptions.showGender &&
            personPresentation.getGender() != null &&
            !compact) {
            paintGender(graphics, personPresentation, compact, width, notLayouted, texts);
        }

        if (showBirthDeath &&
            showOptions.showBirthDeath &&
            !compact) {
            topY = paintDates(graphics, personPresentation, topY, texts, color);
        }

        if (showOptions.showLinks) {
            topY = paintLinks(graphics, personPresentation, topY);
        }

        // Compact boxes get a fixed minimum height: 5 plus the 3 below gives 8 units.
        if (compact) {
            topY = 5;
        }

        // Three units of bottom padding; the height is only raised here, so a box keeps the
        // tallest size measured.
        topY += 3;
        if (personPresentation.getHeight() < topY) {
            personPresentation.setHeight(topY);
        }
    }

    private void paintErrorWarningInfoIcon(Graphics graphics, PersonPresentation personPresentation) {
        // Icons appear for an error, a warning or a comment, checked in that priority.
        if (personPresentation.getPerson().getError() ||
            personPresentation.getPerson().getWarning() ||
            personPresentation.getPerson().getComment() != null) {
            // Below zoom 1 only a coloured square is drawn near the top-right corner: red, yellow
            // or white.
            if (showOptions.zoom < 1.0f) {
                if (personPresentation.getPerson().getError()) {
                    graphics.setColor(Color.RED);
                } else if (personPresentation.getPerson().getWarning()) {
                    graphics.setColor(Color.YELLOW);
                } else {
                    graphics.setColor(Color.WHITE);
                }

                int x = personPresentation.getX() + personPresentation.getWidth() - 3;
                int y = personPresentation.getY() + 10;
                int drawX = scale(x - offsetX);
                int drawY = scale(y - offsetY);
                // The square's side is 6 scaled, e.g. 3 pixels at zoom 0.5.
                int drawSize = scaleOffsetHack(6);
                graphics.fillRect(drawX - drawSize, drawY - drawSize, drawSize, drawSize);
            } else {
                int x = personPresentation.getX() + personPresentation.getWidth();
                int y = personPresentation.getY();

                // At zoom 1 and above: red "!!!" text for an error, a yellow triangle with a black
                // mark for a warning, and a white circle with a black mark for a comment.
                if (personPresentation.getPerson().getError()) {
                    setFontSize(graphics, 12);
                    x -= 12;
                    y += 11;

                    graphics.setColor(Color.RED);
                    drawString(graphics, "!!!", x, y);
                } else if (personPresentation.getPerson().getWarning()) {
                    graphics.setColor(Color.YELLOW);
                    x -= 7;
                    y += 9;

                    int drawX = scale(x - offsetX);
                    int drawY = scale(y - offsetY);

                    int[] xPoints;
                    int[] yPoints;

                    int offsetHack = 0;

                    if (showOptions.zoom < 1.0f) {
                        xPoints = new int[] { drawX + 0, drawX - 2, drawX + 2 };
                        yPoints = new int[] { drawY - 3, drawY + 1, drawY + 1 };
                    } else {
                        // Above zoom 1.1 the triangle's right corner comes in by 2 pixels and the
                        // mark inside it shifts by 2.
                        if (showOptions.zoom > 1.1f) {
                            offsetHack = 2;
                        }

                        xPoints = new int[] { drawX + 1, drawX - scaleOffsetHack(4), drawX + scaleOffsetHack(6) - offsetHack };
                        yPoints = new int[] { drawY - scaleOffsetHack(8), drawY + 1, drawY + 1 };
                    }
                    graphics.fillPolygon(xPoints, yPoints, xPoints.length);

                    graphics.setColor(Color.BLACK);
                    graphics.drawLine(xPoints[0], yPoints[0] + 2 + offsetHack, xPoints[0], yPoints[0] + 2 + offsetHack);
                    graphics.drawLine(xPoints[0], yPoints[0] + 4 + offsetHack, xPoints[0], yPoints[1] - 1 - offsetHack);
                } else {
                    x -= 10;
                    y += 3;

                    int offsetHack = 0;
                    // From zoom 2 the mark inside the circle is shifted further down.
                    if (showOptions.zoom >= 2.0f) {
                        offsetHack = 2;
                    }

                    int size = scaleOffsetHack(8);

                    int ovalX = scale(x + 4 - offsetX);
                    int ovalY = scale(y + 3 - offsetY) - size / 2;
                    int lineY = scale(y - 2 - offsetY) + size;

                    graphics.setColor(Color.WHITE);
                    graphics.fillOval(ovalX - size / 2, ovalY, size, size);

                    graphics.setColor(Color.BLACK);
                    graphics.drawOval(ovalX - size / 2, ovalY, size, size);
                    graphics.drawLine(ovalX, ovalY + 2 + offsetHack, ovalX, ovalY + 2 + offsetHack);
                    graphics.drawLine(ovalX, ovalY + 4 + offsetHack * 2, ovalX, lineY);
                }
            }
        }
    }

    private int paintTitle(Graphics graphics, PersonPresentation personPresentation, Color color,
                           List<Rectangle2D> texts, int width, int topY) {
        // Builds the title line: degree alone, title alone, or degree followed by the title with
        // its first letter lowercased, so degree "Dr." and title "Professor" give "Dr. professor".
        String title = "";
        if (personPresentation.getDegree() != null) {
            title = personPresentation.getDegree();
        }

        if (personPresentation.getTitle() != null) {
            if (title.length() > 0 && personPresentation.getTitle().length() > 0) {
                title += " ";

                title += Character.toLowerCase(personPresentation.getTitle().charAt(0));

                if (title.length() > 0) {
                    title += personPresentation.getTitle().substring(1);
                }
            } else {
                title += personPresentation.getTitle();
            }
        }

        // With neither set, a default title is looked up for the person; this method runs only
        // when some box in the list has a degree or title.
        if (title.length() == 0) {
            title = FamilyTreeRelationsManager.getDefaultTitle(personPresentation.getPerson());
        }

        graphics.setColor(color);
        setFontSize(graphics, FamilyTreeConstants.PERSON_TITLE_FONT_SIZE);
        Rectangle2D rectangle2D = drawCenterText(graphics, personPresentation.getX(), personPresentation.getY(),
            width, topY, 0, title, personPresentation);
        texts.add(rectangle2D);
        topY += rectangle2D.getHeight();
        return topY;
    }

    private int paintName(Graphics graphics, PersonPresentation personPresentation, List<Rectangle2D> texts,
                          int topY, int width) {
        String name = "";
        // Name choice: the full name (with nickname if enabled), else the nickname wrapped in the
        // configured prefix and suffix, else the first name.
        if (showOptions.showFullName) {
            name = personPresentation.fullName(showOptions.showNickname);
        } else if (showOptions.showNickname &&
                   personPresentation.getNickname() != null &&
                   personPresentation.getNickname().length() > 0) {
            name = FamilyTreeConstants.NICK_NAME_PREFIX + personPresentation.getNickname() + FamilyTreeConstants.NICK_NAME_POSTFIX;
        } else {
            name = personPresentation.getFirstNameNotEmpty();
        }
        // Pulls the name 4 units up, closer to the row above.
        topY -= 4;

        graphics.setColor(Color.BLACK);

        setFontSize(graphics, FamilyTreeConstants.PERSON_NAME_FONT_SIZE);

        // Set font bold
        Font font = graphics.getFont();
        // Bold is derived from the current font, and the original font is restored before
        // returning.
        graphics.setFont(GUIUtil.deriveBoldFont(font));

        // With vertical names each space-separated word gets its own centred row, so three words
        // take three rows.
        if (verticalNames) {
            String[] names = name.split(" ");
            for (int i = 0; i < names.length; ++i) {
                Rectangle2D rectangle2D = drawCenterText(graphics, personPresentation.getX(), personPresentation.getY(),
                    width, topY, 0, names[i], personPresentation);
                texts.add(rectangle2D);
                topY += rectangle2D.getHeight();
            }
        } else {
            Rectangle2D rectangle2D = drawCenterText(graphics, personPresentation.getX(), personPresentation.getY(),
                width, topY, 0, name, personPresentation);
            texts.add(rectangle2D);
            topY += rectangle2D.getHeight();
        }
        graphics.setFont(font);
        return topY;
    }

    private int paintBirthName(Graphics graphics, PersonPresentation personPresentation, List<Rectangle2D> texts,
                               int topY, int width, Color color) {
        String birthName = personPresentation.getBirthName();
        // Prefix and birth name are joined by a space and written 2 units below the name.
        String name = FamilyTreeRelationsManager.getBirthNamePrefix() + " " + birthName;
        topY += 2;

        graphics.setColor(color);
        setFontSize(graphics, FamilyTreeConstants.BIRTH_NAME_FONT_SIZE);
        Rectangle2D rectangle2D = drawCenterText(graphics, personPresentation.getX(), personPresentation.getY(),
            width, topY, 0, name, personPresentation);
        texts.add(rectangle2D);
        topY += rectangle2D.getHeight();
        return topY;
    }

    private void paintGender(Graphics graphics, PersonPresentation personPresentation, boolean compact, int width,
                             boolean notLayouted, List<Rectangle2D> texts) {
        // Below zoom 0.3 no gender mark is drawn.
        if (showOptions.zoom < 0.3f) {
            return;
        }

        // The default spot is 3 units in from the top-left corner; compact boxes centre it, with
        // female one unit higher.
        int x = personPresentation.getX() + 3;
        int y = personPresentation.getY() + 3;

        if (compact) {
            x = personPresentation.getX() + personPresentation.getWidth() / 2 - 1;
            y = personPresentation.getY() + personPresentation.getHeight() / 2 - 1;

            if (personPresentation.getGender() == Person.Gender.FEMALE) {
                y = y - 1;
            }
        }

        // width is the box width when paintPerson began; if text widened the box since, the mark
        // moves left by half the growth, e.g. 100 to 120 moves it 10 units.
        int drawOffset = (personPresentation.getWidth() - width) / 2;
        int x2 = x - drawOffset;

        // Only during the measuring paint of the pending list at zoom 1 or more: if the icon's
        // area overlaps any text drawn so far in this box, the box widens by 14 units for female
        // or 24 for male so layout leaves room for it.
        if (!compact &&
            showOptions.zoom >= 1.0f &&
            layoutState == LayoutState.NOT_PAINTED) {
            if (notLayouted) {
                int addWidth = 0;

                // Check om title om kommer ind i gender
                Rectangle2D genderRectangle2D = null;

                switch (personPresentation.getGender()) {
                    case FEMALE:
                        addWidth = 14;
                        genderRectangle2D = new Rectangle(x2 - 1, y - 1, 11, 16);
                        break;
                    case MALE:
                        addWidth = 24;
                        genderRectangle2D = new Rectangle(x2 - 1, y - 1, 14, 14);
                        break;
                    case UNKNOWN:
                        // Intet
                        break;
                    default:
                        throw new RuntimeException("Unknown gender " + personPresentation.getGender());
                }

                if (genderRectangle2D != null) {
                    boolean doScale = false;
                    for (Rectangle2D rectangle2D : texts) {
                        if (genderRectangle2D.intersects(rectangle2D)) {
                            doScale = true;
                            break;
                        }
                    }

                    if (doScale) {
                        personPresentation.setWidth(personPresentation.getWidth() + addWidth);
                    }

                }
            }
        }

        // Below zoom 1 (or when compact) a few pixels form a small red or blue symbol; otherwise
        // the icon image is drawn.
        switch (personPresentation.getGender()) {
            case FEMALE:
                if (compact ||
                    showOptions.zoom < 1.0f) {
                    graphics.setColor(Color.RED);

                    int drawX = scale(x2 - offsetX + 1);
                    int drawY = scale(y - offsetY + 1);
                    int drawY2 = scale(y - offsetY + 3);

                    graphics.drawLine(drawX, drawY, drawX, drawY);
                    graphics.drawLine(drawX - 1, drawY + 1, drawX - 1, drawY + 1);
                    graphics.drawLine(drawX + 1, drawY + 1, drawX + 1, drawY + 1);
                    graphics.drawLine(drawX, drawY + 2, drawX, drawY2);

                    // The extra crossbar is added only above zoom 1.5.
                    if (showOptions.zoom > 1.5f) {
                        graphics.drawLine(drawX - 1, drawY + 4, drawX + 1, drawY + 4);
                    }
                } else {
                    drawImage(graphics, femaleBufferedImage, x2, y, femaleBufferedImage.getWidth(),
                        femaleBufferedImage.getHeight());
                }
                break;
            case MALE:
                if (compact ||
                    showOptions.zoom < 1.0f) {
                    graphics.setColor(Color.BLUE);

                    int drawX = scale(x2 - offsetX + 1);
                    int drawY = scale(y - offsetY) + 1;

                    // drawSize2 is 1 scaled and passes through unscaled at zoom 1 to 1.1, so the
                    // male glyph is a tiny ring with a stroke at its top right.
                    int drawSize2 = scaleOffsetHack(1);

                    graphics.drawLine(drawX - drawSize2 / 2, drawY, drawX + drawSize2 / 2, drawY);
                    graphics.drawLine(drawX - drawSize2 / 2 - 1, drawY + 1, drawX - drawSize2 / 2 - 1,
                        drawY + drawSize2);
                    graphics.drawLine(drawX + drawSize2 / 2 + 1, drawY + 1, drawX + drawSize2 / 2 + 1,
                        drawY + drawSize2);
                    graphics.drawLine(drawX - drawSize2 / 2, drawY + drawSize2 + 1, drawX + drawSize2 / 2,
                        drawY + drawSize2 + 1);
                    graphics.drawLine(drawX + drawSize2 / 2 + 1, drawY - 0, drawX + drawSize2 / 2 + 2, drawY - 1);
                } else {
                    drawImage(graphics, maleBufferedImage, x2, y, maleBufferedImage.getWidth(),
                        maleBufferedImage.getHeight());
                }
                break;
            case UNKNOWN:
                // Intet
                break;
            default:
                throw new RuntimeException("Unknown gender " + personPresentation.getGender());
        }
    }

    private int paintDates(Graphics graphics, PersonPresentation personPresentation, int topY,
                           List<Rectangle2D> textRectangles, Color color) {
        SimpleDateFormat simpleDateFormat;
        // Full dates use the display format from FamilyTreeRelationsManager; otherwise only years
        // are shown.
        if (showOptions.showFullDate) {
            simpleDateFormat = FamilyTreeRelationsManager.getDisplayDateFormat();
        } else {
            simpleDateFormat = FamilyTreeConstants.DATE_FORMAT_YEAR_ONLY;
        }

        String birthDate = personPresentation.getBirthDate().toString(simpleDateFormat, false, true);

        String birthPlace = null;
        // Vertical mode takes the raw place so it can be split into city and country below;
        // horizontal text uses the place's display string.
        if (showOptions.showBirthDeathPlace) {
            if (verticalNames) {
                birthPlace = personPresentation.getBirthPlace();
            } else {
                birthPlace = personPresentation.getBirthPlaceDisplayString();
            }

            // Empty strings become null so the row building below only has to test for null.
            if (birthPlace != null &&
                birthPlace.length() == 0) {
                birthPlace = null;
            }
        }

        String dateOfDeath = personPresentation.getDateOfDeath().toString(simpleDateFormat, true, true);
        if (dateOfDeath != null &&
            dateOfDeath.length() == 0) {
            dateOfDeath = null;
        }

        String placeOfDeath = null;
        if (showOptions.showBirthDeathPlace) {
            if (verticalNames) {
                placeOfDeath = personPresentation.getPlaceOfDeath();
            } else {
                placeOfDeath = personPresentation.getPlaceOfDeathDisplayString();
            }

            if (placeOfDeath != null &&
                placeOfDeath.length() == 0) {
                placeOfDeath = null;
            }
        }

        String dateOfBurial = personPresentation.getDateOfBurial().toString(simpleDateFormat, true, true);
        if (dateOfBurial != null &&
            dateOfBurial.length() == 0) {
            dateOfBurial = null;
        }

        String placeOfBurial = null;
        if (showOptions.showPlaceOfBurial) {
            if (verticalNames) {
                placeOfBurial = personPresentation.getPlaceOfBurial();
            } else {
                placeOfBurial = personPresentation.getPlaceOfBurialDisplayString();
            }

            if (placeOfBurial != null &&
                placeOfBurial.length() == 0) {
                placeOfBurial = null;
            }
        }

        String age = null;
        boolean isSmallAge = false;
        // Age is shown when enabled and known, and with the dead-only option only for dead
        // persons; ages below DISPLAY_LONG_AGE_LIMIT use the short form and get a row of their own
        // in vertical mode.
        if (showOptions.showAge &&
            personPresentation.isAgeKnown() &&
            (!showOptions.showAgeOfDeadPersonsOnly ||
             personPresentation.isDead())) {
            isSmallAge = personPresentation.calculateAge() < FamilyTreeConstants.DISPLAY_LONG_AGE_LIMIT;
            age = personPresentation.calculateAgeString(isSmallAge);
        }

        // Each layout fills parallel arrays indexed by row: text, image, indent, icon size and
        // icon x/y nudges; a row's icon fields are read only when its image is non-null, so the
        // null arrays of the image-less layouts are never touched.
        String[] texts = null;
        int[] imageIndents = null;
        int[] imageWidthHeight = null;
        int[] imageXOffset = null;
        int[] imageYOffset = null;
        BufferedImage[] bufferedImages;

        // Vertical mode has nine rows: birth date, birth city, birth country, death date, death
        // city, death country, burial date, burial place, and short age.
        if (verticalNames) {
            texts = new String[] { "", "", "", "", "", "", "", "", "" };
            bufferedImages = new BufferedImage[] { birthBufferedImage, null, null, deathBufferedImage, null, null,
                burialBufferedImage, null, null };
            imageIndents = new int[] {9, 0, 0, 10, 0, 0, 9, 0, 0};
            imageWidthHeight = new int[] {9, 0, 0, 10, 0, 0, 10, 0, 0};
            imageXOffset = new int[] {0, 0, 0, 1, 0, 0, 2, 0, 0};
            imageYOffset = new int[] {0, 0, 0, 1, 0, 0, 0, 0, 0};

            if (birthDate != null) {
                texts[0] += birthDate;
            }

            if (birthPlace != null) {
                int i1 = birthPlace.indexOf("(");
                int i2 = birthPlace.indexOf(")");

                // A place ending in a bracketed part is split: "Town (Land)" has "(" at 5 and ")"
                // last, giving city "Town" (the space before "(" dropped) and country "(Land)";
                // any other place stays whole in the city row.
                if (i1 > 0 &&
                    i2 == birthPlace.length() - 1) {
                    String country = birthPlace.substring(i1, i2 + 1);
                    String city = birthPlace.substring(0, i1 - 1);

                    texts[1] += city;
                    texts[2] += country;
                } else {
                    texts[1] += birthPlace;
                }
            }

            if (dateOfDeath != null) {
                texts[3] += dateOfDeath;
            }

            if (placeOfDeath != null) {
                int i1 = placeOfDeath.indexOf("(");
                int i2 = placeOfDeath.indexOf(")");

                if (i1 > 0 &&
                    i2 == placeOfDeath.length() - 1) {
                    String country = placeOfDeath.substring(i1, i2 + 1);
                    String city = placeOfDeath.substring(0, i1 - 1);

                    texts[4] += city;
                    texts[5] += country;
                } else {
                    texts[4] += placeOfDeath;
                }
            }

            if (dateOfBurial != null) {
                texts[6] += dateOfBurial;
            }

            if (placeOfBurial != null) {
                texts[7] += placeOfBurial;
            }

            // A long age is appended in brackets to the last non-empty row; a short age takes row
            // 8.
            if (age != null) {
                if (!isSmallAge) {
                    for (int i = texts.length - 1; i >= 0; --i) {
                        if (texts[i].length() > 0) {
                            texts[i] += " (" + age + ")";
                            break;
                        }
                    }
                } else {
                    texts[8] += age;
                }
            }
        } else if (showOptions.splitDates) {
            // Split mode has three rows, one each for birth, death and burial, each holding date
            // then place; icons are attached only when showBirthDeathIcons is on.
            texts = new String[] { "", "", "" };

            if (showOptions.showBirthDeathIcons) {
                imageIndents = new int[] {9, 10, 9};
                imageWidthHeight = new int[] {9, 10, 10};
                imageXOffset = new int[] {0, 1, 2};
                imageYOffset = new int[] {0, 1, 0};

                bufferedImages = new BufferedImage[] { birthBufferedImage, deathBufferedImage, burialBufferedImage };
            } else {
                bufferedImages = new BufferedImage[] { null, null, null };
            }
            if (birthDate != null) {
                texts[0] += birthDate;
            }

            if (birthPlace != null) {
                if (texts[0].length() > 0) {
                    texts[0] += " ";
                }
                texts[0] += birthPlace;
            }

            if (dateOfDeath != null) {
                texts[1] += dateOfDeath;
            }

            if (placeOfDeath != null) {
                if (texts[1].length() > 0) {
                    texts[1] += " ";
                }
                texts[1] += placeOfDeath;
            }

            if (dateOfBurial != null) {
                texts[2] += dateOfBurial;
            }

            if (placeOfBurial != null) {
                if (texts[2].length() > 0) {
                    texts[2] += " ";
                }
                texts[2] += placeOfBurial;
            }

            // The age joins the burial row if it has text, else the death row, else the birth row.
            if (age != null) {
                if (texts[2].length() > 0) {
                    texts[2] += " (" + age + ")";
                } else {
                    if (texts[1].length() > 0) {
                        texts[1] += " (" + age + ")";
                    } else {
                        texts[0] += " (" + age + ")";
                    }
                }
            }
        } else {
            // Single-row mode puts everything on one line without icons: birth "1900" and death
            // "1950" give "1900 - 1950", and with no death data the row ends in "1900 - ".
            texts = new String[] { "" };

            imageWidthHeight = new int[] {9};
            imageXOffset = new int[] {0};
            imageYOffset = new int[] {0};

            bufferedImages = new BufferedImage[1];

            if (birthDate != null) {
                texts[0] += birthDate;
            }
            if (birthPlace != null) {
                if (texts[0].length() > 0) {
                    texts[0] += " ";
                }
                texts[0] += birthPlace;
            }
            texts[0] += " - ";
            if (dateOfDeath != null) {
                texts[0] += dateOfDeath;
            }
            if (placeOfDeath != null) {
                if (texts[0].length() > 0) {
                    texts[0] += " ";
                }
                texts[0] += placeOfDeath;
            }
            // Burial data follows after ". ", and the age in brackets goes last.
            if (dateOfBurial != null) {
                if (texts[0].length() > 0) {
                    texts[0] += ". ";
                }
                texts[0] += dateOfBurial;
            }
            if (placeOfBurial != null) {
                if (texts[0].length() > 0) {
                    texts[0] += " ";
                }
                texts[0] += placeOfBurial;
            }

            if (age != null) {
                texts[0] += " (" + age + ")";
            }
        }

        // Empty rows are skipped so no blank lines appear; each drawn row advances topY and its
        // bounds join the text list used by the gender overlap check.
        for (int i = 0; i < texts.length; ++i) {
            String text = texts[i];

            if (text != null &&
                text.length() != 0) {
                int indent = 0;
                if (bufferedImages[i] != null) {
                    indent = imageIndents[i];
                }

                graphics.setColor(color);
                setFontSize(graphics, FamilyTreeConstants.BIRTH_DATE_FONT_SIZE);
                // Rows are centred on the box's current width, and an icon row is shifted right by
                // its indent, leaving space for the icon drawn left of the text.
                Rectangle2D rectangle2D = drawCenterText(graphics, personPresentation.getX(), personPresentation.getY(),
                    personPresentation.getWidth(), topY, indent, text, personPresentation);
                textRectangles.add(rectangle2D);

                topY += rectangle2D.getHeight();

                if (bufferedImages[i] != null) {
                    drawImageLeftOfRectangle(graphics, bufferedImages[i], imageWidthHeight[i],
                        imageXOffset[i], imageYOffset[i], rectangle2D, personPresentation);
                }
            }
        }
        return topY;
    }

    private int paintLinks(Graphics graphics, PersonPresentation personPresentation, int topY) {
        List<Link> links = personPresentation.getPerson().getLinks();
        // No links, or a width limit of 10 or less, leaves the box untouched.
        if (links == null ||
            (showOptions.maxWidth != FamilyTreeConstants.MAX_WIDTH_NOT_SET &&
             showOptions.maxWidth <= 10)) {
            return topY;
        }
        if (links.size() == 0) {
            return topY;
        }

        int width = 0;
        String commaAndWhitespace = ", ";
        // Total width of all display texts plus ", " separators in map units; the row height kept
        // is that of the last link measured.
        int commaAndWhitespaceWidth = (int) calculateTextRectangle(graphics, commaAndWhitespace).getWidth();

        int[] widths = new int[links.size()];

        int height = 0;
        for (int i = 0; i < links.size(); ++i) {
            if (i > 0) {
                width += commaAndWhitespaceWidth;
            }

            String text = links.get(i).getDisplayText();

            Rectangle2D rectangle2D = calculateTextRectangle(graphics, text);
            width += (int) rectangle2D.getWidth();

            widths[i] = (int) rectangle2D.getWidth();
            height = (int) rectangle2D.getHeight();
        }

        // If the row would exceed the width limit, "..." is drawn through drawCenterText instead
        // and no hit areas are recorded.
        if (showOptions.maxWidth != FamilyTreeConstants.MAX_WIDTH_NOT_SET &&
            width > showOptions.maxWidth) {
            drawCenterText(graphics, personPresentation.getX(), personPresentation.getY(), personPresentation.getWidth(),
                0, 0, "...", personPresentation);
            return topY;
        }

        // The row is centred in the box, with its baseline one text height below topY.
        int currentX = personPresentation.getX() + personPresentation.getWidth() / 2 - width / 2;
        int currentY = personPresentation.getY() + topY + height - 1;

        for (int i = 0; i < links.size(); ++i) {
            Link link = links.get(i);
            String text = link.getDisplayText();

            graphics.setColor(Color.BLUE);
            drawString(graphics, text, currentX, currentY);

            int x1 = currentX;
            int endX = currentX + widths[i];
            int y = currentY + 1;
            drawLine(graphics, x1, y, endX, y);

            // Hit area in map coordinates around the link text above its underline;
            // eventMouseMoved and eventMouseReleased test against it.
            LinkPresentation linkPresentation = new LinkPresentation();
            linkPresentation.link = link;
            linkPresentation.location = new Rectangle(currentX, currentY - height + 4, widths[i], height - 2);
            linkPresentations.add(linkPresentation);

            currentX += widths[i];

            if (i < links.size() - 1) {
                graphics.setColor(Color.BLACK);
                drawString(graphics, commaAndWhitespace, currentX, currentY);
                currentX += commaAndWhitespaceWidth;
            }
        }

        topY += height;

        // The box grows to fit the link row plus the standard side space, and its height to just
        // below the row.
        width += FamilyTreeConstants.PERSON_WIDTH_SPACE;
        if (personPresentation.getWidth() < width) {
            personPresentation.setWidth(width);
        }

        if (personPresentation.getHeight() < topY + 2) {
            personPresentation.setHeight(topY + 2);
        }
        return topY;
    }

    private void paintPersonRelation(Graphics graphics, PersonRelationPresentation personRelationPresentation) {
        // Two passes per relation: the first clears a background band along each segment,
        // interrupting lines already drawn that cross it; the second draws the segments
        // themselves.
        paintPersonRelation(graphics, personRelationPresentation, true);
        paintPersonRelation(graphics, personRelationPresentation, false);
    }

    private void paintPersonRelation(Graphics graphics, PersonRelationPresentation personRelationPresentation, boolean undoDraw) {
        List<PersonPresentation> children = personRelationPresentation.getChildren();

        if (children != null &&
            children.get(0).getFirstNameNotEmpty().equals("372a")) {
            System.out.println("PersonRelation: " + personRelationPresentation);
        }

        // The relation turns blue when the show-selected-relation setting is on and a parent or
        // any child is selected; the settings are loaded on each check.
        if (FamilyTreeSettings.load().getShowSelectedRelation() &&
            selectedPersons != null &&
            (selectedPersons.contains(personRelationPresentation.getMother()) ||
             selectedPersons.contains(personRelationPresentation.getFather()))) {
            graphics.setColor(Color.BLUE);
        } else if (FamilyTreeSettings.load().getShowSelectedRelation() &&
                   selectedPersons != null &&
                   personRelationPresentation.getChildren() != null &&
                   !Collections.disjoint(personRelationPresentation.getChildren(), selectedPersons)) {
            graphics.setColor(Color.BLUE);
        } else {
            graphics.setColor(Color.BLACK);
        }

        // Debug colours: cyan parent drops, blue parent line, red centre drop, green child line,
        // yellow child drops.
        if (debugPersonRelation) {
            graphics.setColor(Color.CYAN);
        }

        // Vertical drops from each present parent to the parent line, when the relation uses one.
        if (personRelationPresentation.getUseParentLine()) {
            // Paint streg fra mor/far til parentLineY
            if (personRelationPresentation.getMother() != null) {
                drawLine(graphics, personRelationPresentation.getMotherX(), personRelationPresentation.getMotherY(),
                    personRelationPresentation.getMotherX(), personRelationPresentation.getParentLineY(), undoDraw);
            }

            if (personRelationPresentation.getFather() != null) {
                drawLine(graphics, personRelationPresentation.getFatherX(), personRelationPresentation.getFatherY(),
                    personRelationPresentation.getFatherX(), personRelationPresentation.getParentLineY(), undoDraw);
            }
        }

        if (debugPersonRelation) {
            graphics.setColor(Color.BLUE);
        }

        // Paint parentLineY
        if (personRelationPresentation.getParentLineLeftX() != 0 ||
            personRelationPresentation.getParentLineRightX() != 0) {
            drawLine(graphics, personRelationPresentation.getParentLineLeftX(), personRelationPresentation.getParentLineY(),
                personRelationPresentation.getParentLineRightX(), personRelationPresentation.getParentLineY(), undoDraw);
        }

        if (children != null) {
            if (debugPersonRelation) {
                graphics.setColor(Color.RED);
            }

            // Streg mellem parentLineY og childLineY
            drawLine(graphics, personRelationPresentation.getCenterLineX(), personRelationPresentation.getParentLineY(),
                personRelationPresentation.getCenterLineX(), personRelationPresentation.getChildLineY(), undoDraw);

            if (debugPersonRelation) {
                graphics.setColor(Color.GREEN);
            }

            // Paint childLineY
            drawLine(graphics, personRelationPresentation.getLeftChildX(), personRelationPresentation.getChildLineY(),
                personRelationPresentation.getRightChildX(), personRelationPresentation.getChildLineY(), undoDraw);

            if (debugPersonRelation) {
                graphics.setColor(Color.YELLOW);
            }

            // Paint streg fra børn til childLineY
            for (PersonPresentation child : children) {
                // Each child's drop ends at the top centre of its box.
                drawLine(graphics, child.getX() + child.getWidth() / 2, personRelationPresentation.getChildLineY(),
                    child.getX() + child.getWidth() / 2, child.getY(), undoDraw);
            }
        }
    }

    private void paintBasePerson(Graphics graphics, PersonPresentation basePerson, int arcSize) {
        // The frame is skipped below zoom 0.5.
        if (showOptions.zoom < 0.5f) {
            return;
        }

        // For a split person the linked lower copy is framed first through recursion, so both
        // appearances are marked.
        if (basePerson.getSplitDownPerson() != null) {
            paintBasePerson(graphics, basePerson.getSplitDownPerson(), arcSize);
        }

        graphics.setColor(getBackground());

        int drawX = scale(basePerson.getX() - offsetX);
        int drawY = scale(basePerson.getY() - offsetY);
        int drawWidth = scale(basePerson.getWidth());
        int drawHeight = scale(basePerson.getHeight());

        int arc = scaleOffsetHack(arcSize);

        // lineWidth is 2 scaled, at least 1.
        int lineWidth = scaleOffsetHack(2);
        if (lineWidth < 1) {
            lineWidth = 1;
        }

        // Clears a background ring 2 × lineWidth pixels wide outward from the box edge, then draws
        // outlines at the edge and 2 × lineWidth out: with lineWidth 2, rings 0 to 3 are cleared
        // and outlines drawn at 0 and 4.
        for (int i = 0; i < 2 * lineWidth; ++i) {
            graphics.drawRoundRect(drawX - i, drawY - i, drawWidth + i * 2, drawHeight + i * 2, arc, arc);
        }

        // The frame uses the same selected and blink colours as ordinary boxes.
        if (selectedPersons != null &&
            selectedPersons.contains(basePerson)) {
            if (focusBlink) {
                graphics.setColor(Color.GRAY);
            } else {
                graphics.setColor(Color.BLUE);
            }
        } else {
            graphics.setColor(Color.BLACK);
        }

        for (int i = 0; i < 3 * lineWidth; i += lineWidth * 2) {
            graphics.drawRoundRect(drawX - i, drawY - i, drawWidth + i * 2, drawHeight + i * 2, arc, arc);
        }
    }

   private void paintMessages(Graphics graphics) {
       GUIUtil.setFontSize(graphics, FamilyTreeConstants.MESSAGES_FONT_SIZE);

       // Lines stack downward from messagesOffset pixels above the bottom; each line's position
       // and width are stored on the message for hit tests.
       int currentY = getHeight() - messagesOffset;
       int endTime = FamilyTreeConstants.MESSAGE_TIME_FACADE_LIMIT;
       for (Message message : messages) {
           Color color;

           switch (message.getMessageType()) {
               case ERROR:
                   color = Color.RED;
                   break;
               case WARNING:
                   color = Color.YELLOW;
                   break;
               case INFO:
                   color = Color.BLACK;
                   break;
               default:
                   throw new RuntimeException("Unknown message type: " + message.getMessageType());
           }

           String messageToDraw = message.getMessagePersonReplaced();
           Rectangle2D rectangle2D = GUIUtil.calculateTextBounds(graphics, messageToDraw);

           message.setX(3);
           message.setY(currentY);
           message.setWidth((int) rectangle2D.getWidth());
           // Height is set only on the first paint, because afterwards the timer shrinks it to
           // collapse an expired line.
           if (message.getHeight() == -1) {
               message.setHeight((int) rectangle2D.getHeight());
           }

           int alpha;
           // Lines fade once their time to live drops below the fade limit: at half the limit
           // alpha is about 127.
           if (message.getTimeToLive() < endTime) {
               alpha = message.getTimeToLive() * 255 / endTime;
               if (alpha < 0) {
                   alpha = 0;
               }
           } else {
               alpha = 255;
           }

           // A translucent rounded background whose alpha is a fraction of the text alpha: white
           // at a third for errors, white at two thirds for info, black at a third for warnings.
           Color backColor = null;

           switch (message.getMessageType()) {
               case ERROR:
                   backColor = new Color(255, 255, 255, alpha * 1 / 3);
                   break;
               case INFO:
                   backColor = new Color(255, 255, 255, alpha * 2 / 3);
                   break;
               case WARNING:
                   backColor = new Color(0, 0, 0, alpha * 1 / 3);
                   break;
           }

           if (backColor != null) {
               graphics.setColor(backColor);

               int off = -1;
               // The background sits one pixel higher except on Windows.
               if (Util.isWindowsOS()) {
                   off = 0;
               }
               graphics.fillRoundRect(message.getX() - 2, message.getY() + 3 + off, message.getWidth() + 2,
                   message.getHeight(), 4, 4);
           }

           graphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));

           graphics.drawString(messageToDraw, message.getX(), message.getY() + message.getHeight());

           // Stops after drawing the first line whose top lies below the panel.
           if (currentY > getHeight()) {
               break;
           }

           currentY += message.getHeight();
       }
    }

    private void paintTitle(Graphics graphics, PersonPresentationList paintPersonPresentationList) {
        // The list title is centred above the tree boundary (without the title) by TITLE_OFFSET,
        // or placed at 100, 100 with no boundary; its bounds are stored back on the list, and zero
        // size is stored when there is no title.
        if (paintPersonPresentationList.getTitle() != null) {
            Rectangle rectangle = paintPersonPresentationList.getBoundaryWithoutTitle();

            setFontSize(graphics, FamilyTreeConstants.PERSON_LIST_TITLE_FONT_SIZE);
            graphics.setColor(Color.BLACK);

            String name = paintPersonPresentationList.calculateTitle();
            Rectangle2D rectangle2D = calculateTextRectangle(graphics, name);

            int drawX;
            int drawY;
            if (rectangle == null) {
                drawX = 100;
                drawY = 100;
            } else {
                drawX = (int) (rectangle.x + rectangle.width / 2 - rectangle2D.getWidth() / 2);
                drawY = rectangle.y - FamilyTreeConstants.TITLE_OFFSET;
            }

            drawString(graphics, name, drawX, drawY);

            paintPersonPresentationList.setTitleTopX(drawX);
            paintPersonPresentationList.setTitleTopY(drawY - (int) rectangle2D.getHeight());
            paintPersonPresentationList.setTitleWidth((int) rectangle2D.getWidth());
            paintPersonPresentationList.setTitleHeight((int) rectangle2D.getHeight());
        } else {
            paintPersonPresentationList.setTitleWidth(0);
            paintPersonPresentationList.setTitleHeight(0);
        }
    }

    private void paintGeneratedBy(Graphics graphics, PersonPresentationList paintPersonPresentationList, Color color) {
        // The note is drawn below the tree, right-aligned to the tree's right edge on screen.
        if (!isGeneratedByShown()) {
            return;
        }

        Rectangle rectangle = paintPersonPresentationList.getBoundary();
        if (rectangle == null) {
            return;
        }

        setFontSize(graphics, FamilyTreeConstants.GENERATED_BY_FONT_SIZE);
        graphics.setColor(color);

        String time = DateUtil.dateToString(FamilyTreeConstants.TIME_FORMAT, new Date());
        String text = "Generated on " + time;

        String fileName = FamilyTreeSettings.load().getFileName();
        if (fileName != null &&
            fileName.length() > 0) {
            text += " from file \"" + FileUtil.calculateFileName(fileName) + "\"";
        }

        text += " by Family Tree (Version: 1.0.22 (Build: 951), AR Common version: 1.1.8 (Build: 1533)). Copyright Peter Lund.";

        Rectangle2D textRectangle = GUIUtil.calculateTextBounds(graphics, text);

        // offsetWidth is the pixel x of the tree's right edge; when the full text is wider, a
        // short text is used instead, and if even that doesn't fit it starts 5 pixels from the
        // left.
        int offsetWidth = scale(rectangle.x + rectangle.width - offsetX);
        if (rectangle == null || offsetWidth < textRectangle.getWidth()) {
            text = "Family Tree\u00a9";
            textRectangle = GUIUtil.calculateTextBounds(graphics, text);

            offsetWidth = scale(rectangle.x + rectangle.width - offsetX);
        }

        int x;
        if (rectangle == null || offsetWidth < textRectangle.getWidth()) {
            x = 5;
        } else {
            x = offsetWidth - (int) textRectangle.getWidth() - 5;
        }

        // The baseline is one text height plus GENERATED_BY_SPACE below the tree boundary,
        // converted to pixels.
        graphics.drawString(text, x, scale((rectangle == null ? 200 : rectangle.y + rectangle.height +
                (int) textRectangle.getHeight() + FamilyTreeConstants.GENERATED_BY_SPACE) - offsetY));
    }

    private void paintLayoutInProgress(Graphics graphics) {
        GUIUtil.setFontSize(graphics, FamilyTreeConstants.LAYOUT_IN_PROGRESS_FONT_SIZE);
        graphics.setColor(Color.RED);

        String text;

        if (layoutState == LayoutState.LAYOUT_FAILED) {
            text = "Layout FAILED!!!";
        } else {
            text = "Layout in progress. Please wait...";
        }
        Rectangle2D textRectangle = GUIUtil.calculateTextBounds(graphics, text);

        // Centred in panel pixels, independent of zoom and offset.
        int x = getWidth() / 2 - (int) (textRectangle.getWidth() / 2);
        int y = getHeight() / 2 - (int) (textRectangle.getHeight() / 2);

        graphics.drawString(text, x, y);
    }

    private void paintDebugInformation(Graphics graphics) {
        // For each selected person with debug data, draws the rectangles of the step chosen by its
        // debug index, in map coordinates.
        if (selectedPersons != null) {
            for (PersonPresentation selectedPerson : selectedPersons) {
                if (selectedPerson.getDebugData() != null) {
                    ArrayList<PersonPresentation.DebugData> debugData = selectedPerson.getDebugData();

                    if (selectedPerson.getDebugIndex() != -1 &&
                        selectedPerson.getDebugIndex() < debugData.size()) {
                        List<Rectangle> rectangles = debugData.get(selectedPerson.getDebugIndex()).rectangles;

                        if (rectangles != null) {
                            Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA };

                            for (int i = 0; i < rectangles.size(); ++i) {
                                Rectangle rectangle = rectangles.get(i);

                                // With fewer than five rectangles each gets its own colour; with
                                // five or more only the first sets red and the rest keep it.
                                if (i < colors.length &&
                                    (colors.length > rectangles.size() ||
                                     i == 0)) {
                                    graphics.setColor(colors[i]);
                                }
                                drawRect(graphics, rectangle.x, rectangle.y, rectangle.width, rectangle.height);
                            }
                        }
                    }
                }
            }
        }
    }

    private Rectangle2D drawCenterText(Graphics graphics, int x, int y, int width, int minimumTopY,
                                       int leftIndent, String text, PersonPresentation personPresentation) {
        // Null text draws nothing and returns null.
        if (text == null) {
            return null;
        }

        String hack = "";
        Rectangle2D rectangle2D;

        // Text is shortened one character at a time, with "..." appended and included in the
        // measurement, until it fits the width limit or runs out; with a limit of 10 or less no
        // text is drawn and a 1 × 3 placeholder is used for sizing.
        if (showOptions.maxWidth > 10 ||
            showOptions.maxWidth == FamilyTreeConstants.MAX_WIDTH_NOT_SET) {
            while (true) {
                rectangle2D = calculateTextRectangle(graphics, text + hack);

                // Check om vi kan skære lidt af teksten
                if (showOptions.maxWidth != FamilyTreeConstants.MAX_WIDTH_NOT_SET &&
                    rectangle2D.getWidth() > showOptions.maxWidth &&
                    text.length() > 0) {
                    text = text.substring(0, text.length() - 1);
                    hack = "...";
                } else {
                    break;
                }
            }
        } else {
            rectangle2D = new Rectangle(1, 3);
            text = "";
        }

        // The box grows to fit text plus indent plus PERSON_WIDTH_SPACE, and tall enough for topY
        // plus the text height plus 2; nothing here shrinks a box.
        int tmpWidth = (int) rectangle2D.getWidth() + leftIndent;
        if (personPresentation.getWidth() < tmpWidth + FamilyTreeConstants.PERSON_WIDTH_SPACE) {
            personPresentation.setWidth(tmpWidth + FamilyTreeConstants.PERSON_WIDTH_SPACE);
        }

        int tmpHeight = (int) (minimumTopY + rectangle2D.getHeight() + 2);
        if (personPresentation.getHeight() < tmpHeight) {
            personPresentation.setHeight(tmpHeight);
        }

        // Skriv tekst
        int drawX = x + width / 2 - tmpWidth / 2 + leftIndent;
        // Text plus indent is centred in the given width and the text starts after the indent: x
        // 0, width 100, text 40 and indent 9 give 50 - 24 + 9 = 35; the baseline sits one text
        // height below topY, less one.
        int drawY = y + minimumTopY + (int) rectangle2D.getHeight() - 1;
        drawString(graphics, text + hack, drawX, drawY);

        // The returned bounds cover the text only, without the indent, so callers can place an
        // icon to its left.
        return new Rectangle(drawX, drawY - (int) rectangle2D.getHeight() + 2, tmpWidth - leftIndent,
            (int) rectangle2D.getHeight());
    }

    private void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, boolean undoDraw) {
        if (undoDraw) {
            // Hvis vi skal lave en streg mellem to men, der overlapper, skal streten ikke tegnes gennem dem (undoDraw)
            if ((x1 == x2 && y1 != y2) ||
                (x1 != x2 && y1 == y2)) {
                Color oldColor = graphics.getColor();
                // Debug mode erases in white instead of the background colour.
                if (debugPersonRelation) {
                    graphics.setColor(Color.WHITE);
                } else {
                    graphics.setColor(getBackground());
                }

                if (x1 == x2 &&
                    y1 != y2) {
                    int smallestY = Math.min(y1, y2);
                    int largestY = Math.max(y1, y2);

                    if (largestY - smallestY > 3) {
                        int lineWidth = (int) (5 * showOptions.zoom);

                        x1 = scale(x1 - offsetX);
                        x2 = scale(x2 - offsetX);

                        smallestY = scale(smallestY - offsetY);
                        largestY = scale(largestY - offsetY);

                        for (int i = 0; i < lineWidth; ++i) {
                            graphics.drawLine(x1 - i, smallestY + 2, x2 - i, largestY - 2);
                            graphics.drawLine(x1 + i, smallestY + 2, x2 + i, largestY - 2);
                        }
                    }
                } else {
                    int smallestX = Math.min(x1, x2);
                    int largestX = Math.max(x1, x2);

                    if (largestX - smallestX > 3) {
                        int lineWidth = (int) (5 * showOptions.zoom);

                        smallestX = scale(smallestX - offsetX);
                        largestX = scale(largestX - offsetX);

                        y1 = scale(y1 - offsetY);
                        y2 = scale(y2 - offsetY);

                        for (int i = 0; i < lineWidth; ++i) {
                            graphics.drawLine(smallestX + 2, y1 - i, largestX - 2, y2 - i);
                            graphics.drawLine(smallestX + 2, y1 + i, largestX - 2, y2 + i);
                        }
                    }
                }
                graphics.setColor(oldColor);
            }
        }

        // The second pass draws the segment itself.
        if (!undoDraw) {
            drawLine(graphics, x1, y1, x2, y2);
        }
    }

    /**
     * These drawing helpers take map coordinates and convert each position to pixels as
     * scale(value - offset) and each size as scale(size).
     */
    private void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(scale(x1 - offsetX), scale(y1 - offsetY), scale(x2 - offsetX), scale(y2 - offsetY));
    }

    private void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(scale(x - offsetX), scale(y - offsetY), scale(width), scale(height));
    }

    private void drawRoundRect(Graphics graphics, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(scale(x - offsetX), scale(y - offsetY), scale(width), scale(height), scale(arcWidth), scale(arcHeight));
    }

    private void drawFillRoundRect(Graphics graphics, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(scale(x - offsetX), scale(y - offsetY), scale(width), scale(height), scale(arcWidth), scale(arcHeight));
    }

    private void drawString(Graphics graphics, String string, int x, int y) {
        graphics.drawString(string, scale(x - offsetX), scale(y - offsetY));
    }

    /**
     * Places a square icon just left of the text bounds, vertically centred on them, then nudged
     * by the offsets.
     */
    private void drawImageLeftOfRectangle(Graphics graphics, BufferedImage bufferedImage, int width, int xOffset,
                                          int yOffset, Rectangle2D rectangle2D, PersonPresentation personPresentation) {
        drawImage(graphics, bufferedImage, (int) rectangle2D.getX() - width + xOffset,
            (int) rectangle2D.getY() + (int) rectangle2D.getHeight() / 2 - width / 2 + yOffset, width, width);
    }

    /**
     * Image size uses scaleOffsetHack, so icons keep their native size at zoom 1 to 1.1.
     */
    private void drawImage(Graphics graphics, BufferedImage bufferedImage, int x, int y, int width, int height) {
        graphics.drawImage(bufferedImage, scale(x - offsetX), scale(y - offsetY), scaleOffsetHack(width),
            scaleOffsetHack(height), null);
    }

    private Rectangle2D calculateTextRectangle(Graphics graphics, String text) {
        // Text is measured at the zoomed font size, then divided by zoom to give map units; zoom 0
        // or less throws.
        Rectangle2D rectangle2D = GUIUtil.calculateTextBounds(graphics, text);

        if (showOptions.zoom <= 0.0) {
            throw new RuntimeException("zoom <= 0.0");
        }

        rectangle2D.setRect(rectangle2D.getX(), rectangle2D.getY(),
            rectangle2D.getWidth() / showOptions.zoom, rectangle2D.getHeight() / showOptions.zoom);
        return rectangle2D;
    }

    private void setFontSize(Graphics graphics, int fontSize) {
        // Font size scales with zoom, e.g. size 10 at zoom 0.5 becomes 5, which is why
        // calculateTextRectangle divides by zoom.
        GUIUtil.setFontSize(graphics, fontSize * showOptions.zoom);
    }

    private int scaleOffsetHack(int value) {
        // Between zoom 1.0 and 1.1 inclusive the value passes through unscaled, e.g. 10 stays 10
        // at zoom 1.1 instead of 11; elsewhere it is scaled.
        if (showOptions.zoom >= 1.0f &&
            showOptions.zoom <= 1.1f) {
            return value;
        }
        return scale(value);
    }

    private int scale(int value) {
        // Truncates toward zero, so -7 at zoom 0.5 gives -3, and clamps the result to ±60000.
        int newValue = (int) (value * showOptions.zoom);

        if (newValue > 60000) {
            newValue = 60000;
        }
        if (newValue < -60000) {
            newValue = -60000;
        }

        return newValue;
    }

    /**
     * Sætter hvor bred personbokse må være. -1 er ubegrænset (default).
     *
     * @param maxWidth hvor bred personbokse må være. -1 er ubegrænset.
     */
    public void setMaxWidth(int maxWidth) {
        // Like every option setter here, this edits only the pending options and starts a relayout
        // when the value changes; the displayed tree keeps its old options until the new layout is
        // adopted.
        if (notLayoutedShowOptions.maxWidth == maxWidth) {
            return;
        }

        notLayoutedShowOptions.maxWidth = maxWidth;
        startRelayout();
    }

    /**
     * Henter zoom værdien.
     *
     * @return zoom værdien (default er 1.0)
     */
    public float getZoom() {
        return showOptions.zoom;
    }

    /**
     * Sætter zoom værdien.
     *
     * @param zoom værdien der skal sættes til
     */
    public void setZoom(float zoom) {
        // getZoom reads the active options, so right after setZoom it still returns the old zoom
        // until the layout finishes.
        if (notLayoutedShowOptions.zoom == zoom) {
            return;
        }

        notLayoutedShowOptions.zoom = zoom;
        startRelayout();
    }

    /**
     * Sætter om vi skal vise forholdet mellem personen og basepersonen.
     *
     * @param showFamilyRelation true hvis vi skal vise forholdet mellem personen og basepersonen
     */
    public void setShowFamilyRelation(boolean showFamilyRelation) {
        if (notLayoutedShowOptions.showFamilyRelation == showFamilyRelation) {
            return;
        }

        notLayoutedShowOptions.showFamilyRelation = showFamilyRelation;
        startRelayout();
    }

    /**
     * Sætter om vi skal vise personernes grader (titler).
     *
     * @param showDegreeTitle true hvis vi skal vise personernes grader (titler) inkl. default titler
     */
    public void setShowDegreeTitle(boolean showDegreeTitle) {
        if (notLayoutedShowOptions.showDegreeTitle == showDegreeTitle) {
            return;
        }

        notLayoutedShowOptions.showDegreeTitle = showDegreeTitle;
        startRelayout();
    }

    /**
     * Sætter om vi skal vise personernes fulde navne (true) eller blot fornavne (false)
     *
     * @param showFullName true hvis vi skal vise hele navnet. false hvis vi kun skal vise fornavnet.
     */
    public void setShowFullName(boolean showFullName) {
        if (notLayoutedShowOptions.showFullName == showFullName) {
            return;
        }

        notLayoutedShowOptions.showFullName = showFullName;
        startRelayout();
    }

    /**
     * Sætter om vi skal vise personernes kaldenavne.
     *
     * @param showNickname true hvis vi skal vise personernes kaldenavne
     */
    public void setShowNickname(boolean showNickname) {
        if (notLayoutedShowOptions.showNickname == showNickname) {
            return;
        }

        notLayoutedShowOptions.showNickname = showNickname;
        startRelayout();
    }

    /**
     * Sætter om personernes fødselsnavne skal vises.
     *
     * @param showBirthName true hvis der skal vises personernes fødselsnavne.
     */
    public void setShowBirthName(boolean showBirthName) {
        if (notLayoutedShowOptions.showBirthName == showBirthName) {
            return;
        }

        notLayoutedShowOptions.showBirthName = showBirthName;
        startRelayout();
    }

    /**
     * Sætter om kønsikonen skal vises.
     *
     * @param showGender true hvis kønsikonen skal vises
     */
    public void setShowGender(boolean showGender) {
        if (notLayoutedShowOptions.showGender == showGender) {
            return;
        }

        notLayoutedShowOptions.showGender = showGender;
        startRelayout();
    }

    /**
     * Sætter om person datoerne og stederne skal vises.
     *
     * @param showBirthDeath true hvis der skal vises datoerne og stederne.
     */
    public void setShowBirthDeath(boolean showBirthDeath) {
        if (notLayoutedShowOptions.showBirthDeath == showBirthDeath) {
            return;
        }

        notLayoutedShowOptions.showBirthDeath = showBirthDeath;
        startRelayout();
    }

    /**
     * Sætter om ikonerne for fødselsdatoen, dødsdatoen osv. skal vises.
     *
     * @param showBirthDeathIcons true hvis ikonerne skal vises.
     */
    public void setShowBirthDeathIcons(boolean showBirthDeathIcons) {
        if (notLayoutedShowOptions.showBirthDeathIcons == showBirthDeathIcons) {
            return;
        }

        notLayoutedShowOptions.showBirthDeathIcons = showBirthDeathIcons;
        startRelayout();
    }

    /**
     * Sætter on fødslserne, dødsfald osv. skal vises på hver deres del.
     */
    public void setSplitDates(boolean splitDates) {
        if (notLayoutedShowOptions.splitDates == splitDates) {
            return;
        }

        notLayoutedShowOptions.splitDates = splitDates;
        startRelayout();
    }

    /**
     * Sætter om hele datoerne skal vises. False hvis kun årstallende skal vises.
     *
     * @param showFullDate true hvis hele datoerne skal vises
     */
    public void setShowFullDate(boolean showFullDate) {
        if (notLayoutedShowOptions.showFullDate == showFullDate) {
            return;
        }

        notLayoutedShowOptions.showFullDate = showFullDate;
        startRelayout();
    }

    /**
     * Sætter om personernes alder skal vises.
     *
     * @param showAge true hvis personernes alder skal vises.
     */
    public void setShowAge(boolean showAge) {
        if (notLayoutedShowOptions.showAge == showAge) {
            return;
        }

        notLayoutedShowOptions.showAge = showAge;
        startRelayout();
    }

    /**
     * Sætter om kun personernes alder for døde personer skal vises.
     *
     * @param showAgeOfDeadPersonsOnly true hvis kun personernes alder for døde personer skal vises.
     */
    public void setShowAgeOfDeadPersonsOnly(boolean showAgeOfDeadPersonsOnly) {
        if (notLayoutedShowOptions.showAgeOfDeadPersonsOnly == showAgeOfDeadPersonsOnly) {
            return;
        }

        notLayoutedShowOptions.showAgeOfDeadPersonsOnly = showAgeOfDeadPersonsOnly;
        startRelayout();
    }

    /**
     * Sætter om fødselsstederne og dødssteder skal vises.
     *
     * @param showBirthDeathPlace true hvis fødselsstederne og dødssteder skal vises.
     */
    public void setShowBirthDeathPlace(boolean showBirthDeathPlace) {
        if (notLayoutedShowOptions.showBirthDeathPlace == showBirthDeathPlace) {
            return;
        }

        notLayoutedShowOptions.showBirthDeathPlace = showBirthDeathPlace;
        startRelayout();
    }

    /**
     * Sætter om begravelsesstederne skal vises.
     *
     * @param showPlaceOfBurial true hvis begravelsesstederne skal vises.
     */
    public void setShowPlaceOfBurial(boolean showPlaceOfBurial) {
        if (notLayoutedShowOptions.showPlaceOfBurial == showPlaceOfBurial) {
            return;
        }

        notLayoutedShowOptions.showPlaceOfBurial = showPlaceOfBurial;
        startRelayout();
    }

    /**
     * Henter om dødsikonet (kryds) skal vises.
     *
     * @return true hvis dødsikonet (kryds) skal vises
     */
    public boolean getShowDeathIcon() {
        // Reads the pending options, so it reflects a change before the relayout completes, unlike
        // getZoom.
        return notLayoutedShowOptions.showDeathIcon;
    }

    /**
     * Sætter om dødsikonet (kryds) skal vises.
     *
     * @param showDeathIcon true hvis dødsikonet (kryds) skal vises
     */
    public void setShowDeathIcon(boolean showDeathIcon) {
        if (notLayoutedShowOptions.showDeathIcon == showDeathIcon) {
            return;
        }

        notLayoutedShowOptions.showDeathIcon = showDeathIcon;
        startRelayout();
    }

    /**
     * Sætter om hyper-links skal vises.
     *
     * @param showLinks true hvis hyper-links skal vises
     */
    public void setShowLinks(boolean showLinks) {
        if (notLayoutedShowOptions.showLinks == showLinks) {
            return;
        }

        notLayoutedShowOptions.showLinks = showLinks;
        startRelayout();
    }

    /**
     * Henter om personernes navne skal vendes lodret.
     *
     * @return true hvis personernes navne skal vendes lodret
     */
    public boolean getVerticalNames() {
        return verticalNames;
    }

    /**
     * Sætter om personernes navne skal vendes lodret.
     *
     * @param verticalNames true hvis personernes navne skal vendes lodret
     */
    public void setVerticalNames(boolean verticalNames) {
        // No relayout or repaint is started; the new mode shows on the next paint.
        this.verticalNames = verticalNames;
    }

    /**
     * Henter om "Generated by Family Tree" skal vises.
     *
     * @return true hvis "Generated by Family Tree" skal vises
     */
    public boolean isGeneratedByShown() {
        // Requires the flag, a laid-out list with a boundary, and a tree wider than
        // GENERATED_BY_SHOWN_LIMIT map units.
        if (!showGeneratedBy) {
            return false;
        }

        if (personPresentationList == null) {
            return false;
        }

        Rectangle rectangle = personPresentationList.getBoundary();
        if (rectangle == null) {
            return false;
        }

        return rectangle.width > FamilyTreeConstants.GENERATED_BY_SHOWN_LIMIT;
    }

    /**
     * Henter om "Generated by Family Tree" skal vises.
     *
     * @return true hvis "Generated by Family Tree" skal vises
     */
    public boolean getShowGeneratedBy() {
        return showGeneratedBy;
    }

    /**
     * Sætter om "Generated by Family Tree" skal vises.
     *
     * @param showGeneratedBy true hvis "Generated by Family Tree" skal vises
     */
    public void setShowGeneratedBy(boolean showGeneratedBy) {
        this.showGeneratedBy = showGeneratedBy;
    }

    /**
     * Henter den valgte person. null hvis ingen person er valgt.
     *
     * @return den valgte person. null hvis ingen person er valgt
     */
    public Person getSelectedPerson() {
        // The person of the first selected presentation.
        if (selectedPersons == null ||
            selectedPersons.size() == 0) {
            return null;
        }
        return selectedPersons.get(0).getPerson();
    }

    /**
     * Sætter personen som er valgt.
     *
     * @param selectedPerson personen som skal vælges.
     */
    private void setSelectedPerson(Person selectedPerson) {
        List<Person> persons = new ArrayList<>();
        persons.add(selectedPerson);
        setSelectedPersons(persons);
    }

    /**
     * Sætter personen som er valgt.
     *
     * @param selectedPersonList liste med personerne som skal vælges.
     */
    public void setSelectedPersons(List<Person> selectedPersonList) {
        // Null clears the selection; persons are mapped into the laid-out list, or the pending one
        // if none is laid out yet; with neither list, the call is dropped and reported only when
        // layout is enabled.
        if (selectedPersonList == null) {
            setSelectedPersonPresentation((PersonPresentation) null);
            return;
        }

        if (personPresentationList == null) {
            if (notLayoutedPersonPresentationList == null) {
                if (doLayout) {
                    Util.printMessageWithSourceLine("notLayoutedPersonPresentationList == null");
                }
                return;
            }

            setSelectedPersons(selectedPersonList, notLayoutedPersonPresentationList);
        } else {
            setSelectedPersons(selectedPersonList, personPresentationList);
        }
    }

    private void setSelectedPersons(List<Person> selectedPersonList, PersonPresentationList paintPresentationList) {
        List<PersonPresentation> presentations = new ArrayList<>();
        for (Person selectedPerson : selectedPersonList) {
            // A person from another PersonList throws a RuntimeException; a person without a box
            // is reported through printMessageWithSourceLine.
            if (selectedPerson.getPersonList() != personList) {
                throw new RuntimeException("selectedPerson.getPersonList() != personList");
            }
            PersonPresentation personPresentation = paintPresentationList.mapPerson(selectedPerson, true);
            if (personPresentation == null) {
                Util.printMessageWithSourceLine("notLayouted personPresentation == null");
            }
            presentations.add(personPresentation);
        }

        setSelectedPersonPresentations(presentations);
    }

    /**
     * Henter listen med de valgte personer. Denne liste skal ikke redigerres.
     *
     * @return listen med de valgte personer. Denne liste skal ikke redigerres.
     */
    public List<PersonPresentation> getSelectedPersonPresentations() {
        // Returns the live list held by the panel.
        return selectedPersons;
    }

    /**
     * Sætter personen som er valgt.
     *
     * @param selectedPerson personen som skal vælges.
     */
    public void setSelectedPersonPresentation(PersonPresentation selectedPerson) {
        // Null gives an empty selection list rather than null.
        List<PersonPresentation> persons = new ArrayList<>();
        if (selectedPerson != null) {
            persons.add(selectedPerson);
        }
        setSelectedPersonPresentations(persons);
    }

    /**
     * Sætter personerne som er valgt.
     *
     * @param selectedPersons listen med personerne som skal vælges.
     */
    public void setSelectedPersonPresentations(List<PersonPresentation> selectedPersons) {
        // firstPersonUnchanged is true when either side is null or empty, or both start with the
        // same Person.
        boolean firstPersonUnchanged = this.selectedPersons == null ||
                                       selectedPersons == null ||
                                       selectedPersons.size() == 0 ||
                                       this.selectedPersons.size() == 0 ||
                                       selectedPersons.get(0).getPerson() == this.selectedPersons.get(0).getPerson();

        // The call is ignored for the same list object, or for equal members and size with an
        // unchanged first person; reordering [A, B] to [B, A] is accepted because
        // getSelectedPerson would change.
        if (this.selectedPersons == selectedPersons ||
            (this.selectedPersons != null &&
             selectedPersons != null &&
             this.selectedPersons.containsAll(selectedPersons) &&
             this.selectedPersons.size() == selectedPersons.size() &&
             firstPersonUnchanged)) {
            return;
        }

        // The list is stored as given, not copied.
        this.selectedPersons = selectedPersons;

        if (doLayout) {
            repaint();
        }
    }

    /**
     * Henter den aktuelle listen med person presentationerne
     *
     * @return den aktuelle listen med person presentationerne
     */
    public PersonPresentationList getPersonPresentationList() {
        // Matches what is on screen: the pending list in debugLayout mode.
        if (debugLayout &&
            notLayoutedPersonPresentationList != null) {
            return notLayoutedPersonPresentationList;
        }
        return personPresentationList;
    }

    /**
     * Henter personliste.
     *
     * @return personlisten. null hvis ingen person er valgt
     */
    public PersonList getPersonList() {
        return personList;
    }

    /**
     * Sætter personlisten.
     *
     * @param personList personlisten der skal sættes
     */
    public void setPersonList(PersonList personList) {
        // A different model drops the displayed list at once; a relayout starts even for the same
        // model.
        if (this.personList != personList) {
            this.personList = personList;
            personPresentationList = null;
        }

        startRelayout();
    }

    /**
     * Laver et nyt layout.
     */
    public void startRelayout() {
        // Nothing happens without a model or while layout is disabled.
        if (personList == null ||
            !doLayout) {
            return;
        }

        // While a cycle is pending, the request is remembered and served when the current cycle
        // finishes.
        if (layoutState == LayoutState.NOT_PAINTED ||
            layoutState == LayoutState.LAYOUT_IN_PROGRESS) {
            needsRelayout = true;
            return;
        }

        // A fresh list is built from the model and painted on the next paint, which then starts
        // the layout thread.
        notLayoutedPersonPresentationList = new PersonPresentationList(personList);

        layoutState = LayoutState.NOT_PAINTED;
        repaint();
    }

    private void startRelayoutInternal() {
        // Evens out the box sizes measured during the paint before the thread sees them.
        updatePersonWidthAndHeight(notLayoutedPersonPresentationList);

        // An alive, looping thread is reused with the new list; otherwise a new minimum-priority
        // thread is started.
        if (familyTreeLayoutThread == null ||
            !familyTreeLayoutThread.isAlive() ||
            !familyTreeLayoutThread.getLoop()) {
            familyTreeLayoutThread = new FamilyTreeLayoutThread(notLayoutedPersonPresentationList,
                new FamilyTreeLayoutThread.LayoutDoneListener() {

                    @Override
                    public void layoutDone(PersonPresentationList personPresentationList) {
                        FamilyTreeJComponent.this.layoutDone(personPresentationList);
                    }

                    @Override
                    public void layoutFailed(Exception exception) {
                        FamilyTreeJComponent.this.layoutFailed(exception);
                    }
                }
            );

            familyTreeLayoutThread.setPriority(Thread.MIN_PRIORITY);
            familyTreeLayoutThread.start();
        } else {
            familyTreeLayoutThread.doRelayout(notLayoutedPersonPresentationList);
        }

        // The banner timer is armed once per cycle if not already armed.
        if (layoutInProgressActionListener == null) {
            createLayoutInProgressActionListener();
        }
    }

    private void layoutDone(PersonPresentationList layoutDonePersonList) {
        // Called on the layout thread; the result is passed to the event thread before any panel
        // state is touched.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                layoutDoneEventThread(layoutDonePersonList);
            }
        });
    }

    private void layoutDoneEventThread(PersonPresentationList layoutDonePersonList) {
        // Results arriving outside LAYOUT_IN_PROGRESS are ignored.
        if (layoutState != LayoutState.LAYOUT_IN_PROGRESS) {
            return;
        }
        layoutState = LayoutState.LAYOUT_DONE;
        paintLayoutInProgress = false;

        // A request made during layout discards this result and starts the next cycle; otherwise
        // the result is adopted, painted and reported to onLayoutDone.
        if (needsRelayout) {
            needsRelayout = false;
            startRelayout();
        } else {
            switchToLayoutedList(layoutDonePersonList);

            repaint();
            onLayoutDone();
        }
    }

    /**
     * Bliver kaldt når layout er færdig.
     * Metoden bliver kaldt i AWT event thread.
     */
    protected void onLayoutDone() {
        // Intet i denne udgave. Skal Ã¸vrskrives.
    }

    private void layoutFailed(Exception exception) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                layoutFailedEventThread(exception);
            }
        });
    }

    private void layoutFailedEventThread(Exception exception) {
        if (layoutState != LayoutState.LAYOUT_IN_PROGRESS) {
            return;
        }

        // The exception text is shown as error message lines, the state stays FAILED so the banner
        // shows the failure, and the pending list is then displayed without layout.
        addMessage(ExceptionUtil.exceptionToString(exception), Message.MessageType.ERROR);

        layoutState = LayoutState.LAYOUT_FAILED;
        paintLayoutInProgress = false;

        if (needsRelayout) {
            needsRelayout = false;
            startRelayout();
        } else {
            switchToNotLayouted();

            repaint();
            onLayoutFailed(exception);
        }
    }

    /**
     * Bliver kaldt når layout betyder at vi beder om en exception.
     * Metoden bliver kaldt i AWT event thread.
     */
    @SuppressWarnings("unused")
    protected void onLayoutFailed(Exception exception) {
        // Intet i denne udgave. Skal Ã¸vrskrives.
    }

    private void updatePersonWidthAndHeight(PersonPresentationList paintPersonPresentationList) {
        if (paintPersonPresentationList == null) {
            return;
        }

        // Finds the largest width and height, at least 4, and rounds up to even: widths 37, 52 and
        // 41 with heights 30 and 33 give a common height of 34 and widths of 52 each with the
        // same-width setting, or 38, 52 and 42 without it.
        int maxWidth = 4;
        int maxHeight = 4;
        for (PersonPresentation personPresentation : paintPersonPresentationList) {
            if (maxWidth < personPresentation.getWidth()) {
                maxWidth = personPresentation.getWidth();
            }
            if (maxHeight < personPresentation.getHeight()) {
                maxHeight = personPresentation.getHeight();
            }
        }

        int evenMaxWidth = maxWidth + maxWidth % 2;
        int evenMaxHeight = maxHeight + maxHeight % 2;

        for (PersonPresentation personPresentation : paintPersonPresentationList) {
            if (FamilyTreeSettings.load().getLayoutAllPersonsWithSameWidth()) {
                personPresentation.setWidth(evenMaxWidth);
            } else {
                personPresentation.setWidth(personPresentation.getWidth() + personPresentation.getWidth() % 2);
            }
            personPresentation.setHeight(evenMaxHeight);
        }
    }

    private void switchToLayoutedList(PersonPresentationList paintPersonPresentationList) {
        // Per-person view state (comment selection range, link, marriage, suppressed error or
        // warning and debug indexes) is copied to the matching entry of the new list, found with
        // indexOf; persons missing from it are skipped.
        if (personPresentationList != null) {
            for (PersonPresentation personPresentation : personPresentationList) {
                int index = paintPersonPresentationList.indexOf(personPresentation);
                if (index == -1) {
                    continue;
                }
                PersonPresentation newPersonPresentation = paintPersonPresentationList.get(index);

                newPersonPresentation.setCommentSelectionStart(personPresentation.getCommentSelectionStart());
                newPersonPresentation.setCommentSelectionEnd(personPresentation.getCommentSelectionEnd());
                newPersonPresentation.setLinkIndex(personPresentation.getLinkIndex());
                newPersonPresentation.setMarriageIndex(personPresentation.getMarriageIndex());
                newPersonPresentation.setSuppressedErrorOrWarningIndex(personPresentation.getSuppressedErrorOrWarningIndex());

                newPersonPresentation.setDebugIndex(personPresentation.getDebugIndex());
            }
        }

        // The new list and its options become active; the pending options are cloned so later
        // setter calls change only the copy.
        personPresentationList = paintPersonPresentationList;
        notLayoutedPersonPresentationList = null;

        showOptions = notLayoutedShowOptions;
        notLayoutedShowOptions = (ShowOptions) notLayoutedShowOptions.clone();

        // The selection is remapped onto the new list's presentations.
        if (selectedPersons != null) {
            selectedPersons = personPresentationList.mapPersonPresentationsInThisListNoCreate(selectedPersons);
        }
    }

    /**
     * Skifter til den ikke layoutede model.
     */
    public void switchToNotLayouted() {
        // Displays the pending list as it stands, then lets subclasses update the scroll bars.
        if (notLayoutedPersonPresentationList != null) {
            switchToLayoutedList(notLayoutedPersonPresentationList);
        }
        updateScrollBars();
    }

    /**
     * Opdaterer de to scroll bars i vinduet.
     */
    @SuppressWarnings("unused")
    protected void updateScrollBars() {
        // Intet i denne udgave. Skal Ã¸vrskrives.
    }

    /**
     * Bliver kaldt løbende når der bliver trukket med musen. Man kan evt. redigere mapOffsetX/mapOffsetY fra familytree i denne metode.
     */
    protected void dragInProgress() {
        // Hook
    }

    private void createLayoutInProgressActionListener() {
        // One-shot: the first timer tick removes the listener on the event thread and shows the
        // banner only if the cycle is still NOT_PAINTED or LAYOUT_IN_PROGRESS, so a layout that
        // ends before the tick never shows it.
        layoutInProgressActionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (layoutInProgressActionListener != null) {
                            MyTimer.removeActionListener(layoutInProgressActionListener);
                            layoutInProgressActionListener = null;
                        }

                        if (layoutState == LayoutState.LAYOUT_FAILED) {
                            return;
                        }

                        if (layoutState != LayoutState.NOT_PAINTED &&
                            layoutState != LayoutState.LAYOUT_IN_PROGRESS) {
                            return;
                        }
                        paintLayoutInProgress = true;
                        repaint();
                    }
                });
            }
        };
        MyTimer.addActionListener(5, layoutInProgressActionListener);
    }

    /**
     * Sæt denne egenskab til true i forbindelse med debugging for at se det gamle layout indtil det nye er færdigt.
     *
     * @param debugLayout true i forbindelse med debugging for at se det gamle layout indtil det nye er færdigt
     */
    public void setDebugLayout(boolean debugLayout) {
        if (this.debugLayout == debugLayout) {
            return;
        }
        this.debugLayout = debugLayout;
        repaint();
    }

    /**
     * Sæt denne egenskab til true i forbindelse med debugging for at se den præcise placering af relationerne.
     *
     * @return true i forbindelse med debugging for at se den præcise placering af relationerne
     */
    public boolean getDebugPersonRelation() {
        return debugPersonRelation;
    }

    /**
     * Sæt denne egenskab til true i forbindelse med debugging for at se den præcise placering af relationerne.
     *
     * @param debugPersonRelation true i forbindelse med debugging for at se den præcise placering af relationerne
     */
    public void setDebugPersonRelation(boolean debugPersonRelation) {
        if (this.debugPersonRelation == debugPersonRelation) {
            return;
        }
        this.debugPersonRelation = debugPersonRelation;
        repaint();
    }

    /**
     * Sætter offsetX værdien.
     *
     * @param poffsetX offsetX
     */
    public void setOffsetX(int poffsetX) {
        if (offsetX == poffsetX) {
            return;
        }
        // Values outside ±MAX_LOCATION throw; unlike panning, no clamping to the tree boundary is
        // applied.
        if (poffsetX < -FamilyTreeConstants.MAX_LOCATION ||
            poffsetX > FamilyTreeConstants.MAX_LOCATION) {
            throw new RuntimeException("poffsetX < -FamilyTreeConstants.MAX_LOCATION || poffsetX > FamilyTreeConstants.MAX_LOCATION  " + poffsetX);
        }

        offsetX = poffsetX;
        repaint();
    }

    /**
     * Henter offsetX værdien.
     *
     * @return offsetX værdien
     */
    public int getOffsetX() {
        return offsetX;
    }

    /**
     * Sætter offsetY værdien.
     *
     * @param poffsetY offsetY
     */
    public void setOffsetY(int poffsetY) {
        if (offsetY == poffsetY) {
            return;
        }
        if (poffsetY < -FamilyTreeConstants.MAX_LOCATION ||
            poffsetY > FamilyTreeConstants.MAX_LOCATION) {
            throw new RuntimeException("poffsetY < -FamilyTreeConstants.MAX_LOCATION || poffsetY > FamilyTreeConstants.MAX_LOCATION  " + poffsetY);
        }

        offsetY = poffsetY;
        repaint();
    }

    /**
     * Henter offsetY værdien.
     *
     * @return offsetY værdien
     */
    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Hvis man ikke ønsker blink efter fokusering på komponenten.
     */
    public void disableFocusBlink() {
        focusBlinkEnabled = false;
        stopFocusBlink();
    }

    private void stopFocusBlink() {
        // Removes the timer and, if it stopped in the gray phase, resets to blue and queues a
        // repaint on the event thread.
        if (focusActionListener != null) {
            MyTimer.removeActionListener(focusActionListener);
            focusActionListener = null;

            if (focusBlink) {
                focusBlink = false;

                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        repaint();
                    }
                });
            }
        }
    }

    private void startFocusBlink() {
        // Disabled blinking or an already running timer makes this a no-op.
        if (!focusBlinkEnabled ||
            focusActionListener != null) {
            return;
        }

        focusActionListener = new ActionListener() {

            private int count = 0;

            @Override
            public void actionPerformed(ActionEvent event) {
                // Ticks are ignored while nothing is selected.
                if (selectedPersons == null ||
                    selectedPersons.size() == 0) {
                    return;
                }

                // Starting in blue with count 0, the fifth tick wraps count to 0 and switches to
                // gray; in gray the fourth tick switches back, so blue lasts five ticks and gray
                // four.
                ++count;
                if (focusBlink) {
                    if (count > 3) {
                        count = 0;
                    }
                } else {
                    if (count > 4) {
                        count = 0;
                    }
                }

                if (count == 0) {
                    focusBlink = !focusBlink;

                    // The repaint is queued on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            repaint();
                        }
                    });
                }
            }
        };
        MyTimer.addActionListener(2, focusActionListener);
    }

    /**
     * Tilføjer en række til at blive vist i komponenten. De bliver vist med den givne MessageType med rød eller
     * anden farve.
     *
     * @param newMessages List med Message objekterne.
     */
    public void addMessages(List<Message> newMessages) {
        for (Message message : newMessages) {
            addMessage(message);
        }
    }

    /**
     * Tilføjer en eller flere rækker til at blive vist i komponenten. De bliver vist med den givne MessageType med rød
     * eller anden farve.
     *
     * @param messageLines De linjer, som skal vises.
     * @param messageType MessageType som angiver farven
     *
     * @return Message objektet for den første besked
     */
    public Message addMessage(String messageLines, Message.MessageType messageType) {
        // Null or empty text throws; tabs become four spaces and each line becomes its own message
        // with no person, so "a\n\tb" adds "a" and "    b"; the first is returned.
        if (messageLines == null ||
            messageLines.length() == 0) {
            throw new RuntimeException("messageLines == null || messageLines.length() == 0");
        }

        messageLines = messageLines.replace("\t", "    ");
        String[] messages = messageLines.split("\n");

        Message firstMessage = null;
        for (String messageLine : messages) {
            Message message = new Message(messageLine, null, messageType);
            if (firstMessage == null) {
                firstMessage = message;
            }
            addMessage(message);
        }

        return firstMessage;
    }

    /**
     * Tilføjer en række til at blive vist i komponenten. De bliver vist med den givne MessageType med rød eller
     * anden farve.
     *
     * @param message Message objektet som skal vises
     */
    public void addMessage(final Message message) {
        // All list changes happen on the event thread; the first message arms the per-tick
        // messages timer.
        GUIUtil.runInEventThread(new Runnable() {

            @Override
            public void run() {
                if (messagesActionListener == null) {
                    messagesActionListener = new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    messagesActionListenerEvent();
                                }
                            });
                        }
                    };
                    MyTimer.addActionListener(1, messagesActionListener);
                }

                // Adding the same instance again is ignored.
                int index = messages.indexOf(message);
                if (index != -1 &&
                    messages.get(index) == message) {
                    return;
                }

                // A message whose time to live is below the redisplay threshold gets redisplay()
                // before being appended.
                if (message.getTimeToLive() < FamilyTreeConstants.MESSAGE_TIME_TO_LIVE_REDISPLAY) {
                    message.redisplay();
                }

                messages.add(message);
            }
        });
    }

    private void messagesActionListenerEvent() {
        // Drops messages that were never painted (height -1) and whose time to live is already 0.
        for (Iterator<Message> iterator = messages.iterator(); iterator.hasNext();) {
            Message message = iterator.next();
            if (message.getHeight() == -1 &&
                message.getTimeToLive() == 0) {
                iterator.remove();
            }
        }

        // currentY walks down the stack; unpainted messages count with the largest height seen so
        // far, starting at 10.
        int currentY = getHeight() - messagesOffset;
        boolean repaint = false;

        int lastHeight = 10;

        int normalMoveUpDown = 1;
        int margin = 3;

        for (Iterator<Message> iterator = messages.iterator(); iterator.hasNext();) {
            Message message = iterator.next();

            if (message.isChanged()) {
                repaint = true;
                message.clearMessageChanged();
            }

            int messageHeight = message.getHeight();
            if (messageHeight == -1) {
                messageHeight = lastHeight;
            }

            currentY += messageHeight;
            if (lastHeight < messageHeight) {
                lastHeight = messageHeight;
            }

            boolean remove = false;
            // A message whose bottom lies below the visible area is not aged, so lines wait until
            // they are scrolled into view.
            if (currentY > getHeight() - margin) {
                continue;
            }

            // Visible lines count down; at 0 a line shrinks by one pixel per tick and is removed
            // at height 0.
            if (message.getTimeToLive() > 0) {
                message.setTimeToLive(message.getTimeToLive() - 1);

                if (message.getTimeToLive() <= FamilyTreeConstants.MESSAGE_TIME_FACADE_LIMIT) {
                    repaint = true;
                }
            } else {
                repaint = true;
                if (message.getHeight() > 0) {
                    message.setHeight(message.getHeight() - normalMoveUpDown);
                    currentY -= normalMoveUpDown;
                } else {
                    remove = true;
                }
            }

            if (remove) {
                iterator.remove();
            }
        }

        // Scroll speed grows with the backlog: one pixel per tick per five messages, at least one,
        // so 12 messages scroll 2 pixels.
        int scrollRowsUpDown = messages.size() / 5;
        if (scrollRowsUpDown == 0) {
            scrollRowsUpDown = 1;
        }

        // Overflow below the bottom raises the stack: a single fresh 10-pixel line at offset -10
        // sits 20 pixels below the bottom and rises one pixel per tick until it fits.
        if (currentY > getHeight() - margin) {
            messagesOffset += scrollRowsUpDown;
            currentY -= scrollRowsUpDown;
            repaint = true;
        }

        // When the stack ends above the bottom margin, the offset drops at once so the last line
        // rests on the margin, but not below 0.
        if (currentY < getHeight() - margin) {
            int oldOffset = messagesOffset;
            messagesOffset -= getHeight() - margin - currentY;

            int diffRows = oldOffset - messagesOffset;

            repaint = true;

            if (messagesOffset < 0) {
                System.out.println("messagesOffset < 0: " + messagesOffset);
                messagesOffset = 0;
            }
        }

        // The offset is kept at -10 or above.
        if (messagesOffset < -MESSAGES_OFFSET_NOT_SHOWING) {
            System.out.println("messagesOffset < -10: " + messagesOffset);
            messagesOffset = -MESSAGES_OFFSET_NOT_SHOWING;
        }

        if (repaint) {
            repaint();
        }

        // The timer is released once the list is empty; the next addMessage arms it again.
        if (messages.size() == 0 &&
            messagesActionListener != null) {
            MyTimer.removeActionListener(messagesActionListener);
            messagesActionListener = null;
        }
    }

    /**
     * Fjerner alle beskeder, der bliver vist i komponenten.
     */
    public void removeAllMessages() {
        // Calls hide() on every message without removing any from the list here.
        for (Message message : messages) {
            message.hide();
        }
    }

    /**
     * Laver et simpel layout, som er en liste opdelt lodret i generationer og vandret efter relationer.
     */
    public void doSimpleLayout() {
        // Runs synchronously on the displayed list, bypassing the layout thread and layoutState;
        // does nothing before the first layout is adopted.
        if (personPresentationList == null) {
            return;
        }

        FamilyTreeLayoutManager.doSimpleLayout(personPresentationList);

        onLayoutDone();

        repaint();
    }

    /**
     * Henter om layout skal laves.
     *
     * @return true hvis layout skal laves
     */
    public boolean getDoLayout() {
        return doLayout;
    }

    /**
     * Sæt om layout skal laves.
     *
     * @param doLayout true hvis layout skal laves
     */
    public void setDoLayout(boolean doLayout) {
        // Affects only later calls; it neither starts nor cancels a layout.
        this.doLayout = doLayout;
    }
}
