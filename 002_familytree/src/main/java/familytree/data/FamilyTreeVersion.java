package familytree.data;

/**
 * The family tree version.
 */
public class FamilyTreeVersion {
    /**
     * The version of the application.
     */
    public static final String VERSION = "1.0.22";

    /**
     * The build number of the application.
     */
    public static final int BUILD = 951;
}
