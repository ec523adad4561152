/*
 * Static hooks that the layout code calls for tracing and single-stepping. The debugCheck methods
 * print a person or relation only when a first name matches. logLayoutStart attaches debug text to
 * each person before a layout, and logLayoutResult dumps the list's logs afterwards. sleep blocks
 * the calling thread, polling every 100 ms, until step() (driven by the GUI step button) raises
 * the shared volatile flag; setDoStep switches stepping on or off. familyTreeGuiMain and
 * familyTreeJPanel must be assigned before stepping is turned on, because sleep and step use them.
 */
package familytree.layout;

import arcommon.Util;

import familytree.data.PersonPresentation;
import familytree.data.PersonPresentationList;
import familytree.data.PersonRelationPresentation;
import familytree.gui.FamilyTreeGuiMain;
import familytree.gui.FamilyTreeJPanel;

public class FamilyTreeLayoutDebug {
    public static FamilyTreeGuiMain familyTreeGuiMain;
    public static FamilyTreeJPanel familyTreeJPanel;

    /**
     * Raised by step() from the GUI side and read by the thread waiting in sleep; it is volatile
     * so the polling loop sees the change.
     */
    private static volatile boolean step;
    private static volatile boolean doStep = false;

    public static void debugCheck(PersonPresentation pp, String when, String firstNameCheck) {
        if (pp != null && pp.getFirstName() != null && pp.getFirstName().equals(firstNameCheck)) {
            System.out.println(when + ": " + pp);
        }
    }

    public static void debugCheckMother(PersonRelationPresentation ppr, String when, String firstNameCheck) {
        if (ppr.getMother() != null && ppr.getMother().getFirstName() != null && ppr.getMother().getFirstName().equals(firstNameCheck)) {
            System.out.println(when + ": " + ppr);
        }
    }

    public static void debugCheckFather(PersonRelationPresentation ppr, String when, String firstNameCheck) {
        if (ppr.getFather() != null && ppr.getFather().getFirstName() != null && ppr.getFather().getFirstName().equals(firstNameCheck)) {
            System.out.println(when + ": " + ppr);
        }
    }

    public static void debugCheckFirstChild(PersonRelationPresentation ppr, String when, String firstNameCheck) {
        // Only the first child is compared, so a non-null children list must hold at least one
        // entry.
        if (ppr.getChildren() != null && ppr.getChildren().get(0).getFirstNameNotEmpty().equals(firstNameCheck)) {
            System.out.println(when + ": " + ppr);
        }
    }

    public static void sleep(String text) {
        // With stepping off this returns at once, so layout code can call sleep unconditionally.
        if (!FamilyTreeLayoutDebug.doStep) {
            return;
        }

        System.out.println("Sleep: " + text);

        // Switches the panel to debug drawing and repaints it, so the intermediate layout state is
        // visible while the thread waits.
        familyTreeJPanel.setDebugLayout(true);
        familyTreeJPanel.updateScrollBars();
        familyTreeJPanel.repaint();

        familyTreeGuiMain.setStepButtonEnabled(true);
        // Busy-waits in 100 ms steps rather than blocking on a monitor; the GUI thread only has to
        // flip the flag.
        while (!FamilyTreeLayoutDebug.step) {
            Util.sleep(100);
        }
        // The flag is cleared again only while stepping is still on, so the next sleep call pauses
        // once more.
        if (FamilyTreeLayoutDebug.doStep) {
            FamilyTreeLayoutDebug.step = false;
        }
    }

    public static void step() {
        familyTreeGuiMain.setStepButtonEnabled(false);
        FamilyTreeLayoutDebug.step = true;
    }

    public static void setDoStep(boolean doStep) {
        FamilyTreeLayoutDebug.doStep = doStep;
        // Turning stepping off calls step() so that a layout thread already blocked in sleep is
        // released. Turning it on clears any leftover step, so the next sleep waits for the
        // button.
        if (!FamilyTreeLayoutDebug.doStep) {
            FamilyTreeLayoutDebug.step();
        } else {
            FamilyTreeLayoutDebug.step = false;
        }
    }

    /**
     * For each person, records the presentation object next to its underlying Person (PPR vs PPR2,
     * C vs C2), so differences between the two views can be inspected in the debug text.
     */
    public static void logLayoutStart(PersonPresentationList personList) {
        for (PersonPresentation person : personList) {
            person.addDebug(person.toString() + " [" + person.getId() + "]");
            if (person.getParentPersonRelation() != null) {
                person.addDebug("PPR: " + person.getParentPersonRelation().toString());
                if (person.getPerson().getParentPersonRelation() != null) {
                    person.addDebug("PPR2: " + person.getPerson().getParentPersonRelation().toString());
                }
                person.addDebug("PPRS: " + person.getParentPersonRelation().getSiblingsPersonRelations());
                if (person.getPerson().getParentPersonRelation() != null) {
                    person.addDebug("PPRS2: " + person.getPerson().getParentPersonRelation().getSiblingsPersonRelations());
                }
            }
            if (person.getChildren() != null) {
                person.addDebug("C: " + person.getChildren());
                person.addDebug("C2: " + person.getPerson().getChildren());
            }
        }
    }

    public static void logLayoutResult(PersonPresentationList data) {
        data.logPersons();
        data.logPersonRelations();
        data.logLines();
    }
}
