package familytree.data;

/**
 * A class that is implemented by classes that is part of the PersonCollection.
 */
public interface Changeable {
    /**
     * Add the a string representation of the difference from the last change.
     * @param differentString the string representation of the change.
     */
    void addChange(String differentString);
}
