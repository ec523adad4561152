/*
 * Runs the family tree layout on a daemon background thread and reports each outcome through
 * LayoutDoneListener. doRelayout stores a new list and raises the volatile doLayout flag. The run
 * loop polls that flag every 10 ms, and singleRun clears it before laying out, so a request that
 * arrives during a layout causes another pass and suppresses the now-stale layoutDone callback.
 * After about 1000 idle polls in a row the main loop ends, ten further checks follow at 100 ms
 * intervals, and then the thread exits.
 */
package familytree.layout;

import arcommon.MyThread;
import arcommon.Util;
import arcommon.exception.ExceptionUtil;

import familytree.data.PersonPresentationList;

public class FamilyTreeLayoutThread extends MyThread {

    private volatile boolean doLayout;
    private volatile PersonPresentationList personList;
    private LayoutDoneListener layoutDoneListener;
    private boolean loop = true;
    private int count = 0;

    public FamilyTreeLayoutThread(PersonPresentationList personList, LayoutDoneListener layoutDoneListener) {
        super("FamilyTreeLayoutThread");
        this.personList = personList;
        this.layoutDoneListener = layoutDoneListener;
        this.doLayout = true;
        setDaemon(true);
    }

    public void run() {
        // The constructor accepts a null list; nothing is laid out until doRelayout supplies one.
        while (this.personList == null) {
            Util.sleep(10);
        }

        while (this.loop) {
            singleRun();
            // count is reset to 0 in singleRun after every layout, so this counts idle 10 ms polls
            // since the last layout: roughly 1000 × 10 ms ≈ 10 s of inactivity ends the loop.
            if (count++ > 1000) {
                this.loop = false;
            }
        }

        // A grace period of about 1 s in which late requests are still honoured; requests made
        // after run() returns are not processed.
        for (int i = 0; i < 10; i++) {
            Util.sleep(100);
            if (doLayout) {
                singleRun();
            }
        }
    }

    public boolean getLoop() {
        return this.loop;
    }

    private void singleRun() {
        if (doLayout) {
            doLayout = false;
            // The volatile field is copied once, so the list that is laid out is the same one
            // passed to layoutDone, even if doRelayout replaces the field meanwhile.
            PersonPresentationList personList2 = this.personList;
            this.count = 0;

            try {
                FamilyTreeLayoutManager.layout(personList2);
            } catch (Exception e) {
                if (this.layoutDoneListener != null) {
                    this.layoutDoneListener.layoutFailed(e);
                }
                ExceptionUtil.printException(e);
                // After a failure the listener gets layoutFailed and never layoutDone for this
                // pass.
                return;
            }

            // If doRelayout was called during the layout, doLayout is true again, so this result
            // is not reported and the next pass lays out the newer list.
            if (this.layoutDoneListener != null && !doLayout) {
                this.layoutDoneListener.layoutDone(personList2);
            }
        } else {
            Util.sleep(10);
        }
    }

    public void doRelayout(PersonPresentationList personList2) {
        this.personList = personList2;
        this.doLayout = true;
    }

    public interface LayoutDoneListener {
        void layoutDone(PersonPresentationList data);

        void layoutFailed(Exception e);
    }
}
