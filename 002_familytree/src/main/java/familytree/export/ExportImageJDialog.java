/*
 * Renders a family tree off-screen into an image and either saves it to a file or keeps it as a
 * byte array. The dialog is undecorated and starts at 1x1 pixels; it grows until its tree
 * component has painted a few times. Once the component reports layout done, a one-shot timer
 * listener and two invokeLater hops size the component to the tree's boundary plus padding and
 * then capture it. The listener, the paint counter and the completion flag are fields shared
 * across these event-thread callbacks. Callers poll exportComplete() and then read
 * getImageAsArray() or the file.
 */
package familytree.export;

import arcommon.FileUtil;
import arcommon.MyTimer;
import arcommon.exception.ExceptionUtil;
import arcommon.image.ImageUtil;
import arcommon.ui.other.GUIUtil;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.data.Message;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.data.PersonPresentationList;
import familytree.gui.FamilyTreeController;
import familytree.gui.FamilyTreeJComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ExportImageJDialog extends JDialog 
{
    private static final String TITLE_PREFIX = "Please wait - Export in process";

    private static final long serialVersionUID = 860083351929155966L;
    
    /**
     * Target for the info message that exportImage posts when reportExported is set and the export
     * went to a file.
     */
    private FamilyTreeController familyTreeController;
    private PersonList personList;

    private FamilyTreeJComponent familyTreeJComponent;
    private ActionListener actionListener;
    /**
     * Only read when toFile is true; set by startExportToFile before startExport runs.
     */
    private String exportToFileName;
    private boolean toFile;
    /**
     * Filled only by an array export, and nulled at the start of each export so stale bytes are
     * never returned.
     */
    private byte[] imageAsArray;
    /**
     * Margin in screen pixels around the tree; read in resizeFamilyTreeJComponent, so setters must
     * be called before layout finishes to take effect.
     */
    private int imageXPadding;
    private int imageYPadding;
    private boolean reportExported;
    /**
     * True only for the file-export constructor. It is read in exportImage, which is reached only
     * through the timer callback and an invokeLater, so it is set before use.
     */
    private boolean disposeOnDone;
    private boolean exportComplete;

    private JScrollPane scrollPane;

    /**
     * Incremented by the component's paintComponent and checked by resizeWindow to stop growing
     * the window.
     */
    private int paintCalledCount;

    /**
     * Only sets up the dialog; the caller must then call startExportToFile or startExportToArray,
     * and must dispose the dialog itself.
     */
    public ExportImageJDialog(FamilyTreeController familyTreeController, boolean showGeneratedBy, boolean reportExported)
    {
        super();

        init(familyTreeController, showGeneratedBy, reportExported);
        
        disposeOnDone = false;
    }
    
    /**
     * Starts a file export at once and disposes the dialog when the export ends.
     */
    public ExportImageJDialog(FamilyTreeController familyTreeController, PersonList personList, String fileName, List<Person> selectedPersons, boolean showGeneratedBy, boolean reportExported)
    {
        super();

        init(familyTreeController, showGeneratedBy, reportExported);
        
        startExportToFile(personList, fileName, selectedPersons);

        disposeOnDone = true;
    }

    private void init(FamilyTreeController familyTreeController, boolean showGeneratedBy, boolean reportExported)
    {
        this.familyTreeController = familyTreeController; 

        this.reportExported = reportExported; 
        
        setTitle(TITLE_PREFIX);
      
        setLayout(new BorderLayout());

        scrollPane = new JScrollPane();
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        
        // Anonymous subclass that counts paints and forwards the layout-done hook to this dialog,
        // which drives the rest of the export.
        familyTreeJComponent = new FamilyTreeJComponent(this.familyTreeController)
        {
            private static final long serialVersionUID = 8097350343577164910L;

            @Override
            protected void paintComponent(Graphics g)
            {
                paintCalledCount++;
                
                super.paintComponent(g);
            }
            
            @Override
            protected void onLayoutDone()
            {
                ExportImageJDialog.this.onLayoutDone();
            }
        };
        scrollPane.setViewportView(familyTreeJComponent);

        familyTreeJComponent.setBackground(Color.WHITE);
        familyTreeJComponent.setZoom(1.1f);
        familyTreeJComponent.disableFocusBlink();

        familyTreeJComponent.setShowGeneratedBy(showGeneratedBy);

        loadSettings();
        
        imageXPadding = FamilyTreeConstants.EXPORT_DEFAULT_IMAGE_X_PADDING;
        imageYPadding = FamilyTreeConstants.EXPORT_DEFAULT_IMAGE_Y_PADDING; 

        // Placeholder size until resizeFamilyTreeJComponent replaces it with the tree's measured
        // size.
        familyTreeJComponent.setPreferredSize(new Dimension(300, 300));

        // Starts tiny; resizeWindow then grows the window.
        setSize(1, 1);

        setUndecorated(true);

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                resizeWindow();
            }
        });
        
        setTitle("Export image dialog");
        GUIUtil.centerOnScreen(this);
    }
    
    /**
     * Copies display options from the settings into the component; a false max-width flag maps to
     * MAX_WIDTH_NOT_SET instead of the stored size.
     */
    public void loadSettings()
    {
        if (!FamilyTreeSettings.load().getMaxWidth())
        {
            familyTreeJComponent.setMaxWidth(FamilyTreeConstants.MAX_WIDTH_NOT_SET);
        }
        else
        {
            familyTreeJComponent.setMaxWidth(FamilyTreeSettings.load().getMaxWidthSize());    
        }
        familyTreeJComponent.setShowFamilyRelation(FamilyTreeSettings.load().getShowFamilyRelation());
        familyTreeJComponent.setShowDegreeTitle(FamilyTreeSettings.load().getShowDegreeTitle());
        familyTreeJComponent.setShowFullName(FamilyTreeSettings.load().getShowFullName());
        familyTreeJComponent.setShowNickname(FamilyTreeSettings.load().getShowNickname());
        familyTreeJComponent.setShowBirthName(FamilyTreeSettings.load().getShowBirthName());
        familyTreeJComponent.setShowGender(FamilyTreeSettings.load().getShowGender());
        familyTreeJComponent.setShowBirthDeath(FamilyTreeSettings.load().getShowBirthDeath());
        familyTreeJComponent.setShowBirthDeathIcons(FamilyTreeSettings.load().getShowBirthDeathIcons());
        familyTreeJComponent.setSplitDates(FamilyTreeSettings.load().getSplitDates());
        familyTreeJComponent.setShowFullDate(FamilyTreeSettings.load().getShowFullDate());
        familyTreeJComponent.setShowAge(FamilyTreeSettings.load().getShowAge());
        familyTreeJComponent.setShowAgeOfDeadPersonsOnly(FamilyTreeSettings.load().getShowAgeOfDeadPersonsOnly());
        familyTreeJComponent.setShowBirthDeathPlace(FamilyTreeSettings.load().getShowBirthDeathPlace());
        familyTreeJComponent.setShowPlaceOfBurial(FamilyTreeSettings.load().getShowPlaceOfBurial());
        familyTreeJComponent.setShowDeathIcon(FamilyTreeSettings.load().getShowDeathIcon());
        familyTreeJComponent.setShowLinks(FamilyTreeSettings.load().getShowLinks());
    }

    // Grows the window one pixel at a time until the component has been painted a few times
    private void resizeWindow()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            // Per-runnable counter, since the same Runnable object is re-queued for every step.
            private int timeoutCount = 0;
            
            @Override
            public void run()
            {
                // More than three paints counts as shown; otherwise the window grows by 1x1 and
                // the runnable re-queues itself, up to about 1000 tries.
                if (paintCalledCount > 3)
                {
                    return;
                }
                else if (timeoutCount++ > 1000)
                {
                    System.out.println("resizeWindow: timeoutCount");
                    
                    return;
                }
                
                Dimension size = getSize();
                size.height++;
                size.width++;
                setSize(size);
                SwingUtilities.invokeLater(this);
            }
        });
    }

    public void startExportToFile(PersonList personList, String fileName, List<Person>selectedPersons)
    {
        this.exportToFileName = fileName;

        startExport(personList, selectedPersons, true);
    }

    public void startExportToArray(PersonList personList, List<Person>selectedPersons)
    {
        startExport(personList, selectedPersons, false);
    }

    /**
     * Rejects a null person list, resets results, and hands the data to the component; the rest of
     * the export waits for onLayoutDone.
     */
    private void startExport(PersonList personList, List<Person>selectedPersons, boolean toFile)
    {
        if (personList == null)
        {
            throw new RuntimeException("ppersonList == null");
        }
        
        this.personList = personList;
        this.toFile = toFile;

        imageAsArray = null;
        
        resetExportComplete();
        
        familyTreeJComponent.setPersonList(this.personList);
        familyTreeJComponent.setSelectedPersons(selectedPersons);

        setTitle(TITLE_PREFIX + " - Layout in progress");
    }

    public void resetExportComplete()
    {
        exportComplete = false;
    }
    
    /**
     * Each call replaces actionListener, so when layouts finish several times only the most recent
     * listener survives.
     */
    private void onLayoutDone()
    {
        actionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A listener that has been replaced removes itself from the timer without
                // exporting, so only one resize and export runs per final layout.
                if (actionListener != this)
                {
                    System.out.println("actionListener != this => MyTimer.removeActionListener(this)");

                    MyTimer.removeActionListener(this);

                    return;
                }

                MyTimer.removeActionListener(this);
                // Clearing the field makes any later stray callback of this listener take the
                // branch above.
                actionListener = null;

                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        resizeFamilyTreeJComponent();
                    }
                });
            }
        };

        MyTimer.addActionListener(1, actionListener); 
    }

    /**
     * Sizes the component to the laid-out tree, then queues the capture so it runs after the
     * layout change has been processed.
     */
    private void resizeFamilyTreeJComponent()
    {
        if (familyTreeJComponent.getPersonPresentationList() == null)
        {
            throw new RuntimeException("familyTreeJComponent.getPersonPresentationList() == null");
        }
        
        // A null boundary falls back to a fixed 200x200 size; a null presentation list throws
        // before any image is made.
        Rectangle boundary = familyTreeJComponent.getPersonPresentationList().getBoundary();
        if (boundary != null)
        {
            float zoom = familyTreeJComponent.getZoom();

            // Extra room for the generated-by text
            int height = 0;
            if (familyTreeJComponent.isGeneratedByShown())
            {
                height = 29;
            }
            // Example: boundary 500x300, zoom 1.1, padding 10: width = (int)550 + 20 + 1 = 571 and
            // height = (int)330 + 20 + 1 = 351, plus 29 when generated-by is shown.
            familyTreeJComponent.setPreferredSize(new Dimension((int)(boundary.width * zoom) + 2 * imageXPadding + 1, (int)(boundary.height * zoom) + 2 * imageYPadding + 1 + height));
            
            // Padding is divided by zoom to move from screen pixels to tree units: 10/1.1
            // truncates to 9, so the view starts 9 units left of the boundary.
            familyTreeJComponent.setOffsetX(boundary.x - (int)(imageXPadding/zoom));
            familyTreeJComponent.setOffsetY(boundary.y - (int)(imageYPadding/zoom));

            // Revalidates the scroll pane's viewport so the new preferred size is applied before
            // capture.
            familyTreeJComponent.getParent().invalidate();
            familyTreeJComponent.getParent().validate();
        }
        else
        {
            familyTreeJComponent.setPreferredSize(new Dimension(200, 200));
        }

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                exportImage();
            }
        });
    }

    /**
     * Any Throwable, including a failed directory creation or write, is logged and shown, and the
     * dialog is disposed in both modes; exportComplete then stays false.
     */
    private void exportImage()
    {
        try
        {
            setTitle(TITLE_PREFIX + " - Component to image");
            // Captures the component in its state after the resize that queued this call.
            BufferedImage image = ImageUtil.componentToImage(familyTreeJComponent);

            if (toFile)
            {
                setTitle(TITLE_PREFIX + " - Making directory");
                // Creates the target's parent path first so saving into a new folder does not
                // fail.
                FileUtil.mkdirs(FileUtil.calculatePath(exportToFileName));

                setTitle(TITLE_PREFIX + " - Save to file");
                ImageUtil.saveToFile(image, exportToFileName);
            }
            else
            {
                setTitle(TITLE_PREFIX + " - To array");
                imageAsArray = ImageUtil.imageToByte(image);
            }
            setTitle("Export done");
            
            if (disposeOnDone)
            {
                dispose();
            }

            // Set after dispose, so pollers of exportComplete() may see the dialog already
            // disposed.
            exportComplete = true;
            
            if (reportExported && toFile)
            {
                familyTreeController.addMessage("Image exported to file " + exportToFileName, Message.MessageType.INFO);
            }
        }
        catch (Throwable t)
        {
            setTitle("Export failed");
            
            ExceptionUtil.printLogAndShowException(t, "Export to image failed");
            
            dispose();
        }
    }

    public int getImageXPadding()
    {
        return imageXPadding;
    }

    public void setImageXPadding(int imageXPadding)
    {
        this.imageXPadding = imageXPadding;
    }

    public int getImageYPadding()
    {
        return imageYPadding;
    }

    public void setImageYPadding(int imageYPadding)
    {
        this.imageYPadding = imageYPadding;
    }

    /**
     * Stays false after a failure, so a caller polling only this flag keeps waiting.
     */
    public boolean exportComplete()
    {
        return exportComplete;
    }

    /**
     * Returns the preferred size: the padded tree size after a resize, else 300x300 or 200x200.
     */
    public Dimension getImageSize()
    {
        return familyTreeJComponent.getPreferredSize();
    }

    public PersonPresentationList getPersonPresentationList()
    {
        return familyTreeJComponent.getPersonPresentationList();
    }

    public float getZoom()
    {
        return familyTreeJComponent.getZoom();
    }

    public FamilyTreeJComponent getFamilyTreeJComponent()
    {
        return familyTreeJComponent;
    }

    /**
     * Null for file exports, and until an array export completes.
     */
    public byte[] getImageAsArray()
    {
        return imageAsArray;
    }
}
