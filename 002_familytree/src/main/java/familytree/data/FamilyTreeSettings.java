/*
 * Keeps the application's persisted preferences in one object: file paths and a recent-file
 * history, export options, panel flags and divider positions, display and automatic-check toggles,
 * search text, layout and trace switches, and time-difference calculator values. Callers get the
 * shared instance from load(). The first call reads it through SettingsUtil, raises its stored
 * version to CURRENT_VERSION_NUMBER and caches it in a static field; later calls return that same
 * object. Callers change values through the setters and persist them with save(). File paths sit
 * in PlatformDependentString objects that are created on the first set, so their getters return
 * null until then.
 */
package familytree.data;

import arcommon.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import arcommon.persistens.PlatformDependentString;
import arcommon.persistens.SettingsUtil;

/**
 * Instances of this class are what SettingsUtil.load() is cast to in load(). A new instance gets
 * its defaults from the constructor below, and every field it does not name keeps false, 0 or
 * null.
 */
public class FamilyTreeSettings
extends AbstractSettingWithFrameDialogAndTableSettings
{
   /**
    * Fixed serial version identifier. Under Java serialization, fields missing from older stored
    * data are filled with their type defaults. The constructor and field initializers of this
    * class do not run for a restored object, so defaults set there reach only newly built
    * instances.
    */
   private static final long serialVersionUID = 6315013715563019973L;

   /**
    * updateToCurrentVersion compares the stored version against this value, and new instances
    * carry it from the start. For example, a new migration block for data at version 2 would test
    * version <= 2, and this constant would become 3 so that the block runs only once per stored
    * file.
    */
   private static final int CURRENT_VERSION_NUMBER = 2;

   /**
    * Cache filled by the first load() call and null before it. No code in this class resets it, so
    * the object from that first load is returned for the rest of the run.
    */
   private static FamilyTreeSettings familyTreeSettings;

   /**
    * Reads settings through SettingsUtil only while the cache is empty. The cast requires the
    * stored object to be a FamilyTreeSettings. Migration runs right after the read, so every later
    * caller gets an object whose version already equals CURRENT_VERSION_NUMBER.
    */
   public static FamilyTreeSettings load()
   {
      if (FamilyTreeSettings.familyTreeSettings == null)
      {
         FamilyTreeSettings.familyTreeSettings = (FamilyTreeSettings) SettingsUtil.load();
         // Runs once per process, because later calls skip this block. It accepts any stored
         // version and always ends with version set to CURRENT_VERSION_NUMBER.
         FamilyTreeSettings.familyTreeSettings.updateToCurrentVersion();
      }
      return FamilyTreeSettings.familyTreeSettings;
   }

   /**
    * Takes no instance argument, so SettingsUtil decides which object is written. Changes made on
    * the object returned by load() are persisted only when this method is called.
    */
   public static void save()
   {
      SettingsUtil.saveUsingTempFileIfChanged();
   }

   /**
    * Stored format version of this settings object. Values 0 and 1 trigger the resets in
    * updateToCurrentVersion, and afterwards the field holds CURRENT_VERSION_NUMBER.
    */
   private int version;

   /**
    * Current file path. It stays null until setFileName first runs, and getFileName returns null
    * in that case instead of throwing.
    */
   private PlatformDependentString fileName;

   /**
    * Recent-file slots. The array is allocated with FamilyTreeConstants.FILE_HISTORY_SIZE entries
    * on the first setFileHistory call, and each slot gets its own wrapper on its first write. So
    * the array can be null, and individual slots inside it can be null too.
    */
   private PlatformDependentString[] fileHistory;

   /**
    * Selected export type as a plain index. A new instance starts at 3, and the setter stores any
    * int without a range check.
    */
   private int exportTypeIndex;

   /**
    * Export switches. A new instance turns on one-person-per-file, overview image, person images
    * and the three statistics flags. Selected-only, the two HTML options, both changelog options
    * and open-after-export start false.
    */
   private boolean exportSelectedOnly;

   private boolean exportOnePersonPerFile;

   private boolean exportOverviewImage;

   private boolean exportWithPersonImages;

   private boolean exportIncludeImagesInHtml;

   private boolean exportIncludeJavaScriptInHtml;

   private boolean exportStatistics;

   private boolean exportStatisticsInOwnFile;

   private boolean exportOneStatisticPerFile;

   private boolean exportCreateChangelog;

   private boolean exportChangelogInOwnFile;

   private boolean exportOpenAfterExport;

   /**
    * Remembered import and export paths. Each one stays null until its own setter first runs,
    * because the constructor fills only relationFileName.
    */
   private PlatformDependentString importFileName;

   private PlatformDependentString exportFileName;

   private PlatformDependentString exportImageFileName;

   private PlatformDependentString importOldFormatFileName;

   private PlatformDependentString exportOldFormatFileName;

   private PlatformDependentString exportHtmlFileName;

   private PlatformDependentString exportTextFileName;

   /**
    * The only path with a constructor default. For a loaded object, the stored value is what
    * getRelationFileName returns.
    */
   private PlatformDependentString relationFileName;

   private PlatformDependentString changelogFileName;

   /**
    * loadLastUsedFileAtStartUp and saveOnClose start false. autosave is the one start-up and close
    * flag the constructor turns on.
    */
   private boolean loadLastUsedFileAtStartUp;

   private boolean saveOnClose;

   private boolean autosave;

   /**
    * Set to true both here and in the constructor. Keep the two in step when changing this
    * default; the same holds for deactivateAutoSelectFirstPerson and showSearchMatchCause below.
    */
   private boolean showWelcomeMessage = true;

   /**
    * Starts false, while deactivateAutoSelectFirstPerson starts true. The two are separate fields,
    * and no setter here changes one when the other is set.
    */
   private boolean autoSelectFirstPerson;

   private boolean deactivateAutoSelectFirstPerson = true;

   private boolean showSearchMatchCause = true;

   /**
    * The default comes from FamilyTreeConstants.DEFAULT_UNDO_LIMIT in three places: here, in the
    * constructor, and in updateToCurrentVersion for version 0 data. Changing the default means
    * changing it in all three.
    */
   private int undoLimit = FamilyTreeConstants.DEFAULT_UNDO_LIMIT;

   /**
    * Gets the same default in three places as undoLimit. Here the migration case is any stored
    * version of 1 or lower.
    */
   private int selectionHistoryLimit = FamilyTreeConstants.DEFAULT_SELECTION_HISTORY_LIMIT;

   /**
    * showPersonDetails starts true. showPersonList, detachPersonDetails and showMiniMap start
    * false.
    */
   private boolean showPersonList;

   private boolean showPersonDetails;

   private boolean detachPersonDetails;

   private boolean showMiniMap;

   /**
    * Divider positions are stored as plain ints. A new instance starts at 240 and 800, and the
    * setters accept any value.
    */
   private int leftSplitPanePosition;

   private int rightSplitPanePosition;

   /**
    * Declared transient, so Java serialization does not store it. After a load it reads 0 until
    * setRightSplitPanePositionBeforeFullScreen runs in the current session.
    */
   private transient int rightSplitPanePositionBeforeFullScreen;

   private int miniMapPersonComponentSplitPanePosition;

   /**
    * showEditPanel is the only one of these panel flags the constructor turns on. The
    * selected-relation, show, navigation and debug panel flags start false.
    */
   private boolean showSelectedRelation;

   private boolean showShowPanel;

   private boolean showEditPanel;

   private boolean showNavigationPanel;

   private boolean showDebugPanel;

   private boolean debugLayout;

   /**
    * maxWidth is an on/off switch and maxWidthSize is the value that goes with it. The size starts
    * at the first entry of FamilyTreeConstants.MAX_WIDTHS, but the setter accepts any int, not
    * only members of that array.
    */
   private boolean maxWidth;

   private int maxWidthSize;

   /**
    * Zoom factor stored as a float. The constructor sets it to 1.5f.
    */
   private float zoom;

   /**
    * Every person-display flag from here to showDeathIcon starts true for a new instance, except
    * showAgeOfDeadPersonsOnly. The constructor sets that one to false explicitly.
    */
   private boolean showFamilyRelation;

   private boolean showDegreeTitle;

   private boolean showFullName;

   private boolean showNickname;

   private boolean showBirthName;

   private boolean showGender;

   private boolean showBirthDeath;

   private boolean showBirthDeathIcons;

   private boolean splitDates;

   private boolean showFullDate;

   private boolean showAge;

   private boolean showAgeOfDeadPersonsOnly;

   private boolean showBirthDeathPlace;

   private boolean showPlaceOfBurial;

   private boolean showDeathIcon;

   private boolean showLinks;

   /**
    * Starts false, unlike showLinks above it, which the constructor turns on.
    */
   private boolean showSuppressedErrorWarnings;

   /**
    * autoUpdateRelation, autoCheckGender and autoValidateData start true. autoUpdateGender and
    * autoCheckLayout start false.
    */
   private boolean autoUpdateRelation;

   private boolean autoCheckGender;

   private boolean autoUpdateGender;

   private boolean autoCheckLayout;

   private boolean autoValidateData;

   /**
    * Plain String, unlike the file paths. It is null for a new instance and is stored unchanged by
    * its setter.
    */
   private String searchText;

   private boolean fullTextSearch;

   // Layout

   private ParentsAndSpousesSortEnum parentSort;

   /**
    * A new instance sets parentSort to MOTHERS_FIRST and turns on useTheLongestChainIfPossible,
    * mergeSingleSpousesAndSibling, mergeFullTrees, adjustLayoutOfSimpleRelation and
    * layoutAllPersonsWithSameWidth. Every other layout, doNot and trace flag below starts false.
    */
   private boolean useTheLongestChainIfPossible;

   private boolean mergeSingleSpousesAndSibling;

   private boolean mergeFullTrees;

   private boolean mergeParentTrees;

   private boolean adjustLayoutOfSimpleRelation;

   private boolean sameSpaceInFullGeneration;

   private boolean spaceBetweenFullTrees;

   private boolean spaceBetweenParentTrees;

   private boolean spaceBetweenHalfSiblings;

   private boolean spaceBetweenSingleSpouses;

   private boolean layoutAllPersonsWithSameWidth;

   private boolean doNotChangePersonYSpace;

   private boolean doNotMoveChildLinesUpAndCalculateYSpace;

   private boolean doNotMoveOverlappingPersons;

   private boolean doNotMoveOverlappingLines;

   private boolean doNotSpreadParentAndChildLinesEvenly;

   private boolean doNotMoveParentHierarchy;

   private boolean doNotMoveSplitDownDownToSplitTop;

   private boolean doNotReportXDiffErrors;

   /**
    * Each trace switch from here to traceMoveSplitDownDownToSplitTop is a separate boolean with no
    * default beyond false. This class only stores them.
    */
   private boolean viewDebugFieldsOnly;

   private boolean tracePersonX;

   private boolean tracePersonXStep;

   private boolean tracePersonY;

   private boolean tracePersonYStep;

   private boolean traceMotherX;

   private boolean traceFatherX;

   private boolean traceParentLineY;

   private boolean traceCenterLineX;

   private boolean traceChildLineY;

   private boolean traceUpdateLine;

   private boolean traceLayoutParentsAndSpouses;

   private boolean traceMoveParents;

   private boolean traceLayoutChildren;

   private boolean traceMoveFullTreeRight;

   private boolean traceMoveOverlappingPersons;

   private boolean traceMoveOverlappingLines;

   private boolean traceMoveOverlappingParentLines;

   private boolean traceMoveOverlappingCenterLines;

   private boolean traceMoveOverlappingChildLines;

   private boolean traceMoveOverlappingMotherAndFatherLines;

   private boolean traceUpdateMinPersonWidth;

   private boolean traceRemoveSingleSpousesHasSibling;

   private boolean traceMergeMoveGroups;

   private boolean traceSetPersonRelationGuiFields;

   private boolean traceSetUseParentLine;

   private boolean traceCorrectMissingParentAndChildIndices;

   private boolean traceSpreadParentAndChildLinesEvenly;

   private boolean traceAddCheckLayoutData;

   private boolean traceMoveSplitDownDownToSplitTop;

   /**
    * Time-difference calculator values. From and to are kept as raw strings and are null until
    * set. The three counts below start at 0.
    */
   private String timeDifferenceCalculatorFrom;

   private String timeDifferenceCalculatorTo;

   private boolean timeDifferenceCalculatorApproximately;

   private int timeDifferenceCalculatorYears;

   private int timeDifferenceCalculatorMonths;

   private int timeDifferenceCalculatorDays;

   /**
    * Builds a new instance: it first marks itself as the current version, then sets every default
    * that is not false, 0 or null. A fresh object therefore needs no migration when it is later
    * saved and read back.
    */
   public FamilyTreeSettings()
   {
      // Without this line a new instance would carry version 0. Once saved and loaded again,
      // updateToCurrentVersion would then reset its undoLimit and selectionHistoryLimit to the
      // defaults.
      this.version = FamilyTreeSettings.CURRENT_VERSION_NUMBER;

      // Starting index for the export type. Nothing here checks it against the range callers index
      // with.
      this.exportTypeIndex = 3;
      this.exportOnePersonPerFile = true;
      this.exportOverviewImage = true;
      this.exportWithPersonImages = true;

      this.exportStatistics = true;
      this.exportStatisticsInOwnFile = true;
      this.exportOneStatisticPerFile = true;

      this.autosave = true;
      this.showWelcomeMessage = true;
      this.deactivateAutoSelectFirstPerson = true;
      this.showSearchMatchCause = true;
      this.undoLimit = FamilyTreeConstants.DEFAULT_UNDO_LIMIT;
      this.selectionHistoryLimit = FamilyTreeConstants.DEFAULT_SELECTION_HISTORY_LIMIT;

      this.showPersonDetails = true;
      this.showEditPanel = true;

      // Reads element 0, so FamilyTreeConstants.MAX_WIDTHS needs at least one entry, or
      // construction throws ArrayIndexOutOfBoundsException.
      this.maxWidthSize = FamilyTreeConstants.MAX_WIDTHS[0];

      this.showFamilyRelation = true;
      this.showDegreeTitle = true;
      this.showFullName = true;
      this.showNickname = true;
      this.showBirthName = true;
      this.showGender = true;

      this.showBirthDeath = true;
      this.showBirthDeathIcons = true;
      this.splitDates = true;
      this.showFullDate = true;
      this.showAge = true;
      this.showAgeOfDeadPersonsOnly = false;
      this.showBirthDeathPlace = true;
      this.showPlaceOfBurial = true;
      this.showDeathIcon = true;

      this.showLinks = true;

      this.autoCheckGender = true;
      this.autoUpdateRelation = true;
      this.autoValidateData = true;

      // Built from three constants, one per platform named in their names. This makes
      // getRelationFileName non-null for a new instance, whereas the other path getters return
      // null.
      this.relationFileName = new PlatformDependentString(
         FamilyTreeConstants.DEFAULT_FULL_RELATION_FILE_NAME_WINDOWS,
         FamilyTreeConstants.DEFAULT_FULL_RELATION_FILE_NAME_LINUX,
         FamilyTreeConstants.DEFAULT_FULL_RELATION_FILE_NAME_MAC);

      // Initial divider positions. The mini map gets its preferred height of 200.
      this.leftSplitPanePosition = 240;
      // rightSplitPanePositionBeforeFullScreen gets no default here and starts at 0.
      this.rightSplitPanePosition = 800;
      this.miniMapPersonComponentSplitPanePosition = 200;

      // Starting zoom factor. setZoom later stores any float unchanged, including 0 or negative
      // values.
      this.zoom = 1.5f;

      // Layout

      this.mergeSingleSpousesAndSibling = true;

      // layoutSettingsToString takes the first character of this value's text, so parentSort must
      // stay non-null whenever that method runs.
      this.parentSort = ParentsAndSpousesSortEnum.MOTHERS_FIRST;

      this.useTheLongestChainIfPossible = true;

      this.mergeFullTrees = true;

      this.adjustLayoutOfSimpleRelation = true;

      this.layoutAllPersonsWithSameWidth = true;
   }

   /**
    * Raises data stored in an older format to the current one. Each block is tested with == or <=,
    * so data several versions behind runs every block it needs. For example, version 0 runs both
    * blocks, version 1 runs only the second, and version 2 runs none. It is called only from
    * load(), on the object that was just read.
    */
   private void updateToCurrentVersion()
   {
      // IMPORTANT: Increase CURRENT_VERSION_NUMBER when adding code here

      if (this.version == 0)
      {
         // Overwrites whatever value was read for version 0 data with the default.
         this.undoLimit = FamilyTreeConstants.DEFAULT_UNDO_LIMIT;
      }
      if (this.version <= 1)
      {
         // Runs for version 0 as well as version 1, because both are older than the format that
         // brought this field.
         this.selectionHistoryLimit = FamilyTreeConstants.DEFAULT_SELECTION_HISTORY_LIMIT;
      }

      // Set last, after every block, so the checks above see the stored version and not the new
      // one. A later save() then writes version 2 and skips these resets next time.
      this.version = FamilyTreeSettings.CURRENT_VERSION_NUMBER;
   }

   /**
    * Returns null when no wrapper exists yet. Otherwise it returns whatever the wrapper's
    * getString() yields, so a null result does not show whether setFileName ever ran.
    */
   public String getFileName()
   {
      if (this.fileName == null)
      {
         return null;
      }
      else
      {
         return this.fileName.getString();
      }
   }

   /**
    * Creates the wrapper on first use and writes through it afterwards, so later values reuse the
    * same wrapper object. A null argument is passed on to setString and does not remove the
    * wrapper.
    */
   public void setFileName(String value)
   {
      if (this.fileName == null)
      {
         this.fileName = new PlatformDependentString();
      }
      this.fileName.setString(value);
   }

   /**
    * While no history array exists, it returns null for any index, even one out of range. Once the
    * array exists, the index must lie between 0 and length - 1, or Java throws
    * ArrayIndexOutOfBoundsException. For example, getFileHistory(99) returns null before the first
    * setFileHistory call and throws afterwards if 99 is past the end.
    */
   public String getFileHistory(int index)
   {
      if (this.fileHistory == null)
      {
         return null;
      }
      else if (this.fileHistory[index] == null)
      {
         return null;
      }
      else
      {
         return this.fileHistory[index].getString();
      }
   }

   /**
    * Allocates the whole array on the first write, sized by FamilyTreeConstants.FILE_HISTORY_SIZE,
    * and then a wrapper for the given slot only. Slots never written stay null. It changes just
    * the given index and shifts no other entries.
    */
   public void setFileHistory(int index, String value)
   {
      if (this.fileHistory == null)
      {
         this.fileHistory = new PlatformDependentString[FamilyTreeConstants.FILE_HISTORY_SIZE];
      }
      if (this.fileHistory[index] == null)
      {
         this.fileHistory[index] = new PlatformDependentString();
      }
      this.fileHistory[index].setString(value);
   }

   /**
    * Scans from index 0 and returns true at the first slot whose wrapper holds a non-null string.
    * A missing array, all-null slots, or slots cleared by resetFileHistory give false. For
    * example, with [null, wrapper holding null, wrapper holding "a"], indexes 0 and 1 fail and
    * index 2 returns true.
    */
   public boolean fileHistoryExists()
   {
      if (this.fileHistory == null)
      {
         return false;
      }
      else
      {
         for (int i = 0; i < this.fileHistory.length; i++)
         {
            if (this.fileHistory[i] != null && this.fileHistory[i].getString() != null)
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Clears the values but keeps the array and every wrapper. A later setFileHistory reuses them,
    * and fileHistoryExists reports false until some slot gets a non-null string again.
    */
   public void resetFileHistory()
   {
      if (this.fileHistory == null)
      {
         return;
      }
      else
      {
         for (int i = 0; i < this.fileHistory.length; i++)
         {
            if (this.fileHistory[i] != null)
            {
               this.fileHistory[i].setString(null);
            }
         }
      }
   }

   /**
    * Returns the stored index unchanged. A new instance gives 3, and so does a loaded one unless
    * its stored data holds another value.
    */
   public int getExportTypeIndex()
   {
      return this.exportTypeIndex;
   }

   public void setExportTypeIndex(int exportTypeIndex)
   {
      this.exportTypeIndex = exportTypeIndex;
   }

   public boolean getExportSelectedOnly()
   {
      return this.exportSelectedOnly;
   }

   public void setExportSelectedOnly(boolean exportSelectedOnly)
   {
      this.exportSelectedOnly = exportSelectedOnly;
   }

   public boolean getExportOnePersonPerFile()
   {
      return this.exportOnePersonPerFile;
   }

   public void setExportOnePersonPerFile(boolean exportOnePersonPerFile)
   {
      this.exportOnePersonPerFile = exportOnePersonPerFile;
   }

   public boolean getExportOverviewImage()
   {
      return this.exportOverviewImage;
   }

   public void setExportOverviewImage(boolean exportOverviewImage)
   {
      this.exportOverviewImage = exportOverviewImage;
   }

   public boolean getExportWithPersonImages()
   {
      return this.exportWithPersonImages;
   }

   public void setExportWithPersonImages(boolean exportWithPersonImages)
   {
      this.exportWithPersonImages = exportWithPersonImages;
   }

   public boolean getExportIncludeImagesInHtml()
   {
      return this.exportIncludeImagesInHtml;
   }

   public void setExportIncludeImagesInHtml(boolean exportIncludeImagesInHtml)
   {
      this.exportIncludeImagesInHtml = exportIncludeImagesInHtml;
   }

   public boolean getExportIncludeJavaScriptInHtml()
   {
      return this.exportIncludeJavaScriptInHtml;
   }

   public void setExportIncludeJavaScriptInHtml(boolean exportIncludeJavaScriptInHtml)
   {
      this.exportIncludeJavaScriptInHtml = exportIncludeJavaScriptInHtml;
   }

   public boolean getExportStatistics()
   {
      return this.exportStatistics;
   }

   public void setExportStatistics(boolean exportStatistics)
   {
      this.exportStatistics = exportStatistics;
   }

   public boolean getExportStatisticsInOwnFile()
   {
      return this.exportStatisticsInOwnFile;
   }

   public void setExportStatisticsInOwnFile(boolean exportStatisticsInOwnFile)
   {
      this.exportStatisticsInOwnFile = exportStatisticsInOwnFile;
   }

   public boolean getExportOneStatisticPerFile()
   {
      return this.exportOneStatisticPerFile;
   }

   public void setExportOneStatisticPerFile(boolean exportOneStatisticPerFile)
   {
      this.exportOneStatisticPerFile = exportOneStatisticPerFile;
   }

   public boolean getExportCreateChangelog()
   {
      return this.exportCreateChangelog;
   }

   public void setExportCreateChangelog(boolean exportCreateChangelog)
   {
      this.exportCreateChangelog = exportCreateChangelog;
   }

   public boolean getExportChangelogInOwnFile()
   {
      return this.exportChangelogInOwnFile;
   }

   public void setExportChangelogInOwnFile(boolean exportChangelogInOwnFile)
   {
      this.exportChangelogInOwnFile = exportChangelogInOwnFile;
   }

   public boolean getExportOpenAfterExport()
   {
      return this.exportOpenAfterExport;
   }

   public void setExportOpenAfterExport(boolean exportOpenAfterExport)
   {
      this.exportOpenAfterExport = exportOpenAfterExport;
   }

   /**
    * Uses the same pattern as getFileName: null until setImportFileName first runs, and otherwise
    * the wrapper's getString().
    */
   public String getImportFileName()
   {
      if (this.importFileName == null)
      {
         return null;
      }
      else
      {
         return this.importFileName.getString();
      }
   }

   /**
    * Creates the wrapper on the first call. Every export and old-format path setter below follows
    * this same create-then-write order.
    */
   public void setImportFileName(String importFileName)
   {
      if (this.importFileName == null)
      {
         this.importFileName = new PlatformDependentString();
      }
      this.importFileName.setString(importFileName);
   }

   public String getExportFileName()
   {
      if (this.exportFileName == null)
      {
         return null;
      }
      else
      {
         return this.exportFileName.getString();
      }
   }

   public void setExportFileName(String exportFileName)
   {
      if (this.exportFileName == null)
      {
         this.exportFileName = new PlatformDependentString();
      }
      this.exportFileName.setString(exportFileName);
   }

   public String getExportImageFileName()
   {
      if (this.exportImageFileName == null)
      {
         return null;
      }
      else
      {
         return this.exportImageFileName.getString();
      }
   }

   public void setExportImageFileName(String exportImageFileName)
   {
      if (this.exportImageFileName == null)
      {
         this.exportImageFileName = new PlatformDependentString();
      }
      this.exportImageFileName.setString(exportImageFileName);
   }

   public String getImportOldFormatFileName()
   {
      if (this.importOldFormatFileName == null)
      {
         return null;
      }
      else
      {
         return this.importOldFormatFileName.getString();
      }
   }

   public void setImportOldFormatFileName(String importOldFormatFileName)
   {
      if (this.importOldFormatFileName == null)
      {
         this.importOldFormatFileName = new PlatformDependentString();
      }
      this.importOldFormatFileName.setString(importOldFormatFileName);
   }

   public String getExportOldFormatFileName()
   {
      if (this.exportOldFormatFileName == null)
      {
         return null;
      }
      else
      {
         return this.exportOldFormatFileName.getString();
      }
   }

   public void setExportOldFormatFileName(String exportOldFormatFileName)
   {
      if (this.exportOldFormatFileName == null)
      {
         this.exportOldFormatFileName = new PlatformDependentString();
      }
      this.exportOldFormatFileName.setString(exportOldFormatFileName);
   }

   public String getExportHtmlFileName()
   {
      if (this.exportHtmlFileName == null)
      {
         return null;
      }
      else
      {
         return this.exportHtmlFileName.getString();
      }
   }

   public void setExportHtmlFileName(String exportHtmlFileName)
   {
      if (this.exportHtmlFileName == null)
      {
         this.exportHtmlFileName = new PlatformDependentString();
      }
      this.exportHtmlFileName.setString(exportHtmlFileName);
   }

   public String getExportTextFileName()
   {
      if (this.exportTextFileName == null)
      {
         return null;
      }
      else
      {
         return this.exportTextFileName.getString();
      }
   }

   public void setExportTextFileName(String exportTextFileName)
   {
      if (this.exportTextFileName == null)
      {
         this.exportTextFileName = new PlatformDependentString();
      }
      this.exportTextFileName.setString(exportTextFileName);
   }

   /**
    * For a new instance this returns the constructor's platform default instead of null, unlike
    * the other path getters.
    */
   public String getRelationFileName()
   {
      if (this.relationFileName == null)
      {
         return null;
      }
      else
      {
         return this.relationFileName.getString();
      }
   }

   /**
    * Creates a wrapper only when none exists. On a new instance the constructor already made one,
    * so the value is written into that default wrapper.
    */
   public void setRelationFileName(String relationFileName)
   {
      if (this.relationFileName == null)
      {
         this.relationFileName = new PlatformDependentString();
      }
      this.relationFileName.setString(relationFileName);
   }

   public String getChangelogFileName()
   {
      if (this.changelogFileName == null)
      {
         return null;
      }
      else
      {
         return this.changelogFileName.getString();
      }
   }

   public void setChangelogFileName(String changelogFileName)
   {
      if (this.changelogFileName == null)
      {
         this.changelogFileName = new PlatformDependentString();
      }
      this.changelogFileName.setString(changelogFileName);
   }

   public boolean getLoadLastUsedFileAtStartUp()
   {
      return this.loadLastUsedFileAtStartUp;
   }

   public void setLoadLastUsedFileAtStartUp(boolean loadLastUsedFileAtStartUp)
   {
      this.loadLastUsedFileAtStartUp = loadLastUsedFileAtStartUp;
   }

   public boolean getSaveOnClose()
   {
      return this.saveOnClose;
   }

   public void setSaveOnClose(boolean saveOnClose)
   {
      this.saveOnClose = saveOnClose;
   }

   /**
    * A new instance returns true here. Loaded data returns whatever was stored.
    */
   public boolean getAutosave()
   {
      return this.autosave;
   }

   public void setAutosave(boolean autosave)
   {
      this.autosave = autosave;
   }

   public boolean getShowWelcomeMessage()
   {
      return this.showWelcomeMessage;
   }

   public void setShowWelcomeMessage(boolean showWelcomeMessage)
   {
      this.showWelcomeMessage = showWelcomeMessage;
   }

   public boolean getAutoSelectFirstPerson()
   {
      return this.autoSelectFirstPerson;
   }

   public void setAutoSelectFirstPerson(boolean autoSelectFirstPerson)
   {
      this.autoSelectFirstPerson = autoSelectFirstPerson;
   }

   public boolean getDeactivateAutoSelectFirstPerson()
   {
      return this.deactivateAutoSelectFirstPerson;
   }

   public void setDeactivateAutoSelectFirstPerson(boolean deactivateAutoSelectFirstPerson)
   {
      this.deactivateAutoSelectFirstPerson = deactivateAutoSelectFirstPerson;
   }

   public boolean getShowSearchMatchCause()
   {
      return this.showSearchMatchCause;
   }

   public void setShowSearchMatchCause(boolean showSearchMatchCause)
   {
      this.showSearchMatchCause = showSearchMatchCause;
   }

   /**
    * Returns the stored int unchanged. Nothing clamps it, so a 0 or negative value given to
    * setUndoLimit comes back as is.
    */
   public int getUndoLimit()
   {
      return this.undoLimit;
   }

   /**
    * Stored without a check and persisted by the next save(). On a later load it is replaced by
    * the default only when the stored version is 0.
    */
   public void setUndoLimit(int undoLimit)
   {
      this.undoLimit = undoLimit;
   }

   /**
    * Same rules as getUndoLimit: the value is returned unchanged, and the default applies to new
    * instances and to data at version 1 or lower.
    */
   public int getSelectionHistoryLimit()
   {
      return this.selectionHistoryLimit;
   }

   /**
    * Stored without a check. Loaded data keeps this value, because the reset in
    * updateToCurrentVersion applies only to versions 0 and 1.
    */
   public void setSelectionHistoryLimit(int selectionHistoryLimit)
   {
      this.selectionHistoryLimit = selectionHistoryLimit;
   }

   public boolean getShowPersonList()
   {
      return this.showPersonList;
   }

   public void setShowPersonList(boolean showPersonList)
   {
      this.showPersonList = showPersonList;
   }

   public boolean getShowPersonDetails()
   {
      return this.showPersonDetails;
   }

   public void setShowPersonDetails(boolean showPersonDetails)
   {
      this.showPersonDetails = showPersonDetails;
   }

   public boolean getDetachPersonDetails()
   {
      return this.detachPersonDetails;
   }

   public void setDetachPersonDetails(boolean detachPersonDetails)
   {
      this.detachPersonDetails = detachPersonDetails;
   }

   public boolean getShowMiniMap()
   {
      return this.showMiniMap;
   }

   public void setShowMiniMap(boolean showMiniMap)
   {
      this.showMiniMap = showMiniMap;
   }

   public int getLeftSplitPanePosition()
   {
      return this.leftSplitPanePosition;
   }

   public void setLeftSplitPanePosition(int leftSplitPanePosition)
   {
      this.leftSplitPanePosition = leftSplitPanePosition;
   }

   public int getRightSplitPanePosition()
   {
      return this.rightSplitPanePosition;
   }

   public void setRightSplitPanePosition(int rightSplitPanePosition)
   {
      this.rightSplitPanePosition = rightSplitPanePosition;
   }

   /**
    * Returns 0 until it is set in the current session, because the field is transient and has no
    * constructor default.
    */
   public int getRightSplitPanePositionBeforeFullScreen()
   {
      return this.rightSplitPanePositionBeforeFullScreen;
   }

   public void setRightSplitPanePositionBeforeFullScreen(int rightSplitPanePositionBeforeFullScreen)
   {
      this.rightSplitPanePositionBeforeFullScreen = rightSplitPanePositionBeforeFullScreen;
   }

   /**
    * A new instance returns 200, the value set in the constructor.
    */
   public int getMiniMapPersonComponentSplitPanePosition()
   {
      return this.miniMapPersonComponentSplitPanePosition;
   }

   public void setMiniMapPersonComponentSplitPanePosition(int miniMapPersonComponentSplitPanePosition)
   {
      this.miniMapPersonComponentSplitPanePosition = miniMapPersonComponentSplitPanePosition;
   }

   public boolean getShowSelectedRelation()
   {
      return this.showSelectedRelation;
   }

   public void setShowSelectedRelation(boolean showSelectedRelation)
   {
      this.showSelectedRelation = showSelectedRelation;
   }

   public boolean getShowShowPanel()
   {
      return this.showShowPanel;
   }

   public void setShowShowPanel(boolean showShowPanel)
   {
      this.showShowPanel = showShowPanel;
   }

   public boolean getShowEditPanel()
   {
      return this.showEditPanel;
   }

   public void setShowEditPanel(boolean showEditPanel)
   {
      this.showEditPanel = showEditPanel;
   }

   public boolean getShowNavigationPanel()
   {
      return this.showNavigationPanel;
   }

   public void setShowNavigationPanel(boolean showNavigationPanel)
   {
      this.showNavigationPanel = showNavigationPanel;
   }

   public boolean getShowDebugPanel()
   {
      return this.showDebugPanel;
   }

   public void setShowDebugPanel(boolean showDebugPanel)
   {
      this.showDebugPanel = showDebugPanel;
   }

   public boolean getDebugLayout()
   {
      return this.debugLayout;
   }

   public void setDebugLayout(boolean debugLayout)
   {
      this.debugLayout = debugLayout;
   }

   public boolean getMaxWidth()
   {
      return this.maxWidth;
   }

   public void setMaxWidth(boolean maxWidth)
   {
      this.maxWidth = maxWidth;
   }

   /**
    * Returns the size even while getMaxWidth() is false. This class does not combine the two
    * values.
    */
   public int getMaxWidthSize()
   {
      return this.maxWidthSize;
   }

   public void setMaxWidthSize(int maxWidthSize)
   {
      this.maxWidthSize = maxWidthSize;
   }

   /**
    * Returns 1.5f for a new instance and the stored float otherwise.
    */
   public float getZoom()
   {
      return this.zoom;
   }

   public void setZoom(float zoom)
   {
      this.zoom = zoom;
   }

   public boolean getShowFamilyRelation()
   {
      return this.showFamilyRelation;
   }

   public void setShowFamilyRelation(boolean showFamilyRelation)
   {
      this.showFamilyRelation = showFamilyRelation;
   }

   public boolean getShowDegreeTitle()
   {
      return this.showDegreeTitle;
   }

   public void setShowDegreeTitle(boolean showDegreeTitle)
   {
      this.showDegreeTitle = showDegreeTitle;
   }

   public boolean getShowFullName()
   {
      return this.showFullName;
   }

   public void setShowFullName(boolean showFullName)
   {
      this.showFullName = showFullName;
   }

   public boolean getShowNickname()
   {
      return this.showNickname;
   }

   public void setShowNickname(boolean showNickname)
   {
      this.showNickname = showNickname;
   }

   public boolean getShowBirthName()
   {
      return this.showBirthName;
   }

   public void setShowBirthName(boolean showBirthName)
   {
      this.showBirthName = showBirthName;
   }

   public boolean getShowGender()
   {
      return this.showGender;
   }

   public void setShowGender(boolean showGender)
   {
      this.showGender = showGender;
   }

   public boolean getShowBirthDeath()
   {
      return this.showBirthDeath;
   }

   public void setShowBirthDeath(boolean showBirthDeath)
   {
      this.showBirthDeath = showBirthDeath;
   }

   public boolean getShowBirthDeathIcons()
   {
      return this.showBirthDeathIcons;
   }

   public void setShowBirthDeathIcons(boolean showBirthDeathIcons)
   {
      this.showBirthDeathIcons = showBirthDeathIcons;
   }

   public boolean getSplitDates()
   {
      return this.splitDates;
   }

   public void setSplitDates(boolean splitDates)
   {
      this.splitDates = splitDates;
   }

   public boolean getShowFullDate()
   {
      return this.showFullDate;
   }

   public void setShowFullDate(boolean showFullDate)
   {
      this.showFullDate = showFullDate;
   }

   public boolean getShowAge()
   {
      return this.showAge;
   }

   public void setShowAge(boolean showAge)
   {
      this.showAge = showAge;
   }

   /**
    * Stored separately from showAge. This class does not combine the two flags, and each getter
    * returns only its own field.
    */
   public boolean getShowAgeOfDeadPersonsOnly()
   {
      return this.showAgeOfDeadPersonsOnly;
   }

   public void setShowAgeOfDeadPersonsOnly(boolean showAgeOfDeadPersonsOnly)
   {
      this.showAgeOfDeadPersonsOnly = showAgeOfDeadPersonsOnly;
   }

   public boolean getShowBirthDeathPlace()
   {
      return this.showBirthDeathPlace;
   }

   public void setShowBirthDeathPlace(boolean showBirthDeathPlace)
   {
      this.showBirthDeathPlace = showBirthDeathPlace;
   }

   public boolean getShowPlaceOfBurial()
   {
      return this.showPlaceOfBurial;
   }

   public void setShowPlaceOfBurial(boolean showPlaceOfBurial)
   {
      this.showPlaceOfBurial = showPlaceOfBurial;
   }

   public boolean getShowDeathIcon()
   {
      return this.showDeathIcon;
   }

   public void setShowDeathIcon(boolean showDeathIcon)
   {
      this.showDeathIcon = showDeathIcon;
   }

   public boolean getShowLinks()
   {
      return this.showLinks;
   }

   public void setShowLinks(boolean showLinks)
   {
      this.showLinks = showLinks;
   }

   /**
    * Starts false for a new instance, the only display toggle in this group without a true
    * default.
    */
   public boolean getShowSuppressedErrorWarnings()
   {
      return this.showSuppressedErrorWarnings;
   }

   public void setShowSuppressedErrorWarnings(boolean showSuppressedErrorWarnings)
   {
      this.showSuppressedErrorWarnings = showSuppressedErrorWarnings;
   }

   public boolean getAutoUpdateRelation()
   {
      return this.autoUpdateRelation;
   }

   public void setAutoUpdateRelation(boolean autoUpdateRelation)
   {
      this.autoUpdateRelation = autoUpdateRelation;
   }

   public boolean getAutoCheckGender()
   {
      return this.autoCheckGender;
   }

   public void setAutoCheckGender(boolean autoCheckGender)
   {
      this.autoCheckGender = autoCheckGender;
   }

   public boolean getAutoUpdateGender()
   {
      return this.autoUpdateGender;
   }

   public void setAutoUpdateGender(boolean autoUpdateGender)
   {
      this.autoUpdateGender = autoUpdateGender;
   }

   public boolean getAutoCheckLayout()
   {
      return this.autoCheckLayout;
   }

   public void setAutoCheckLayout(boolean autoCheckLayout)
   {
      this.autoCheckLayout = autoCheckLayout;
   }

   public boolean getAutoValidateData()
   {
      return this.autoValidateData;
   }

   public void setAutoValidateData(boolean autoValidateData)
   {
      this.autoValidateData = autoValidateData;
   }

   /**
    * Returns null for a new instance, because no default is set anywhere in this class.
    */
   public String getSearchText()
   {
      return this.searchText;
   }

   public void setSearchText(String searchText)
   {
      this.searchText = searchText;
   }

   public boolean getFullTextSearch()
   {
      return this.fullTextSearch;
   }

   public void setFullTextSearch(boolean fullTextSearch)
   {
      this.fullTextSearch = fullTextSearch;
   }

   /**
    * Joins parentSort's first character and six layout booleans with ", " in a fixed order:
    * longest chain, merge single spouses, merge full trees, merge parent trees, adjust simple
    * relation, same space in full generation. Every value is read through load(), meaning the
    * cached shared instance, not this object, and the first such call may read settings. With the
    * constructor defaults the six booleans read true, true, true, false, true, false.
    */
   public String layoutSettingsToString()
   {
      // Example: M, true, true, true, false, true, false

      return FamilyTreeSettings.load().getParentSort().toString().substring(0,1) + ", " +
             FamilyTreeSettings.load().getUseTheLongestChainIfPossible() + ", " +
             FamilyTreeSettings.load().getMergeSingleSpousesAndSibling() + ", " +
             FamilyTreeSettings.load().getMergeFullTrees() + ", " +
             FamilyTreeSettings.load().getMergeParentTrees() + ", " +
             FamilyTreeSettings.load().getAdjustLayoutOfSimpleRelation() + ", " +
             FamilyTreeSettings.load().getSameSpaceInFullGeneration();
   }

   // Layout

   public ParentsAndSpousesSortEnum getParentSort()
   {
      // MOTHERS_FIRST for a new instance. It is null only when set to null or stored that way.
      return this.parentSort;
   }

   public void setParentSort(ParentsAndSpousesSortEnum parentSort)
   {
      this.parentSort = parentSort;
   }

   public boolean getUseTheLongestChainIfPossible()
   {
      return this.useTheLongestChainIfPossible;
   }

   public void setUseTheLongestChainIfPossible(boolean useTheLongestChainIfPossible)
   {
      this.useTheLongestChainIfPossible = useTheLongestChainIfPossible;
   }

   public boolean getMergeSingleSpousesAndSibling()
   {
      return this.mergeSingleSpousesAndSibling;
   }

   public void setMergeSingleSpousesAndSibling(boolean mergeSingleSpousesAndSibling)
   {
      this.mergeSingleSpousesAndSibling = mergeSingleSpousesAndSibling;
   }

   public boolean getMergeFullTrees()
   {
      return this.mergeFullTrees;
   }

   public void setMergeFullTrees(boolean mergeFullTrees)
   {
      this.mergeFullTrees = mergeFullTrees;
   }

   public boolean getMergeParentTrees()
   {
      return this.mergeParentTrees;
   }

   public void setMergeParentTrees(boolean mergeParentTrees)
   {
      this.mergeParentTrees = mergeParentTrees;
   }

   public boolean getAdjustLayoutOfSimpleRelation()
   {
      return this.adjustLayoutOfSimpleRelation;
   }

   public void setAdjustLayoutOfSimpleRelation(boolean adjustLayoutOfSimpleRelation)
   {
      this.adjustLayoutOfSimpleRelation = adjustLayoutOfSimpleRelation;
   }

   public boolean getSameSpaceInFullGeneration()
   {
      return this.sameSpaceInFullGeneration;
   }

   public void setSameSpaceInFullGeneration(boolean sameSpaceInFullGeneration)
   {
      this.sameSpaceInFullGeneration = sameSpaceInFullGeneration;
   }

   /**
    * The four spaceBetween flags start false. They are plain stored values with no checks between
    * them.
    */
   public boolean getSpaceBetweenFullTrees()
   {
      return this.spaceBetweenFullTrees;
   }

   public void setSpaceBetweenFullTrees(boolean spaceBetweenFullTrees)
   {
      this.spaceBetweenFullTrees = spaceBetweenFullTrees;
   }

   public boolean getSpaceBetweenParentTrees()
   {
      return this.spaceBetweenParentTrees;
   }

   public void setSpaceBetweenParentTrees(boolean spaceBetweenParentTrees)
   {
      this.spaceBetweenParentTrees = spaceBetweenParentTrees;
   }

   public boolean getSpaceBetweenHalfSiblings()
   {
      return this.spaceBetweenHalfSiblings;
   }

   public void setSpaceBetweenHalfSiblings(boolean spaceBetweenHalfSiblings)
   {
      this.spaceBetweenHalfSiblings = spaceBetweenHalfSiblings;
   }

   public boolean getSpaceBetweenSingleSpouses()
   {
      return this.spaceBetweenSingleSpouses;
   }

   public void setSpaceBetweenSingleSpouses(boolean spaceBetweenSingleSpouses)
   {
      this.spaceBetweenSingleSpouses = spaceBetweenSingleSpouses;
   }

   public boolean getLayoutAllPersonsWithSameWidth()
   {
      return this.layoutAllPersonsWithSameWidth;
   }

   public void setLayoutAllPersonsWithSameWidth(boolean layoutAllPersonsWithSameWidth)
   {
      this.layoutAllPersonsWithSameWidth = layoutAllPersonsWithSameWidth;
   }

   /**
    * Every doNot flag starts false and is returned exactly as stored. No setter here changes
    * another flag.
    */
   public boolean getDoNotChangePersonYSpace()
   {
      return this.doNotChangePersonYSpace;
   }

   public void setDoNotChangePersonYSpace(boolean doNotChangePersonYSpace)
   {
      this.doNotChangePersonYSpace = doNotChangePersonYSpace;
   }

   public boolean getDoNotMoveChildLinesUpAndCalculateYSpace()
   {
      return this.doNotMoveChildLinesUpAndCalculateYSpace;
   }

   public void setDoNotMoveChildLinesUpAndCalculateYSpace(boolean doNotMoveChildLinesUpAndCalculateYSpace)
   {
      this.doNotMoveChildLinesUpAndCalculateYSpace = doNotMoveChildLinesUpAndCalculateYSpace;
   }

   public boolean getDoNotMoveOverlappingPersons()
   {
      return this.doNotMoveOverlappingPersons;
   }

   public void setDoNotMoveOverlappingPersons(boolean doNotMoveOverlappingPersons)
   {
      this.doNotMoveOverlappingPersons = doNotMoveOverlappingPersons;
   }

   public boolean getDoNotMoveOverlappingLines()
   {
      return this.doNotMoveOverlappingLines;
   }

   public void setDoNotMoveOverlappingLines(boolean doNotMoveOverlappingLines)
   {
      this.doNotMoveOverlappingLines = doNotMoveOverlappingLines;
   }

   public boolean getDoNotSpreadParentAndChildLinesEvenly()
   {
      return this.doNotSpreadParentAndChildLinesEvenly;
   }

   public void setDoNotSpreadParentAndChildLinesEvenly(boolean doNotSpreadParentAndChildLinesEvenly)
   {
      this.doNotSpreadParentAndChildLinesEvenly = doNotSpreadParentAndChildLinesEvenly;
   }

   public boolean getDoNotMoveParentHierarchy()
   {
      return this.doNotMoveParentHierarchy;
   }

   public void setDoNotMoveParentHierarchy(boolean doNotMoveParentHierarchy)
   {
      this.doNotMoveParentHierarchy = doNotMoveParentHierarchy;
   }

   public boolean getDoNotMoveSplitDownDownToSplitTop()
   {
      return this.doNotMoveSplitDownDownToSplitTop;
   }

   public void setDoNotMoveSplitDownDownToSplitTop(boolean doNotMoveSplitDownDownToSplitTop)
   {
      this.doNotMoveSplitDownDownToSplitTop = doNotMoveSplitDownDownToSplitTop;
   }

   /**
    * Plain stored boolean, false by default, like the other doNot flags.
    */
   public boolean getDoNotReportXDiffErrors()
   {
      return this.doNotReportXDiffErrors;
   }

   public void setDoNotReportXDiffErrors(boolean doNotReportXDiffErrors)
   {
      this.doNotReportXDiffErrors = doNotReportXDiffErrors;
   }

   /**
    * False by default and stored independently of showDebugPanel and debugLayout.
    */
   public boolean getViewDebugFieldsOnly()
   {
      return this.viewDebugFieldsOnly;
   }

   public void setViewDebugFieldsOnly(boolean viewDebugFieldsOnly)
   {
      this.viewDebugFieldsOnly = viewDebugFieldsOnly;
   }

   /**
    * Each trace getter from here to the end of the trace group returns only its own field, which
    * is false for a new instance.
    */
   public boolean getTracePersonX()
   {
      return this.tracePersonX;
   }

   public void setTracePersonX(boolean tracePersonX)
   {
      this.tracePersonX = tracePersonX;
   }

   public boolean getTracePersonXStep()
   {
      return this.tracePersonXStep;
   }

   public void setTracePersonXStep(boolean tracePersonXStep)
   {
      this.tracePersonXStep = tracePersonXStep;
   }

   public boolean getTracePersonY()
   {
      return this.tracePersonY;
   }

   public void setTracePersonY(boolean tracePersonY)
   {
      this.tracePersonY = tracePersonY;
   }

   public boolean getTracePersonYStep()
   {
      return this.tracePersonYStep;
   }

   public void setTracePersonYStep(boolean tracePersonYStep)
   {
      this.tracePersonYStep = tracePersonYStep;
   }

   public boolean getTraceMotherX()
   {
      return this.traceMotherX;
   }

   public void setTraceMotherX(boolean traceMotherX)
   {
      this.traceMotherX = traceMotherX;
   }

   public boolean getTraceFatherX()
   {
      return this.traceFatherX;
   }

   public void setTraceFatherX(boolean traceFatherX)
   {
      this.traceFatherX = traceFatherX;
   }

   public boolean getTraceParentLineY()
   {
      return this.traceParentLineY;
   }

   public void setTraceParentLineY(boolean traceParentLineY)
   {
      this.traceParentLineY = traceParentLineY;
   }

   public boolean getTraceCenterLineX()
   {
      return this.traceCenterLineX;
   }

   public void setTraceCenterLineX(boolean traceCenterLineX)
   {
      this.traceCenterLineX = traceCenterLineX;
   }

   public boolean getTraceChildLineY()
   {
      return this.traceChildLineY;
   }

   public void setTraceChildLineY(boolean traceChildLineY)
   {
      this.traceChildLineY = traceChildLineY;
   }

   public boolean getTraceUpdateLine()
   {
      return this.traceUpdateLine;
   }

   public void setTraceUpdateLine(boolean traceUpdateLine)
   {
      this.traceUpdateLine = traceUpdateLine;
   }

   public boolean getTraceLayoutParentsAndSpouses()
   {
      return this.traceLayoutParentsAndSpouses;
   }

   public void setTraceLayoutParentsAndSpouses(boolean traceLayoutParentsAndSpouses)
   {
      this.traceLayoutParentsAndSpouses = traceLayoutParentsAndSpouses;
   }

   public boolean getTraceMoveParents()
   {
      return this.traceMoveParents;
   }

   public void setTraceMoveParents(boolean traceMoveParents)
   {
      this.traceMoveParents = traceMoveParents;
   }

   public boolean getTraceLayoutChildren()
   {
      return this.traceLayoutChildren;
   }

   public void setTraceLayoutChildren(boolean traceLayoutChildren)
   {
      this.traceLayoutChildren = traceLayoutChildren;
   }

   public boolean getTraceMoveFullTreeRight()
   {
      return this.traceMoveFullTreeRight;
   }

   public void setTraceMoveFullTreeRight(boolean traceMoveFullTreeRight)
   {
      this.traceMoveFullTreeRight = traceMoveFullTreeRight;
   }

   public boolean getTraceMoveOverlappingPersons()
   {
      return this.traceMoveOverlappingPersons;
   }

   public void setTraceMoveOverlappingPersons(boolean traceMoveOverlappingPersons)
   {
      this.traceMoveOverlappingPersons = traceMoveOverlappingPersons;
   }

   public boolean getTraceMoveOverlappingLines()
   {
      return this.traceMoveOverlappingLines;
   }

   public void setTraceMoveOverlappingLines(boolean traceMoveOverlappingLines)
   {
      this.traceMoveOverlappingLines = traceMoveOverlappingLines;
   }

   public boolean getTraceMoveOverlappingParentLines()
   {
      return this.traceMoveOverlappingParentLines;
   }

   public void setTraceMoveOverlappingParentLines(boolean traceMoveOverlappingParentLines)
   {
      this.traceMoveOverlappingParentLines = traceMoveOverlappingParentLines;
   }

   public boolean getTraceMoveOverlappingCenterLines()
   {
      return this.traceMoveOverlappingCenterLines;
   }

   public void setTraceMoveOverlappingCenterLines(boolean traceMoveOverlappingCenterLines)
   {
      this.traceMoveOverlappingCenterLines = traceMoveOverlappingCenterLines;
   }

   public boolean getTraceMoveOverlappingChildLines()
   {
      return this.traceMoveOverlappingChildLines;
   }

   public void setTraceMoveOverlappingChildLines(boolean traceMoveOverlappingChildLines)
   {
      this.traceMoveOverlappingChildLines = traceMoveOverlappingChildLines;
   }

   public boolean getTraceMoveOverlappingMotherAndFatherLines()
   {
      return this.traceMoveOverlappingMotherAndFatherLines;
   }

   public void setTraceMoveOverlappingMotherAndFatherLines(boolean traceMoveOverlappingMotherAndFatherLines)
   {
      this.traceMoveOverlappingMotherAndFatherLines = traceMoveOverlappingMotherAndFatherLines;
   }

   public boolean getTraceUpdateMinPersonWidth()
   {
      return this.traceUpdateMinPersonWidth;
   }

   public void setTraceUpdateMinPersonWidth(boolean traceUpdateMinPersonWidth)
   {
      this.traceUpdateMinPersonWidth = traceUpdateMinPersonWidth;
   }

   public boolean getTraceRemoveSingleSpousesHasSibling()
   {
      return this.traceRemoveSingleSpousesHasSibling;
   }

   public void setTraceRemoveSingleSpousesHasSibling(boolean traceRemoveSingleSpousesHasSibling)
   {
      this.traceRemoveSingleSpousesHasSibling = traceRemoveSingleSpousesHasSibling;
   }

   public boolean getTraceMergeMoveGroups()
   {
      return this.traceMergeMoveGroups;
   }

   public void setTraceMergeMoveGroups(boolean traceMergeMoveGroups)
   {
      this.traceMergeMoveGroups = traceMergeMoveGroups;
   }

   public boolean getTraceSetPersonRelationGuiFields()
   {
      return this.traceSetPersonRelationGuiFields;
   }

   public void setTraceSetPersonRelationGuiFields(boolean traceSetPersonRelationGuiFields)
   {
      this.traceSetPersonRelationGuiFields = traceSetPersonRelationGuiFields;
   }

   public boolean getTraceSetUseParentLine()
   {
      return this.traceSetUseParentLine;
   }

   public void setTraceSetUseParentLine(boolean traceSetUseParentLine)
   {
      this.traceSetUseParentLine = traceSetUseParentLine;
   }

   public boolean getTraceCorrectMissingParentAndChildIndices()
   {
      return this.traceCorrectMissingParentAndChildIndices;
   }

   public void setTraceCorrectMissingParentAndChildIndices(boolean traceCorrectMissingParentAndChildIndices)
   {
      this.traceCorrectMissingParentAndChildIndices = traceCorrectMissingParentAndChildIndices;
   }

   public boolean getTraceSpreadParentAndChildLinesEvenly()
   {
      return this.traceSpreadParentAndChildLinesEvenly;
   }

   public void setTraceSpreadParentAndChildLinesEvenly(boolean traceSpreadParentAndChildLinesEvenly)
   {
      this.traceSpreadParentAndChildLinesEvenly = traceSpreadParentAndChildLinesEvenly;
   }

   public boolean getTraceAddCheckLayoutData()
   {
      return this.traceAddCheckLayoutData;
   }

   public void setTraceAddCheckLayoutData(boolean traceAddCheckLayoutData)
   {
      this.traceAddCheckLayoutData = traceAddCheckLayoutData;
   }

   /**
    * The last trace switch. It follows the same rule: a plain boolean, false until its setter
    * runs.
    */
   public boolean getTraceMoveSplitDownDownToSplitTop()
   {
      return this.traceMoveSplitDownDownToSplitTop;
   }

   public void setTraceMoveSplitDownDownToSplitTop(boolean traceMoveSplitDownDownToSplitTop)
   {
      this.traceMoveSplitDownDownToSplitTop = traceMoveSplitDownDownToSplitTop;
   }

   /**
    * Returns the stored text without parsing it, and null until it is set.
    */
   public String getTimeDifferenceCalculatorFrom()
   {
      return this.timeDifferenceCalculatorFrom;
   }

   public void setTimeDifferenceCalculatorFrom(String timeDifferenceCalculatorFrom)
   {
      this.timeDifferenceCalculatorFrom = timeDifferenceCalculatorFrom;
   }

   /**
    * Returns the stored text without parsing it. It is independent of the from value, and nothing
    * compares the two here.
    */
   public String getTimeDifferenceCalculatorTo()
   {
      return this.timeDifferenceCalculatorTo;
   }

   public void setTimeDifferenceCalculatorTo(String timeDifferenceCalculatorTo)
   {
      this.timeDifferenceCalculatorTo = timeDifferenceCalculatorTo;
   }

   /**
    * False for a new instance and stored independently of the three counts.
    */
   public boolean getTimeDifferenceCalculatorApproximately()
   {
      return this.timeDifferenceCalculatorApproximately;
   }

   public void setTimeDifferenceCalculatorApproximately(boolean timeDifferenceCalculatorApproximately)
   {
      this.timeDifferenceCalculatorApproximately = timeDifferenceCalculatorApproximately;
   }

   /**
    * Years, months and days start at 0 and are stored as given. Nothing here checks ranges, so
    * negatives and large values are kept.
    */
   public int getTimeDifferenceCalculatorYears()
   {
      return this.timeDifferenceCalculatorYears;
   }

   public void setTimeDifferenceCalculatorYears(int timeDifferenceCalculatorYears)
   {
      this.timeDifferenceCalculatorYears = timeDifferenceCalculatorYears;
   }

   public int getTimeDifferenceCalculatorMonths()
   {
      return this.timeDifferenceCalculatorMonths;
   }

   public void setTimeDifferenceCalculatorMonths(int timeDifferenceCalculatorMonths)
   {
      this.timeDifferenceCalculatorMonths = timeDifferenceCalculatorMonths;
   }

   public int getTimeDifferenceCalculatorDays()
   {
      return this.timeDifferenceCalculatorDays;
   }

   /**
    * Stores the day count without normalising it into months or years. For example, 45 stays 45.
    */
   public void setTimeDifferenceCalculatorDays(int timeDifferenceCalculatorDays)
   {
      this.timeDifferenceCalculatorDays = timeDifferenceCalculatorDays;
   }
}
