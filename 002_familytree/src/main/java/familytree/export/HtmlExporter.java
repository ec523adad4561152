/*
 * Exports a person list to linked HTML pages. The output is an index page with a table of
 * contents, a details table per person (inline or one file each), optional statistics (inline, in
 * one shared file, or one file per statistic), an optional changelog, and optional tree images
 * with clickable image maps. The constructor runs everything: it gathers every statistic into
 * local lists and maps, writes the table of contents from their sizes, then writes person tables,
 * statistics, changelog and footer. Every write helper targets the shared currentHtmlWriter, which
 * createHtmlFile repoints at each new file, so callers save and restore it. Tree images are
 * rendered by a static dialog on the Swing event thread while the export, which must run on
 * another thread, polls for completion.
 */
package familytree.export;

import arcommon.DateUtil;
import arcommon.FileUtil;
import arcommon.StringUtil;
import arcommon.Util;
import arcommon.image.ImageUtil;
import arcommon.net.HtmlWriter;
import arcommon.net.IdAndStyle;
import arcommon.net.NetUtil;
import arcommon.ui.other.GUIUtil;
import arcommon.xml.XmlUtil;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeDate;
import familytree.data.FamilyTreeSettings;
import familytree.data.Link;
import familytree.data.LinkPresentation;
import familytree.data.Marriage;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.data.PersonPresentation;
import familytree.data.PersonPresentationList;
import familytree.data.PersonRelation;
import familytree.data.comparators.MarriageComparator;
import familytree.data.comparators.PersonDisplayStringComparator;
import familytree.data.comparators.PersonNameComparator;
import familytree.gui.FamilyTreeController;
import familytree.gui.FamilyTreeRelationsManager;
import familytree.gui.FamilyTreeUpdateHandler;
import familytree.util.FamilyTreeUtil;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.swing.SwingUtilities;

/**
 * Single-use exporter: all work happens in the constructor, and the instance fields only carry
 * writer and link state between the helper methods during that one run. How person links are built
 * depends on the options and on which sub-file is currently open, so writer switching and link
 * building are tightly coupled throughout the class.
 */
public class HtmlExporter {
    /**
     * Each anchor id has three roles. It is the HTML id of its section header, the input to
     * calculateTranslationId for the heading text, and part of the file name when every statistic
     * gets its own file. Renaming one therefore changes the link target, the translation key and
     * the file name together.
     */
    public static final String STATISTICS_ANCHOR_ID = "Statistics";
    public static final String AGE_ANCHOR_ID = "Age";
    public static final String MOTHERS_AGE_GIVING_BIRTH_ANCHOR_ID = "Mothers_age_giving_birth";
    public static final String FATHERS_AGE_GIVING_BIRTH_ANCHOR_ID = "Fathers_age_giving_birth";
    public static final String BRIDE_AGE_AT_MARRIAGE_ANCHOR_ID = "Bride_age_at_marriage";
    public static final String GROOM_AGE_AT_MARRIAGE_ANCHOR_ID = "Groom_age_at_marriage";
    public static final String MARRIAGE_LENGTH_ANCHOR_ID = "Marriage_length";
    public static final String MARRIED_FIRST_CHILD_DISTANCE_ANCHOR_ID = "Married_first_child_distance";
    public static final String BIRTH_DATE_ANCHOR_ID = "Birth_date_(Ascending)";
    public static final String BIRTH_DAY_ANCHOR_ID = "Birth_day_(Ascending)";
    public static final String BIRTH_DAY_ALIVE_ONLY_ANCHOR_ID = "Birth_day_(Alive_only)_(Ascending)";
    public static final String NUMBER_OF_MARRIAGES_ANCHOR_ID = "Number_of_marriages";
    public static final String NUMBER_OF_SIBLINGS_ANCHOR_ID = "Number_of_siblings";
    public static final String NUMBER_OF_CHILDREN_ANCHOR_ID = "Number_of_children";
    public static final String INDEX_ANCHOR_ID = "Index";
    public static final String LAST_NAME_ALPHABETICAL_ANCHOR_ID = "Last_name_(Alphabetical)";
    public static final String LAST_NAME_COUNT_ANCHOR_ID = "Last_name_(Ordered_ascending_by_count)";
    public static final String LINK_ANCHOR_ID = "Link";
    public static final String EMAIL_ANCHOR_ID = "Email";
    public static final String PHONE_NUMBER_ANCHOR_ID = "Phone_number";
    public static final String EVENT_ANCHOR_ID = "Event";
    public static final String FAMILY_RELATION_ANCHOR_ID = "Family_relation";
    public static final String DEGREE_ANCHOR_ID = "Degree";
    public static final String TITLE_ANCHOR_ID = "Title";
    public static final String NICK_NAME_ANCHOR_ID = "Nick_name";
    public static final String BIRTH_PLACE_ANCHOR_ID = "Birth_place";
    public static final String PLACE_OF_DEATH_ANCHOR_ID = "Place_of_death";
    public static final String PLACE_OF_BURIAL_ANCHOR_ID = "Place_of_burial";
    public static final String CHANGELOG_ANCHOR_ID = "Changelog";

    /**
     * One measured item for a statistics table. It is either a count (numberSet with number) or a
     * date span from fromDate to toDate, whose ageData stays null until writeAgeStatistics
     * measures it. The person or marriage it belongs to is listed next to the value when the table
     * is written.
     */
    private static class StatisticalData {
        public Person person;
        public Marriage marriage;

        public boolean numberSet;
        public int number;

        public FamilyTreeDate fromDate;
        public FamilyTreeDate toDate;
        public FamilyTreeUtil.AgeData ageData;

        /**
         * Both ends must exist and be parsable. Items failing this are collected under the unknown
         * heading instead of being measured, for example a person with a known birth date but no
         * usable end date.
         */
        public boolean areDatesParsable() {
            return fromDate != null && fromDate.isParsable() && toDate != null && toDate.isParsable();
        }

        // CHECKSTYLE OFF: EqualsHashCode
        public boolean equals(final Object obj) {
            // Equality compares only the measured value, never the person or marriage, so
            // writeStatisticList uses it to merge items with the same age or count into one group.
            // The cast expects the other object to be a StatisticalData of the same kind.
            final StatisticalData statisticalData = (StatisticalData) obj;
            if (numberSet != statisticalData.numberSet) {
                // A count item and a date item are never meant to meet in one list, so comparing
                // the two kinds is treated as an internal error rather than answered with false.
                throw new RuntimeException("numberSet != statisticalData.numberSet");
            } else if (numberSet) {
                // Counts compare by number alone: two persons who both have 3 children are equal
                // and end up in the same row.
                return number == statisticalData.number;
            } else if (ageData == null && statisticalData.ageData == null) {
                // Two items that were never measured count as equal, which keeps them in the same
                // group when walked in order.
                return true;
            } else if (ageData != null && statisticalData.ageData != null) {
                // Measured spans are equal only when years, months and days all match, so 30y 2m
                // 5d and 30y 2m 6d become separate groups even though they print close together.
                return ageData.age == statisticalData.ageData.age
                        && ageData.month == statisticalData.ageData.month
                        && ageData.days == statisticalData.ageData.days;
            } else {
                return false;
            }
        }
        // CHECKSTYLE ON: EqualsHashCode

        @Override
        public String toString() {
            // Builds a debugging text: quoted person and marriage names followed either by the
            // count or by "from - to" with the measured span, for example a span of 41 years, 3
            // months and 12 days appended as [41y 3m 12d].
            String result = "";
            if (person != null) {
                result += "\"" + person.toDisplayString() + "\" ";
            }
            if (marriage != null) {
                result += "\"" + marriage.toDisplayString() + "\" ";
            }
            if (numberSet) {
                result += number;
            } else {
                if (fromDate != null) {
                    result += fromDate;
                }
                result += " - ";
                result += toDate;
                if (ageData != null) {
                    result += " [" + ageData.age + "y " + ageData.month + "m " + ageData.days + "d]";
                }
            }
            return result;
        }
    }

    /**
     * Options read once by the constructor. The constructor rejects inconsistent combinations:
     * statistics sub-options without statistics, one statistic per file without statistics in
     * their own file, or a changelog file without a changelog.
     */
    public static class HtmlExporterOptions {
        public String exportToFileName;
        /**
         * When set, each person's table goes into its own file in the person folder, and person
         * links point at those files instead of at anchors in the index page.
         */
        public boolean onePersonPerFile;
        /**
         * Renders the whole tree as one image near the top of the index page.
         */
        public boolean overviewImage;
        /**
         * Renders a small sub-tree image into each person's table.
         */
        public boolean withPersonImages;
        /**
         * Embeds the icon and tree images as base64 PNG data URLs instead of writing separate
         * image files next to the export.
         */
        public boolean includeImagesInHtml;
        /**
         * Embeds the JavaScript source directly into every page instead of linking to a script
         * file copied beside the index.
         */
        public boolean includeJavaScriptInHtml;
        /**
         * Enables all statistics sections and their table of contents entries.
         */
        public boolean createStatistics;
        /**
         * Writes statistics into a separate file instead of the index page; required for
         * oneStatisticPerFile.
         */
        public boolean statisticsInOwnFile;
        /**
         * Writes each statistic section to its own file, switched in writeStatisticsHeader.
         */
        public boolean oneStatisticPerFile;
        /**
         * Enables the changelog section and its table of contents link.
         */
        public boolean createChangelog;
        /**
         * Writes the changelog into its own file instead of the index page.
         */
        public boolean changelogInOwnFile;
        /**
         * Opens the finished index page in the browser at the end of a completed export.
         */
        public boolean openAfterExport;
        /**
         * When true, createHtmlFile adds a timed page reload script. The constructor sets it to
         * false for every export it runs.
         */
        public boolean runningReload;
    }

    /**
     * Shared image renderer for all exports. It is created by showExportImageJDialog and must
     * exist before any image is exported, since the overview image, person images and the person
     * loop all dereference it.
     */
    private static ExportImageJDialog exportImageJDialog = null;

    /**
     * The list being exported; all statistics, tables and comment linking iterate over it.
     */
    private PersonList personList;

    /**
     * Options for this run, checked by the constructor and read by nearly every helper.
     */
    private HtmlExporterOptions options;

    /**
     * Writer for the index page. It stays open for the whole export and is closed at the end, or
     * early when the export is stopped.
     */
    private HtmlWriter indexHtmlWriter;
    /**
     * Target of every write helper. createHtmlFile replaces it with each new file's writer, so
     * code that opens sub-files saves it first and restores it afterwards.
     */
    private HtmlWriter currentHtmlWriter;
    /**
     * True while a person file is open. getPersonFileNamePostfix uses it to drop the person folder
     * prefix for links written inside a person file, and the stop path uses it to close that file.
     */
    private boolean writingPersonFile;
    /**
     * The open statistics file, or null. While it is set, getPersonLink prefixes person links with
     * a file name instead of using a bare in-page anchor.
     */
    private HtmlWriter statisticsHtmlFile;
    /**
     * The open changelog file, or null. Like statisticsHtmlFile, it changes how person links are
     * built while it is open.
     */
    private HtmlWriter changelogHtmlFile;

    /**
     * Runs the whole export synchronously in the calling thread. progressCallBack receives status
     * texts and is polled through stop(); a true result aborts the export, closing the writers on
     * the person-table path before returning early.
     */
    public HtmlExporter(final PersonList personList, final HtmlExporterOptions options,
            final ProgressCallBack progressCallBack) {
        this.personList = personList;
        this.options = options;
        // Reload stays off for exports started here; createHtmlFile only emits the reload script
        // when this flag is true.
        options.runningReload = false;

        // Inconsistent option combinations are rejected before any file or folder is created.
        if (!options.createStatistics && (options.statisticsInOwnFile || options.oneStatisticPerFile)) {
            throw new RuntimeException("!options.createStatistics && (options.statisticsInOwnFile || options.oneStatisticPerFile)");
        }
        if (!options.statisticsInOwnFile && options.oneStatisticPerFile) {
            throw new RuntimeException("!options.statisticsInOwnFile && options.oneStatisticPerFile");
        }
        if (!options.createChangelog && options.changelogInOwnFile) {
            throw new RuntimeException("!options.createChangelog && options.createChangelogInOwnFile");
        }

        progressCallBack.progressChanged("Exporting start");

        // Image files are written next to the export under the image folder only when images are
        // not embedded, so the folder is created only in that case.
        if (!options.includeImagesInHtml && (options.overviewImage || options.withPersonImages)) {
            final String filePath = FileUtil.calculatePath(options.exportToFileName);
            FileUtil.mkdirs(filePath + FamilyTreeConstants.IMAGE_OFFSET_PATH);
        }

        // Title choice: the list title with the base-person placeholder replaced, else the base
        // person's display string, else the name part of the export path. For example, a list with
        // no title and no base person exported to a file named tree.html gets its title from that
        // file name.
        String title = this.personList.getTitle();
        if (title != null) {
            if (this.personList.getBasePerson() != null) {
                title = title.replace(FamilyTreeConstants.BASE_PERSON_REPLACE_STRING, this.personList.getBasePerson().toDisplayString());
            }
        } else if (this.personList.getBasePerson() != null) {
            title = this.personList.getBasePerson().toDisplayString();
        }
        if (title == null) {
            title = FileUtil.calculateFileName(options.exportToFileName);
        }

        // The index needs the birth-date script unless both person tables and statistics go to
        // other files.
        final boolean indexFileWithBirthDateScripts = !options.onePersonPerFile || !options.statisticsInOwnFile;
        // The scale script is needed on the index for the overview image, or for person images
        // when person tables stay in the index page.
        boolean indexFileWithScaleImages = options.overviewImage;
        if (!indexFileWithScaleImages && !options.onePersonPerFile && options.withPersonImages) {
            indexFileWithScaleImages = true;
        }
        // Script files are copied beside the export only when scripts are not embedded. The scale
        // script is copied only if some image will be written.
        final boolean copyBirthDateScript = !options.includeJavaScriptInHtml;
        final boolean copyScaleImagesScript = !options.includeJavaScriptInHtml && (options.overviewImage || options.withPersonImages);
        // Opening the index also makes it currentHtmlWriter, which all the following write helpers
        // rely on.
        indexHtmlWriter = createHtmlFile(options.exportToFileName, title, "", indexFileWithBirthDateScripts,
                indexFileWithScaleImages, copyBirthDateScript, copyScaleImagesScript, "", true);
        indexHtmlWriter.writeHeader(title, 1);

        // Written before the table of contents, so the overview tree sits directly under the page
        // heading.
        if (options.overviewImage) {
            createAndInsertOverviewImage(title, progressCallBack);
        }

        writePersonListComment();

        final Person basePerson = this.personList.getBasePerson();
        // The base person is linked at the top. A note about family relations follows only when at
        // least one person has a non-empty family relation, since those relations are described
        // relative to the base person.
        if (basePerson != null) {
            indexHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.base.person"));
            writePerson(basePerson);
            indexHtmlWriter.writeBreakLine();

            boolean foundFamilyRelation = false;
            for (final Person person : this.personList) {
                final String familyRelation = person.getFamilyRelation();
                if (familyRelation != null && familyRelation.length() != 0) {
                    foundFamilyRelation = true;
                    break;
                }
            }
            if (foundFamilyRelation) {
                indexHtmlWriter.startFontSize(10);
                indexHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.base.person.notes"));
                indexHtmlWriter.endFontSize();
                indexHtmlWriter.writeBreakLine();
                indexHtmlWriter.writeBreakLine();
            }
        }

        // All statistics are computed up front, whether or not createStatistics is set. The table
        // of contents uses their sizes, and the event list is also used by every person table.
        final ArrayList<StatisticalData> ageList = new ArrayList<>();
        final ArrayList<StatisticalData> mothersAgeList = new ArrayList<>();
        final ArrayList<StatisticalData> fathersAgeList = new ArrayList<>();
        final ArrayList<StatisticalData> brideAgeList = new ArrayList<>();
        final ArrayList<StatisticalData> groomAgeList = new ArrayList<>();
        final ArrayList<StatisticalData> marriageLengthList = new ArrayList<>();
        calculateDateStatistics(ageList, mothersAgeList, fathersAgeList, brideAgeList, groomAgeList, marriageLengthList);

        final List<DaysToFirstChild> daysToFirstChildList = new ArrayList<>();
        final ArrayList<Marriage> marriageUnknownDateList = new ArrayList<>();
        final ArrayList<Person> childUnknownDateList = new ArrayList<>();
        calculateMarriageFirstChildStatistics(daysToFirstChildList, marriageUnknownDateList, childUnknownDateList);
        // The marriage-to-first-child section is listed if any of its three lists has an entry,
        // including lists that only hold unknown dates.
        final boolean hasMarriageFirstChild = marriageUnknownDateList.size() > 0 || childUnknownDateList.size() > 0 || daysToFirstChildList.size() > 0;

        final Map<String, List<Person>> birthDateMap = new HashMap<>();
        final Map<String, List<Person>> birthDayMap = new HashMap<>();
        final Map<String, List<Person>> birthDayAliveMap = new HashMap<>();
        final List<Person> unknownBirthDateList = new ArrayList<>();
        final Map<String, String> birthDateFormatMap = new HashMap<>();
        calculateBirthDateStatistics(birthDateMap, birthDayMap, birthDayAliveMap, unknownBirthDateList, birthDateFormatMap);

        final ArrayList<StatisticalData> marriageCountList = calculateMarriageCountStatistics();
        final ArrayList<StatisticalData> siblingCountList = calculateSiblingCountStatistics();
        final ArrayList<StatisticalData> childCountList = calculateChildCountStatistics();

        final Map<String, List<Person>> lastNameMap = new HashMap<>();
        final List<Person> unknownLastNameList = new ArrayList<>();
        calculateLastNameListStatistics(lastNameMap, unknownLastNameList);

        final Map<String, Map<Person, List<Link>>> linkPersonMap = new HashMap<>();
        final Map<String, Map<Marriage, List<Link>>> linkMarriageMap = new HashMap<>();
        final List<Person> noLinkList = new ArrayList<>();
        calculateLinkList(linkPersonMap, linkMarriageMap, noLinkList);

        final Map<Person, List<Link>> emailMap = new HashMap<>();
        final List<Person> noEmailList = new ArrayList<>();
        calculateEmailList(emailMap, noEmailList);

        final Map<Person, List<Link>> phoneNumberMap = new HashMap<>();
        final List<Person> noPhoneNumberList = new ArrayList<>();
        calculatePhoneNumberLinkMapList(phoneNumberMap, noPhoneNumberList);

        final List<EventData> eventList = calculateEvents();

        final Map<String, List<Person>> familyRelationMap = calculateFamilyRelationStatistics();

        final Map<String, List<Person>> degreeMap = calculateDegreeStatistics();

        final Map<String, List<Person>> titleMap = calculateTitleStatistics();

        final Map<String, List<Person>> nicknameMap = calculateNicknameStatistics();

        final Map<String, List<Person>> birthPlaceMap = calculateBirthPlaceStatistics();

        final Map<String, List<Person>> placeOfDeathMap = calculatePlaceOfDeathStatistics();

        final Map<String, List<Person>> placeOfBurialMap = calculatePlaceOfBurialStatistics();

        // The table of contents is written before any section, so it can only decide from the
        // collection sizes which sections will exist.
        writeTableOfContents(ageList, mothersAgeList, fathersAgeList, brideAgeList, groomAgeList, marriageLengthList,
                hasMarriageFirstChild, birthDateMap, birthDayMap, birthDayAliveMap, marriageCountList, siblingCountList,
                childCountList, lastNameMap, linkPersonMap, linkMarriageMap, emailMap, phoneNumberMap, eventList,
                familyRelationMap, degreeMap, titleMap, nicknameMap, birthPlaceMap, placeOfDeathMap, placeOfBurialMap);

        // Person tables go into the index or into person files. The returned count is -1 when the
        // export was stopped inside the loop.
        final int writtenPersonCount = writePersonTables(FileUtil.calculatePath(options.exportToFileName), eventList,
                progressCallBack);
        // On stop, the person file left open mid-loop is closed along with the index; statistics,
        // changelog and footer are skipped.
        if (progressCallBack.stop()) {
            if (writingPersonFile) {
                currentHtmlWriter.close();
            }
            indexHtmlWriter.close();
            return;
        }

        // Extra spacing is needed only when the statistics follow in this same page.
        if (!options.statisticsInOwnFile) {
            indexHtmlWriter.writeBreakLine();
            indexHtmlWriter.writeBreakLine();
        }

        progressCallBack.progressChanged("Exporting statistics");
        // writeStatistics saves and restores currentHtmlWriter itself, so the index is current
        // again afterwards for the changelog and footer.
        if (options.createStatistics) {
            writeStatistics(ageList, mothersAgeList, fathersAgeList, brideAgeList, groomAgeList, marriageLengthList,
                    hasMarriageFirstChild, daysToFirstChildList, marriageUnknownDateList, childUnknownDateList,
                    birthDateMap, birthDayMap, birthDayAliveMap, unknownBirthDateList, birthDateFormatMap,
                    marriageCountList, siblingCountList, childCountList, lastNameMap, unknownLastNameList,
                    linkPersonMap, linkMarriageMap, noLinkList, emailMap, noEmailList, phoneNumberMap,
                    noPhoneNumberList, eventList, familyRelationMap, degreeMap, titleMap, nicknameMap, birthPlaceMap,
                    placeOfDeathMap, placeOfBurialMap);
            if (progressCallBack.stop()) {
                return;
            }
        }

        // With changelogInOwnFile unset, the changelog is written into currentHtmlWriter, which is
        // the index again at this point.
        if (options.createChangelog) {
            progressCallBack.progressChanged("Exporting changelog");
            writeChangelog();
        }

        // The list's last edit time is shown in small type when known.
        final String editTimeDisplayString = this.personList.getEditTimeDisplayString();
        if (editTimeDisplayString != null) {
            indexHtmlWriter.startFontSize(10);
            final String line = FamilyTreeRelationsManager.getTranslation("html_export.edit_time") + editTimeDisplayString;
            indexHtmlWriter.writeText(line);
            indexHtmlWriter.endFontSize();
            indexHtmlWriter.writeBreakLine();
            indexHtmlWriter.writeBreakLine();
        }

        // Footer in small type: generation time, the source file name from saved settings when one
        // is set, and the application name, linked to the download site when that address is
        // known.
        indexHtmlWriter.startFontSize(7);
        final String generatedTime = DateUtil.dateToString(FamilyTreeConstants.TIME_FORMAT, new Date());
        String footer = "Generated on " + generatedTime;
        final String fileName = FamilyTreeSettings.load().getFileName();
        if (fileName != null && fileName.length() > 0) {
            footer += " from file \"" + FileUtil.calculateFileName(fileName) + "\"";
        }
        footer += " by ";
        indexHtmlWriter.writeText(footer);
        if (FamilyTreeUpdateHandler.downloadSiteUrl != null) {
            indexHtmlWriter.writeLinkNewWindow(FamilyTreeUpdateHandler.downloadSiteUrl, FamilyTreeConstants.APPLICATION_NAME, FamilyTreeConstants.APPLICATION_NAME);
        } else {
            indexHtmlWriter.writeText(FamilyTreeConstants.APPLICATION_NAME);
        }
        footer = " (Version: 1.0.22 (Build: 951), AR Common version: 1.1.8 (Build: 1533)). Copyright Ole Berg.";
        indexHtmlWriter.writeText(footer);
        indexHtmlWriter.endFontSize();

        // The index is closed only here, after every section that writes to it has finished.
        indexHtmlWriter.close();

        if (options.openAfterExport) {
            progressCallBack.progressChanged("Opening exported html");
            NetUtil.openBrowser(options.exportToFileName);
        }

        // The reported count includes every list entry visited, including skipped split-down
        // entries.
        progressCallBack.progressChanged("Exported " + writtenPersonCount + " persons");
    }

    /**
     * Opens a new HTML file, makes it currentHtmlWriter, and writes the head: title, icon,
     * optional reload script, scripts and image style. scriptPrefixFolder and imagePrefix are
     * relative prefixes such as "../" for pages one folder below the index. copyIcon copies the
     * icon file beside the export, and only the index call asks for it.
     */
    private HtmlWriter createHtmlFile(final String indexFileName, final String title, final String scriptPrefixFolder,
            final boolean withBirthDateScripts, final boolean withScaleImages, final boolean copyBirthDateScript,
            final boolean copyScaleImagesScript, final String imagePrefix, final boolean copyIcon) {
        final String language = FamilyTreeRelationsManager.getTranslation("html_export.language");
        final HtmlWriter writer = new HtmlWriter(indexFileName, FamilyTreeConstants.EXPORT_HTML_ENCODING, language);
        currentHtmlWriter = writer;
        final String filePath = FileUtil.calculatePath(indexFileName);
        // Embedded mode inlines the application icon as a PNG data URL. Otherwise the icon is
        // referenced by a relative path through imagePrefix, so pages in a sub-folder find the
        // copy next to the index.
        if (options.includeImagesInHtml) {
            final byte[] imageAsArray = ImageUtil.imageToByte(ImageUtil.loadFromFile(FamilyTreeConstants.APPLICATION_IMAGE_FULL_FILE_NAME));
            final String fileBase64 = Base64.getEncoder().encodeToString(imageAsArray);
            final String dataUrl = "data:image/png;base64," + fileBase64;
            writer.writeTitleAndIcon(title, dataUrl);
        } else {
            final String src = imagePrefix + FamilyTreeConstants.EXPORT_IMAGE_OUTPUT_FILE_NAME;
            writer.writeTitleAndIcon(title, src);
            if (copyIcon) {
                FileUtil.copy(FamilyTreeConstants.APPLICATION_IMAGE_FULL_FILE_NAME,
                        filePath + src, true);
            }
        }
        // Reload interval is 20 ms per person with a 2000 ms floor: 50 persons give max(1000,
        // 2000) = 2000 ms, and 500 persons give 10000 ms.
        if (options.runningReload) {
            writer.writeHtmlLine("<script>setInterval(function() {location.reload();}, "
                    + Math.max(personList.size() * 20, 2000) + ");</script>");
        }
        writeScripts(filePath, scriptPrefixFolder, withBirthDateScripts,
                withScaleImages, copyBirthDateScript, copyScaleImagesScript);
        // The margin rule is only needed where scaled tree images are drawn, keeping them off the
        // text below.
        if (withScaleImages) {
            writer.writeHtmlLine("<style>");
            writer.writeHtmlLine("img {");
            writer.writeHtmlLine("    margin-bottom: 10px;");
            writer.writeHtmlLine("}");
            writer.writeHtmlLine("</style>");
        }
        return writer;
    }

    /**
     * Writes script tags into currentHtmlWriter and copies script files into filePath when asked.
     * The birth-date script receives translated age words through window.birthDate fields. The
     * body onload and onresize handlers are wired last, so both scripts are defined when they run.
     */
    private void writeScripts(final String filePath, final String scriptPrefixFolder,
            final boolean withBirthDateScripts, final boolean withScaleImages,
            final boolean copyBirthDateScript, final boolean copyScaleImagesScript) {
        if (withBirthDateScripts) {
            // Embedding copies the source lines verbatim into a script element. Otherwise a src
            // tag points at the copy, with backslashes turned into slashes so the relative URL
            // works in a browser.
            if (options.includeJavaScriptInHtml) {
                final List<String> lines = FileUtil.readLinesInFile(FamilyTreeConstants.BIRTH_DATE_SOURCE_FILE_NAME);
                currentHtmlWriter.writeHtmlLine("<script>");
                for (final String line : lines) {
                    currentHtmlWriter.writeHtmlLine(line);
                }
                currentHtmlWriter.writeHtmlLine("</script>");
            } else {
                currentHtmlWriter.writeHtmlLine("<script src=\""
                        + scriptPrefixFolder + FamilyTreeConstants.BIRTH_DATE_OUTPUT_FILE_NAME.replace('\\', '/') + "\"></script>");
            }
            // Translated age words are handed to the script through window.birthDate. Each is
            // XML-encoded before being placed inside a JavaScript string literal.
            currentHtmlWriter.writeHtmlLine("<script>");
            currentHtmlWriter.writeHtmlLine("    window.birthDate.ageYear = \"" + XmlUtil.encodeXmlString(FamilyTreeRelationsManager.getAgeYear()) + "\";");
            currentHtmlWriter.writeHtmlLine("    window.birthDate.ageYears = \"" + XmlUtil.encodeXmlString(FamilyTreeRelationsManager.getAgeYears()) + "\";");
            currentHtmlWriter.writeHtmlLine("    window.birthDate.ageMonth = \"" + XmlUtil.encodeXmlString(FamilyTreeRelationsManager.getAgeMonth()) + "\";");
            currentHtmlWriter.writeHtmlLine("    window.birthDate.ageMonths = \"" + XmlUtil.encodeXmlString(FamilyTreeRelationsManager.getAgeMonths()) + "\";");
            currentHtmlWriter.writeHtmlLine("    window.birthDate.ageDay = \"" + XmlUtil.encodeXmlString(FamilyTreeRelationsManager.getAgeDay()) + "\";");
            currentHtmlWriter.writeHtmlLine("    window.birthDate.ageDays = \"" + XmlUtil.encodeXmlString(FamilyTreeRelationsManager.getAgeDays()) + "\";");
            currentHtmlWriter.writeHtmlLine("    window.birthDate.ageAnd = \"" + XmlUtil.encodeXmlString(FamilyTreeRelationsManager.getAgeAnd()) + "\";");
            currentHtmlWriter.writeHtmlLine("    window.birthDate.ageHasBirthDay = \""
                    + XmlUtil.encodeXmlString(FamilyTreeRelationsManager.getTranslation("html_export.age.has.birth.day")) + "\";");
            currentHtmlWriter.writeHtmlLine("    window.birthDate.ageNextBirthDay = \""
                    + XmlUtil.encodeXmlString(FamilyTreeRelationsManager.getTranslation("html_export.age.next.birth.day")) + "\";");
            currentHtmlWriter.writeHtmlLine("    window.birthDate.ageHasWeddingAnniversary = \""
                    + XmlUtil.encodeXmlString(FamilyTreeRelationsManager.getTranslation("html_export.age.has.wedding.anniversary")) + "\";");
            currentHtmlWriter.writeHtmlLine("</script>");
        }
        // Copying is decided separately from withBirthDateScripts. Only the index call asks for
        // it; person, statistics and changelog files pass false and reach the single copy through
        // "../".
        if (copyBirthDateScript) {
            FileUtil.copy(FamilyTreeConstants.BIRTH_DATE_SOURCE_FILE_NAME,
                    filePath + FamilyTreeConstants.BIRTH_DATE_OUTPUT_FILE_NAME, true);
        }
        if (withScaleImages) {
            if (options.includeJavaScriptInHtml) {
                final List<String> lines = FileUtil.readLinesInFile(FamilyTreeConstants.SCALE_IMAGES_SOURCE_FILE_NAME);
                currentHtmlWriter.writeHtmlLine("<script>");
                for (final String line : lines) {
                    currentHtmlWriter.writeHtmlLine(line);
                }
                currentHtmlWriter.writeHtmlLine("</script>");
            } else {
                currentHtmlWriter.writeHtmlLine("<script src=\""
                        + scriptPrefixFolder + FamilyTreeConstants.SCALE_IMAGES_OUTPUT_FILE_NAME.replace('\\', '/') + "\"></script>");
            }
            // A visible warning paragraph with id ScaleImagesId. Its text names the inline
            // function or the script file, depending on whether scripts are embedded.
            currentHtmlWriter.writeHtmlLine("<p id=\"ScaleImagesId\"><font color=\"Red\">"
                    + (options.includeJavaScriptInHtml ? "scaleImages()" : "ScaleImages.js") + " is not running!!! Is JavaScript deactivated?</font></p>");
        }
        if (copyScaleImagesScript) {
            FileUtil.copy(FamilyTreeConstants.SCALE_IMAGES_SOURCE_FILE_NAME,
                    filePath + FamilyTreeConstants.SCALE_IMAGES_OUTPUT_FILE_NAME, true);
        }
        // Handlers depend on which scripts are present. With both, onload runs scaleImages then
        // birthDate. Resizing rescales only after window.lastClientWidth has been recorded by an
        // earlier scaling run.
        if (withBirthDateScripts) {
            if (withScaleImages) {
                currentHtmlWriter.writeHtmlLine("<script>");
                currentHtmlWriter.writeHtmlLine("    document.body.onresize = function() {if (!window.lastClientWidth) {return ;}scaleImages();}");
                currentHtmlWriter.writeHtmlLine("    document.body.onload = function() {scaleImages();birthDate();}");
                currentHtmlWriter.writeHtmlLine("</script>");
            } else {
                currentHtmlWriter.writeHtmlLine("<script>");
                currentHtmlWriter.writeHtmlLine("    document.body.onload = birthDate;");
                currentHtmlWriter.writeHtmlLine("</script>");
            }
        } else if (withScaleImages) {
            currentHtmlWriter.writeHtmlLine("<script>");
            currentHtmlWriter.writeHtmlLine("    document.body.onresize = function() {if (!window.lastClientWidth) {return ;}scaleImages();}");
            currentHtmlWriter.writeHtmlLine("    document.body.onload = scaleImages;");
            currentHtmlWriter.writeHtmlLine("</script>");
        }
    }

    /**
     * Replaces any existing dialog with a new one on the event thread and waits for it. The
     * returned reference is therefore set by the time this method returns.
     */
    public static ExportImageJDialog showExportImageJDialog(final FamilyTreeController familyTreeController) {
        GUIUtil.runInEventThreadAndWait(new Runnable() {
            public void run() {
                HtmlExporter.hideExportImageJDialog();
                exportImageJDialog = new ExportImageJDialog(familyTreeController, false, false);
                exportImageJDialog.setVisible(true);
            }
        });
        return exportImageJDialog;
    }

    /**
     * Disposes of and forgets the dialog on the event thread; does nothing when there is none.
     * Called before creating a new dialog so only one exists at a time.
     */
    public static void hideExportImageJDialog() {
        GUIUtil.runInEventThreadAndWait(new Runnable() {
            public void run() {
                if (exportImageJDialog == null) {
                    return;
                }
                exportImageJDialog.dispose();
                exportImageJDialog = null;
            }
        });
    }

    /**
     * Renders the whole tree as one image at the top of the index. A deep clone is drawn with its
     * title removed, so the image carries no title text. The component is first reset to no list,
     * zoom 2.0 and the first configured maximum width.
     */
    private void createAndInsertOverviewImage(final String title, final ProgressCallBack progressCallBack) {
        progressCallBack.progressChanged("Exporting overview image");
        final PersonList personListToImage = personList.deepClone(false);
        personListToImage.setTitle(null);
        final Runnable runnable = new Runnable() {
            public void run() {
                // Clearing the person list first drops any tree left over from an earlier render
                // before the new settings apply.
                exportImageJDialog.getFamilyTreeJComponent().setPersonList(null);
                exportImageJDialog.getFamilyTreeJComponent().setZoom(2.0F);
                exportImageJDialog.getFamilyTreeJComponent().setMaxWidth(FamilyTreeConstants.MAX_WIDTHS[0]);
                exportImageJDialog.setImageXPadding(FamilyTreeConstants.EXPORT_HTML_OVERVIEW_IMAGE_X_PADDING);
                exportImageJDialog.setImageYPadding(FamilyTreeConstants.EXPORT_HTML_OVERVIEW_IMAGE_Y_PADDING);
            }
        };
        // invokeAndWait blocks until the setup has run, so the render started later sees this zoom
        // and width. Its checked exceptions are rethrown unchecked and abort the export.
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (final InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (final InterruptedException e) {
            throw new RuntimeException(e);
        }
        String filePath = FileUtil.calculatePath(options.exportToFileName);
        // The file name comes from the title with special file-name characters replaced and spaces
        // turned into underscores. A title "Smith family" with no special characters gives
        // Full_tree_of_Smith_family.gif.
        String fileName = FileUtil.replaceAllSpecialFileNameChars("Full tree of " + title + ".gif");
        fileName = fileName.replace(' ', '_');
        // No person is selected, names stay horizontal, and the image map is named "compact". The
        // hitbox values are passed as offsets, which calculateCoords uses to enlarge each person's
        // clickable area on both sides.
        createAndInsertImageFile(filePath, FamilyTreeConstants.IMAGE_OFFSET_PATH + fileName, "", personListToImage,
                false, new ArrayList<Person>(), "compact", title, null, FamilyTreeConstants.EXPORT_HTML_OVERVIEW_EXTRA_PERSON_HITBOX_X,
                FamilyTreeConstants.EXPORT_HTML_OVERVIEW_EXTRA_PERSON_HITBOX_Y, progressCallBack);
    }

    /**
     * Writes the list's notes under a translated heading, with person names and URLs turned into
     * links. Missing or empty notes write nothing at all.
     */
    private void writePersonListComment() {
        final String comment = personList.getComment();
        if (comment == null || comment.length() == 0) {
            return;
        }

        currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.notes"));
        currentHtmlWriter.writeBreakLine();
        writeComment(comment, 0);
        currentHtmlWriter.writeBreakLine();
        currentHtmlWriter.writeBreakLine();
    }

    /**
     * Lists every top-level person, then one link per statistic that has data, then the changelog
     * link. Each link is guarded by the same emptiness test its write method uses before writing
     * its section.
     */
    private void writeTableOfContents(final ArrayList<StatisticalData> ageList,
            final ArrayList<StatisticalData> mothersAgeList, final ArrayList<StatisticalData> fathersAgeList,
            final ArrayList<StatisticalData> brideAgeList, final ArrayList<StatisticalData> groomAgeList,
            final ArrayList<StatisticalData> marriageLengthList, final boolean hasMarriageFirstChild,
            final Map<String, List<Person>> birthDateMap, final Map<String, List<Person>> birthDayMap,
            final Map<String, List<Person>> birthDayAliveMap, final ArrayList<StatisticalData> marriageCountList,
            final ArrayList<StatisticalData> siblingCountList, final ArrayList<StatisticalData> childCountList,
            final Map<String, List<Person>> lastNameMap, final Map<String, Map<Person, List<Link>>> linkPersonMap,
            final Map<String, Map<Marriage, List<Link>>> linkMarriageMap, final Map<Person, List<Link>> emailMap,
            final Map<Person, List<Link>> phoneNumberMap, final List<EventData> eventList,
            final Map<String, List<Person>> familyRelationMap, final Map<String, List<Person>> degreeMap,
            final Map<String, List<Person>> titleMap, final Map<String, List<Person>> nicknameMap,
            final Map<String, List<Person>> birthPlaceMap, final Map<String, List<Person>> placeOfDeathMap,
            final Map<String, List<Person>> placeOfBurialMap) {
        currentHtmlWriter.writeHeader(FamilyTreeRelationsManager.getTranslation("html_export.table_of_contents.title"),
                3);

        final int indent = 10;

        currentHtmlWriter.startBold();
        currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.table_of_contents.column_header"));
        currentHtmlWriter.endBold();
        currentHtmlWriter.writeBreakLine();
        for (final Person person : personList) {
            // Entries that have a split-down counterpart are skipped, so each person is listed
            // only once.
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            // Ten non-breaking spaces indent each person under the column header.
            for (int i = 0; i < indent; i++) {
                currentHtmlWriter.writeNbsp();
            }
            writePerson(person);
            currentHtmlWriter.writeBreakLine();
        }
        currentHtmlWriter.writeBreakLine();
        // With one statistic per file there is no single statistics page to link to, so the group
        // heading is written as plain text.
        if (options.createStatistics) {
            if (options.oneStatisticPerFile) {
                final String translation = getTranslationForAnchorId(STATISTICS_ANCHOR_ID);
                currentHtmlWriter.writeTextLine(translation);
                currentHtmlWriter.writeBreakLine();
            } else {
                writeTableOfContentsLink(STATISTICS_ANCHOR_ID, 0);
            }
            if (ageList.size() > 0) {
                writeTableOfContentsLink(AGE_ANCHOR_ID, indent);
            }
            if (mothersAgeList.size() > 0) {
                writeTableOfContentsLink(MOTHERS_AGE_GIVING_BIRTH_ANCHOR_ID, indent);
            }
            if (fathersAgeList.size() > 0) {
                writeTableOfContentsLink(FATHERS_AGE_GIVING_BIRTH_ANCHOR_ID, indent);
            }
            if (brideAgeList.size() > 0) {
                writeTableOfContentsLink(BRIDE_AGE_AT_MARRIAGE_ANCHOR_ID, indent);
            }
            if (groomAgeList.size() > 0) {
                writeTableOfContentsLink(GROOM_AGE_AT_MARRIAGE_ANCHOR_ID, indent);
            }
            if (marriageLengthList.size() > 0) {
                writeTableOfContentsLink(MARRIAGE_LENGTH_ANCHOR_ID, indent);
            }
            if (hasMarriageFirstChild) {
                writeTableOfContentsLink(MARRIED_FIRST_CHILD_DISTANCE_ANCHOR_ID, indent);
            }
            if (birthDateMap.size() > 0) {
                writeTableOfContentsLink(BIRTH_DATE_ANCHOR_ID, indent);
            }
            if (birthDayMap.size() > 0) {
                writeTableOfContentsLink(BIRTH_DAY_ANCHOR_ID, indent);
            }
            if (birthDayAliveMap.size() > 0) {
                writeTableOfContentsLink(BIRTH_DAY_ALIVE_ONLY_ANCHOR_ID, indent);
            }
            if (marriageCountList.size() > 0) {
                writeTableOfContentsLink(NUMBER_OF_MARRIAGES_ANCHOR_ID, indent);
            }
            if (siblingCountList.size() > 0) {
                writeTableOfContentsLink(NUMBER_OF_SIBLINGS_ANCHOR_ID, indent);
            }
            if (childCountList.size() > 0) {
                writeTableOfContentsLink(NUMBER_OF_CHILDREN_ANCHOR_ID, indent);
            }
            if (personList.size() > 0) {
                writeTableOfContentsLink(INDEX_ANCHOR_ID, indent);
            }
            // One last-name map feeds two sections, alphabetical and by count, so both links share
            // the same test.
            if (lastNameMap.size() > 0) {
                writeTableOfContentsLink(LAST_NAME_ALPHABETICAL_ANCHOR_ID, indent);
                writeTableOfContentsLink(LAST_NAME_COUNT_ANCHOR_ID, indent);
            }
            // The link section also covers marriage links, so either map being non-empty is
            // enough.
            if (linkPersonMap.size() > 0 || linkMarriageMap.size() > 0) {
                writeTableOfContentsLink(LINK_ANCHOR_ID, indent);
            }
            if (emailMap.size() > 0) {
                writeTableOfContentsLink(EMAIL_ANCHOR_ID, indent);
            }
            if (phoneNumberMap.size() > 0) {
                writeTableOfContentsLink(PHONE_NUMBER_ANCHOR_ID, indent);
            }
            if (eventList.size() > 0) {
                writeTableOfContentsLink(EVENT_ANCHOR_ID, indent);
            }
            if (familyRelationMap.size() > 0) {
                writeTableOfContentsLink(FAMILY_RELATION_ANCHOR_ID, indent);
            }
            if (degreeMap.size() > 0) {
                writeTableOfContentsLink(DEGREE_ANCHOR_ID, indent);
            }
            if (titleMap.size() > 0) {
                writeTableOfContentsLink(TITLE_ANCHOR_ID, indent);
            }
            if (nicknameMap.size() > 0) {
                writeTableOfContentsLink(NICK_NAME_ANCHOR_ID, indent);
            }
            if (birthPlaceMap.size() > 0) {
                writeTableOfContentsLink(BIRTH_PLACE_ANCHOR_ID, indent);
            }
            if (placeOfDeathMap.size() > 0) {
                writeTableOfContentsLink(PLACE_OF_DEATH_ANCHOR_ID, indent);
            }
            if (placeOfBurialMap.size() > 0) {
                writeTableOfContentsLink(PLACE_OF_BURIAL_ANCHOR_ID, indent);
            }
        }
        currentHtmlWriter.writeBreakLine();
        currentHtmlWriter.writeBreakLine();

        // The changelog link points at its own file, or at an in-page anchor. The anchor link is
        // written only when person tables stay in the index or statistics are written inline
        // there.
        if (options.createChangelog) {
            final List<String> changelog = personList.getChangelog();
            if (changelog != null && changelog.size() > 0) {
                if (options.changelogInOwnFile) {
                    currentHtmlWriter.writeLink(FamilyTreeConstants.EXPORT_CHANGELOG_FILE_NAME, CHANGELOG_ANCHOR_ID);
                } else if (!options.onePersonPerFile || (options.createStatistics && !options.statisticsInOwnFile)) {
                    currentHtmlWriter.writeLink("#" + CHANGELOG_ANCHOR_ID, CHANGELOG_ANCHOR_ID);
                }
                currentHtmlWriter.writeBreakLine();
                currentHtmlWriter.writeBreakLine();
            }
        }
    }

    /**
     * Link targets depend on the options. With anchor id Age they are "#Age" for inline
     * statistics, "Statistics.html#Age" for a shared statistics file, or the per-statistic file
     * name from calculateOneStatisticFileName.
     */
    private void writeTableOfContentsLink(final String anchorId, final int indent) {
        for (int i = 0; i < indent; i++) {
            currentHtmlWriter.writeNbsp();
        }
        final String translation = getTranslationForAnchorId(anchorId);
        String id;
        if (options.statisticsInOwnFile) {
            if (options.oneStatisticPerFile) {
                id = calculateOneStatisticFileName(anchorId);
            } else {
                id = "Statistics.html#" + anchorId;
            }
        } else {
            id = "#" + anchorId;
        }
        currentHtmlWriter.writeLink(id, translation);
        currentHtmlWriter.writeBreakLine();
    }

    /**
     * Writes one details table per top-level person, into the index or into each person's own
     * file. It returns the number of list entries visited, including skipped split-down entries,
     * or -1 when stopped.
     */
    private int writePersonTables(final String filePath, final List<EventData> eventList,
            final ProgressCallBack progressCallBack) {
        // Saved so currentHtmlWriter points back at the index after person files have replaced it.
        final HtmlWriter htmlWriter = currentHtmlWriter;

        final SimpleDateFormat dateFormat = FamilyTreeRelationsManager.getHtmlExportDisplayDateFormat();

        progressCallBack.progressChanged("Exporting person start");
        int exportedPersonCount = 0;
        // The image dialog is reset, loads its settings, and gets the person-image padding once,
        // before the loop renders any person.
        if (options.withPersonImages) {
            GUIUtil.runInEventThreadAndWait(new Runnable() {
                public void run() {
                    exportImageJDialog.getFamilyTreeJComponent().setPersonList(null);
                    exportImageJDialog.loadSettings();
                    exportImageJDialog.setImageXPadding(FamilyTreeConstants.EXPORT_HTML_PERSON_IMAGE_X_PADDING);
                    exportImageJDialog.setImageYPadding(FamilyTreeConstants.EXPORT_HTML_PERSON_IMAGE_Y_PADDING);
                }
            });
        }
        for (final Person person : personList) {
            // Checked once per person so a stop request takes effect between tables.
            if (progressCallBack.stop()) {
                return -1;
            }
            exportedPersonCount++;
            progressCallBack.progressChanged("Exporting person " + exportedPersonCount + " / " + personList.size());

            // Family relations (parents, spouses, siblings) are read from the split-top copy,
            // while names, marriages and children come from this entry itself.
            Person splitTopPerson = person;
            if (person.getSplitTopPerson() != null) {
                splitTopPerson = person.getSplitTopPerson();
            }

            // Skipped after counting, so the progress text still runs up to the full list size.
            if (person.getSplitDownPerson() != null) {
                continue;
            }

            // Each person file sits one folder down, hence the "../" prefixes for scripts and
            // images. It always includes the birth-date script, since the age row may contain a
            // script-updated span.
            if (options.onePersonPerFile) {
                String personFileName = getPersonFileNamePostfix(person);
                final String personDisplayName = person.fullName(true, true, false);
                createHtmlFile(filePath + personFileName, personDisplayName, "../", true,
                        options.withPersonImages, false, false, "../", false);
                writingPersonFile = true;
            }

            // The header anchor "id" plus the person id is the target of in-page person links
            // built by getPersonLink.
            currentHtmlWriter.writeHeader(person.fullName(true, true, true), 2, "id" + person.getId());

            if (options.withPersonImages) {
                createAndInsertPersonImageFile(person, filePath, progressCallBack);
                if (progressCallBack.stop()) {
                    return -1;
                }
            }

            currentHtmlWriter.startTable(true, true, null);

            writeField(FamilyTreeRelationsManager.getTranslation("html_export.family_relation"), person.getFamilyRelation());
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.degree"), person.getDegree());
            // A missing title falls back to a default derived from the person.
            String title = person.getTitle();
            if (title == null || title.length() == 0) {
                title = FamilyTreeRelationsManager.getDefaultTitle(person);
            }
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.title"), title);
            final String fullName = person.fullName(false);
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.full_name"), fullName);

            // The birth name row appears only when it differs from the full birth name shown in
            // the next row.
            if (person.getBirthName() != null && !person.fullBirthName().equals(person.getBirthName())) {
                writeField(FamilyTreeRelationsManager.getTranslation("html_export.birth_name"), person.getBirthName());
            }
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.full_birth_name"), person.fullBirthName());

            writeField(FamilyTreeRelationsManager.getTranslation("html_export.nickname"), person.getNickname());
            writeNameFieldIfSpecial(FamilyTreeRelationsManager.getTranslation("html_export.first_name"), person.getFirstName(), fullName);
            writeNameFieldIfSpecial(FamilyTreeRelationsManager.getTranslation("html_export.middle_name"), person.getMiddleName(), fullName);
            writeNameFieldIfSpecial(FamilyTreeRelationsManager.getTranslation("html_export.last_name"), person.getLastName(), fullName);

            // Unknown gender writes no row. Any other unexpected value raises an exception rather
            // than being silently skipped.
            if (person.getGender() != null) {
                String genderText = null;
                switch (person.getGender()) {
                case FEMALE:
                    genderText = FamilyTreeRelationsManager.getTranslation("html_export.gender.female");
                    break;
                case MALE:
                    genderText = FamilyTreeRelationsManager.getTranslation("html_export.gender.male");
                    break;
                case UNKNOWN:
                    break;
                default:
                    throw new RuntimeException("Unknown gender " + person.getGender());
                }
                if (genderText != null) {
                    writeField(FamilyTreeRelationsManager.getTranslation("html_export.gender"), genderText);
                }
            }

            final String maritalStatus = FamilyTreeRelationsManager.getMaritalStatus(person);
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.marital_status"), maritalStatus);

            // Dates are formatted with the export display format and capitalised after any
            // approximate marker.
            String birthDateString = person.getBirthDate().toString(dateFormat, false, true);
            birthDateString = dateWithFirstLetterInUpperCase(birthDateString);
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.birth_date"), birthDateString);
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.birth_place"), person.getBirthPlace());

            String dateOfDeathString = person.getDateOfDeath().toString(dateFormat, true, true);
            dateOfDeathString = dateWithFirstLetterInUpperCase(dateOfDeathString);
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.date_of_death"), dateOfDeathString);
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.place_of_death"), person.getPlaceOfDeath());

            String dateOfBurialString = person.getDateOfBurial().toString(dateFormat, true, true);
            dateOfBurialString = dateWithFirstLetterInUpperCase(dateOfBurialString);
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.date_of_burial"), dateOfBurialString);
            writeField(FamilyTreeRelationsManager.getTranslation("html_export.place_of_burial"), person.getPlaceOfBurial());

            // The age row can hold a span the birth-date script recalculates, so it is written
            // through writePersonAge rather than writeField.
            if (person.isAgeKnown()) {
                writeFieldStart(FamilyTreeRelationsManager.getTranslation("html_export.age"));
                writePersonAge(person, false);
                writeFieldEnd();
            }

            // Parents are taken from the split-top copy, and the notes compare the parent with
            // that copy's dates.
            writeParent(FamilyTreeRelationsManager.getTranslation("html_export.mother"), splitTopPerson.getMother(), splitTopPerson);
            writeParent(FamilyTreeRelationsManager.getTranslation("html_export.father"), splitTopPerson.getFather(), splitTopPerson);

            List<Marriage> marriages = person.getMarriages();
            if (marriages != null) {
                writeMarriages(marriages, person);
            }

            // The person is removed from its own spouse list. Half spouses are the wider list
            // minus spouses and self: wider {A, B, C, self} and spouses {A} give half spouses {B,
            // C}.
            List<Person> spouses = splitTopPerson.getSpouses();
            spouses.remove(splitTopPerson);
            writePersonsRow(FamilyTreeRelationsManager.getTranslation("html_export.spouses"), spouses, false, null);
            final List<Person> halfSpouses = splitTopPerson.getSpousesAndHalfSpouses();
            halfSpouses.removeAll(spouses);
            halfSpouses.remove(splitTopPerson);
            writePersonsRow(FamilyTreeRelationsManager.getTranslation("html_export.half_spouses"), halfSpouses, false, null);

            // Copied before removing self. Half siblings are the wider list minus full siblings
            // and self: wider {A, B, C, self} and full {A, self} give full {A} and half {B, C}.
            List<Person> siblings = new ArrayList<>(splitTopPerson.getSiblings());
            siblings.remove(splitTopPerson);
            writePersonsRow(FamilyTreeRelationsManager.getTranslation("html_export.siblings"), siblings, true, person);
            List<Person> halfSiblings = splitTopPerson.getSiblingsAndHalfSiblings();
            halfSiblings.removeAll(siblings);
            halfSiblings.remove(splitTopPerson);
            writePersonsRow(FamilyTreeRelationsManager.getTranslation("html_export.half_siblings"), halfSiblings, true, person);

            List<Person> children = person.getChildren();
            writePersonsRow(FamilyTreeRelationsManager.getTranslation("html_export.children"), children, true, person);
            List<Person> stepChildren = person.getStepchildren();
            writePersonsRow(FamilyTreeRelationsManager.getTranslation("html_export.stepchildren"), stepChildren, true, person);
            List<Person> halfChildren = person.getHalfChildren();
            // The half-children row is skipped when it equals the stepchildren list, so the same
            // names are not written twice.
            if (!halfChildren.equals(stepChildren)) {
                writePersonsRow(FamilyTreeRelationsManager.getTranslation("html_export.half_children"), halfChildren, true, person);
            }

            if (person.getComment() != null && person.getComment().length() > 0) {
                writeFieldStart(FamilyTreeRelationsManager.getTranslation("html_export.comment"));
                writeComment(person.getComment(), 0);
                writeFieldEnd();
            }

            // Links are written in a single field, each on its own line with its notes.
            final List<Link> links = person.getLinks();
            if (links != null) {
                writeFieldStart(FamilyTreeRelationsManager.getTranslation("html_export.links"));
                writeLinks(person, links, 0, 4);
                writeFieldEnd();
            }

            // Adds the person's events as a nested table when any mention them.
            writePersonEventList(eventList, person);

            currentHtmlWriter.endTable();
            currentHtmlWriter.writeBreakLine();
            currentHtmlWriter.writeBreakLine();

            // Each person file ends with a home link back to the index and is closed before the
            // next person is written.
            if (options.onePersonPerFile) {
                final String homeFileName = FileUtil.calculateFileName(options.exportToFileName);
                currentHtmlWriter.writeLink("../" + homeFileName, FamilyTreeRelationsManager.getTranslation("html_export.home"));
                currentHtmlWriter.close();
                writingPersonFile = false;
            }
        }

        // Points helpers back at the index, since person files replaced currentHtmlWriter.
        currentHtmlWriter = htmlWriter;

        return exportedPersonCount;
    }

    /**
     * Writes a name part only when it contains a space and differs from the full name. For
     * example, the first name "Anna Marie" in the full name "Anna Marie Smith" gets its own row,
     * while "Anna" does not.
     */
    private void writeNameFieldIfSpecial(final String translation, final String namePart, final String fullName) {
        if (namePart != null && namePart.contains(" ") && !namePart.equals(fullName)) {
            writeField(translation, namePart);
        }
    }

    /**
     * Renders a small tree for one person: the related persons, plus all children of both parents
     * when there are at most 15 of them. The drawn list is a clone in which the person is un-split
     * and selected. The image and its map go into the person's table.
     */
    private void createAndInsertPersonImageFile(final Person person, final String filePath,
            final ProgressCallBack progressCallBack) {
        String fileName = FileUtil.replaceAllSpecialFileNameChars("Sub tree for " + person.fullName(true, true, false) + "-" + person.getId() + ".gif");
        fileName = fileName.replace(' ', '_');
        final String imageFilePath = FamilyTreeConstants.IMAGE_OFFSET_PATH + fileName;

        List<Person> relatedPersons = personList.getRelatedPersons(person);
        HashSet<Person> allSiblings = new HashSet<>();
        if (person.getMother() != null) {
            allSiblings.addAll(person.getMother().getChildren());
        }
        if (person.getFather() != null) {
            allSiblings.addAll(person.getFather().getChildren());
        }
        // With more than 15 children across both parents, none are added and only the related
        // persons are drawn.
        if (allSiblings.size() <= 15) {
            for (Person personPerson : allSiblings) {
                if (!relatedPersons.contains(personPerson)) {
                    relatedPersons.add(personPerson);
                }
            }
        }

        final PersonList personListToImage = personList.getSubListCloned(relatedPersons, false, false);
        final ArrayList<Person> toSelect = new ArrayList<>();
        final Person personInList = personListToImage.findPersonWithId(person.getId());
        // Unsplitting draws the person once, so the selection and the image map refer to a single
        // box.
        if (personInList.getSplitDownPerson() != null || personInList.getSplitTopPerson() != null || personInList.isSplit()) {
            personListToImage.unsplitPerson(personInList);
        }
        toSelect.add(personInList);
        boolean verticalNames = false;
        // More than three children or siblings switch the tree to vertical names.
        if (personInList.getChildren() != null && personInList.getChildren().size() > 3) {
            verticalNames = true;
        } else if (personInList.getSiblings().size() > 3) {
            verticalNames = true;
        }

        // Each clone whose original has a split-down copy takes that copy's id, so image-map links
        // built from the clone use the id of the entry written to the page.
        for (Person personPerson : relatedPersons) {
            Person other = getCurrentSplitPerson(personPerson);
            if (other == personPerson) {
                continue;
            }

            Person otherInList = personListToImage.findPersonWithId(personPerson.getId());
            otherInList.setIdHack(other.getId());
        }

        // Remove title as in the full image export
        personListToImage.setTitle(null);

        // The map name "map" plus the person id keeps image maps distinct when several share one
        // page.
        String imageTitle = "Sub tree image for " + person.toDisplayString();
        final String mapName = "map" + person.getId();
        String imagePrefix = "";
        // Person files are one folder down, so their image paths need "../".
        if (options.onePersonPerFile) {
            imagePrefix = "../";
        }
        createAndInsertImageFile(filePath, imageFilePath, imagePrefix, personListToImage, verticalNames, toSelect,
                mapName, imageTitle, person, 0, 0, progressCallBack);
    }

    /**
     * Asks the dialog on the event thread to render personListToImage to a file or to a byte
     * array. It then waits by polling and writes the image and its map into currentHtmlWriter.
     * Returns without writing anything when the export is stopped during the wait.
     */
    private void createAndInsertImageFile(final String filePath, final String imageFilePath,
            final String imagePrefix, final PersonList personListToImage, final boolean verticalNames,
            final ArrayList<Person> toSelect, final String mapName, final String imageTitle, final Person person,
            final int xOffset, final int yOffset, final ProgressCallBack progressCallBack) {
        // A completion flag left set from an earlier render would end the wait below at once, so
        // it must be clear on entry.
        if (exportImageJDialog.exportComplete()) {
            throw new RuntimeException("exportImageJDialog.exportComplete()");
        }
        // The polling loop sleeps on the calling thread; on the event thread it would block the
        // very render it waits for.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Export html with images must run in its own thread");
        }

        final String fileToExportFinal = filePath + imageFilePath;
        final Runnable runnable = new Runnable() {
            public void run() {
                exportImageJDialog.getFamilyTreeJComponent().setVerticalNames(verticalNames);
                if (options.includeImagesInHtml) {
                    exportImageJDialog.startExportToArray(personListToImage, toSelect);
                } else {
                    exportImageJDialog.startExportToFile(personListToImage, fileToExportFinal, toSelect);
                }
            }
        };
        // invokeLater, not invokeAndWait: the render completes on its own and signals through
        // exportComplete().
        SwingUtilities.invokeLater(runnable);

        // Polls every 100 ms for at most 1000 checks, about 100 seconds, ending early on stop or
        // on completion.
        int exportTimeOut = 1000;
        while (exportTimeOut-- > 0 && !progressCallBack.stop() && !exportImageJDialog.exportComplete()) {
            Util.sleep(100);
        }
        if (progressCallBack.stop()) {
            return;
        }
        // Fewer than 10 remaining checks counts as a timeout. Completion seen after about 100
        // sleeps leaves 899 and passes; running out of checks leaves -1 and fails.
        if (exportTimeOut < 10) {
            throw new RuntimeException("Timeout");
        }
        // Reset before the results are read, so the next render starts with the flag clear, as the
        // check at the top requires.
        exportImageJDialog.resetExportComplete();
        final PersonPresentationList personPresentationList = exportImageJDialog.getPersonPresentationList();
        if (personPresentationList == null) {
            throw new RuntimeException("personPresentationList == null");
        }
        byte[] imageAsArray = null;
        if (options.includeImagesInHtml) {
            imageAsArray = exportImageJDialog.getImageAsArray();
            if (imageAsArray == null) {
                throw new RuntimeException("imageAsArray == null");
            }
        }
        // The href uses imagePrefix plus the relative path, which suits pages one folder down.
        // fileToExportFinal is the image's location on disk.
        writeImage(imageTitle, personPresentationList, imagePrefix + imageFilePath, fileToExportFinal, imageAsArray,
                exportImageJDialog.getZoom(), exportImageJDialog.getImageXPadding(),
                exportImageJDialog.getImageYPadding(), xOffset, yOffset, mapName, person);
    }

    /**
     * Builds an image map from link areas and then person areas, and writes the image as a data
     * URL when bytes are given, or as a path. The map is created on first use, so a drawing with
     * no areas yields no map.
     */
    private void writeImage(final String imageTitle, final PersonPresentationList personPresentationList,
            final String imageFilePath, final String imageFileLocation, final byte[] imageAsArray, final float zoom,
            final int xPadding, final int yPadding, final int xOffset, final int yOffset, final String mapName,
            final Person person) {
        HtmlWriter.HtmlImageMap htmlImageMap = null;
        final Rectangle viewBounds = personPresentationList.getBoundary();

        List<LinkPresentation> linkPresentations = personPresentationList.getLinkPresentations();
        if (linkPresentations != null) {
            for (LinkPresentation linkPresentation : linkPresentations) {
                // Link areas use zero offsets, so they cover exactly the drawn link box.
                String coords = calculateCoords(linkPresentation.location, viewBounds, zoom, xPadding, yPadding, 0, 0);
                if (htmlImageMap == null) {
                    htmlImageMap = new HtmlWriter.HtmlImageMap(mapName, mapName);
                }
                // Each link area opens the link's URL, with its display URL and text as the area's
                // labels.
                htmlImageMap.add(new HtmlWriter.HtmlImageArea("rect", coords, linkPresentation.link.getUrl().toString(),
                        linkPresentation.link.getDisplayUrl(), linkPresentation.link.getDisplayText(), true));
            }
        }

        for (final PersonPresentation personPresentation : personPresentationList) {
            final String coords = calculateCoords(personPresentation.getBoundary(), viewBounds, zoom, xPadding, yPadding, xOffset, yOffset);
            // Person areas link to the page entry of the split-down copy when there is one.
            final String personLink = getPersonLink(getCurrentSplitPerson(personPresentation.getPerson()));
            if (htmlImageMap == null) {
                htmlImageMap = new HtmlWriter.HtmlImageMap(mapName, mapName);
            }

            // The person this sub-tree belongs to gets an area without an href; every other person
            // links to their own entry.
            boolean sameAsPerson = false;
            if (person != null && personPresentation.getPerson().equals(person)) {
                sameAsPerson = true;
            }
            htmlImageMap.add(new HtmlWriter.HtmlImageArea("rect", coords, sameAsPerson ? null : personLink,
                    personPresentation.getPerson().toDisplayString(), personPresentation.getPerson().toDisplayString(), false));
        }

        if (imageAsArray != null) {
            final String fileBase64 = Base64.getEncoder().encodeToString(imageAsArray);
            final String dataUrl = "data:image/png;base64," + fileBase64;
            currentHtmlWriter.writeImage(dataUrl, imageTitle, htmlImageMap);
        } else {
            currentHtmlWriter.writeImage(imageFilePath, imageTitle, htmlImageMap);
        }
    }

    /**
     * Maps a drawn box to image pixels: subtract the view origin and the offset, scale by zoom,
     * add padding, and widen the size by twice the offset. With view x 100, box x 150, offset 0,
     * zoom 2 and padding 10, xStart is (50*2)+10 = 110. A width of 40 then gives xEnd 190.
     */
    private String calculateCoords(final Rectangle2D bounds, final Rectangle viewBounds, final float zoom, final int xPadding,
            final int yPadding, final int xOffset, final int yOffset) {
        final int xStart = (int) ((-viewBounds.x + bounds.getX() - xOffset) * zoom) + xPadding;
        final int yStart = (int) ((-viewBounds.y + bounds.getY() - yOffset) * zoom) + xPadding;
        final int width = (int) ((bounds.getWidth() + xOffset * 2) * zoom);
        final int height = (int) ((bounds.getHeight() + yOffset * 2) * zoom);
        final int xEnd = xStart + width;
        final int yEnd = yStart + height;
        final String coords = xStart + "," + yStart + "," + xEnd + "," + yEnd;
        return coords;
    }

    /**
     * Writes all marriages into one field. Each block holds the spouse link, the date range and
     * how it ended, an age-notes line, then place, separation date, notes and links, each indented
     * four spaces under the spouse line.
     */
    private void writeMarriages(final List<Marriage> marriages, final Person person) {
        final SimpleDateFormat dateFormat = FamilyTreeRelationsManager.getHtmlExportDisplayDateFormat();
        writeFieldStart(FamilyTreeRelationsManager.getTranslation("html_export.marriages"));
        boolean newLine = false;

        for (final Marriage marriage : marriages) {
            // Blocks after the first start on a new line.
            if (newLine) {
                currentHtmlWriter.writeBreakLine();
            }
            newLine = true;

            final Person bride = marriage.getBride();
            final Person groom = marriage.getGroom();
            Person spouse;
            // The spouse is the groom when this person is the bride, and the bride otherwise.
            if (bride == person) {
                spouse = groom;
            } else {
                spouse = bride;
            }
            writePerson(spouse);
            currentHtmlWriter.writeNbsp();

            // Without a marriage date string, the unknown-date marker stands in the date position.
            if (marriage.getDateOfMarriageString() != null) {
                String dateOfMarriageString = marriage.getDateOfMarriage().toString(dateFormat, false, true);
                dateOfMarriageString = dateWithFirstLetterInUpperCase(dateOfMarriageString);
                currentHtmlWriter.writeText(dateOfMarriageString);
            } else {
                currentHtmlWriter.writeText(FamilyTreeConstants.UNKNOWN_DATE_STRING);
            }
            String text = FamilyTreeRelationsManager.getTranslation("html_export.marriage.date.separator");
            // How the marriage ended. A closed marriage shows the divorce date. One where a
            // partner died shows the end date from calculateParsableEndDate with a death note, or
            // the unknown marker when that date is missing.
            if (!marriage.isOpen()) {
                String dateDivorceString = marriage.getDateOfDivorce().toString(dateFormat, false, true);
                dateDivorceString = dateWithFirstLetterInUpperCase(dateDivorceString);
                currentHtmlWriter.writeText(text);
                currentHtmlWriter.writeText(dateDivorceString);
                currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.marriage.divorced"));
            } else if (!marriage.isBothAlive()) {
                currentHtmlWriter.writeText(text);
                final FamilyTreeDate familyTreeDate = marriage.calculateParsableEndDate(true);
                if (familyTreeDate != null && familyTreeDate.isParsable()) {
                    String deathDateString = familyTreeDate.toString(dateFormat, false, true);
                    deathDateString = dateWithFirstLetterInUpperCase(deathDateString);
                    currentHtmlWriter.writeText(deathDateString + FamilyTreeRelationsManager.getTranslation("html_export.marriage.death_of_spouse"));
                } else {
                    currentHtmlWriter.writeText(FamilyTreeConstants.UNKNOWN_DATE_STRING + FamilyTreeRelationsManager.getTranslation("html_export.marriage.death_of_spouse"));
                }
            } else {
                while (text.endsWith(" ")) {
                    text = text.substring(0, text.length() - 1);
                }
            }

            int indentation = 4;
            int commentIndentation = 4;

            // Age
            FamilyTreeDate dateOfMarriage = marriage.getDateOfMarriage();
            // Age notes need a parsable marriage date plus at least one more parsable date:
            // divorce, end, or either partner's birth.
            if (dateOfMarriage.isParsable()) {
                FamilyTreeDate dateOfDivorce = marriage.getDateOfDivorce();
                FamilyTreeDate brideBirthDate = marriage.getBride().getBirthDate();
                FamilyTreeDate groomBirthDate = marriage.getGroom().getBirthDate();
                FamilyTreeDate endDate = marriage.calculateParsableEndDate(true);

                if (dateOfDivorce.isParsable() || (endDate != null && endDate.isParsable()) || brideBirthDate.isParsable() || groomBirthDate.isParsable()) {
                    currentHtmlWriter.writeBreakLine();
                    for (int i = 0; i < indentation; i++) {
                        currentHtmlWriter.writeNbsp();
                    }
                    currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.prefix"));
                    boolean needSeparator = false;

                    // Marriage length comes first. It is measured from marriage to end date, where
                    // an end date is given for the open case too, as the shown checks allow.
                    if (endDate != null && endDate.isParsable()) {
                        String age = FamilyTreeUtil.ageToString(dateOfMarriage, endDate, true);
                        // A running marriage with a full marriage date gets a span the birth-date
                        // script updates in the browser. A year-only date gets the static length
                        // computed at export time.
                        if (marriage.isBothAlive() && marriage.isOpen()) {
                            if (!dateOfMarriage.isYearOnly()) {
                                currentHtmlWriter.writeText(
                                        FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.length.open.prefix"));
                                writeUpdatableAge(dateOfMarriage, false, true, "", "");
                                currentHtmlWriter.writeText(
                                        FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.length.open.postfix"));
                            } else {
                                currentHtmlWriter.writeText(
                                        FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.length.open.prefix")
                                        + age
                                        + FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.length.open.postfix"));
                            }
                        } else {
                            currentHtmlWriter.writeText(
                                    FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.length.closed.prefix")
                                    + age
                                    + FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.length.closed.postfix"));
                        }
                        needSeparator = true;
                    }

                    // Bride's age at marriage, and at divorce when that date is known. Separators
                    // are written only between notes.
                    if (brideBirthDate.isParsable()) {
                        if (needSeparator) {
                            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.separator"));
                        }
                        String age = FamilyTreeUtil.ageToString(brideBirthDate, dateOfMarriage, true);
                        currentHtmlWriter.writeText(
                                FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.bride.marriage.age.prefix")
                                + age
                                + FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.bride.marriage.age.postfix"));
                        needSeparator = true;

                        if (dateOfDivorce.isParsable()) {
                            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.separator"));
                            age = FamilyTreeUtil.ageToString(brideBirthDate, dateOfDivorce, true);
                            currentHtmlWriter.writeText(
                                    FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.bride.divorce.age.prefix")
                                    + age
                                    + FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.bride.divorce.age.postfix"));
                        }
                    }

                    // Groom's age at marriage and at divorce, added after the bride's notes with a
                    // separator.
                    if (groomBirthDate.isParsable()) {
                        if (needSeparator) {
                            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.separator"));
                        }
                        String age = FamilyTreeUtil.ageToString(groomBirthDate, dateOfMarriage, true);
                        currentHtmlWriter.writeText(
                                FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.groom.marriage.age.prefix")
                                + age
                                + FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.groom.marriage.age.postfix"));

                        if (dateOfDivorce.isParsable()) {
                            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.separator"));
                            age = FamilyTreeUtil.ageToString(groomBirthDate, dateOfDivorce, true);
                            currentHtmlWriter.writeText(
                                    FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.groom.divorce.age.prefix")
                                    + age
                                    + FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.groom.divorce.age.postfix"));
                        }
                    }
                    currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.marriage.age_notes.postfix"));
                }
            }

            writeMarriageField(FamilyTreeRelationsManager.getTranslation("html_export.marriage.place_of_marriage"),
                    marriage.getPlaceOfMarriage(), indentation);
            writeMarriageField(FamilyTreeRelationsManager.getTranslation("html_export.marriage.date_of_separation"),
                    marriage.getDateOfSeparationString(), indentation);

            // Marriage notes are indented eight spaces on continuation lines, four for the block
            // plus four more for the comment.
            if (marriage.getComment() != null) {
                currentHtmlWriter.writeBreakLine();
                for (int i = 0; i < indentation; i++) {
                    currentHtmlWriter.writeNbsp();
                }
                currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.notes") + " ");
                writeComment(marriage.getComment(), indentation + commentIndentation);
            }
            // Marriage links carry no person, so email links there show only the address.
            if (marriage.getLinks() != null) {
                currentHtmlWriter.writeBreakLine();
                writeLinks(null, marriage.getLinks(), indentation, commentIndentation);
            }
        }
        writeFieldEnd();
    }

    /**
     * Writes an indented "title data" line on a new line inside the marriage block; null or empty
     * data writes nothing.
     */
    private void writeMarriageField(final String title, final String data, final int indentation) {
        if (data == null || data.length() == 0) {
            return;
        }
        currentHtmlWriter.writeBreakLine();
        for (int i = 0; i < indentation; i++) {
            currentHtmlWriter.writeNbsp();
        }
        currentHtmlWriter.writeText(title);
        currentHtmlWriter.writeText(data);
    }

    /**
     * Plain comments are scanned without the changelog-only rules for quoted ids and leading
     * indentation.
     */
    private void writeComment(final String comment, final int indentation) {
        writeComment(comment, indentation, false);
    }

    /**
     * Writes free text, turning person names, quoted person references and URLs into links, and
     * newlines and tabs into breaks and spaces. Each loop step finds the earliest token at or
     * after commentIndex, writes the plain text before it, then writes the token and moves past
     * it.
     */
    private void writeComment(final String comment, final int indentation, final boolean addPersonId) {
        int commentIndex = 0;

        // Names shared by more than one person go into alreadyAdded. Such a name is recognised
        // only when followed by "#" and the id, for example "John Smith#12" when two persons are
        // named John Smith.
        HashSet<String> allPersonNames = new HashSet<>();
        HashSet<String> alreadyAdded = new HashSet<>();
        for (Person person : personList) {
            if (person.getSplitDownPerson() != null || !person.isNameKnown()) {
                continue;
            }
            String name = person.fullName();
            if (allPersonNames.contains(name)) {
                alreadyAdded.add(name);
            } else {
                allPersonNames.add(name);
            }

            // The other full-name form is registered too when it differs, so either form can be
            // matched.
            name = person.fullName(true);
            if (!name.equals(person.fullName())) {
                if (allPersonNames.contains(name)) {
                    alreadyAdded.add(name);
                } else {
                    allPersonNames.add(name);
                }
            }
        }

        // Working copy of the persons. A person is removed once none of their names occurs after
        // commentIndex, so later steps search fewer names.
        final List<Person> list = new ArrayList<>(personList);
        while (commentIndex < comment.length()) {
            // MAX_VALUE means no token yet; each candidate below replaces it only when it starts
            // earlier.
            int nextCommentIndex = Integer.MAX_VALUE;
            boolean isPerson = false;
            String textToWrite;
            String link = null;

            int personDisplayNameLength = -1;
            int personIdStringLength = -1;
            Person personPerson = null;

            // Newlines and tabs are tokens, so text is written in pieces that break at them.
            int intIndexNewLine = comment.indexOf("\n", commentIndex);
            if (nextCommentIndex > intIndexNewLine && intIndexNewLine != -1) {
                nextCommentIndex = intIndexNewLine;
            }

            int tabIndex = comment.indexOf("\t", commentIndex);
            if (nextCommentIndex > tabIndex && tabIndex != -1) {
                nextCommentIndex = tabIndex;
            }

            // In changelog mode, a quoted "Name (id)" whose id exists is a person token. Quoted
            // texts with unknown ids are skipped and the search resumes after them. For "Jane Doe
            // (12)" in quotes, the id part " (12)" is 5 characters and the name part is 13 - 5 = 8
            // characters.
            if (addPersonId) {
                int personIdStringSearchStartIndex = commentIndex;
                while (true) {
                    Matcher matcher = StringUtil
                            .getMatcherForRegExp(comment.substring(personIdStringSearchStartIndex),
                                    "\"[A-Za-z0-9ÆØÅæøå?~\\- ]+ \\(([0-9]+)\\)\"");
                    if (matcher.find()) {
                        if (matcher.groupCount() == 1) {
                            int idStringStart = matcher.start() + 1 + personIdStringSearchStartIndex;
                            int idStringEnd = matcher.end() - 1 + personIdStringSearchStartIndex;
                            String personIdString = matcher.group(1);
                            int personIdInt = StringUtil.stringToInt(personIdString);
                            personPerson = personList.findPersonWithId(personIdInt);
                            if (personPerson != null) {
                                if (nextCommentIndex == -1 || idStringStart < nextCommentIndex) {
                                    nextCommentIndex = idStringStart;
                                    isPerson = true;
                                    // Length of " (" + id + ")"
                                    personIdStringLength = personIdString.length() + 3;
                                    personDisplayNameLength = idStringEnd - idStringStart - personIdStringLength;
                                }
                                break;
                            }
                            personIdStringSearchStartIndex = idStringEnd;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }

            // For each remaining person, the full name and, if different, the other name form are
            // searched. The earliest hit wins, and at the same start the longer name wins, so "Ann
            // Lee Smith" beats "Ann Lee" at the same position.
            Iterator<Person> iter = list.iterator();
            while (iter.hasNext()) {
                Person personTmp = iter.next();

                // Split-down entries and unnamed persons are dropped from the working copy at
                // once, matching how the name sets were built.
                if (personTmp.getSplitDownPerson() != null) {
                    iter.remove();
                    continue;
                }
                if (!personTmp.isNameKnown()) {
                    iter.remove();
                    continue;
                }

                boolean nameFound = false;
                for (int i = 0; i < 2; i++) {
                    String nameToFind = null;
                    if (i == 0) {
                        nameToFind = personTmp.fullName();
                    } else {
                        nameToFind = personTmp.fullName(true);
                        if (nameToFind.equals(personTmp.fullName())) {
                            break;
                        }
                    }
                    if (alreadyAdded.contains(nameToFind)) {
                        nameToFind += "#" + personTmp.getId();
                    }

                    final int indexOfPerson = comment.indexOf(nameToFind, commentIndex);
                    if (indexOfPerson != -1) {
                        nameFound = true;
                    }
                    // A person is dropped once no name form occurs after commentIndex. Since the
                    // search only moves forward, the name cannot turn up later.
                    if (indexOfPerson == -1) {
                        if (!nameFound && (i == 1 || personTmp.fullName(true).equals(personTmp.fullName()))) {
                            iter.remove();
                        }
                    } else if (nextCommentIndex > indexOfPerson
                            || (nextCommentIndex == indexOfPerson && personDisplayNameLength < nameToFind.length())) {
                        // Same start place, but this one is longer
                        nextCommentIndex = indexOfPerson;
                        isPerson = true;
                        personDisplayNameLength = nameToFind.length();
                        personIdStringLength = -1;
                        personPerson = personTmp;
                    }
                }
            }

            // A URL replaces an earlier candidate only if it starts strictly earlier, so a name
            // and a URL at the same spot resolve to the name.
            for (String validLinkProtocol : FamilyTreeConstants.VALID_LINK_PROTOCOLS) {
                int indexNet = comment.indexOf(validLinkProtocol, commentIndex);
                if (nextCommentIndex > indexNet && indexNet != -1) {
                    nextCommentIndex = indexNet;
                    isPerson = false;
                    link = validLinkProtocol;
                }
            }

            final int thisCommentIndex = commentIndex;
            // commentIndex moves one past the token start, which consumes a newline or tab. The
            // person and link handling below then set the exact position.
            if (nextCommentIndex < Integer.MAX_VALUE) {
                textToWrite = comment.substring(commentIndex, nextCommentIndex);
                commentIndex = nextCommentIndex + 1;
            } else {
                textToWrite = comment.substring(commentIndex);
                commentIndex = Integer.MAX_VALUE;
            }

            // Changelog indentation is only recognised at the very start of the comment. The
            // leading colon is kept and each run of four spaces becomes four non-breaking spaces.
            // For example ":        x" is written as ":", then eight &nbsp;, then "x".
            if (addPersonId && textToWrite.startsWith(":    ") && thisCommentIndex == 0) {
                currentHtmlWriter.writeText(":");
                textToWrite = textToWrite.substring(1);
                do {
                    for (int i = 0; i < 4; i++) {
                        currentHtmlWriter.writeNbsp();
                    }
                    textToWrite = textToWrite.substring(4);
                } while (textToWrite.startsWith("    "));
            }

            // Plain text before the token is written as text, not HTML.
            currentHtmlWriter.writeText(textToWrite);
            // A newline starts a new line indented by indentation spaces; a tab becomes eight
            // non-breaking spaces.
            if (nextCommentIndex == intIndexNewLine) {
                currentHtmlWriter.writeBreakLine();
                for (int i = 0; i < indentation; i++) {
                    currentHtmlWriter.writeNbsp();
                }
            }
            if (nextCommentIndex == tabIndex) {
                for (int i = 0; i < 8; i++) {
                    currentHtmlWriter.writeNbsp();
                }
            }
            // Moves commentIndex to the end of the name, since it stood one past the start. With a
            // quoted id reference, the " (id)" part becomes the link's postfix. Otherwise a short
            // suffix of up to four characters before the next space, newline or quote joins the
            // link text: "Jane Doe, and" links "Jane Doe,".
            if (isPerson) {
                commentIndex += personDisplayNameLength - 1;
                String personIdString = "";
                if (personIdStringLength != -1) {
                    personIdString = comment.substring(commentIndex, commentIndex + personIdStringLength);
                    commentIndex += personIdStringLength;
                } else {
                    int indexSpace = comment.indexOf(" ", commentIndex);
                    int indexNewLine = comment.indexOf("\n", commentIndex);
                    int indexQuote = comment.indexOf("\"", commentIndex);
                    int smallestIndex = indexSpace;
                    if (smallestIndex == -1 || (smallestIndex > indexNewLine && indexNewLine != -1)) {
                        smallestIndex = indexNewLine;
                    }
                    if (smallestIndex == -1 || (smallestIndex > indexQuote && indexQuote != -1)) {
                        smallestIndex = indexQuote;
                    }
                    if (smallestIndex == -1) {
                        smallestIndex = comment.length();
                    }
                    final int compareSize = 4;
                    if (smallestIndex >= commentIndex && smallestIndex < commentIndex + compareSize + 1) {
                        personIdString = comment.substring(commentIndex, smallestIndex);
                        commentIndex = smallestIndex;
                    }
                }
                writePerson(personPerson, personIdString);
            }
            // A URL runs to the first space, newline or tab, or to the end. A URL enclosed in
            // quotes loses its closing quote, so the quote is written as text afterwards.
            if (link != null) {
                int indexSpace = comment.indexOf(" ", nextCommentIndex);
                int indexNewLine = comment.indexOf("\n", nextCommentIndex);
                if (indexSpace != -1 && indexNewLine != -1 && indexSpace > indexNewLine) {
                    indexSpace = indexNewLine;
                }
                if (indexSpace == -1 && indexNewLine != -1) {
                    indexSpace = indexNewLine;
                }

                indexNewLine = comment.indexOf("\t", nextCommentIndex);
                if (indexSpace != -1 && indexNewLine != -1 && indexSpace > indexNewLine) {
                    indexSpace = indexNewLine;
                }
                if (indexSpace == -1 && indexNewLine != -1) {
                    indexSpace = indexNewLine;
                }

                if (indexSpace == -1) {
                    indexSpace = comment.length();
                }
                String linkText = comment.substring(nextCommentIndex, indexSpace);
                if (linkText.endsWith("\"") && nextCommentIndex > 0 && comment.charAt(nextCommentIndex - 1) == '"') {
                    indexSpace--;
                    linkText = linkText.substring(0, linkText.length() - 1);
                }

                String displayText = linkText;
                // Valid URLs are shown in decoded form; the link itself keeps the original text.
                if (NetUtil.isUrlValid(displayText)) {
                    displayText = NetUtil.decodeUrlToDisplayString(displayText);
                }
                writeLinkNewWindowSafe(linkText, displayText, null);
                // Continues right after the URL, so a following space or newline becomes part of
                // the next step's text or token.
                commentIndex = indexSpace;
            }
        }
    }

    /**
     * Writes each link on its own line, indented by indentation spaces. Email links go through
     * writeEmailLink; other links open in a new window with the display URL and notes as tooltip.
     * Notes follow on an extra line indented by commentIndentation more.
     */
    private void writeLinks(final Person person, final List<Link> links, final int indentation,
            final int commentIndentation) {
        boolean firstLink = true;
        for (Link link : links) {
            if (!firstLink) {
                currentHtmlWriter.writeBreakLine();
            }
            firstLink = false;
            for (int i = 0; i < indentation; i++) {
                currentHtmlWriter.writeNbsp();
            }
            if (link.isEmail()) {
                writeEmailLink(person, link, true);
            } else {
                String title = link.getDisplayUrl();
                if (link.getNotes() != null && link.getNotes().length() > 0) {
                    title += "\n" + link.getNotes();
                }
                writeLinkNewWindowSafe(link.getUrl(), link.getDisplayText(), title);
            }
            if (link.getNotes() == null || link.getNotes().length() <= 0) {
                continue;
            }
            currentHtmlWriter.writeBreakLine();
            for (int i = 0; i < indentation + commentIndentation; i++) {
                currentHtmlWriter.writeNbsp();
            }
            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.notes") + " ");
            writeComment(link.getNotes(), indentation + commentIndentation);
        }
    }

    /**
     * Writes the person's events as a nested table inside one field. The shared event list is
     * sorted in place on each call. The field and table open on the first matching event, so a
     * person without events gets no row.
     */
    private void writePersonEventList(final List<EventData> eventList, final Person person) {
        if (eventList.size() == 0) {
            return;
        }
        Collections.sort(eventList, new EventDataComparator());

        FamilyTreeDate currentDate = null;
        boolean firstEventRow = true;
        for (final EventData eventData : eventList) {
            // Events list their persons in persons. Events that only name this person as
            // extraPerson, such as their own birth seen from a parent, are not included.
            if (!eventData.persons.contains(person)) {
                continue;
            }
            if (firstEventRow) {
                firstEventRow = false;
                writeFieldStart(FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.header"));
                currentHtmlWriter.startTable(false, true);
            } else {
                currentHtmlWriter.writeBreakLine();
            }
            currentDate = writeEvent(eventData, currentDate, person);
        }
        if (firstEventRow) {
            return;
        }
        // writeEvent leaves the last date row open, so it is closed here before the table.
        if (currentDate != null) {
            currentHtmlWriter.endCell();
            currentHtmlWriter.endRow();
        }
        currentHtmlWriter.endTable();
        writeFieldEnd();
    }

    /**
     * Date-span item for a person, such as an age or a parent's age at a birth.
     */
    private void addStatistic(final Person person, final ArrayList<StatisticalData> list,
            final FamilyTreeDate familyTreeDate, final FamilyTreeDate endFamilyTreeDate) {
        addStatistic(person, null, list, familyTreeDate, endFamilyTreeDate);
    }

    /**
     * Date-span item for a marriage, used for marriage length.
     */
    private void addStatistic(final Marriage marriage, final ArrayList<StatisticalData> list,
            final FamilyTreeDate familyTreeDate, final FamilyTreeDate endFamilyTreeDate) {
        addStatistic(null, marriage, list, familyTreeDate, endFamilyTreeDate);
    }

    /**
     * Count item; numberSet switches equals, sorting and writing to count mode.
     */
    private void addStatistic(final Person person, final ArrayList<StatisticalData> list, final int number) {
        final StatisticalData statisticalData = new StatisticalData();
        statisticalData.person = person;
        statisticalData.numberSet = true;
        statisticalData.number = number;
        list.add(statisticalData);
    }

    private void addStatistic(final Person person, final Marriage marriage, final ArrayList<StatisticalData> list,
            final FamilyTreeDate familyTreeDate, final FamilyTreeDate endFamilyTreeDate) {
        final StatisticalData statisticalData = new StatisticalData();
        statisticalData.person = person;
        statisticalData.marriage = marriage;
        statisticalData.fromDate = familyTreeDate;
        statisticalData.toDate = endFamilyTreeDate;
        list.add(statisticalData);
    }

    /**
     * Distance from a marriage to the birth of the couple's first child. days is negative when the
     * child was born first, and label holds the display text for the row.
     */
    private static class DaysToFirstChild {
        public FamilyTreeDate dateOfMarriage;
        public FamilyTreeDate birthDate;
        public int days;
        public String label;
        public Marriage marriage;
        public Person child;
    }

    /**
     * Fills the date-span lists. Every top-level person adds an age item from birth to end date,
     * and a parent item from each parent with a parsable earlier birth. Every marriage of that
     * person adds bride and groom age items, plus a length item when there is something to
     * measure.
     */
    private void calculateDateStatistics(final ArrayList<StatisticalData> ageList,
            final ArrayList<StatisticalData> mothersAgeList, final ArrayList<StatisticalData> fathersAgeList,
            final ArrayList<StatisticalData> brideAgeList, final ArrayList<StatisticalData> groomAgeList,
            final ArrayList<StatisticalData> marriageLengthList) {
        for (final Person person : personList) {
            if (person.getSplitDownPerson() != null) {
                continue;
            }

            addStatistic(person, ageList, person.getBirthDate(), person.calculateEndDate());

            // Parents are read from the split-top copy, where the family links are kept.
            Person splitTopPerson = person;
            if (person.getSplitTopPerson() != null) {
                splitTopPerson = person.getSplitTopPerson();
            }

            addParentStatistic(splitTopPerson.getMother(), splitTopPerson, mothersAgeList);
            addParentStatistic(splitTopPerson.getFather(), splitTopPerson, fathersAgeList);

            final List<Marriage> marriages = person.getMarriages();
            if (marriages != null) {
                for (final Marriage marriage : marriages) {
                    final FamilyTreeDate dateOfMarriageFamilyTreeDate = marriage.getDateOfMarriage();
                    // A marriage without a parsable date still adds bride and groom items with no
                    // start date. They fail areDatesParsable and are listed under the unknown
                    // heading.
                    if (!dateOfMarriageFamilyTreeDate.isParsable()) {
                        addStatistic(marriage.getBride(), brideAgeList, null, dateOfMarriageFamilyTreeDate);
                        addStatistic(marriage.getGroom(), groomAgeList, null, dateOfMarriageFamilyTreeDate);
                        continue;
                    }
                    final FamilyTreeDate dateOfDivorceFamilyTreeDate = marriage.getDateOfDivorce();
                    final FamilyTreeDate brideBirthDate = marriage.getBride().getBirthDate();
                    final FamilyTreeDate groomBirthDate = marriage.getGroom().getBirthDate();

                    final FamilyTreeDate endDate = marriage.calculateParsableEndDate(true);
                    addStatistic(marriage.getBride(), brideAgeList, brideBirthDate, dateOfMarriageFamilyTreeDate);
                    addStatistic(marriage.getGroom(), groomAgeList, groomBirthDate, dateOfMarriageFamilyTreeDate);
                    // Marriage length is added only when some other date is parsable: divorce,
                    // end, or a partner's birth.
                    if (dateOfDivorceFamilyTreeDate.isParsable() || (endDate != null && endDate.isParsable()) || brideBirthDate.isParsable()
                            || groomBirthDate.isParsable()) {
                        addStatistic(marriage, marriageLengthList, dateOfMarriageFamilyTreeDate, endDate);
                    }
                }
            }
        }
    }

    private void addParentStatistic(final Person parent, final Person child, final ArrayList<StatisticalData> list) {
        if (parent == null) {
            return;
        }
        final FamilyTreeDate parentBirthDate = parent.getBirthDate();
        final FamilyTreeDate childBirthDate = child.getBirthDate();
        // Only parents born strictly before the child are measured, so reversed or equal dates are
        // left out.
        if (parentBirthDate.isParsable() && childBirthDate.isParsable() && parentBirthDate.before(childBirthDate)) {
            addStatistic(parent, list, parentBirthDate, childBirthDate);
        }
    }

    /**
     * One count item per top-level person; no marriage list counts as 0.
     */
    private ArrayList<StatisticalData> calculateMarriageCountStatistics() {
        final ArrayList<StatisticalData> result = new ArrayList<>();

        for (final Person person : personList) {
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            final List<Marriage> marriages = person.getMarriages();
            if (marriages == null) {
                addStatistic(person, result, 0);
            } else {
                addStatistic(person, result, marriages.size());
            }
        }

        return result;
    }

    /**
     * Skips split-top copies, whereas other counts skip entries with a split-down copy. The
     * sibling list includes the person, so one is subtracted: 3 entries give 2 siblings.
     */
    private ArrayList<StatisticalData> calculateSiblingCountStatistics() {
        final ArrayList<StatisticalData> result = new ArrayList<>();

        for (final Person person : personList) {
            if (person.getSplitTopPerson() != null) {
                continue;
            }
            final List<Person> siblings = person.getSiblings();
            if (siblings == null) {
                addStatistic(person, result, 0);
            } else {
                addStatistic(person, result, siblings.size() - 1);
            }
        }

        return result;
    }

    /**
     * One count item per top-level person; no children list counts as 0.
     */
    private ArrayList<StatisticalData> calculateChildCountStatistics() {
        final ArrayList<StatisticalData> result = new ArrayList<>();

        for (final Person person : personList) {
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            final List<Person> children = person.getChildren();
            if (children == null) {
                addStatistic(person, result, 0);
            } else {
                addStatistic(person, result, children.size());
            }
        }

        return result;
    }

    /**
     * Each property statistic groups top-level persons by one text field through
     * calculateSimpleStatistics.
     */
    private Map<String, List<Person>> calculateFamilyRelationStatistics() {
        return calculateSimpleStatistics(new SimpleData() {
            public String getDataFrom(final Person person) {
                return person.getFamilyRelation();
            }
        });
    }

    private Map<String, List<Person>> calculateDegreeStatistics() {
        return calculateSimpleStatistics(new SimpleData() {
            public String getDataFrom(final Person person) {
                return person.getDegree();
            }
        });
    }

    private Map<String, List<Person>> calculateTitleStatistics() {
        return calculateSimpleStatistics(new SimpleData() {
            public String getDataFrom(final Person person) {
                return person.getTitle();
            }
        });
    }

    private Map<String, List<Person>> calculateNicknameStatistics() {
        return calculateSimpleStatistics(new SimpleData() {
            public String getDataFrom(final Person person) {
                return person.getNickname();
            }
        });
    }

    private Map<String, List<Person>> calculateBirthPlaceStatistics() {
        return calculateSimpleStatistics(new SimpleData() {
            public String getDataFrom(final Person person) {
                return person.getBirthPlace();
            }
        });
    }

    private Map<String, List<Person>> calculatePlaceOfDeathStatistics() {
        return calculateSimpleStatistics(new SimpleData() {
            public String getDataFrom(final Person person) {
                return person.getPlaceOfDeath();
            }
        });
    }

    private Map<String, List<Person>> calculatePlaceOfBurialStatistics() {
        return calculateSimpleStatistics(new SimpleData() {
            public String getDataFrom(final Person person) {
                return person.getPlaceOfBurial();
            }
        });
    }

    /**
     * Groups persons by the value the extractor returns, skipping split-down entries and null
     * values. Persons with equal values share one list in list order.
     */
    private Map<String, List<Person>> calculateSimpleStatistics(final SimpleData simpleData) {
        final Map<String, List<Person>> result = new HashMap<>();
        for (final Person person : personList) {
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            final String data = simpleData.getDataFrom(person);
            if (data == null) {
                continue;
            }
            List<Person> list = result.get(data);
            if (list == null) {
                list = new ArrayList<>();
                result.put(data, list);
            }
            list.add(person);
        }
        return result;
    }

    /**
     * Extracts the grouping value for one person; a null value keeps the person out of the
     * statistic.
     */
    private interface SimpleData {
        // CHECKSTYLE:OFF: propertyRead
        String getDataFrom(final Person person);
        // CHECKSTYLE:ON: propertyRead
    }

    /**
     * Writes all statistics sections in a fixed order to the index, one shared statistics file, or
     * one file per statistic. With one file per statistic, each writeStatisticsHeader call closes
     * the previous file and opens the next, so the order of the calls decides which content lands
     * in which file.
     */
    private void writeStatistics(final ArrayList<StatisticalData> ageList,
            final ArrayList<StatisticalData> mothersAgeList, final ArrayList<StatisticalData> fathersAgeList,
            final ArrayList<StatisticalData> brideAgeList, final ArrayList<StatisticalData> groomAgeList,
            final ArrayList<StatisticalData> marriageLengthList, final boolean hasMarriageFirstChild,
            final List<DaysToFirstChild> daysToFirstChildList, final ArrayList<Marriage> marriageUnknownDateList,
            final ArrayList<Person> childUnknownDateList, final Map<String, List<Person>> birthDateMap,
            final Map<String, List<Person>> birthDayMap, final Map<String, List<Person>> birthDayAliveMap,
            final List<Person> unknownBirthDateList, final Map<String, String> birthDateFormatMap,
            final ArrayList<StatisticalData> marriageCountList,
            final ArrayList<StatisticalData> siblingCountList, final ArrayList<StatisticalData> childCountList,
            final Map<String, List<Person>> lastNameMap, final List<Person> unknownLastNameList,
            final Map<String, Map<Person, List<Link>>> linkPersonMap,
            final Map<String, Map<Marriage, List<Link>>> linkMarriageMap,
            final List<Person> noLinkList, final Map<Person, List<Link>> emailMap,
            final List<Person> noEmailList, final Map<Person, List<Link>> phoneNumberMap,
            final List<Person> noPhoneNumberList,
            final List<EventData> eventList, final Map<String, List<Person>> familyRelationMap,
            final Map<String, List<Person>> degreeMap, final Map<String, List<Person>> titleMap,
            final Map<String, List<Person>> nicknameMap, final Map<String, List<Person>> birthPlaceMap,
            final Map<String, List<Person>> placeOfDeathMap, final Map<String, List<Person>> placeOfBurialMap) {
        // Saved so the index becomes current again after statistics files have replaced it.
        final HtmlWriter htmlWriter = currentHtmlWriter;

        statisticsHtmlFile = null;
        // A shared statistics file is opened here and stays current for all sections;
        // per-statistic files are opened later, one per header.
        if (options.statisticsInOwnFile && !options.oneStatisticPerFile) {
            final String filePath = FileUtil.calculatePath(options.exportToFileName);
            final String translation = getTranslationForAnchorId(STATISTICS_ANCHOR_ID);
            statisticsHtmlFile = createHtmlFile(filePath + FamilyTreeConstants.EXPORT_STATISTICS_FILE_NAME,
                    translation, "", true, false, false, false, "", false);
        }

        // The top heading is written only when the sections share one page.
        if (!options.oneStatisticPerFile) {
            writeStatisticsHeader(STATISTICS_ANCHOR_ID, null, 2);
        }

        writeAgeStatistics(AGE_ANCHOR_ID, ageList, true);
        writeAgeStatistics(MOTHERS_AGE_GIVING_BIRTH_ANCHOR_ID, mothersAgeList, false);
        writeAgeStatistics(FATHERS_AGE_GIVING_BIRTH_ANCHOR_ID, fathersAgeList, false);
        writeAgeStatistics(BRIDE_AGE_AT_MARRIAGE_ANCHOR_ID, brideAgeList, false);
        writeAgeStatistics(GROOM_AGE_AT_MARRIAGE_ANCHOR_ID, groomAgeList, false);

        // The marriage-length heading includes today's date, because running marriages are
        // measured up to the export.
        final String currentDate = DateUtil.dateToString(FamilyTreeRelationsManager.getHtmlExportDisplayDateFormat(), new Date());
        writeAgeStatistics(MARRIAGE_LENGTH_ANCHOR_ID, FamilyTreeRelationsManager.getTranslation("html_export.statistics.marriage.length") + " ("
                + FamilyTreeRelationsManager.getTranslation("html_export.age.by") + " " + currentDate + ")",
                FamilyTreeRelationsManager.getTranslation("html_export.statistics.same_length"),
                FamilyTreeRelationsManager.getTranslation("html_export.statistics.shortest"),
                FamilyTreeRelationsManager.getTranslation("html_export.statistics.longest"),
                FamilyTreeRelationsManager.getTranslation("html_export.statistics.known_shortest_first"),
                FamilyTreeRelationsManager.getTranslation("html_export.statistics.marriage.length.unknown"), marriageLengthList);

        if (hasMarriageFirstChild) {
            writeMarriageFirstChildStatistics(daysToFirstChildList, marriageUnknownDateList, childUnknownDateList);
        }
        writeBirthDateStatistics(birthDateMap, birthDayMap, birthDayAliveMap, unknownBirthDateList, birthDateFormatMap);

        writeNumberStatistics(NUMBER_OF_MARRIAGES_ANCHOR_ID, marriageCountList);
        writeNumberStatistics(NUMBER_OF_SIBLINGS_ANCHOR_ID, siblingCountList);
        writeNumberStatistics(NUMBER_OF_CHILDREN_ANCHOR_ID, childCountList);

        writeIndex();

        writeLastNameList(lastNameMap, unknownLastNameList);

        writeLinkList(linkPersonMap, linkMarriageMap, noLinkList);

        writeEmailList(emailMap, noEmailList);

        writePhoneNumberList(phoneNumberMap, noPhoneNumberList);

        writeEventList(eventList);

        // Family relations use a numeric string comparator. The other maps get null here, and
        // writeStatisticsMap sorts them with the name comparator.
        final Comparator<String> stringComparator = StringUtil.getNumericStringCompare();
        final ArrayList<String> sortedFamilyRelationList = new ArrayList<>(familyRelationMap.keySet());
        Collections.sort(sortedFamilyRelationList, stringComparator);
        writeStatisticsMap(FAMILY_RELATION_ANCHOR_ID, familyRelationMap, sortedFamilyRelationList, null, false);

        writeStatisticsMap(DEGREE_ANCHOR_ID, degreeMap, null, null, false);

        writeStatisticsMap(TITLE_ANCHOR_ID, titleMap, null, null, false);

        writeStatisticsMap(NICK_NAME_ANCHOR_ID, nicknameMap, null, null, false);

        writeStatisticsMap(BIRTH_PLACE_ANCHOR_ID, birthPlaceMap, null, null, false);

        writeStatisticsMap(PLACE_OF_DEATH_ANCHOR_ID, placeOfDeathMap, null, null, false);

        writeStatisticsMap(PLACE_OF_BURIAL_ANCHOR_ID, placeOfBurialMap, null, null, false);

        if (!options.oneStatisticPerFile) {
            currentHtmlWriter.writeBreakLine();
            currentHtmlWriter.writeBreakLine();
        }

        // Closes the open statistics file, adding a home link where needed; otherwise spacing
        // separates the statistics from what follows in the index.
        if (options.statisticsInOwnFile) {
            closeStatisticsFile();
        } else {
            currentHtmlWriter.writeBreakLine();
            currentHtmlWriter.writeBreakLine();
        }

        // Restores the writer saved on entry, normally the index.
        currentHtmlWriter = htmlWriter;
    }

    /**
     * For each relation's marriages with full dates, finds the earliest-born child of the relation
     * and the days from marriage to that birth. Marriages with unknown or year-only dates, and
     * first-borns without full birth dates, go to the unknown lists. The result is sorted by days.
     */
    private void calculateMarriageFirstChildStatistics(final List<DaysToFirstChild> daysToFirstChildList,
            final ArrayList<Marriage> marriageUnknownDateList, final ArrayList<Person> childUnknownDateList) {
        final List<PersonRelation> personRelationList = personList.getPersonRelations();
        for (final PersonRelation personRelation : personRelationList) {
            final List<Marriage> marriages = personRelation.getMarriages();
            if (marriages == null) {
                continue;
            }
            for (final Marriage marriage : marriages) {
                final FamilyTreeDate dateOfMarriage = marriage.getDateOfMarriage();
                // A year-only marriage date gives no day count, so it is treated as unknown.
                if (!dateOfMarriage.isParsable() || dateOfMarriage.isYearOnly()) {
                    marriageUnknownDateList.add(marriage);
                    continue;
                }
                final ArrayList<Person> children = personRelation.getChildren();
                if (children == null) {
                    continue;
                }
                final ArrayList<Person> sortedChildren = new ArrayList<>(children);
                // Parsable birth dates come first in ascending order and unparsable ones last, so
                // index 0 is the earliest known birth when any exists.
                Collections.sort(sortedChildren, new Comparator<Person>() {
                    public int compare(final Person person1, final Person person2) {
                        final FamilyTreeDate birthDate1 = person1.getBirthDate();
                        final FamilyTreeDate birthDate2 = person2.getBirthDate();
                        if (birthDate1.isParsable() && !birthDate2.isParsable()) {
                            return -1;
                        }
                        if (!birthDate1.isParsable() && birthDate2.isParsable()) {
                            return 1;
                        }
                        if (!birthDate1.isParsable() && !birthDate2.isParsable()) {
                            return 0;
                        }
                        if (birthDate1.before(birthDate2)) {
                            return -1;
                        }
                        if (birthDate2.before(birthDate1)) {
                            return 1;
                        }
                        return 0;
                    }
                });
                final Person firstBorn = sortedChildren.get(0);
                final FamilyTreeDate firstBornBirthDate = firstBorn.getBirthDate();
                // A first-born without a full date goes to the unknown list. Since parsable dates
                // sort first, it also means no child of this relation has a usable date.
                if (!firstBornBirthDate.isParsable() || firstBornBirthDate.isYearOnly()) {
                    childUnknownDateList.add(firstBorn);
                    continue;
                }
                final Date marriageDate = dateOfMarriage.toDate();
                final Date firstBornDate = firstBornBirthDate.toDate();
                final long diff = firstBornDate.getTime() - marriageDate.getTime();
                // Milliseconds are turned into whole days, truncated toward zero. A child born 400
                // days after the wedding gives 400; one born 10 days before gives -10.
                final int diffDays = (int) (diff / 86400000L);
                final DaysToFirstChild daysToFirstChild = new DaysToFirstChild();
                daysToFirstChild.dateOfMarriage = dateOfMarriage;
                daysToFirstChild.birthDate = firstBornBirthDate;
                daysToFirstChild.days = diffDays;
                // A child born before the marriage gets a separator prefix and the span measured
                // in the other direction.
                if (firstBornBirthDate.after(dateOfMarriage)) {
                    daysToFirstChild.label = FamilyTreeUtil.ageToString(dateOfMarriage, firstBornBirthDate, true);
                } else {
                    daysToFirstChild.label = FamilyTreeRelationsManager.getTranslation("html_export.statistics.marriage.separator")
                            + FamilyTreeUtil.ageToString(firstBornBirthDate, dateOfMarriage, true);
                }
                daysToFirstChild.marriage = marriage;
                daysToFirstChild.child = firstBorn;
                daysToFirstChildList.add(daysToFirstChild);
            }
        }
        // Ascending by days, so births before marriage come first and equal distances are adjacent
        // for grouping.
        Collections.sort(daysToFirstChildList, new Comparator<DaysToFirstChild>() {
            public int compare(final DaysToFirstChild o1, final DaysToFirstChild o2) {
                if (o1.days < o2.days) {
                    return -1;
                }
                if (o1.days > o2.days) {
                    return 1;
                }
                return 0;
            }
        });
    }

    /**
     * Rows group entries with the same day count under one label. A new row starts whenever days
     * changes, which relies on the ascending sort. Unknown marriages and unknown first-borns
     * follow in their own rows.
     */
    private void writeMarriageFirstChildStatistics(final List<DaysToFirstChild> daysToFirstChildList,
            final ArrayList<Marriage> marriageUnknownDateList, final ArrayList<Person> childUnknownDateList) {
        writeStatisticsHeader(MARRIED_FIRST_CHILD_DISTANCE_ANCHOR_ID);
        final SimpleDateFormat dateFormat = FamilyTreeRelationsManager.getHtmlExportDisplayDateFormat();

        currentHtmlWriter.startTable(true, true);

        // MIN_VALUE marks that no row is open yet; no real day count equals it.
        int lastDays = Integer.MIN_VALUE;
        for (final DaysToFirstChild daysToFirstChild : daysToFirstChildList) {
            if (lastDays != daysToFirstChild.days) {
                if (lastDays != Integer.MIN_VALUE) {
                    currentHtmlWriter.endCell();
                    currentHtmlWriter.endRow();
                }
                currentHtmlWriter.startRow();
                writeLeftColumn(daysToFirstChild.label, false);
                lastDays = daysToFirstChild.days;
                currentHtmlWriter.startCell();
            } else {
                currentHtmlWriter.writeBreakLine();
            }

            String dateOfMarriageString = daysToFirstChild.dateOfMarriage.toString(dateFormat, false, true);
            dateOfMarriageString = dateWithFirstLetterInUpperCase(dateOfMarriageString);
            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.statistics.married.label") + dateOfMarriageString);
            currentHtmlWriter.writeText(" ");
            writePerson(daysToFirstChild.marriage.getBride());
            currentHtmlWriter.writeText(" - ");
            writePerson(daysToFirstChild.marriage.getGroom());

            String birthDateString = daysToFirstChild.birthDate.toString(dateFormat, false, true);
            birthDateString = dateWithFirstLetterInUpperCase(birthDateString);
            currentHtmlWriter.writeText(", " + FamilyTreeRelationsManager.getTranslation("html_export.statistics.marriage.child_birth") + birthDateString);
            currentHtmlWriter.writeText(" ");
            writePerson(daysToFirstChild.child);
        }
        if (lastDays != Integer.MIN_VALUE) {
            currentHtmlWriter.endCell();
            currentHtmlWriter.endRow();
        }

        if (marriageUnknownDateList.size() > 0) {
            currentHtmlWriter.startRow();
            writeLeftColumn(FamilyTreeRelationsManager.getTranslation("html_export.statistics.marriage.unknown_married_date"), false);
            final PersonDisplayStringComparator personDisplayStringComparator = new PersonDisplayStringComparator();
            // Unknown-date marriages are ordered by bride, then by groom display string.
            Collections.sort(marriageUnknownDateList, new Comparator<Marriage>() {
                public int compare(final Marriage marriage1, final Marriage marriage2) {
                    final int result = personDisplayStringComparator.compare(marriage1.getBride(), marriage2.getBride());
                    if (result != 0) {
                        return result;
                    }
                    return personDisplayStringComparator.compare(marriage1.getGroom(), marriage2.getGroom());
                }
            });

            currentHtmlWriter.startCell();
            for (final Marriage marriage : marriageUnknownDateList) {
                writePerson(marriage.getBride());
                currentHtmlWriter.writeText(" - ");
                writePerson(marriage.getGroom());
                currentHtmlWriter.writeBreakLine();
            }
            currentHtmlWriter.endCell();
            currentHtmlWriter.endRow();
        }

        if (childUnknownDateList.size() > 0) {
            currentHtmlWriter.startRow();
            writeLeftColumn(FamilyTreeRelationsManager.getTranslation("html_export.statistics.marriage.unknown_child_birth"), false);
            Collections.sort(childUnknownDateList, new PersonDisplayStringComparator());
            currentHtmlWriter.startCell();
            writePersons(childUnknownDateList);
            currentHtmlWriter.endCell();
            currentHtmlWriter.endRow();
        }

        currentHtmlWriter.endTable();
    }

    /**
     * Adds translated headings for youngest, oldest, same age, full list and unknown. With addNow,
     * the header includes today's date, since open spans end at the export.
     */
    private void writeAgeStatistics(final String anchorId, final ArrayList<StatisticalData> ageList, final boolean addNow) {
        final String currentDate = DateUtil.dateToString(FamilyTreeRelationsManager.getHtmlExportDisplayDateFormat(), new Date());
        String header = getTranslationForAnchorId(anchorId);
        if (addNow) {
            header += " (" + FamilyTreeRelationsManager.getTranslation("html_export.age.by") + " " + currentDate + ")";
        }
        writeAgeStatistics(anchorId, header, FamilyTreeRelationsManager.getTranslation("html_export.statistics.age.same_age"),
                FamilyTreeRelationsManager.getTranslation("html_export.statistics.age.youngest"),
                FamilyTreeRelationsManager.getTranslation("html_export.statistics.age.oldest"),
                FamilyTreeRelationsManager.getTranslation("html_export.statistics.known_youngest_first"),
                FamilyTreeRelationsManager.getTranslation("html_export.statistics.age.unknown"), ageList);
    }

    /**
     * Count lists reuse the age writer with no headings, because count tables put the number
     * itself in the left column.
     */
    private void writeNumberStatistics(final String anchorId, final ArrayList<StatisticalData> valueList) {
        writeAgeStatistics(anchorId, null, null, null, null, null, null, valueList);
    }

    /**
     * Count lists are sorted ascending and written as one row per value. Date lists are split into
     * measured and unknown items, sorted by years, months and days, and written as youngest,
     * oldest and full list, or as a single row when all values match. Unknown items follow.
     */
    private void writeAgeStatistics(final String anchorId, final String headerTitle, final String heading,
            final String youngestHeading, final String oldestHeading, final String allHeading,
            final String unknownHeading, final ArrayList<StatisticalData> originalList) {
        if (originalList.size() == 0) {
            return;
        }
        writeStatisticsHeader(anchorId, headerTitle);
        currentHtmlWriter.startTable(true, true);

        // The first item's kind decides the mode for the whole list, which holds only counts or
        // only spans.
        if (originalList.get(0).numberSet) {
            Collections.sort(originalList, new Comparator<StatisticalData>() {
                public int compare(final StatisticalData o1, final StatisticalData o2) {
                    if (o1.number < o2.number) {
                        return -1;
                    }
                    if (o1.number > o2.number) {
                        return 1;
                    }
                    return 0;
                }
            });

            writeStatisticList(null, originalList);
        } else {
            final ArrayList<StatisticalData> list = new ArrayList<>();
            final ArrayList<StatisticalData> unknownList = new ArrayList<>();
            for (final StatisticalData statisticalData : originalList) {
                if (!statisticalData.areDatesParsable()) {
                    unknownList.add(statisticalData);
                    continue;
                }
                // ageData is computed here, so equals and the comparator below only see measured
                // items.
                statisticalData.ageData = FamilyTreeUtil.calculateAgeData(statisticalData.fromDate.toDate(), statisticalData.toDate.toDate());
                list.add(statisticalData);
            }

            Collections.sort(list, new Comparator<StatisticalData>() {
                public int compare(final StatisticalData o1, final StatisticalData o2) {
                    if (o1.ageData.age < o2.ageData.age) {
                        return -1;
                    }
                    if (o1.ageData.age > o2.ageData.age) {
                        return 1;
                    }
                    if (o1.ageData.month < o2.ageData.month) {
                        return -1;
                    }
                    if (o1.ageData.month > o2.ageData.month) {
                        return 1;
                    }
                    if (o1.ageData.days < o2.ageData.days) {
                        return -1;
                    }
                    if (o1.ageData.days > o2.ageData.days) {
                        return 1;
                    }
                    return 0;
                }
            });

            if (list.size() > 0) {
                // After sorting, the first item holds the smallest span and the last the largest.
                final StatisticalData youngest = list.get(0);
                final StatisticalData oldest = list.get(list.size() - 1);
                // Do we have same age for everyone?
                if (youngest.equals(oldest)) {
                    writeStatisticListEqualsOnly(heading, list, youngest);
                } else {
                    writeStatisticListEqualsOnly(youngestHeading, list, youngest);
                    writeStatisticListEqualsOnly(oldestHeading, list, oldest);
                    writeStatisticList(allHeading, list);
                }
            }
            // Unknown items have no value, so they end up as one group with the unknown heading.
            writeStatisticList(unknownHeading, unknownList);
        }

        currentHtmlWriter.endTable();
        currentHtmlWriter.writeBreakLine();
    }

    /**
     * Writes only the items equal to value, for example every person sharing the youngest age.
     */
    private void writeStatisticListEqualsOnly(final String heading, final List<StatisticalData> list,
            final StatisticalData value) {
        final ArrayList<StatisticalData> newAges = new ArrayList<>();
        for (final StatisticalData statisticalData : list) {
            if (statisticalData.equals(value)) {
                newAges.add(statisticalData);
            }
        }
        writeStatisticList(heading, newAges);
    }

    /**
     * Groups consecutive equal items, so the list must already be sorted for equal values to be
     * adjacent. Counts get one table row per value, with the number centred on the left. Spans
     * share one cell as "age: names" runs separated by breaks.
     */
    public void writeStatisticList(final String heading, final List<StatisticalData> list) {
        if (list.size() == 0) {
            return;
        }

        boolean isNumber = list.get(0).numberSet;
        currentHtmlWriter.startRow();
        if (!isNumber) {
            writeLeftColumn(heading, false);
            currentHtmlWriter.startCell();
        }

        StatisticalData lastStatisticalData = null;

        final LinkedHashSet<Person> persons = new LinkedHashSet<>();
        final LinkedHashSet<Marriage> marriages = new LinkedHashSet<>();

        for (final StatisticalData statisticalData : list) {
            // Unmeasured items keep the current group open and are listed with it. In the unknown
            // list none start a group, so all their names are written together.
            if (isNumber || statisticalData.areDatesParsable()) {
                if (lastStatisticalData == null || !lastStatisticalData.equals(statisticalData)) {
                    boolean needBreak = false;
                    if (persons.size() > 0) {
                        writeStatisticPersons(persons);
                        needBreak = true;
                        persons.clear();
                    }
                    if (marriages.size() > 0) {
                        writeStatisticMarriages(marriages);
                        needBreak = true;
                        marriages.clear();
                    }
                    if (needBreak) {
                        if (isNumber) {
                            currentHtmlWriter.endCell();
                            currentHtmlWriter.endRow();
                            currentHtmlWriter.startRow();
                        } else {
                            currentHtmlWriter.writeBreakLine();
                        }
                    }

                    if (isNumber) {
                        writeLeftColumn(statisticalData.number + "", true);
                        currentHtmlWriter.startCell();
                    } else {
                        String ageString = FamilyTreeUtil.ageToString(statisticalData.fromDate, statisticalData.toDate, true);
                        currentHtmlWriter.writeText(ageString);
                        currentHtmlWriter.writeText(": ");
                    }
                    lastStatisticalData = statisticalData;
                }
            }

            // Sets drop a person or marriage that appears twice in one group while keeping
            // first-seen order until sorting.
            if (statisticalData.person != null) {
                persons.add(statisticalData.person);
            }
            if (statisticalData.marriage != null) {
                marriages.add(statisticalData.marriage);
            }
        }
        if (persons.size() > 0) {
            writeStatisticPersons(persons);
        }
        if (marriages.size() > 0) {
            writeStatisticMarriages(marriages);
        }
        // The cell and row opened by the last group, or by the heading, are closed once at the
        // end.
        currentHtmlWriter.endCell();
        currentHtmlWriter.endRow();
    }

    /**
     * Groups persons with full birth dates three ways: by year-month-day, by month-day, and by
     * month-day for living persons only. Approximate dates get a marker suffix on the key, so they
     * group apart from exact dates. dateStringMap maps each key to its display text.
     */
    private void calculateBirthDateStatistics(final Map<String, List<Person>> birthDateMap,
            final Map<String, List<Person>> birthDayMap, final Map<String, List<Person>> birthDayAliveMap,
            final List<Person> unknownBirthDateList, final Map<String, String> dateStringMap) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat displayDateFormat = FamilyTreeRelationsManager.getHtmlExportDisplayDateFormat();
        final SimpleDateFormat birthDayFormat = new SimpleDateFormat("MM-dd");
        // The day-only display pattern comes from translations, so each language can order day and
        // month its own way.
        final SimpleDateFormat birthDisplayDayFormat = new SimpleDateFormat(FamilyTreeRelationsManager.getTranslation("html_export.statistics.birth_date.birth_date_format"));

        for (final Person person : personList) {
            final FamilyTreeDate birthDateFamilyTreeDate = person.getBirthDate();
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            // Year-only dates lack the day and month these tables need, so they count as unknown.
            if (!birthDateFamilyTreeDate.isParsable() || birthDateFamilyTreeDate.isYearOnly()) {
                unknownBirthDateList.add(person);
                continue;
            }

            final Date date = birthDateFamilyTreeDate.toDate();
            final boolean approximately = birthDateFamilyTreeDate.getApproximately();
            String approximatelyString = "";
            if (approximately) {
                approximatelyString = FamilyTreeConstants.APPROXIMATELY_STRING;
            }

            // A key looks like "1950-03-07", followed by the approximate marker when the date is
            // approximate.
            final String birthDateString = dateFormat.format(date) + approximatelyString;
            List<Person> list = birthDateMap.get(birthDateString);
            if (list == null) {
                list = new ArrayList<>();
                birthDateMap.put(birthDateString, list);
                final String displayDate = DateUtil.dateToString(displayDateFormat, date);
                dateStringMap.put(birthDateString, approximatelyString + StringUtil.firstCharUpperCase(displayDate));
            }
            list.add(person);

            final String birthDayString = birthDayFormat.format(date) + approximatelyString;
            list = birthDayMap.get(birthDayString);
            if (list == null) {
                list = new ArrayList<>();
                birthDayMap.put(birthDayString, list);
                // Both day maps use the same key, so they write the same display text into
                // dateStringMap.
                dateStringMap.put(birthDayString, approximatelyString + birthDisplayDayFormat.format(date));
            }
            list.add(person);

            // Persons not marked dead are counted as alive for the alive-only table.
            if (!person.isDead()) {
                list = birthDayAliveMap.get(birthDayString);
                if (list == null) {
                    list = new ArrayList<>();
                    birthDayAliveMap.put(birthDayString, list);
                    dateStringMap.put(birthDayString, approximatelyString + birthDisplayDayFormat.format(date));
                }
                list.add(person);
            }
        }
    }

    /**
     * The unknown list is printed only when at least one birth-date table was written.
     */
    private void writeBirthDateStatistics(final Map<String, List<Person>> birthDateMap,
            final Map<String, List<Person>> birthDayMap, final Map<String, List<Person>> birthDayAliveMap,
            final List<Person> unknownBirthDateList, final Map<String, String> dateStringMap) {
        writeStatisticsMap(BIRTH_DATE_ANCHOR_ID, birthDateMap, null, dateStringMap, false);
        writeStatisticsMap(BIRTH_DAY_ANCHOR_ID, birthDayMap, null, dateStringMap, false);
        writeStatisticsMap(BIRTH_DAY_ALIVE_ONLY_ANCHOR_ID, birthDayAliveMap, null, dateStringMap, true);

        if (unknownBirthDateList.size() > 0 && (birthDateMap.size() > 0 || birthDayMap.size() > 0 || birthDayAliveMap.size() > 0)) {
            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.statistics.birth_date.unknown_birth_dates"));
            Collections.sort(unknownBirthDateList, new PersonDisplayStringComparator());
            writePersons(unknownBirthDateList);
            currentHtmlWriter.writeBreakLine();
        }

        if (birthDateMap.size() > 0 || birthDayMap.size() > 0 || birthDayAliveMap.size() > 0) {
            currentHtmlWriter.writeBreakLine();
            currentHtmlWriter.writeBreakLine();
        }
    }

    /**
     * Sorted by display string before writing, since the set only kept insertion order.
     */
    private void writeStatisticPersons(final LinkedHashSet<Person> personSet) {
        final ArrayList<Person> list = new ArrayList<>(personSet);
        Collections.sort(list, new PersonDisplayStringComparator());
        writePersons(list);
    }

    /**
     * Writes marriages sorted by MarriageComparator. Separators are the "other" text between items
     * and the "last" text before the final one, as in "A, B and C" style lists.
     */
    private void writeStatisticMarriages(final LinkedHashSet<Marriage> marriageSet) {
        final ArrayList<Marriage> list = new ArrayList<>(marriageSet);
        Collections.sort(list, new MarriageComparator());
        final SimpleDateFormat dateFormat = FamilyTreeRelationsManager.getHtmlExportDisplayDateFormat();

        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                if (i < list.size() - 1) {
                    currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.person.separator.other"));
                } else {
                    currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.person.separator.last"));
                }
            }

            final Marriage marriage = list.get(i);
            String dateOfMarriageString = marriage.getDateOfMarriage().toString(dateFormat, false, true);
            dateOfMarriageString = dateWithFirstLetterInUpperCase(dateOfMarriageString);
            currentHtmlWriter.writeText(dateOfMarriageString);
            currentHtmlWriter.writeText(" - ");
            // A marriage without a computable end date shows the unknown-date marker after the
            // dash.
            final FamilyTreeDate endDate = marriage.calculateParsableEndDate(true);
            if (endDate == null) {
                currentHtmlWriter.writeText(FamilyTreeConstants.UNKNOWN_DATE_STRING);
            } else {
                String endDateString = endDate.toString(dateFormat, false, true);
                endDateString = dateWithFirstLetterInUpperCase(endDateString);
                currentHtmlWriter.writeText(endDateString);
            }

            currentHtmlWriter.writeNbsp();
            writePerson(marriage.getBride());
            currentHtmlWriter.writeText(" - ");
            writePerson(marriage.getGroom());
        }
    }

    /**
     * Groups named top-level persons by display string and writes one indented line per name,
     * sorted by the name comparator. Persons without names are listed last.
     */
    private void writeIndex() {
        if (personList.size() == 0) {
            return;
        }

        // Find persons
        final Map<String, List<Person>> indexMap = new HashMap<>();
        final List<Person> unknownList = new ArrayList<>();
        for (final Person person : personList) {
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            if (!person.isNameKnown()) {
                unknownList.add(person);
                continue;
            }

            final String fullName = person.toDisplayString();
            List<Person> list = indexMap.get(fullName);
            if (list == null) {
                list = new ArrayList<>();
                indexMap.put(fullName, list);
            }
            list.add(person);
        }

        // Sort on name
        final Set<String> keySet = indexMap.keySet();
        final ArrayList<String> keyList = new ArrayList<>(keySet);
        Collections.sort(keyList, new PersonNameComparator());

        writeStatisticsHeader(INDEX_ANCHOR_ID);

        final int indent = 10;
        // Write result to html
        for (final String name : keyList) {
            final List<Person> list = indexMap.get(name);
            for (int i = 0; i < indent; i++) {
                currentHtmlWriter.writeNbsp();
            }
            Collections.sort(list, new PersonDisplayStringComparator());
            writePersons(list);
            currentHtmlWriter.writeBreakLine();
        }
        if (unknownList.size() > 0) {
            currentHtmlWriter.writeBreakLine();
            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.statistics.index.unknown_names"));
            Collections.sort(unknownList, new PersonDisplayStringComparator());
            writePersons(unknownList);
            currentHtmlWriter.writeBreakLine();
        }
        currentHtmlWriter.writeBreakLine();
        currentHtmlWriter.writeBreakLine();
    }

    /**
     * Groups top-level persons by last name; missing or empty last names go to the unknown list.
     */
    private void calculateLastNameListStatistics(final Map<String, List<Person>> lastNameMap,
            final List<Person> unknownLastNameList) {
        // Find persons
        for (final Person person : personList) {
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            final String lastName = person.getLastName();
            if (lastName == null || lastName.length() == 0) {
                unknownLastNameList.add(person);
                continue;
            }
            List<Person> list = lastNameMap.get(lastName);
            if (list == null) {
                list = new ArrayList<>();
                lastNameMap.put(lastName, list);
            }
            list.add(person);
        }
    }

    /**
     * One key list is sorted twice: alphabetically, then by group size ascending. The second sort
     * is stable, so names with equal counts keep their alphabetical order.
     */
    private void writeLastNameList(final Map<String, List<Person>> lastNameMap,
            final List<Person> unknownLastNameList) {
        // Sort on last name
        Set<String> keySet = lastNameMap.keySet();
        ArrayList<String> keyList = new ArrayList<>(keySet);
        Collections.sort(keyList, new PersonNameComparator());
        writeStatisticsMap(LAST_NAME_ALPHABETICAL_ANCHOR_ID, lastNameMap, keyList, null, false);

        // Sort on number of last names
        Collections.sort(keyList, new Comparator<String>() {
            public int compare(final String o1, final String o2) {
                final List<Person> list1 = lastNameMap.get(o1);
                final List<Person> list2 = lastNameMap.get(o2);
                if (list1.size() < list2.size()) {
                    return -1;
                }
                if (list2.size() < list1.size()) {
                    return 1;
                }
                return 0;
            }
        });
        writeStatisticsMap(LAST_NAME_COUNT_ANCHOR_ID, lastNameMap, keyList, null, false);

        // The unknown list is printed only when some last-name table was written.
        if (unknownLastNameList.size() > 0 && lastNameMap.size() > 0) {
            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.statistics.last_name.unknown_last_names"));
            Collections.sort(unknownLastNameList, new PersonDisplayStringComparator());
            writePersons(unknownLastNameList);
            currentHtmlWriter.writeBreakLine();
        }
        if (lastNameMap.size() > 0) {
            currentHtmlWriter.writeBreakLine();
            currentHtmlWriter.writeBreakLine();
        }
    }

    /**
     * Groups links by name, or by the translated unknown name, and then by owner, for persons and
     * marriages separately. Persons without links go to noLinkList; marriages have no such list.
     */
    private void calculateLinkList(final Map<String, Map<Person, List<Link>>> linkPersonMap,
            final Map<String, Map<Marriage, List<Link>>> linkMarriageMap, final List<Person> noLinkList) {
        for (final Person person : personList) {
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            boolean hasLink = false;
            final List<Link> links = person.getLinks();
            if (links != null && links.size() > 0) {
                hasLink = true;
                for (final Link link : links) {
                    final String linkName = calculateLinkId(link);
                    Map<Person, List<Link>> personLinkMap = linkPersonMap.get(linkName);
                    if (personLinkMap == null) {
                        personLinkMap = new HashMap<>();
                        linkPersonMap.put(linkName, personLinkMap);
                    }
                    List<Link> personLinkList = personLinkMap.get(person);
                    if (personLinkList == null) {
                        personLinkList = new ArrayList<>();
                        personLinkMap.put(person, personLinkList);
                    }
                    personLinkList.add(link);
                }
            }
            if (!hasLink) {
                noLinkList.add(person);
            }
        }

        // Marriages come from the list as a whole, not from each person, so each marriage's links
        // are collected once per occurrence in that list.
        final List<Marriage> marriages = personList.getMarriages();
        if (marriages != null) {
            for (final Marriage marriage : marriages) {
                final List<Link> links = marriage.getLinks();
                if (links != null && links.size() > 0) {
                    for (final Link link : links) {
                        final String linkName = calculateLinkId(link);
                        Map<Marriage, List<Link>> marriageLinkMap = linkMarriageMap.get(linkName);
                        if (marriageLinkMap == null) {
                            marriageLinkMap = new HashMap<>();
                            linkMarriageMap.put(linkName, marriageLinkMap);
                        }
                        List<Link> marriageLinkList = marriageLinkMap.get(marriage);
                        if (marriageLinkList == null) {
                            marriageLinkList = new ArrayList<>();
                            marriageLinkMap.put(marriage, marriageLinkList);
                        }
                        marriageLinkList.add(link);
                    }
                }
            }
        }
    }

    /**
     * Links without a name share the translated unknown name as their group key.
     */
    private String calculateLinkId(final Link link) {
        String result = link.getName();
        if (result == null) {
            result = getLinkUnknownName();
        }
        return result;
    }

    private String getLinkUnknownName() {
        return FamilyTreeRelationsManager.getTranslation("html_export.statistics.link.unknown_name");
    }

    /**
     * One row per link name, sorted by locale with the unknown name moved last. Each row lists
     * persons, then marriages, with their links under them.
     */
    private void writeLinkList(final Map<String, Map<Person, List<Link>>> linkPersonMap,
            final Map<String, Map<Marriage, List<Link>>> linkMarriageMap, final List<Person> noLinkList) {
        if (linkPersonMap.size() == 0 && linkMarriageMap.size() == 0) {
            return;
        }
        writeStatisticsHeader(LINK_ANCHOR_ID);
        currentHtmlWriter.startTable(true, true);

        final Set<String> keySetPerson = linkPersonMap.keySet();
        final HashSet<String> linkNameSet = new HashSet<>(keySetPerson);
        linkNameSet.addAll(linkMarriageMap.keySet());
        final List<String> linkNameList = new ArrayList<>(linkNameSet);
        Util.sortStringListWithLocale(linkNameList);
        final String linkUnknownName = getLinkUnknownName();
        // The unknown group is removed and appended, so it always ends the table.
        if (linkNameList.contains(linkUnknownName)) {
            linkNameList.remove(linkUnknownName);
            linkNameList.add(linkUnknownName);
        }

        for (final String linkName : linkNameList) {
            currentHtmlWriter.startRow();
            writeLeftColumn(linkName, false);
            currentHtmlWriter.startCell();

            boolean firstRow = true;
            final Map<Person, List<Link>> personLinkMap = linkPersonMap.get(linkName);
            if (personLinkMap != null) {
                final Set<Person> keySet = personLinkMap.keySet();
                final List<Person> personList = new ArrayList<>(keySet);
                Collections.sort(personList, new PersonDisplayStringComparator());
                for (final Person person : personList) {
                    if (!firstRow) {
                        currentHtmlWriter.writeBreakLine();
                    }
                    firstRow = false;
                    writePerson(person);
                    currentHtmlWriter.writeBreakLine();
                    final List<Link> personLinkList = personLinkMap.get(person);
                    writeLinks(person, personLinkList, 4, 4);
                }
            }

            final Map<Marriage, List<Link>> marriageLinkMap = linkMarriageMap.get(linkName);
            if (marriageLinkMap != null) {
                final Set<Marriage> keySet = marriageLinkMap.keySet();
                final List<Marriage> marriageList = new ArrayList<>(keySet);
                Collections.sort(marriageList, new MarriageComparator());
                for (final Marriage marriage : marriageList) {
                    if (!firstRow) {
                        currentHtmlWriter.writeBreakLine();
                    }
                    firstRow = false;
                    writePerson(marriage.getBride());
                    currentHtmlWriter.writeText(" - ");
                    writePerson(marriage.getGroom());
                    currentHtmlWriter.writeBreakLine();
                    final List<Link> links = marriageLinkMap.get(marriage);
                    writeLinks(null, links, 4, 4);
                }
            }

            currentHtmlWriter.endCell();
            currentHtmlWriter.endRow();
        }

        currentHtmlWriter.endTable();
        currentHtmlWriter.writeBreakLine();

        if (noLinkList.size() > 0) {
            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.statistics.link.no_links"));
            Collections.sort(noLinkList, new PersonDisplayStringComparator());
            writePersons(noLinkList);
            currentHtmlWriter.writeBreakLine();
        }
        currentHtmlWriter.writeBreakLine();
        currentHtmlWriter.writeBreakLine();
    }

    /**
     * Collects email links per top-level person and lists persons who lack an email address.
     */
    private void calculateEmailList(final Map<Person, List<Link>> emailMap, final List<Person> noEmailList) {
        for (final Person person : personList) {
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            boolean hasEmail = false;
            final List<Link> links = person.getLinks();
            if (links != null && links.size() > 0) {
                for (final Link link : links) {
                    if (!link.isEmail()) {
                        continue;
                    }
                    hasEmail = true;
                    List<Link> personLinkList = emailMap.get(person);
                    if (personLinkList == null) {
                        personLinkList = new ArrayList<>();
                        emailMap.put(person, personLinkList);
                    }
                    personLinkList.add(link);
                }
            }
            // Only include living persons older than 7 or of unknown age
            if (!hasEmail && !person.isDead() && (!person.isAgeKnown() || person.calculateAge() > FamilyTreeConstants.MIN_WARN_EMAIL_AGE)) {
                noEmailList.add(person);
            }
        }
    }

    /**
     * One row per person with email addresses, sorted by display string; a count in parentheses
     * follows the name when there are several.
     */
    private void writeEmailList(final Map<Person, List<Link>> emailMap, final List<Person> noEmailList) {
        if (emailMap.size() == 0) {
            return;
        }
        writeStatisticsHeader(EMAIL_ANCHOR_ID);
        currentHtmlWriter.startTable(true, true);

        final Set<Person> keySet = emailMap.keySet();
        final List<Person> personList = new ArrayList<>(keySet);
        Collections.sort(personList, new PersonDisplayStringComparator());
        for (final Person person : personList) {
            final List<Link> links = emailMap.get(person);
            currentHtmlWriter.startRow();
            currentHtmlWriter.startCell("20%", 0, true, null);
            writePerson(person);
            if (links.size() > 1) {
                currentHtmlWriter.writeText(" (" + links.size() + ")");
            }
            currentHtmlWriter.endCell();
            currentHtmlWriter.startCell();
            boolean firstRow = true;
            for (final Link link : links) {
                if (!firstRow) {
                    currentHtmlWriter.writeBreakLine();
                }
                firstRow = false;
                // Link names are shown only when a person has several addresses.
                writeEmailLink(person, link, links.size() > 1);
                if (link.getNotes() != null && link.getNotes().length() > 0) {
                    currentHtmlWriter.writeBreakLine();
                    for (int i = 0; i < 4; i++) {
                        currentHtmlWriter.writeNbsp();
                    }
                    currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.notes") + " ");
                    writeComment(link.getNotes(), 4);
                }
            }
            currentHtmlWriter.endCell();
            currentHtmlWriter.endRow();
        }

        currentHtmlWriter.endTable();
        currentHtmlWriter.writeBreakLine();

        if (noEmailList.size() > 0) {
            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.statistics.email.unknown_email"));
            Collections.sort(noEmailList, new PersonDisplayStringComparator());
            writePersons(noEmailList);
            currentHtmlWriter.writeBreakLine();
        }
        currentHtmlWriter.writeBreakLine();
        currentHtmlWriter.writeBreakLine();
    }

    /**
     * Writes one email link; non-email links are rejected. With showName, a link name appears as
     * "name: " before the address when the URL is shown, or replaces the visible text otherwise.
     */
    private void writeEmailLink(final Person person, final Link link, final boolean showName) {
        if (!link.isEmail()) {
            throw new RuntimeException("link.isEmail() " + link);
        }
        String displayText = person != null ? "\"" + person.fullName() + "\" <" + link.getDisplayUrl() + ">" : link.getDisplayUrl();
        if (showName) {
            final String linkName = link.getName();
            if (linkName != null && linkName.length() > 0) {
                if (link.isShowUrl()) {
                    currentHtmlWriter.writeText(linkName + ": ");
                } else {
                    displayText = linkName;
                }
            }
        }
        // The URL is assumed to start with "mailto:". With a person, the address is rebuilt as
        // "mailto:Full Name<addr>", and the visible text is "Full Name" <addr> unless a link name
        // replaces it. Without a person the URL and display URL are used as they are.
        final String uri = (link.getUrl()).substring("mailto:".length());
        final String isFormatted = person != null ? "mailto:" + person.fullName() + "<" + uri + ">" : link.getUrl();
        String title = (person != null ? person.fullName() + "\n" : "") + link.getDisplayUrl();
        if (link.getNotes() != null && link.getNotes().length() > 0) {
            title += "\n" + link.getNotes();
        }
        writeLinkNewWindowSafe(isFormatted, displayText, title);
    }

    /**
     * Collects phone-number links per top-level person and lists persons who lack one.
     */
    private void calculatePhoneNumberLinkMapList(final Map<Person, List<Link>> phoneNumberMap, final List<Person> noPhoneNumberList) {
        for (final Person person : personList) {
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            boolean hasPhoneNumber = false;
            final List<Link> links = person.getLinks();
            if (links != null && links.size() > 0) {
                for (final Link link : links) {
                    if (!link.isPhoneNumber()) {
                        continue;
                    }
                    hasPhoneNumber = true;
                    List<Link> list = phoneNumberMap.get(person);
                    if (list == null) {
                        list = new ArrayList<>();
                        phoneNumberMap.put(person, list);
                    }
                    list.add(link);
                }
            }
            // Only include living persons older than 7 or of unknown age
            if (!hasPhoneNumber && !person.isDead() && (!person.isAgeKnown() || person.calculateAge() > FamilyTreeConstants.MIN_WARN_PHONE_NUMBER_AGE)) {
                noPhoneNumberList.add(person);
            }
        }
    }

    /**
     * One row per person with phone numbers, sorted by display string, with each number as a link
     * and its notes below.
     */
    private void writePhoneNumberList(final Map<Person, List<Link>> phoneNumberMap, final List<Person> noPhoneNumberList) {
        if (phoneNumberMap.size() == 0) {
            return;
        }
        writeStatisticsHeader(PHONE_NUMBER_ANCHOR_ID);
        currentHtmlWriter.startTable(true, true);

        final Set<Person> keySet = phoneNumberMap.keySet();
        final List<Person> personList = new ArrayList<>(keySet);
        Collections.sort(personList, new PersonDisplayStringComparator());
        for (final Person person : personList) {
            final List<Link> links = phoneNumberMap.get(person);
            currentHtmlWriter.startRow();
            currentHtmlWriter.startCell("20%", 0, true, null);
            writePerson(person);
            if (links.size() > 1) {
                currentHtmlWriter.writeText(" (" + links.size() + ")");
            }
            currentHtmlWriter.endCell();
            currentHtmlWriter.startCell();
            boolean firstRow = true;
            for (final Link link : links) {
                if (!firstRow) {
                    currentHtmlWriter.writeBreakLine();
                }
                firstRow = false;
                String displayText = link.getDisplayUrl();
                String title = displayText;
                // Names are used only when a person has several numbers or the URL is hidden. The
                // tooltip then starts with the name, for example "Mobile 12345678".
                if (links.size() > 1 || !link.isShowUrl()) {
                    if (link.getName() != null && link.getName().length() > 0) {
                        title = link.getName() + " " + title;
                        if (link.isShowUrl()) {
                            currentHtmlWriter.writeText(link.getName() + ": ");
                        } else {
                            displayText = link.getName();
                        }
                    }
                }
                if (link.getNotes() != null && link.getNotes().length() > 0) {
                    title += "\n" + link.getNotes();
                }
                writeLinkNewWindowSafe(link.getUrl(), displayText, title);
                if (link.getNotes() != null && link.getNotes().length() > 0) {
                    currentHtmlWriter.writeBreakLine();
                    for (int i = 0; i < 4; i++) {
                        currentHtmlWriter.writeNbsp();
                    }
                    currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.notes") + " ");
                    writeComment(link.getNotes(), 4);
                }
            }
            currentHtmlWriter.endCell();
            currentHtmlWriter.endRow();
        }

        currentHtmlWriter.endTable();
        currentHtmlWriter.writeBreakLine();

        if (noPhoneNumberList.size() > 0) {
            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.statistics.phone_number.unknown_phone_number"));
            Collections.sort(noPhoneNumberList, new PersonDisplayStringComparator());
            writePersons(noPhoneNumberList);
            currentHtmlWriter.writeBreakLine();
        }
        currentHtmlWriter.writeBreakLine();
        currentHtmlWriter.writeBreakLine();
    }

    /**
     * One dated line in event lists: prefix text, the person or couple, optional infix and extra
     * person, then postfix. Personal events, such as a parent giving birth, appear only in person
     * tables. The constructor rejects unparsable dates, so every event can be ordered by date.
     */
    public static class EventData {
        public FamilyTreeDate familyTreeDate;
        public int sortOrder;
        public String prefixText;
        public LinkedHashSet<Person> persons;
        public boolean personal;
        public String infixText;
        public Person extraPerson;
        public String postfixText;

        public EventData(final FamilyTreeDate familyTreeDate, final String prefixText, final Person person1,
                final Person person2, final String postfixText) {
            this(familyTreeDate, FamilyTreeConstants.DEFAULT_EVENT_SORT_ORDER, prefixText, person1, person2, false, null, null, postfixText);
        }

        public EventData(final FamilyTreeDate familyTreeDate, final int sortOrder, final String prefixText,
                final Person person1, final Person person2, final String postfixText) {
            this(familyTreeDate, sortOrder, prefixText, person1, person2, false, null, null, postfixText);
        }

        public EventData(final FamilyTreeDate familyTreeDate, final int sortOrder, final String prefixText,
                final Person person1, final Person person2, final boolean personal, final String infixText,
                final Person extraPerson, final String postfixText) {
            this.familyTreeDate = familyTreeDate;
            this.sortOrder = sortOrder;
            this.prefixText = prefixText;
            // persons keeps insertion order, so a couple is listed first person first, and a null
            // second person is left out.
            persons = new LinkedHashSet<>();
            persons.add(person1);
            if (person2 != null) {
                persons.add(person2);
            }
            this.personal = personal;
            this.infixText = infixText;
            this.extraPerson = extraPerson;
            this.postfixText = postfixText;
            if (!this.familyTreeDate.isParsable()) {
                throw new RuntimeException("!familyTreeDate.isParsable() " + this.familyTreeDate + " " + persons);
            }
        }

        /**
         * Debugging text in the order the event is printed.
         */
        public String toString() {
            String result = "";
            result += familyTreeDate;
            result += " ";
            if (prefixText != null) {
                result += prefixText + " ";
            }
            result += persons;
            if (infixText != null) {
                result += infixText;
            }
            if (extraPerson != null) {
                result += extraPerson;
            }
            if (postfixText != null) {
                result += postfixText;
            }
            return result;
        }
    }

    /**
     * Orders by date, then sortOrder, prefix, non-personal before personal, infix, postfix, and
     * finally the first person's display string. At each text step a present text sorts before a
     * missing one.
     */
    public static class EventDataComparator implements Comparator<EventData> {
        private PersonDisplayStringComparator personDisplayStringComparator;

        public EventDataComparator() {
            personDisplayStringComparator = new PersonDisplayStringComparator();
        }

        public int compare(final EventData eventData1, final EventData eventData2) {
            // Dates that are neither before nor after each other fall through to the other keys.
            if (eventData1.familyTreeDate.after(eventData2.familyTreeDate)) {
                return 1;
            }
            if (eventData1.familyTreeDate.before(eventData2.familyTreeDate)) {
                return -1;
            }

            if (eventData1.sortOrder < eventData2.sortOrder) {
                return -1;
            }
            if (eventData1.sortOrder > eventData2.sortOrder) {
                return 1;
            }

            if (eventData1.prefixText == null && eventData2.prefixText != null) {
                return 1;
            }
            if (eventData1.prefixText != null && eventData2.prefixText == null) {
                return -1;
            }

            if (eventData1.prefixText != null && eventData2.prefixText != null) {
                final int prefixCompare = eventData1.prefixText.compareTo(eventData2.prefixText);
                if (prefixCompare != 0) {
                    return prefixCompare;
                }
            }

            if (eventData1.personal != eventData2.personal) {
                return eventData1.personal ? 1 : -1;
            }

            if (eventData1.infixText == null && eventData2.infixText != null) {
                return 1;
            }
            if (eventData1.infixText != null && eventData2.infixText == null) {
                return -1;
            }

            if (eventData1.infixText != null && eventData2.infixText != null) {
                final int infixCompare = eventData1.infixText.compareTo(eventData2.infixText);
                if (infixCompare != 0) {
                    return infixCompare;
                }
            }

            if (eventData1.postfixText == null && eventData2.postfixText != null) {
                return 1;
            }
            if (eventData1.postfixText != null && eventData2.postfixText == null) {
                return -1;
            }

            if (eventData1.postfixText != null && eventData2.postfixText != null) {
                final int postfixCompare = eventData1.postfixText.compareTo(eventData2.postfixText);
                if (postfixCompare != 0) {
                    return postfixCompare;
                }
            }

            // The final tie-break looks only at the first person of each event.
            return personDisplayStringComparator.compare(eventData1.persons.iterator().next(), eventData2.persons.iterator().next());
        }
    }

    /**
     * Fetches a translation and replaces location placeholders with place names; a null
     * placeholder skips its replacement. A text "born in LOC" with placeholder "LOC" and name
     * "Oslo" becomes "born in Oslo".
     */
    private String getLocationsTranslation(final String id, final String location1, final String location1Name, final String location2,
            final String location2Name) {
        String result = FamilyTreeRelationsManager.getTranslation(id);
        if (location1 != null) {
            result = result.replace(location1, location1Name);
        }
        if (location2 != null) {
            result = result.replace(location2, location2Name);
        }
        return result;
    }

    /**
     * Event whose prefix and postfix both have the location placeholder filled in.
     */
    private void addEventWithLocation(final List<EventData> eventList, final FamilyTreeDate date, final int sortOrder,
            final String prefixId, final Person person1, final Person person2, final String postfixId,
            final String locationName) {
        final String prefix = getLocationsTranslation(prefixId, FamilyTreeConstants.EXPORT_HTML_EVENT_LOCATION_REPLACE_STRING, locationName, null, null);
        final String postfix = getLocationsTranslation(postfixId, FamilyTreeConstants.EXPORT_HTML_EVENT_LOCATION_REPLACE_STRING, locationName, null, null);
        eventList.add(new EventData(date, sortOrder, prefix, person1, person2, postfix));
    }

    /**
     * Death event whose texts name both the place of death and the place of burial.
     */
    private void addDeathBurialEvent(final List<EventData> eventList, final FamilyTreeDate date, final int sortOrder,
            final String prefixId, final Person person, final String postfixId, final String locationDeath,
            final String locationBurial) {
        final String prefix = getLocationsTranslation(prefixId, FamilyTreeConstants.EXPORT_HTML_EVENT_LOCATION_DEATH_REPLACE_STRING, locationDeath, FamilyTreeConstants.EXPORT_HTML_EVENT_LOCATION_BURIAL_REPLACE_STRING, locationBurial);
        final String postfix = getLocationsTranslation(postfixId, FamilyTreeConstants.EXPORT_HTML_EVENT_LOCATION_DEATH_REPLACE_STRING, locationDeath, FamilyTreeConstants.EXPORT_HTML_EVENT_LOCATION_BURIAL_REPLACE_STRING, locationBurial);
        eventList.add(new EventData(date, sortOrder, prefix, person, null, postfix));
    }

    /**
     * Collects dated events: births, parents giving birth (one personal event per child with a
     * parsable birth date), deaths and burials, marriages, separations and divorces, then extra
     * events from the static callback. The translation key chosen depends on which dates and
     * places are known.
     */
    private List<EventData> calculateEvents() {
        final List<EventData> eventList = new ArrayList<>();

        for (final Person person : personList) {
            if (person.getSplitDownPerson() != null) {
                continue;
            }
            FamilyTreeDate familyTreeDate = person.getBirthDate();
            // Only parsable birth dates produce an event, since EventData rejects the rest.
            if (familyTreeDate.isParsable()) {
                String locationName = person.getBirthPlaceDisplayString();
                if (locationName != null && locationName.length() > 0) {
                    addEventWithLocation(eventList, familyTreeDate, FamilyTreeConstants.BIRTH_EVENT_SORT_ORDER,
                            "html_export.statistics.event.birth.known_birth_place.prefix", person, null,
                            "html_export.statistics.event.birth.known_birth_place.postfix", locationName);
                } else {
                    eventList.add(new EventData(familyTreeDate, FamilyTreeConstants.BIRTH_EVENT_SORT_ORDER,
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.unknown_birth_place.prefix"),
                            person, null, FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.unknown_birth_place.postfix")));
                }
            }
            // Each parent gets a personal event on the child's birth date. The child's gender
            // picks the text, and a null gender counts as unknown.
            final List<Person> children = person.getChildren();
            if (children != null) {
                for (final Person child : children) {
                    familyTreeDate = child.getBirthDate();
                    if (!familyTreeDate.isParsable()) {
                        continue;
                    }
                    Person.Gender gender = child.getGender();
                    if (gender == null) {
                        gender = Person.Gender.UNKNOWN;
                    }
                    switch (gender) {
                    case FEMALE:
                        eventList.add(new EventData(familyTreeDate, FamilyTreeConstants.GIVING_BIRTH_EVENT_SORT_ORDER,
                                FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.gave_birth_to_female.prefix"),
                                person, null, true, FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.gave_birth_to_female.infix"),
                                child, FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.gave_birth_to_female.postfix")));
                        break;
                    case MALE:
                        eventList.add(new EventData(familyTreeDate, FamilyTreeConstants.GIVING_BIRTH_EVENT_SORT_ORDER,
                                FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.gave_birth_to_male.prefix"),
                                person, null, true, FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.gave_birth_to_male.infix"),
                                child, FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.gave_birth_to_male.postfix")));
                        break;
                    case UNKNOWN:
                        eventList.add(new EventData(familyTreeDate, FamilyTreeConstants.GIVING_BIRTH_EVENT_SORT_ORDER,
                                FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.gave_birth_to_unknown_gender.prefix"),
                                person, null, true,
                                FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.gave_birth_to_unknown_gender.infix"),
                                child, FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.birth.gave_birth_to_unknown_gender.postfix")));
                        break;
                    default:
                        throw new RuntimeException("Internal error: Unknown gender: " + child.getGender());
                    }
                }
            }

            final FamilyTreeDate dateOfDeath = person.getDateOfDeath();
            String locationDeath = person.getPlaceOfDeathDisplayString();
            final boolean hasPlaceOfDeath = locationDeath != null && locationDeath.length() > 0;
            final FamilyTreeDate dateOfBurial = person.getDateOfBurial();
            String locationBurial = person.getPlaceOfBurialDisplayString();
            final boolean hasPlaceOfBurial = locationBurial != null && locationBurial.length() > 0;
            // With both dates known, death and burial are separate events. With only a death date,
            // the burial place may be folded into the death text. With only a burial date, there
            // is a burial event alone.
            if (dateOfDeath.isParsable() && dateOfBurial.isParsable()) {
                if (hasPlaceOfDeath) {
                    addEventWithLocation(eventList, dateOfDeath, FamilyTreeConstants.DEATH_EVENT_SORT_ORDER,
                            "html_export.statistics.event.death.known_date_of_death,known_date_of_burial,known_place_of_death.prefix", person, null,
                            "html_export.statistics.event.death.known_date_of_death,known_date_of_burial,known_place_of_death.postfix", locationDeath);
                } else {
                    eventList.add(new EventData(dateOfDeath, FamilyTreeConstants.DEATH_EVENT_SORT_ORDER,
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.death.known_date_of_death,known_date_of_burial,unknown_place_of_death.prefix"),
                            person, null, FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.death.known_date_of_death,known_date_of_burial,unknown_place_of_death.postfix")));
                }
                if (hasPlaceOfBurial) {
                    addEventWithLocation(eventList, dateOfBurial, FamilyTreeConstants.BURIAL_EVENT_SORT_ORDER,
                            "html_export.statistics.event.burial.known_date_of_death,known_date_of_burial,known_place_of_burial.prefix", person, null,
                            "html_export.statistics.event.burial.known_date_of_death,known_date_of_burial,known_place_of_burial.postfix", locationBurial);
                } else {
                    eventList.add(new EventData(dateOfBurial, FamilyTreeConstants.BURIAL_EVENT_SORT_ORDER,
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.burial.known_date_of_death,known_date_of_burial,unknown_place_of_burial.prefix"),
                            person, null, FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.burial.known_date_of_death,known_date_of_burial,unknown_place_of_burial.postfix")));
                }
            } else if (dateOfDeath.isParsable()) {
                if (hasPlaceOfDeath && hasPlaceOfBurial) {
                    addDeathBurialEvent(eventList, dateOfDeath, FamilyTreeConstants.DEATH_EVENT_SORT_ORDER,
                            "html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,known_place_of_death,known_place_of_burial.prefix", person,
                            "html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,known_place_of_death,known_place_of_burial.postfix", locationDeath,
                            locationBurial);
                } else if (hasPlaceOfDeath) {
                    addEventWithLocation(eventList, dateOfDeath, FamilyTreeConstants.DEATH_EVENT_SORT_ORDER,
                            "html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,known_place_of_death,unknown_place_of_burial.prefix", person, null,
                            "html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,known_place_of_death,unknown_place_of_burial.postfix", locationDeath);
                } else if (hasPlaceOfBurial) {
                    addEventWithLocation(eventList, dateOfDeath, FamilyTreeConstants.DEATH_EVENT_SORT_ORDER,
                            "html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,unknown_place_of_death,known_place_of_burial.prefix", person, null,
                            "html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,unknown_place_of_death,known_place_of_burial.postfix", locationBurial);
                } else {
                    eventList.add(new EventData(dateOfDeath, FamilyTreeConstants.DEATH_EVENT_SORT_ORDER,
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,unknown_place_of_death,unknown_place_of_burial.prefix"),
                            person, null,
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,unknown_place_of_death,unknown_place_of_burial.postfix")));
                }
            } else if (dateOfBurial.isParsable()) {
                if (hasPlaceOfBurial) {
                    addEventWithLocation(eventList, dateOfBurial, FamilyTreeConstants.BURIAL_EVENT_SORT_ORDER,
                            "html_export.statistics.event.burial.unknown_date_of_death,known_date_of_burial,known_place_of_burial.prefix", person, null,
                            "html_export.statistics.event.burial.unknown_date_of_death,known_date_of_burial,known_place_of_burial.postfix", locationBurial);
                } else {
                    eventList.add(new EventData(dateOfBurial, FamilyTreeConstants.BURIAL_EVENT_SORT_ORDER,
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.burial.unknown_date_of_death,known_date_of_burial,unknown_place_of_burial.prefix"),
                            person, null,
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.burial.unknown_date_of_death,known_date_of_burial,unknown_place_of_burial.postfix")));
                }
            }
        }

        // Marriage events list bride then groom; separation and divorce use their own dates.
        final List<Marriage> marriages = personList.getMarriages();
        if (marriages != null) {
            for (final Marriage marriage : marriages) {
                final FamilyTreeDate marriageDateFamilyTreeDate = marriage.getDateOfMarriage();
                if (marriageDateFamilyTreeDate.isParsable()) {
                    final String locationName = marriage.getPlaceOfMarriage();
                    if (locationName != null && locationName.length() > 0) {
                        addEventWithLocation(eventList, marriageDateFamilyTreeDate, FamilyTreeConstants.DEFAULT_EVENT_SORT_ORDER,
                                "html_export.statistics.event.married.known_place_of_burial.prefix", marriage.getBride(), marriage.getGroom(),
                                "html_export.statistics.event.married.known_place_of_burial.postfix", locationName);
                    } else {
                        eventList.add(new EventData(marriageDateFamilyTreeDate,
                                FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.married.unknown_place_of_burial.prefix"),
                                marriage.getBride(), marriage.getGroom(),
                                FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.married.unknown_place_of_burial.postfix")));
                    }
                }
                final FamilyTreeDate separationDate = marriage.getDateOfSeparation();
                if (separationDate.isParsable()) {
                    eventList.add(new EventData(separationDate,
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.separated.prefix"),
                            marriage.getBride(), marriage.getGroom(),
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.separated.postfix")));
                }
                final FamilyTreeDate divorceDate = marriage.getDateOfDivorce();
                if (divorceDate.isParsable()) {
                    eventList.add(new EventData(divorceDate,
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.divorced.prefix"),
                            marriage.getBride(), marriage.getGroom(),
                            FamilyTreeRelationsManager.getTranslation("html_export.statistics.event.divorced.postfix")));
                }
            }
        }

        // Hook for code elsewhere to append events. The list is unsorted at that point and is
        // sorted later by its writers.
        if (extraEventsCallBack != null) {
            extraEventsCallBack.addExtraEvents(eventList);
        }
        return eventList;
    }

    /**
     * Callers supply extra events; each must have a parsable date, or the EventData constructor
     * throws.
     */
    public interface ExtraEventsCallBack {
        // CHECKSTYLE:OFF: propertyRead
        void addExtraEvents(final List<EventData> eventList);
        // CHECKSTYLE:ON: propertyRead
    }

    /**
     * Static, so it applies to every export in the process until it is replaced.
     */
    public static ExtraEventsCallBack extraEventsCallBack;

    /**
     * Sorts the shared list in place and writes the non-personal events, grouping events with the
     * same date into one row.
     */
    private void writeEventList(final List<EventData> eventList) {
        if (eventList.size() == 0) {
            return;
        }
        writeStatisticsHeader(EVENT_ANCHOR_ID);

        Collections.sort(eventList, new EventDataComparator());

        currentHtmlWriter.startTable(true, true);

        FamilyTreeDate currentDate = null;
        boolean firstEventRow = true;
        for (final EventData eventData : eventList) {
            if (eventData.personal) {
                continue;
            }
            if (firstEventRow) {
                firstEventRow = false;
            } else {
                currentHtmlWriter.writeBreakLine();
            }
            currentDate = writeEvent(eventData, currentDate, null);
        }
        if (currentDate != null) {
            currentHtmlWriter.endCell();
            currentHtmlWriter.endRow();
        }

        currentHtmlWriter.endTable();
        currentHtmlWriter.writeBreakLine();
        currentHtmlWriter.writeBreakLine();
    }

    /**
     * Starts a new date row when the event's date is after currentDate, closing the previous row.
     * It returns the row's date so the caller can pass it back; same-date events append to the
     * open cell. An approximate marker stays in front while the first letter of the date is
     * capitalised.
     */
    private FamilyTreeDate writeEvent(final EventData eventData, FamilyTreeDate currentDate, final Person person) {
        final SimpleDateFormat dateFormat = FamilyTreeRelationsManager.getHtmlExportDisplayDateFormat();
        if (currentDate == null || eventData.familyTreeDate.after(currentDate)) {
            if (currentDate != null) {
                currentHtmlWriter.endCell();
                currentHtmlWriter.endRow();
            }
            currentDate = eventData.familyTreeDate;
            currentHtmlWriter.startRow();
            String dateString = eventData.familyTreeDate.toString(dateFormat, false, true);
            final String beginChar = FamilyTreeConstants.APPROXIMATELY_STRING;
            boolean addBeginChar = false;
            if (dateString.startsWith(beginChar)) {
                dateString = dateString.substring(beginChar.length());
                addBeginChar = true;
            }
            dateString = StringUtil.firstCharUpperCase(dateString);
            if (addBeginChar) {
                dateString = beginChar + dateString;
            }
            // Person tables use a top-aligned narrow date cell; the general list uses the standard
            // left column, right-aligned at 5% width.
            if (person != null) {
                currentHtmlWriter.writeCell(dateString, new IdAndStyle(null, null, new String[] {"vertical-align", "top"}),
                        "5%", 0, true, "right");
            } else {
                writeLeftColumn(dateString, "right", "5%");
            }
            currentHtmlWriter.startCell();
        }
        if (eventData.prefixText != null && eventData.prefixText.length() != 0) {
            currentHtmlWriter.writeText(eventData.prefixText + " ");
        }
        // In a person table, the person itself is written as a translated "this person" text
        // instead of a link.
        writePersons(new ArrayList<>(eventData.persons), false, false, null, person);
        if (eventData.infixText != null && eventData.infixText.length() != 0) {
            currentHtmlWriter.writeText(eventData.infixText);
        }
        if (eventData.extraPerson != null) {
            writePerson(eventData.extraPerson);
        }
        if (eventData.postfixText != null && eventData.postfixText.length() != 0) {
            currentHtmlWriter.writeText(eventData.postfixText);
        }
        return currentDate;
    }

    private void writeStatisticsHeader(final String title) {
        writeStatisticsHeader(title, null);
    }

    private void writeStatisticsHeader(final String anchorId, final String title) {
        writeStatisticsHeader(anchorId, title, 3);
    }

    /**
     * Builds a translation key from an anchor id: "Birth_date_(Ascending)" becomes
     * "html_export.statistics.birth_date_ascending.header".
     */
    public static String calculateTranslationId(final String anchorId) {
        String id = anchorId.toLowerCase();
        id = id.replace("(", "");
        id = id.replace(")", "");
        id = "html_export.statistics." + id + ".header";
        return id;
    }

    public static String getTranslationForAnchorId(final String anchorId) {
        final String translationId = calculateTranslationId(anchorId);
        return FamilyTreeRelationsManager.getTranslation(translationId);
    }

    /**
     * Per-statistic file names wrap the anchor id in the configured prefix and postfix.
     */
    private String calculateOneStatisticFileName(final String anchorId) {
        return FamilyTreeConstants.EXPORT_ONE_STATISTIC_FILE_NAME_PREFIX + anchorId + FamilyTreeConstants.EXPORT_ONE_STATISTIC_FILE_NAME_POSTFIX;
    }

    /**
     * Runs only with one statistic per file. It closes any open statistic file and opens a new one
     * named after the anchor, which becomes currentHtmlWriter. The "../" prefixes show these pages
     * sit one folder below the index.
     */
    private void createOneStatisticFile(final String anchorId) {
        if (!options.oneStatisticPerFile) {
            return;
        }
        if (statisticsHtmlFile != null) {
            closeStatisticsFile();
        }
        final String filePath = FileUtil.calculatePath(options.exportToFileName);
        String title = getTranslationForAnchorId(anchorId);
        String filename = calculateOneStatisticFileName(anchorId);
        statisticsHtmlFile = createHtmlFile(filePath + filename, title, "../", true, false, false, false, "../", false);
    }

    /**
     * A home link is added when readers arrive from other files: persons in their own files, or
     * statistics split per file, where the index is one folder up.
     */
    private void closeStatisticsFile() {
        if (options.onePersonPerFile || options.oneStatisticPerFile) {
            String indexFileName = FileUtil.calculateFileName(options.exportToFileName);
            if (options.oneStatisticPerFile) {
                indexFileName = "../" + indexFileName;
            }
            statisticsHtmlFile.writeLink(indexFileName, FamilyTreeRelationsManager.getTranslation("html_export.home"));
        }
        statisticsHtmlFile.close();
        statisticsHtmlFile = null;
    }

    /**
     * Every statistics header passes through here, which is where per-statistic files are switched
     * before the header is written.
     */
    private void writeStatisticsHeader(final String anchorId, final String title, final int headerLevel) {
        createOneStatisticFile(anchorId);
        String header = title;
        if (header == null) {
            header = getTranslationForAnchorId(anchorId);
        }
        currentHtmlWriter.writeHeader(header, headerLevel, anchorId);
    }

    /**
     * One row per key, as "display (count)" followed by the persons sorted by display string. Keys
     * follow the given order or the name comparator. A displayMap, when given, replaces each key's
     * text. The ignoreDead flag is passed as the add-age-in-parentheses argument of writePersons.
     */
    private void writeStatisticsMap(final String title, final Map<String, List<Person>> statMap,
            final ArrayList<String> sortedPropertyList, final Map<String, String> displayMap, final boolean ignoreDead) {
        if (statMap.size() == 0) {
            return;
        }
        writeStatisticsHeader(title);
        ArrayList<String> propertyList = sortedPropertyList;
        if (propertyList == null) {
            final Set<String> keySet = statMap.keySet();
            propertyList = new ArrayList<>(keySet);
            Collections.sort(propertyList, new PersonNameComparator());
        }

        currentHtmlWriter.startTable(true, true);
        for (final String data : propertyList) {
            final List<Person> list = statMap.get(data);
            String displayData = data;
            if (displayMap != null) {
                displayData = displayMap.get(data);
            }
            currentHtmlWriter.startRow();
            writeLeftColumn(displayData + " (" + list.size() + ")", false);
            currentHtmlWriter.startCell();
            Collections.sort(list, new PersonDisplayStringComparator());
            writePersons(list, false, ignoreDead, null, null);
            currentHtmlWriter.endCell();
            currentHtmlWriter.endRow();
        }
        currentHtmlWriter.endTable();
        currentHtmlWriter.writeBreakLine();
    }

    /**
     * Null or empty values write no row; newlines in the value become line breaks.
     */
    private void writeField(final String title, final String data) {
        if (data == null || data.length() == 0) {
            return;
        }
        writeFieldStart(title);
        currentHtmlWriter.writeTextWithNewlines(data);
        writeFieldEnd();
    }

    private void writeFieldStart(final String title) {
        currentHtmlWriter.startRow();
        writeLeftColumn(title, false);
        currentHtmlWriter.startCell();
    }

    /**
     * Left column at 20% width, centred when asked, as used for count values.
     */
    private void writeLeftColumn(final String title, final boolean center) {
        String align = null;
        if (center) {
            align = "center";
        }
        writeLeftColumn(title, align, "20%");
    }

    private void writeLeftColumn(final String title, final String align, final String width) {
        currentHtmlWriter.writeCell(title, width, 0, true, align);
    }

    private void writeFieldEnd() {
        currentHtmlWriter.endCell();
        currentHtmlWriter.endRow();
    }

    /**
     * Writes each changelog line. Multi-line values are reshaped into indented blocks, and each
     * line goes through writeComment in changelog mode, so quoted "Name (id)" references become
     * links. With its own file, that file becomes currentHtmlWriter and gets a home link;
     * otherwise the section goes into the current page under an anchor.
     */
    private void writeChangelog() {
        final List<String> changelog = personList.getChangelog();
        if (changelog == null || changelog.size() == 0) {
            return;
        }
        String changelogAnchor;
        if (options.changelogInOwnFile) {
            final String filePath = FileUtil.calculatePath(options.exportToFileName);
            final String title = CHANGELOG_ANCHOR_ID;
            final String fileName = FamilyTreeConstants.EXPORT_CHANGELOG_FILE_NAME;
            // The changelog file gets no scripts, and its icon path uses "../".
            changelogHtmlFile = createHtmlFile(filePath + fileName, title, "", false, false, false, false, "../", false);
            changelogAnchor = null;
        } else {
            changelogAnchor = CHANGELOG_ANCHOR_ID;
        }
        // The anchor is set only inline, where the table of contents links to "#Changelog".
        currentHtmlWriter.writeHeader(CHANGELOG_ANCHOR_ID, 3, changelogAnchor);
        for (String line : changelog) {
            int indent = 0;
            // Lines holding an escaped newline are split into labelled parts. A value such as x
            // set to "a\nb" becomes "x set to:" followed by tab-indented "a" and "b" lines, with
            // the closing quote kept after b.
            if (line.contains("\\" + "n")) {
                if (line.contains("\" for marriage \"") && line.endsWith("\"")) {
                    line = line.substring(0, line.length() - 1);
                }
                line = line.replace(" set to \"", " set to:\n\t");
                line = line.replace(" changed from \"", " changed\nfrom:\n\t");
                line = line.replace("\" to \"", "\nto:\n\t");
                line = line.replace("\" on link \"", "\non link: ");
                line = line.replace("\" for marriage \"", "\nfor marriage: ");
                line = line.replace("\" for \"", "\nfor: \"");
                // An escaped backslash followed by n is shielded with a placeholder, so only real
                // escaped newlines are split.
                String tmpReplace = "-----HACK-------";
                line = line.replace("\\\\n", tmpReplace);
                line = line.replace("\\n", "\n\t");
                line = line.replace(tmpReplace, "\\\\n");

                indent = 4;
            }
            // The first CHANGELOG_TIME_LENGTH characters are written as a timestamp only when they
            // match the date-time pattern. The rest goes to writeComment, whose
            // leading-indentation rule then applies to the text after the timestamp.
            final String dateToCheck = line.substring(0, FamilyTreeConstants.CHANGELOG_TIME_LENGTH);
            if (StringUtil.doesStringMatchRegExp(dateToCheck, "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")) {
                currentHtmlWriter.writeText(dateToCheck);
                line = line.substring(FamilyTreeConstants.CHANGELOG_TIME_LENGTH);
            }
            // Java-style escapes are decoded before writing, so the display shows the real
            // characters.
            writeComment(StringUtil.javaConstantDecodeString(line), indent, true);
            currentHtmlWriter.writeBreakLine();
        }
        currentHtmlWriter.writeBreakLine();
        currentHtmlWriter.writeBreakLine();
        if (options.changelogInOwnFile) {
            final String indexFileName = FileUtil.calculateFileName(options.exportToFileName);
            currentHtmlWriter.writeLink("../" + indexFileName, FamilyTreeRelationsManager.getTranslation("html_export.home"));
            changelogHtmlFile.close();
            changelogHtmlFile = null;
        }
    }

    /**
     * Writes static text for dead persons and for unknown or year-only birth dates; otherwise
     * writes a span the birth-date script updates. addParentheses wraps the age in " (" and ")".
     */
    private void writePersonAge(final Person person, final boolean addParentheses) {
        String beginText = "";
        String endText = "";
        if (addParentheses) {
            beginText = " (";
            endText = ")";
        }
        final FamilyTreeDate birthDate = person.getBirthDate();
        if (!birthDate.isParsable() || birthDate.isYearOnly() || person.isDead()) {
            final String ageString = person.calculateAgeString(true);
            currentHtmlWriter.writeTextWithNewlines(beginText + ageString + endText);
        } else {
            writeUpdatableAge(birthDate, addParentheses, false, beginText, endText);
        }
    }

    /**
     * Writes the export-time age followed by a translated "by" and today's date, inside a span
     * whose data attributes the birth-date script reads. The text is XML-encoded because it is
     * written as raw HTML.
     */
    private void writeUpdatableAge(final FamilyTreeDate birthDate, final boolean markNextBirthDay,
            final boolean markWeddingAnniversary, final String beginText, final String endText) {
        final String birthDateAttr = birthDate.toString(true, false, false);
        final Date today = DateUtil.clearTime(new Date());
        String ageString = FamilyTreeUtil.ageToString(birthDate, new FamilyTreeDate(today), true);
        final SimpleDateFormat dateFormat = FamilyTreeRelationsManager.getHtmlExportDisplayDateFormat();
        String todayString = DateUtil.dateToString(dateFormat, today);
        String text = ageString + " (" + FamilyTreeRelationsManager.getTranslation("html_export.age.by") + " " + todayString + ")";
        text = beginText + text + endText;
        text = XmlUtil.encodeXmlString(text);
        String tagName = "span";
        String attrs = "data-birth-date=\"" + birthDateAttr + "\"";
        if (markNextBirthDay) {
            attrs += " data-mark-next=\"true\"";
        }
        if (markWeddingAnniversary) {
            attrs += " data-marriage-date=\"true\"";
        }
        String htmlText = "<" + tagName + " " + attrs + ">" + text + "</" + tagName + ">";
        currentHtmlWriter.writeHtml(htmlText);
    }

    /**
     * Nothing is written for a null or empty list, so empty relation rows never appear.
     */
    private void writePersonsRow(final String title, final List<Person> persons, final boolean addAge, final Person theSearchedPerson) {
        if (persons == null || persons.size() == 0) {
            return;
        }
        writeFieldStart(title);
        writePersons(persons, addAge, false, theSearchedPerson, null);
        writeFieldEnd();
    }

    private void writePersons(final List<Person> persons) {
        writePersons(persons, false, false, null, null);
    }

    /**
     * Joins persons with translated separators: with three persons it writes A, the "other"
     * separator, B, the "last" separator, C. addAge appends each person's age gap from
     * theSearchedPerson, but only when that person was born strictly earlier.
     */
    private void writePersons(final List<Person> persons, final boolean addAge, final boolean addAgeInParentheses,
            final Person theSearchedPerson, final Person eventPerson) {
        for (int i = 0; i < persons.size(); i++) {
            if (i > 0) {
                if (i < persons.size() - 1) {
                    currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.person.separator.other"));
                } else {
                    currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.person.separator.last"));
                }
            }
            final Person person = persons.get(i);
            if (eventPerson == person) {
                currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.person_table.event.this_person"));
            } else {
                writePerson(person);
            }
            if (addAge) {
                final FamilyTreeDate birthDate1 = theSearchedPerson.getBirthDate();
                final FamilyTreeDate birthDate2 = person.getBirthDate();
                if (birthDate1.isParsable() && birthDate2.isParsable() && birthDate1.before(birthDate2)) {
                    currentHtmlWriter.writeNbsp();
                    final String ageString = FamilyTreeUtil.ageToString(birthDate1, birthDate2, false);
                    currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.person.age.prefix") + ageString
                            + FamilyTreeRelationsManager.getTranslation("html_export.person.age.postfix"));
                }
            }
            if (addAgeInParentheses) {
                writePersonAge(person, true);
            }
        }
    }

    /**
     * Writes a parent link with notes. They give the parent's age at the child's birth, the
     * child's age at the parent's death (when the parent died first or the child's death is
     * unknown), and the parent's age at the child's death (when the parent is alive or outlived
     * the child).
     */
    private void writeParent(final String title, final Person parent, final Person child) {
        if (parent == null) {
            return;
        }
        writeFieldStart(title);

        writePerson(parent);

        final ArrayList<String> notesList = new ArrayList<>();

        final FamilyTreeDate parentBirthDate = parent.getBirthDate();
        final FamilyTreeDate childBirthDate = child.getBirthDate();

        if (parentBirthDate.isParsable() && childBirthDate.isParsable() && parentBirthDate.before(childBirthDate)) {
            final String ageString = FamilyTreeUtil.ageToString(parentBirthDate, childBirthDate, true);
            notesList.add(FamilyTreeRelationsManager.getTranslation("html_export.parent.birth.age.prefix") + ageString
                    + FamilyTreeRelationsManager.getTranslation("html_export.parent.birth.age.postfix"));
        }

        final FamilyTreeDate parentDeath = parent.getDateOfDeath();
        final FamilyTreeDate childDeath = child.getDateOfDeath();
        boolean parentDeathBeforeChild = false;
        boolean childDeathBeforeParent = false;
        // Equal death dates fall into the child-first case.
        if (parentDeath.isParsable() && childDeath.isParsable()) {
            if (parentDeath.before(childDeath)) {
                parentDeathBeforeChild = true;
            } else {
                childDeathBeforeParent = true;
            }
        }
        if (childBirthDate.isParsable() && parentDeath.isParsable() && (!childDeath.isParsable() || parentDeathBeforeChild)) {
            final String ageString = FamilyTreeUtil.ageToString(childBirthDate, parentDeath, true);
            notesList.add(FamilyTreeRelationsManager.getTranslation("html_export.parent.parent_death.age.prefix") + ageString
                    + FamilyTreeRelationsManager.getTranslation("html_export.parent.parent_death.age.postfix"));
        }

        if (parentBirthDate.isParsable() && childDeath.isParsable() && (!parent.isDead() || childDeathBeforeParent)) {
            final String ageString = FamilyTreeUtil.ageToString(parentBirthDate, childDeath, true);
            notesList.add(FamilyTreeRelationsManager.getTranslation("html_export.parent.child_death.age.prefix") + ageString
                    + FamilyTreeRelationsManager.getTranslation("html_export.parent.child_death.age.postfix"));
        }

        if (notesList.size() > 0) {
            currentHtmlWriter.writeText(" " + FamilyTreeRelationsManager.getTranslation("html_export.parent.notes.prefix"));
            boolean firstNotesItem = true;
            for (final String notes : notesList) {
                if (firstNotesItem) {
                    firstNotesItem = false;
                } else {
                    currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.parent.notes.separator"));
                }
                currentHtmlWriter.writeText(notes);
            }
            currentHtmlWriter.writeText(FamilyTreeRelationsManager.getTranslation("html_export.parent.notes.postfix"));
        }

        writeFieldEnd();
    }

    /**
     * Returns the split-down copy when there is one, else the person itself; links and labels are
     * built from this copy.
     */
    private Person getCurrentSplitPerson(final Person person) {
        Person splitPerson = person;
        if (splitPerson.getSplitDownPerson() != null) {
            splitPerson = person.getSplitDownPerson();
        }
        return splitPerson;
    }

    /**
     * The page part is present only when persons have their own files or a statistics or changelog
     * file is open; the anchor part only when persons are inline. Inline persons written from the
     * index give "#id12". From a shared statistics file they give the index file name plus
     * "#id12". Person files give only the file name.
     */
    private String getPersonLink(final Person person) {
        String personLink = "";
        if (options.onePersonPerFile || statisticsHtmlFile != null || changelogHtmlFile != null) {
            personLink = getPersonFileNamePostfix(person);
        }
        if (!options.onePersonPerFile) {
            personLink += "#id" + person.getId();
        }
        return personLink;
    }

    /**
     * Builds the person file name from name and id, inside the person folder unless written from
     * inside a person file, whose siblings share the folder. "../" is added when writing into a
     * per-statistic or changelog file. Without person files, the index file name is returned.
     */
    private String getPersonFileNamePostfix(final Person person) {
        String personFileName;
        if (options.onePersonPerFile) {
            String fileName = "Person details for " + person.fullName(true, true, false) + "-" + person.getId() + ".html";
            fileName = FileUtil.replaceAllSpecialFileNameChars(fileName);
            fileName = fileName.replace(' ', '_');
            personFileName = fileName;
            if (!writingPersonFile) {
                personFileName = FamilyTreeConstants.EXPORT_PERSON_OFFSET_PATH + personFileName;
            }
        } else {
            personFileName = FileUtil.calculateFileName(options.exportToFileName);
        }
        if ((options.oneStatisticPerFile && statisticsHtmlFile != null) || changelogHtmlFile != null) {
            personFileName = "../" + personFileName;
        }
        return personFileName;
    }

    private void writePerson(final Person person) {
        writePerson(person, "");
    }

    /**
     * Link text is the full name plus postfixText. The tooltip names mother and father after a
     * gender-specific prefix and is left out when no parent is known.
     */
    private void writePerson(final Person person, final String postfixText) {
        final Person splitPerson = getCurrentSplitPerson(person);
        String text = "";
        if (splitPerson.getMother() != null) {
            String nameText = "";
            nameText += FamilyTreeRelationsManager.getTranslation("html_export.link.title.mother") + " \""
                    + splitPerson.getMother().toDisplayString() + "\"";
            text += nameText;
        }
        if (splitPerson.getFather() != null) {
            String nameText = "";
            if (text.length() > 0) {
                nameText += FamilyTreeRelationsManager.getTranslation("html_export.link.title.split");
            }
            nameText += FamilyTreeRelationsManager.getTranslation("html_export.link.title.father") + " \""
                    + splitPerson.getFather().toDisplayString() + "\"";
            text += nameText;
        }

        String title = null;
        if (text.length() > 0) {
            if (splitPerson.getGender() == null || splitPerson.getGender() == Person.Gender.UNKNOWN) {
                title = FamilyTreeRelationsManager.getTranslation("html_export.link.title.prefix.unknown_gender") + text;
            } else {
                switch (splitPerson.getGender()) {
                case FEMALE:
                    title = FamilyTreeRelationsManager.getTranslation("html_export.link.title.prefix.female") + text;
                    break;
                case MALE:
                    title = FamilyTreeRelationsManager.getTranslation("html_export.link.title.prefix.male") + text;
                    break;
                default:
                    throw new RuntimeException("Unknown gender " + splitPerson.getGender());
                }
            }
        }
        final String link = getPersonLink(splitPerson);
        currentHtmlWriter.writeLink(link, splitPerson.fullName(true, true, true) + postfixText, null, title);
    }

    /**
     * If the writer rejects the link, an explanation goes to standard error and the link is
     * written as plain text instead. That is the display text alone when it already ends with the
     * URL, else "text: url", or just the URL when the text equals it.
     */
    private void writeLinkNewWindowSafe(final String link, final String displayText, final String title) {
        try {
            currentHtmlWriter.writeLinkNewWindow(link, displayText, title);
        } catch (final Exception exception) {
            System.err.println("The following link is not valid, and will be exported / written as text\n"
                    + "    URL: \"" + link + "\"\n"
                    + "    Text: \"" + displayText + "\""
                    + (title != null ? "\n    Title: \"" + title + "\"" : "")
                    + "\n    Exception message: \"" + exception.getMessage() + "\"");
            if (displayText != null && displayText.endsWith(link)) {
                currentHtmlWriter.writeText(displayText);
            } else {
                if (displayText != null && !displayText.equals(link)) {
                    currentHtmlWriter.writeText(displayText + ": ");
                }
                currentHtmlWriter.writeText(link);
            }
        }
    }

    /**
     * Capitalises the first letter after any leading approximate marker, leaving the marker itself
     * unchanged.
     */
    private String dateWithFirstLetterInUpperCase(final String dateString) {
        final String startChar = FamilyTreeConstants.APPROXIMATELY_STRING;
        if (dateString.startsWith(startChar)) {
            return startChar + StringUtil.firstCharUpperCase(dateString.substring(startChar.length()));
        }
        return StringUtil.firstCharUpperCase(dateString);
    }

    /**
     * progressChanged receives status texts. stop() is polled between persons, after person images
     * and during image waits, and a true result aborts the export.
     */
    public interface ProgressCallBack {
        // CHECKSTYLE:OFF: propertyRead
        void progressChanged(final String text);
        boolean stop();
        // CHECKSTYLE:ON: propertyRead
    }
}
