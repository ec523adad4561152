package familytree.data;

import arcommon.ApplicationUtil;
import arcommon.DateUtil;
import arcommon.persistens.SettingsUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

/**
 * The application constants.
 */
public class FamilyTreeConstants {
    /**
     * The name of the application.
     */
    public static final String APPLICATION_NAME = "Family Tree";

    /**
     * The title of the application.
     */
    public static final String TITLE = APPLICATION_NAME;

    /**
     * The version of the application.
     */
    public static final String VERSION = FamilyTreeVersion.VERSION;

    /**
     * The build number of the application.
     */
    public static final int BUILD = FamilyTreeVersion.BUILD;

    // The development mode flag.
    public static final boolean DEVELOPMENT_MODE = ApplicationUtil.DEVELOPMENT_MODE;

    /**
     * The date time format.
     */
    public static final SimpleDateFormat TIME_FORMAT = DateUtil.DATE_AND_TIME_FORMAT;

    /**
     * The date format.
     */
    public static final SimpleDateFormat DATE_FORMAT = DateUtil.DATE_FORMAT;

    /* The compiled date format pattern. */
    public static final Pattern DATE_FORMAT_PATTERN = DateUtil.DATE_FORMAT_PATTERN;

    /**
     * The year only date format. Used to do date comparison.
     */
    public static final SimpleDateFormat DATE_FORMAT_YEAR_ONLY = DateUtil.DATE_FORMAT_YEAR_ONLY;

    /**
     * The time format used to display the changelog time. Uses DateUtil.DATE_AND_TIME_FORMAT.
     */
    public static final SimpleDateFormat CHANGELOG_TIME_FORMAT = DateUtil.DATE_AND_TIME_FORMAT;

    /**
     * The length of the changelog time string.
     */
    public static final int CHANGELOG_TIME_LENGTH = 19;

    /**
     * If the changelog should be limited. Default is true.
     */
    public static final boolean DEFAULT_USE_CHANGELOG_LIMIT = true;

    /**
     * The minimal size of the changelog.
     */
    public static final int MIN_CHANGELOG_LIMIT = 0;

    /**
     * The maximal size of the changelog.
     */
    public static final int MAX_CHANGELOG_LIMIT = 10000;

    /**
     * The default size of the changelog.
     */
    public static final int DEFAULT_CHANGELOG_LIMIT = 1000;

    /**
     * The autosave limit.
     */
    public static final int AUTOSAVE_LIMIT = 60;

    /**
     * The edit time.
     */
    public static final int EDIT_TIME = 5;

    /**
     * The minimum edit change time.
     */
    public static final int EDIT_MIN_CHANGE_TIME = 10;

    /**
     * This string will be added before the age of not sure (Approximately age).
     */
    public static final String APPROXIMATELY_STRING = "~";

    /**
     * The unknown title string.
     */
    public static final String UNKNOWN_TITLE_STRING = "?";

    /**
     * The unknown name string.
     */
    public static final String UNKNOWN_NAME_STRING = "?";

    /**
     * The unknown date string.
     */
    public static final String UNKNOWN_DATE_STRING = "?";

    /**
     * The unknown age string.
     */
    public static final String UNKNOWN_AGE_STRING = "?";

    /**
     * The unknown marital status string.
     */
    public static final String UNKNOWN_MARITAL_STATUS = "?";

    /**
     * The user home.
     */
    public static final String USER_HOME = ApplicationUtil.USER_HOME;

    /**
     * The family tree file name pattern.
     */
    public static final String FAMILY_TREE_FILE_NAME_PATTERN = "*.xml";

    /**
     * The old format family tree file name pattern.
     */
    public static final String OLD_FORMAT_FAMILY_TREE_FILE_NAME_PATTERN = "*.dat";

    /**
     * The HTML file name pattern.
     */
    public static final String EXPORT_HTML_FILE_NAME_PATTERN = "*.html";

    /**
     * The image file name pattern.
     */
    public static final String EXPORT_IMAGE_FILE_NAME_PATTERN = "*.gif";

    /**
     * The text file name pattern.
     */
    public static final String EXPORT_TEXT_FILE_NAME_PATTERN = "*.txt";

    /**
     * The default relation file name (Without path).
     */
    public static final String DEFAULT_RELATION_FILE_NAME = "Family relations in danish.xml";

    /**
     * The default relation file name pattern.
     */
    public static final String DEFAULT_RELATION_FILE_NAME_PATTERN = "*.xml";

    // Returns the settings file name.
    public static String getSettingsFileName() {
        // Kept as a method rather than a constant, so every call asks SettingsUtil again for the
        // settings file name.
        return SettingsUtil.getSettingsFileName();
    }

    /**
     * The full default relation file name of the current OS.
     */
    public static final String DEFAULT_FULL_RELATION_FILE_NAME_CURRENT_OS = "Data" +
            File.separator + "Relation" + File.separator + DEFAULT_RELATION_FILE_NAME;

    /**
     * The full default relation file name of windows.
     */
    public static final String DEFAULT_FULL_RELATION_FILE_NAME_WINDOWS = "Data\\Relation\\" +
            DEFAULT_RELATION_FILE_NAME;

    /**
     * The full default relation file name of linux.
     */
    public static final String DEFAULT_FULL_RELATION_FILE_NAME_LINUX = "Data/Relation/" +
            DEFAULT_RELATION_FILE_NAME;

    /**
     * The full default relation file name of macs.
     */
    public static final String DEFAULT_FULL_RELATION_FILE_NAME_MAC = "Data/Relation/" +
            DEFAULT_RELATION_FILE_NAME;

    /**
     * The default file encoding when a changelog xml file is created.
     */
    public static final String CHANGELOG_SAVE_AS_ENCODING = "UTF-8";

    /**
     * The HTML export encoding.
     */
    public static final String EXPORT_HTML_ENCODING = "UTF-8";

    /**
     * The export person offset path.
     */
    public static final String EXPORT_PERSON_OFFSET_PATH = "Persons" + File.separatorChar;

    /**
     * The export statistics file name.
     */
    public static final String EXPORT_STATISTICS_FILE_NAME = "Statistics.html";

    /**
     * The export one statistic file name prefix.
     */
    public static final String EXPORT_ONE_STATISTIC_FILE_NAME_PREFIX = "Statistics" +
            File.separator;

    /**
     * The export one statistic file name postfix.
     */
    public static final String EXPORT_ONE_STATISTIC_FILE_NAME_POSTFIX = ".html";

    /**
     * The export ChangeLog file name.
     */
    public static final String EXPORT_CHANGELOG_FILE_NAME = "Changelog" + File.separator + "Changelog.html";

    /**
     * The export changelog title.
     */
    public static final String EXPORT_CHANGELOG_TITLE = "Changelog";

    /**
     * The image path.
     */
    public static final String IMAGE_PATH = "Data" + File.separatorChar + "Images" + File.separatorChar;

    /**
     * The birth icon file name.
     */
    public static final String BIRTH_ICON_FILE_NAME = IMAGE_PATH + "Birth.gif";

    /**
     * The death icon file name.
     */
    public static final String DEATH_ICON_FILE_NAME = IMAGE_PATH + "Death.gif";

    /**
     * The burial icon file name.
     */
    public static final String BURIAL_ICON_FILE_NAME = IMAGE_PATH + "Burial.gif";

    /**
     * The female icon file name.
     */
    public static final String FEMALE_ICON_FILE_NAME = IMAGE_PATH + "Female.gif";

    /**
     * The male icon file name.
     */
    public static final String MALE_ICON_FILE_NAME = IMAGE_PATH + "Male.gif";

    /**
     * The calculator icon file name.
     */
    public static final String CALCULATOR_ICON_FILE_NAME = IMAGE_PATH + "Calculator.gif";

    /**
     * The scale images JavaScript file name.
     */
    public static final String SCALE_IMAGES_FILE_NAME = "ScaleImages.js";

    /**
     * The scale images JavaScript source file name.
     */
    public static final String SCALE_IMAGES_SOURCE_FILE_NAME = "Data" + File.separatorChar + "JavaScript" +
            File.separatorChar + SCALE_IMAGES_FILE_NAME;

    /**
     * The scale images JavaScript output file name.
     */
    public static final String SCALE_IMAGES_OUTPUT_FILE_NAME = "JavaScript" + File.separatorChar +
            SCALE_IMAGES_FILE_NAME;

    /**
     * The image offset path.
     */
    public static final String IMAGE_OFFSET_PATH = "Images" + File.separatorChar;

    /**
     * The birth date JavaScript file name.
     */
    public static final String BIRTH_DATE_FILE_NAME = "BirthDate.js";

    /**
     * The birth date JavaScript source file name.
     */
    public static final String BIRTH_DATE_SOURCE_FILE_NAME = "Data" + File.separatorChar +
            "JavaScript" + File.separatorChar + BIRTH_DATE_FILE_NAME;

    /**
     * The birth date JavaScript output file name.
     */
    public static final String BIRTH_DATE_OUTPUT_FILE_NAME = "JavaScript" + File.separatorChar +
            BIRTH_DATE_FILE_NAME;

    /**
     * The default number of pixels the image will be extended when image layout is done.
     */
    public static final int EXPORT_DEFAULT_IMAGE_X_PADDING = 15;

    /**
     * The default number of pixels the image will be extended when image layout is done.
     */
    public static final int EXPORT_DEFAULT_IMAGE_Y_PADDING = 15;

    /**
     * The number of pixels the overview image will be extended when image layout is done.
     */
    public static final int EXPORT_HTML_OVERVIEW_IMAGE_X_PADDING = 0;

    /**
     * The number of pixels the overview image will be extended when image layout is done.
     */
    public static final int EXPORT_HTML_OVERVIEW_IMAGE_Y_PADDING = 0;

    /**
     * The number of pixels the person hit box will be extended to be able to click the overview image on a person.
     */
    public static final int EXPORT_HTML_OVERVIEW_EXTRA_PERSON_HITBOX_X = FamilyTreeConstants.PERSON_X_SPACE / 4;

    /**
     * The number of pixels the person hit box will be extended to be able to click the overview image on a person.
     */
    public static final int EXPORT_HTML_OVERVIEW_EXTRA_PERSON_HITBOX_Y = FamilyTreeConstants.PERSON_Y_PARENT_OFFSET;

    /**
     * The number of pixels the (left) person image will be extended when image layout is done.
     */
    public static final int EXPORT_HTML_PERSON_IMAGE_X_PADDING = 0;

    /**
     * The number of pixels the (left) person image will be extended when image layout is done.
     */
    public static final int EXPORT_HTML_PERSON_IMAGE_Y_PADDING = 0;

    /**
     * The illegal age string.
     */
    public static final String ILLEGAL_AGE_STRING = "Illegal age!!";

    /**
     * The application image file name (Without path).
     */
    public static final String APPLICATION_IMAGE_FILE_NAME = APPLICATION_NAME + ".gif";

    /**
     * The application image file name.
     */
    public static final String APPLICATION_IMAGE_FULL_FILE_NAME = IMAGE_PATH + APPLICATION_IMAGE_FILE_NAME;

    /**
     * The export image output file name.
     */
    public static final String EXPORT_IMAGE_OUTPUT_FILE_NAME = IMAGE_OFFSET_PATH + APPLICATION_IMAGE_FILE_NAME;

    /**
     * The backup path.
     */
    public final static String BACKUP_PATH = "Backup";

    /**
     * The default number of days to delete a version after.
     */
    public static final int DEFAULT_DELETE_AFTER_DAYS = 30;

    /**
     * The default number of versions to keep.
     */
    public static final int DEFAULT_KEEP_NUMBER_OF_VERSIONS = 3;

    /**
     * The default number of days to keep a version for.
     */
    public static final int DEFAULT_KEEP_VERSIONS_FOR_DAYS = 90;

    /**
     * The file history size.
     */
    public static final int FILE_HISTORY_SIZE = 5;

    /**
     * The minimum Family tree undo limit.
     */
    public static final int MIN_UNDO_LIMIT = 5;

    /**
     * The default Family tree undo limit.
     */
    public static final int DEFAULT_UNDO_LIMIT = 100;

    /**
     * The maximum Family tree undo limit.
     */
    public static final int MAX_UNDO_LIMIT = 500;

    /**
     * The minimum selection history limit.
     */
    public static final int MIN_SELECTION_HISTORY_LIMIT = 5;

    /**
     * The default selection history limit.
     */
    public static final int DEFAULT_SELECTION_HISTORY_LIMIT = 100;

    /**
     * The maximum selection history limit.
     */
    public static final int MAX_SELECTION_HISTORY_LIMIT = 500;

    /**
     * The person display space.
     */
    public static final int PERSON_DISPLAY_SPACE = 2;

    /**
     * The person width space. Used to increase the person box width.
     */
    public static final int PERSON_WIDTH_SPACE = 10;

    /**
     * The person x space.
     */
    public static final int PERSON_X_SPACE = 20;

    /**
     * The full tree x space.
     */
    public static final int FULL_TREE_X_SPACE = PERSON_X_SPACE;

    /**
     * The parent trees x space.
     */
    public static final int PARENT_TREES_X_SPACE = PERSON_X_SPACE;

    /**
     * The half siblings x space.
     */
    public static final int HALF_SIBLINGS_X_SPACE = PERSON_X_SPACE;

    /**
     * The single spouses x space.
     */
    public static final int SINGLE_SPOUSES_X_SPACE = PERSON_X_SPACE;

    /**
     * The person y parent offset.
     */
    public static final int PERSON_Y_PARENT_OFFSET = 10;

    /**
     * The person y child offset.
     */
    public static final int PERSON_Y_CHILD_OFFSET = 10;

    /**
     * The Y height of the relation center line.
     */
    public static final int PERSON_Y_RELATION_CENTER_LINE_LENGTH = 10;

    /**
     * The Y space for the relation line.
     */
    public static final int PERSON_Y_RELATION_SPACE = 7;

    /**
     * The person x overlap space.
     */
    public static final int PERSON_X_OVERLAP_SPACE = 10;

    /**
     * The person split size.
     */
    public static final int PERSON_SPLIT_SIZE = 10;

    /**
     * The shadow size.
     */
    public static final int SHADOW_SIZE = 5;

    /**
     * The maximum X and Y location.
     */
    public static final int MAX_LOCATION = 2000000;

    /**
     * The messages font size.
     */
    public static final int MESSAGES_FONT_SIZE = 12;

    /**
     * The layout in progress font size.
     */
    public static final int LAYOUT_IN_PROGRESS_FONT_SIZE = 25;

    /**
     * The person list title font size.
     */
    public static final int PERSON_LIST_TITLE_FONT_SIZE = 25;

    /**
     * The generated by text font size (Drawn in the family tree).
     */
    public static final int GENERATED_BY_FONT_SIZE = 10;

    /**
     * The generated by text space (Drawn in the family tree).
     */
    public static final int GENERATED_BY_SPACE = 15;

    /**
     * The generated by tree string height.
     */
    public static final int GENERATED_BY_HEIGHT = 14;

    /**
     * The size that must be left of the x-axis before the generated by string is shown (In percent).
     */
    public static final int GENERATED_BY_SHOWN_LIMIT = 85;

    /**
     * The layout error font size.
     */
    public static final int LAYOUT_ERROR_FONT_SIZE = 12;

    /**
     * The family relation font size (Drawn in the family tree).
     */
    public static final int FAMILY_RELATION_FONT_SIZE = 10;

    /**
     * The person title font size.
     */
    public static final int PERSON_TITLE_FONT_SIZE = 13;

    /**
     * The person name font size.
     */
    public static final int PERSON_NAME_FONT_SIZE = 17;

    /**
     * The birth name font size.
     */
    public static final int BIRTH_NAME_FONT_SIZE = 10;

    /**
     * The birth and death date font size.
     */
    public static final int BIRTH_DATE_FONT_SIZE = 10;

    /**
     * The title split string.
     */
    public static final String TITLE_SPLIT_STRING = " / ";

    /**
     * The title offset.
     */
    public static final int TITLE_OFFSET = 15;

    /**
     * The file name replace string.
     */
    public static final String FILE_NAME_REPLACE_STRING = "%F%";

    /**
     * The base person replace string.
     */
    public static final String BASE_PERSON_REPLACE_STRING = "%BP%";

    /**
     * The selected persons replace string.
     */
    public static final String SELECTED_PERSONS_REPLACE_STRING = "%S%";

    /**
     * The export HTML event location replace string.
     */
    public static final String EXPORT_HTML_EVENT_LOCATION_REPLACE_STRING = "%LOCATION%";

    /**
     * The export HTML death event location replace string.
     */
    public static final String EXPORT_HTML_EVENT_LOCATION_DEATH_REPLACE_STRING = "%LOCATION_DEATH%";

    /**
     * The export HTML burial event location replace string.
     */
    public static final String EXPORT_HTML_EVENT_LOCATION_BURIAL_REPLACE_STRING = "%LOCATION_BURIAL%";

    /**
     * Default event sort order.
     */
    public static final int DEFAULT_EVENT_SORT_ORDER = 0;

    /**
     * The birth event sort order.
     */
    public static final int BIRTH_EVENT_SORT_ORDER = DEFAULT_EVENT_SORT_ORDER - 2;

    /**
     * The giving birth event sort order.
     */
    public static final int GIVING_BIRTH_EVENT_SORT_ORDER = DEFAULT_EVENT_SORT_ORDER - 1;

    /**
     * The death event sort order.
     */
    public static final int DEATH_EVENT_SORT_ORDER = DEFAULT_EVENT_SORT_ORDER;

    /**
     * The burial event sort order.
     */
    public static final int BURIAL_EVENT_SORT_ORDER = DEFAULT_EVENT_SORT_ORDER + 1;

    /**
     * The arc size when drawing lines with arc shapes (rounded corners).
     */
    public static final int ARC_SIZE = 10;

    /**
     * The number of extra boxes around the base person.
     */
    public static final int BASE_PERSON_EXTRA_BOX_COUNT = 3;

    /**
     * The nick name prefix.
     */
    public static final String NICK_NAME_PREFIX = "\"";

    /**
     * The nick name postfix.
     */
    public static final String NICK_NAME_POSTFIX = "\"";

    /**
     * The maximum number of lines in the message box.
     */
    public static final int MAXIMUM_NUMBER_OF_LINES_IN_MESSAGE_BOX = 20;

    /**
     * The panel size.
     */
    public static final int PANEL_SIZE = 10;

    /**
     * The maximum widths.
     */
    public static final int[] MAX_WIDTHS = {10, 20, 50, 100};

    /**
     * The max width not set flag.
     */
    public static final int MAX_WIDTH_NOT_SET = -1;

    /**
     * The zooms.
     */
    public static final float[] ZOOMS = {0.1f, 0.25f, 0.5f, 1.0f, 1.1f, 1.5f, 2.0f, 2.5f};

    /**
     * The minimum zoom.
     */
    public static final float MIN_ZOOM = 0.05f;

    /**
     * The person replace string.
     */
    public static final String PERSON_REPLACE_STRING = "%P%";

    /**
     * The message time to live redisplay.
     */
    public static final int MESSAGE_TIME_TO_LIVE_REDISPLAY = 50;

    /**
     * The message time to live info.
     */
    public static final int MESSAGE_TIME_TO_LIVE_INFO = 100;

    /**
     * The message time to live warning.
     */
    public static final int MESSAGE_TIME_TO_LIVE_WARNING = 200;

    /**
     * The message time to live error.
     */
    public static final int MESSAGE_TIME_TO_LIVE_ERROR = 300;

    /**
     * The message time facade limit.
     */
    public static final int MESSAGE_TIME_FACADE_LIMIT = 33;

    /**
     * The maximum messages displayed at the same time.
     */
    public static final int MAX_MESSAGES_DISPLAYED = 50;

    /**
     * The truncated message text limit.
     */
    public static final int MESSAGE_TEXT_TRUNCATED_LIMIT = 150;

    /**
     * The truncated message text string.
     */
    public static final String MESSAGE_TEXT_TRUNCATED_STRING = " (Truncated)";

    /**
     * The maximum message text (String) length.
     */
    public static final int MAX_MESSAGE_TEXT_LENGTH = 2 * MESSAGE_TEXT_TRUNCATED_LIMIT;

    /**
     * The minimum person year.
     */
    public static final int MIN_YEAR = 950;

    /**
     * The minimum person date.
     */
    public static final Date MIN_DATE = new GregorianCalendar(MIN_YEAR, Calendar.JANUARY, 1).getTime();

    /**
     * The warn minimum person year.
     */
    public static final int WARN_MIN_YEAR = 1600;

    /**
     * The warn minimum person date.
     */
    public static final Date WARN_MIN_DATE = new GregorianCalendar(WARN_MIN_YEAR, Calendar.JANUARY, 1).getTime();

    /**
     * The maximum person date (The current time).
     */
    public static final Date MAX_DATE = new Date();

    /**
     * The warn age.
     */
    public static final int WARN_AGE = 100;

    /**
     * The maximum age.
     */
    public static final int MAX_AGE = 200;

    /**
     * The minimum parent age that gives warning.
     */
    public static final int MIN_WARN_PARENT_AGE = 20;

    /**
     * The minimum parent age.
     */
    public static final int MIN_PARENT_AGE = 10;

    /**
     * The maximum parent age that gives warning.
     */
    public static final int MAX_WARN_PARENT_AGE = 40;

    /**
     * The maximum very high warning age for a male parent to a child.
     */
    public static final int MAX_VERY_HIGH_WARN_MALE_PARENT_AGE = 50;

    /**
     * The maximum female age.
     */
    public static final int MAX_FEMALE_AGE = 50;

    /**
     * The maximum male age.
     */
    public static final int MAX_MALE_AGE = 75;

    /**
     * The minimum email (And mail) age (Older than)
     */
    public static final int MIN_EMAIL_AGE = 2;

    /**
     * The minimum warn email (And mail) age (Younger than)
     */
    public static final int MIN_WARN_EMAIL_AGE = 7;

    /**
     * The minimum phone number age (Older than)
     */
    public static final int MIN_PHONE_NUMBER_AGE = 2;

    /**
     * The minimum warn phone number age (Younger than)
     */
    public static final int MIN_WARN_PHONE_NUMBER_AGE = 7;

    /**
     * The minimum age at the time of marriage that gives warning.
     */
    public static final int MIN_WARN_MARRIAGE_AGE = MIN_WARN_PARENT_AGE;

    /**
     * The minimum age at the time of marriage.
     */
    public static final int MIN_MARRIAGE_AGE = MIN_PARENT_AGE;

    /**
     * The warn minimum difference between death and burial.
     */
    public static final int WARN_MIN_DEATH_BURIAL_DIFFERENCE = 2;

    /**
     * The warn maximum difference between death and burial.
     */
    public static final int WARN_MAX_DEATH_BURIAL_DIFFERENCE = 8;

    /**
     * The error maximum difference between death and burial.
     */
    public static final int ERROR_MAX_DEATH_BURIAL_DIFFERENCE = 14;

    /**
     * The table id for links between multiple persons.
     */
    public static final String MARRIAGE_LINKS_TABLE_ID = "Marriage links";

    /**
     * The table id for links for one person.
     */
    public static final String PERSON_LINKS_TABLE_ID = "Links";

    /**
     * The display long age limit.
     */
    public static final int DISPLAY_LONG_AGE_LIMIT = 10;

    /**
     * The twin limit.
     */
    public static final int TWIN_LIMIT = 2;

    /**
     * The minimum pregnancy length in days (35 weeks).
     */
    public static final int MIN_PREGNANCY_LENGTH_IN_DAYS = 245;

    /**
     * The maximum pregnancy length in days (42 weeks).
     */
    public static final int MAX_PREGNANCY_LENGTH_IN_DAYS = 294;

    /**
     * The maximum number of errors to display in the layout.
     */
    public static final int LAYOUT_ERROR_LIMIT = 1000;

    /**
     * The valid link protocols.
     */
    public static final String[] VALID_LINK_PROTOCOLS = {"http://", "https://", "mailto:", "tel:"};

    /**
     * The link name and url separator.
     */
    public static final String LINK_NAME_URL_SEPARATOR = ": ";
}
