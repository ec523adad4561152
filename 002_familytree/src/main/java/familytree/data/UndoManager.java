/*
 * Keeps a static undo/redo history of deep-cloned PersonList snapshots. currentCopy holds the
 * newest state not yet in undoList, and addUndo and undo move it into the list. After an undo, the
 * shown state sits at undoIndex + 1, so redo reads that slot and redoEnabled needs two entries
 * past undoIndex. init or resetUndo must run first so that undoList exists.
 */
package familytree.data;

import java.util.ArrayList;
import java.util.List;

public class UndoManager {
    private static PersonList currentCopy;
    private static List<PersonList> undoList;
    /** Points to the last item saved for undo */
    private static int undoIndex = -1;


    public static void init() {
        resetUndo(new PersonList());
    }
    public static void resetUndo(PersonList personList) {
        undoIndex = -1;
        undoList = new ArrayList<>();
        currentCopy = personList.deepClone(true);
    }
    /** Stores a deep clone of personsList for undo */
    public static void addUndo(PersonList personList) {
        undoIndex++;
        // Drops every state past the new index, so redo history is lost once a fresh change is
        // recorded.
        while (undoIndex + 1 < undoList.size()) {
            undoList.remove(undoList.size() - 1);
        }
        addCurrentCopy();
        currentCopy = personList.deepClone(true);
    }

    private static void addCurrentCopy() {
        if (currentCopy == null) return;
        // Trims the oldest snapshots down to the settings limit before appending the pending copy.
        if (undoList.size() > FamilyTreeSettings.load().getUndoLimit()) {
            int toIndex = undoList.size() - FamilyTreeSettings.load().getUndoLimit();
            undoList = new ArrayList<>(undoList.subList(toIndex, undoList.size()));
            undoIndex = undoList.size() - 1;
        }
        undoList.add(currentCopy);
        currentCopy = null;
    }

    public static PersonList undo() {
        addCurrentCopy(); // if not already done as part of addUndo()

        return undoList.get(undoIndex--).deepClone(true);
    }

    public static PersonList redo() {
        return undoList.get(++undoIndex + 1).deepClone(true);
    }

    public static boolean undoEnabled() {
        return undoIndex > -1;
    }

    public static boolean redoEnabled() {
        return undoIndex + 2 < undoList.size();
    }
}
