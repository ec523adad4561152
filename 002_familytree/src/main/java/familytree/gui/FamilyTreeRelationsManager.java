package familytree.gui;

import arcommon.FileUtil;
import arcommon.StringUtil;
import arcommon.ui.other.GUIUtil;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeSettings;
import familytree.data.Marriage;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.export.HtmlExporter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The relations file defines the marital status and default titles. These names can be displayed in different languages.
 * The relations file defines the different date formats that can be used to display dates in the
 * Person Table and in various places in the result dialog.
 * <p>
 * The relations file has also a built in function to update the field "family relation" for the persons.
 */
public class FamilyTreeRelationsManager
{
	/**
	 * All state is static and unsynchronized, and every getter may trigger a reload that rewrites
	 * these fields.
	 */
	private static boolean           relationsLoaded             = false;
	private static PersonList        relationPersonList;
	private static Person            relationBasePerson;
	/**
	 * Stays -1 until the relation file has been read once.
	 */
	private static long              relationFileNameLastModified = -1;

	private static String defaultTitleMarriedFemale;
	private static String defaultTitleMarriedMale;

	private static String defaultTitleSeparatedFemale;
	private static String defaultTitleSeparatedMale;

	private static String defaultTitleWidow;
	private static String defaultTitleWidower;

	private static String defaultTitleDivorcedFemale;
	private static String defaultTitleDivorcedMale;

	private static String defaultTitleFemale;
	private static String defaultTitleMale;

	private static String maritalStatusMarriedFemale;
	private static String maritalStatusMarriedMale;
	private static String maritalStatusMarriedUnknown;
	private static String maritalStatusSeparatedFemale;
	private static String maritalStatusSeparatedMale;
	private static String maritalStatusSeparatedUnknown;
	private static String maritalStatusDeadSpouseFemale;
	private static String maritalStatusDeadSpouseMale;
	private static String maritalStatusDeadSpouseUnknown;
	private static String maritalStatusDivorcedFemale;
	private static String maritalStatusDivorcedMale;
	private static String maritalStatusDivorcedUnknown;
	private static String maritalStatusUnmarriedFemale;
	private static String maritalStatusUnmarriedMale;
	private static String maritalStatusUnmarriedUnknown;

	private static String maritalStatusDefaultFemale;
	private static String maritalStatusDefaultMale;
	private static String maritalStatusDefaultUnknown;

	private static String birthNamePrefix;
	private static String birthPlacePrefix;
	private static String birthPlaceParenthesisPrefix;
	private static String placeOfDeathPrefix;
	private static String placeOfDeathParenthesisPrefix;
	private static String placeOfBurialPrefix;
	private static String placeOfBurialParenthesisPrefix;

	private static SimpleDateFormat displayDateFormat;
	private static SimpleDateFormat htmlExportDisplayDateFormat;

	private static String unknownFamilyRelation;

	private static String ageYear;
	private static String ageYears;
	private static String ageMonth;
	private static String ageMonths;
	private static String ageDay;
	private static String ageDays;
	private static String ageAnd;

	private static Map<String, String> translationMap;

	/**
	 * @return The last modified date for the relation file.
	 *         If no file is defined in the properties file, then -1 is returned.
	 */
	private static long getRelationFileLastModified()
	{
		String relationFileName = FamilyTreeSettings.load().getRelationFileName();

		// Null, empty or missing file names all give -1. File.lastModified itself returns 0 when
		// it cannot read the time.
		if (relationFileName != null &&
		    relationFileName.length() > 0 &&
		    FileUtil.exists(relationFileName))
		{
			return new File(relationFileName).lastModified();
		}

		return -1;
	}

	/**
	 * Checks if the relation file has changed since last checked.
	 * If the file has changed then the relation file is reloaded.
	 *
	 * @return true if the relation file has been modified since last time the relation file was loaded.
	 */
	public static boolean checkRelationFileForChanges()
	{
		long relationFileLastModified = getRelationFileLastModified();

		if (relationFileLastModified == -1)
		{
			// No relation file defined
			return false;
		}

		// No change is reported before the first load. The stored time is refreshed only by the
		// next loadDefaults, so repeated checks keep returning true until a getter runs.
		if (relationFileNameLastModified != -1 && relationFileNameLastModified != relationFileLastModified)
		{
			reloadDefaults();
			return true;
		}

		return false;
	}

	/**
	 * Forces a reload of the default from the relation file at the next check.
	 */
	public static void reloadDefaults()
	{
		// The defaults are reloaded next time they are needed.
		relationsLoaded = false;
	}

	/**
	 * Applies the relation file lazily, once per reloadDefaults call; the getters call this before
	 * returning a value.
	 */
	private static void loadDefaults()
	{
		if (relationsLoaded)
		{
			return;
		}

		// Set before reading, so the file is read once per reloadDefaults call. If the read
		// throws, later calls keep the values set up to the failure and do not retry.
		relationsLoaded = true;
		// Reset first, so a key removed from the file falls back to its built-in value instead of
		// keeping the one from an earlier load.
		resetToDefaults();

		String relationFileName = FamilyTreeSettings.load().getRelationFileName();
		if (relationFileName == null)
		{
			return;
		}

		if (!FileUtil.exists(relationFileName))
		{
			return;
		}

		// Recorded only when the file is actually read. Until then it stays -1, and
		// checkRelationFileForChanges reports no change.
		relationFileNameLastModified = getRelationFileLastModified();

		// Load the relation file into the PersonList, so that the relations created in the relation file can be evaluated.
		relationPersonList = PersonList.loadPersonListFromXmlFile(relationFileName);
		relationPersonList.checkAllIds();
		relationPersonList.ensurePersonRelations();

		relationBasePerson = relationPersonList.getBasePerson();

		// Parse the comment part with data lines.
		String comment = relationPersonList.getComment();
		if (comment != null)
		{
			Map<String, String> map = parseComment(comment);

			// Each lookup falls back to the value set by resetToDefaults. A file entry with an
			// empty value overrides it with "", which the title and status lookups treat as unset.
			defaultTitleMarriedFemale = getProperty(map, "default.title.married.female", defaultTitleMarriedFemale);
			defaultTitleMarriedMale = getProperty(map, "default.title.married.male", defaultTitleMarriedMale);

			defaultTitleSeparatedFemale = getProperty(map, "default.title.separated.female", defaultTitleSeparatedFemale);
			defaultTitleSeparatedMale = getProperty(map, "default.title.separated.male", defaultTitleSeparatedMale);

			defaultTitleWidow = getProperty(map, "default.title.widow", defaultTitleWidow);
			defaultTitleWidower = getProperty(map, "default.title.widower", defaultTitleWidower);

			defaultTitleDivorcedFemale = getProperty(map, "default.title.divorced.female", defaultTitleDivorcedFemale);
			defaultTitleDivorcedMale = getProperty(map, "default.title.divorced.male", defaultTitleDivorcedMale);

			defaultTitleFemale = getProperty(map, "default.title.female", defaultTitleFemale);
			defaultTitleMale = getProperty(map, "default.title.male", defaultTitleMale);

			maritalStatusMarriedFemale = getProperty(map, "marital_status.married.female", maritalStatusMarriedFemale);
			maritalStatusMarriedMale = getProperty(map, "marital_status.married.male", maritalStatusMarriedMale);
			maritalStatusMarriedUnknown = getProperty(map, "marital_status.married.unknown", maritalStatusMarriedUnknown);

			maritalStatusSeparatedFemale = getProperty(map, "marital_status.separated.female", maritalStatusSeparatedFemale);
			maritalStatusSeparatedMale = getProperty(map, "marital_status.separated.male", maritalStatusSeparatedMale);
			maritalStatusSeparatedUnknown = getProperty(map, "marital_status.separated.unknown", maritalStatusSeparatedUnknown);

			maritalStatusDeadSpouseFemale = getProperty(map, "marital_status.dead_spouse.female", maritalStatusDeadSpouseFemale);
			maritalStatusDeadSpouseMale = getProperty(map, "marital_status.dead_spouse.male", maritalStatusDeadSpouseMale);
			maritalStatusDeadSpouseUnknown = getProperty(map, "marital_status.dead_spouse.unknown", maritalStatusDeadSpouseUnknown);

			maritalStatusDivorcedFemale = getProperty(map, "marital_status.divorced.female", maritalStatusDivorcedFemale);
			maritalStatusDivorcedMale = getProperty(map, "marital_status.divorced.male", maritalStatusDivorcedMale);
			maritalStatusDivorcedUnknown = getProperty(map, "marital_status.divorced.unknown", maritalStatusDivorcedUnknown);

			maritalStatusUnmarriedFemale = getProperty(map, "marital_status.unmarried.female", maritalStatusUnmarriedFemale);
			maritalStatusUnmarriedMale = getProperty(map, "marital_status.unmarried.male", maritalStatusUnmarriedMale);
			maritalStatusUnmarriedUnknown = getProperty(map, "marital_status.unmarried.unknown", maritalStatusUnmarriedUnknown);

			maritalStatusDefaultFemale = getProperty(map, "marital_status.default.female", maritalStatusDefaultFemale);
			maritalStatusDefaultMale = getProperty(map, "marital_status.default.male", maritalStatusDefaultMale);
			maritalStatusDefaultUnknown = getProperty(map, "marital_status.default.unknown", maritalStatusDefaultUnknown);

			unknownFamilyRelation = getProperty(map, "unknown_family_relation", unknownFamilyRelation);

			birthNamePrefix = getProperty(map, "birth_name.prefix", birthNamePrefix);
			birthPlacePrefix = getProperty(map, "birth_place.prefix", birthPlacePrefix);
			birthPlaceParenthesisPrefix = getProperty(map, "birth_place.parenthesis.prefix", birthPlaceParenthesisPrefix);
			placeOfDeathPrefix = getProperty(map, "place_of_death.prefix", placeOfDeathPrefix);
			placeOfDeathParenthesisPrefix = getProperty(map, "place_of_death.parenthesis.prefix", placeOfDeathParenthesisPrefix);
			placeOfBurialPrefix = getProperty(map, "place_of_burial.prefix", placeOfBurialPrefix);
			placeOfBurialParenthesisPrefix = getProperty(map, "place_of_burial.parenthesis.prefix", placeOfBurialParenthesisPrefix);

			String dateFormat = getProperty(map, "display_date_format", null);
			// Patterns of five characters or fewer are ignored, and the current format is kept.
			// The key is removed from the map either way.
			if (dateFormat != null && dateFormat.length() > 5)
			{
				displayDateFormat = new SimpleDateFormat(dateFormat);
			}

			dateFormat = getProperty(map, "html_export.display_date_format", null);
			if (dateFormat != null && dateFormat.length() > 5)
			{
				// The locale key is consumed only when the HTML format is accepted. Otherwise it
				// stays in the map and is reported as unused.
				String locale = getProperty(map, "html_export.display_date_format_locale", null);
				if (locale == null || locale.length() == 0)
				{
					htmlExportDisplayDateFormat = new SimpleDateFormat(dateFormat);
				}
				else
				{
					// The whole string becomes the language part of the Locale; no country is
					// split off.
					Locale locale1 = new Locale(locale);
					htmlExportDisplayDateFormat = new SimpleDateFormat(dateFormat, locale1);
				}
			}

			ageYear = getProperty(map, "age.year", ageYear);
			ageYears = getProperty(map, "age.years", ageYears);
			ageMonth = getProperty(map, "age.month", ageMonth);
			ageMonths = getProperty(map, "age.months", ageMonths);
			ageDay = getProperty(map, "age.day", ageDay);
			ageDays = getProperty(map, "age.days", ageDays);
			ageAnd = getProperty(map, "age.and", ageAnd);

			// Replace with translation
			for (String key : translationMap.keySet())
			{
				String value = map.get(key);
				if (value != null)
				{
					translationMap.put(key, value);
					map.remove(key);
				}
			}

			if (map.size() > 0)
			{
				System.out.println("WARNING: Unused properties: " + map);
			}
		}
	}

	/**
	 * Helper method to get property from map.
	 * If property is not found in the map, then the default value is returned.
	 *
	 * @param properties   All the properties map
	 * @param key          Key of the property to load
	 * @param defaultValue Value to return if the property doesn't exist in the properties map
	 *
	 * @return The property value if it exist, otherwise the default value.
	 */
	private static String getProperty(Map<String, String> properties, String key, String defaultValue)
	{
		// Removes rather than reads, so whatever remains in the map after all lookups is reported
		// as unused.
		String value = properties.remove(key);
		if (value == null)
		{
			return defaultValue;
		}
		return value;
	}

	/**
	 * Parses a comment with property data, and returns the properties in a map.
	 *
	 * @param comment Comment with properties and data
	 *
	 * @return Map with the loaded properties from the comment.
	 */
	private static Map<String, String> parseComment(String comment)
	{
		Map<String, String> properties = new HashMap<String, String>();

		// Only '\n' separates lines; a trailing '\r' stays in the value.
		String[] rows = comment.split("\n");
		for (int i = 0; i < rows.length; i++)
		{
			String s = rows[i];
			if (s.length() != 0)
			{
				// The -1 limit keeps trailing empty strings, so "key=" splits into two parts and
				// gives an empty value. A value containing '=' gives more than two parts, and the
				// line is rejected. Keys and values are not trimmed, and a later line with the
				// same key replaces an earlier one.
				String[] data = s.split("=", -1);
				if (data.length == 2)
				{
					properties.put(data[0], data[1]);
				}
				else if (data.length == 1 && s.endsWith("="))
				{
					properties.put(data[0], "");
				}
				else
				{
					System.out.println("WARNING: Can't parse line \"" + s + "\"");
				}
			}
		}

		return properties;
	}

	/**
	 * Reset the defaults to the ones used if no relation file exists.
	 */
	private static void resetToDefaults()
	{
		defaultTitleSeparatedFemale = null;
		defaultTitleSeparatedMale = null;

		defaultTitleWidow = null;
		defaultTitleWidower = null;

		defaultTitleMarriedFemale = null;
		defaultTitleMarriedMale = null;

		defaultTitleDivorcedFemale = null;
		defaultTitleDivorcedMale = null;

		defaultTitleFemale = FamilyTreeConstants.UNKNOWN_TITLE_STRING;
		defaultTitleMale = FamilyTreeConstants.UNKNOWN_TITLE_STRING;

		maritalStatusMarriedFemale = null;
		maritalStatusMarriedMale = null;
		maritalStatusMarriedUnknown = null;
		maritalStatusSeparatedFemale = null;
		maritalStatusSeparatedMale = null;
		maritalStatusSeparatedUnknown = null;
		maritalStatusDeadSpouseFemale = null;
		maritalStatusDeadSpouseMale = null;
		maritalStatusDeadSpouseUnknown = null;
		maritalStatusDivorcedFemale = null;
		maritalStatusDivorcedMale = null;
		maritalStatusDivorcedUnknown = null;
		maritalStatusUnmarriedFemale = null;
		maritalStatusUnmarriedMale = null;
		maritalStatusUnmarriedUnknown = null;

		maritalStatusDefaultFemale = FamilyTreeConstants.UNKNOWN_MARITAL_STATUS;
		maritalStatusDefaultMale = FamilyTreeConstants.UNKNOWN_MARITAL_STATUS;
		maritalStatusDefaultUnknown = FamilyTreeConstants.UNKNOWN_MARITAL_STATUS;

		birthNamePrefix = "Born";
		birthPlacePrefix = "In";
		birthPlaceParenthesisPrefix = null;
		placeOfDeathPrefix = "In";
		placeOfDeathParenthesisPrefix = null;
		placeOfBurialPrefix = "At";
		placeOfBurialParenthesisPrefix = null;

		displayDateFormat = FamilyTreeConstants.DATE_FORMAT;
		htmlExportDisplayDateFormat = FamilyTreeConstants.DATE_FORMAT;

		unknownFamilyRelation = "Unknown family relation";

		ageYear = "year";
		ageYears = "years";
		ageMonth = "month";
		ageMonths = "months";
		ageDay = "day";
		ageDays = "days";
		ageAnd = "and";

		// A fresh map on every reload, so overrides from an earlier file never survive it.
		translationMap = getDefaultTranslationMap();
	}

	/**
	 * Get the default title for the given person.
	 *
	 * @param person Person to get the default title for.
	 *
	 * @return The default title for the person. Can be null.
	 */
	public static String getDefaultTitle(Person person)
	{
		// Unknown gender always gives "?", and a missing or empty gendered title also falls back
		// to "?", so this never returns null.
		return getDefaultTitleMaritalStatus(
				person,
				defaultTitleMarriedFemale,
				defaultTitleMarriedMale,
				FamilyTreeConstants.UNKNOWN_TITLE_STRING,
				defaultTitleSeparatedFemale,
				defaultTitleSeparatedMale,
				FamilyTreeConstants.UNKNOWN_TITLE_STRING,
				defaultTitleWidow,
				defaultTitleWidower,
				FamilyTreeConstants.UNKNOWN_TITLE_STRING,
				defaultTitleDivorcedFemale,
				defaultTitleDivorcedMale,
				FamilyTreeConstants.UNKNOWN_TITLE_STRING,
				defaultTitleFemale,
				defaultTitleMale,
				FamilyTreeConstants.UNKNOWN_TITLE_STRING,
				FamilyTreeConstants.UNKNOWN_TITLE_STRING,
				FamilyTreeConstants.UNKNOWN_TITLE_STRING,
				FamilyTreeConstants.UNKNOWN_TITLE_STRING);
	}

	/**
	 * Get the marital status for the given person.
	 *
	 * @param person Person to get the maritalstatus for.
	 *
	 * @return The maritalstatus for the person. Can be null.
	 */
	public static String getMaritalStatus(Person person)
	{
		return getDefaultTitleMaritalStatus(
				person,
				maritalStatusMarriedFemale,
				maritalStatusMarriedMale,
				maritalStatusMarriedUnknown,
				maritalStatusSeparatedFemale,
				maritalStatusSeparatedMale,
				maritalStatusSeparatedUnknown,
				maritalStatusDeadSpouseFemale,
				maritalStatusDeadSpouseMale,
				maritalStatusDeadSpouseUnknown,
				maritalStatusDivorcedFemale,
				maritalStatusDivorcedMale,
				maritalStatusDivorcedUnknown,
				maritalStatusUnmarriedFemale,
				maritalStatusUnmarriedMale,
				maritalStatusUnmarriedUnknown,
				maritalStatusDefaultFemale,
				maritalStatusDefaultMale,
				maritalStatusDefaultUnknown);
	}

	/**
	 * Helper method to get the marital status for the given person from parameters.
	 *
	 * @param person Person to get the maritalstatus for.
	 *
	 * @return The maritalstatus for the person. Can be null.
	 */
	private static String getDefaultTitleMaritalStatus(Person person,
			String marriedFemale, String marriedMale, String marriedUnknown,
			String separatedFemale, String separatedMale, String separatedUnknown,
			String deadSpouseFemale, String deadSpouseMale, String deadSpouseUnknown,
			String divorcedFemale, String divorcedMale, String divorcedUnknown,
			String unmarriedFemale, String unmarriedMale, String unmarriedUnknown,
			String defaultFemale, String defaultMale, String defaultUnknown)
	{
		loadDefaults();

		// When a split-down counterpart exists, the status comes from that person's gender and
		// marriages instead.
		if (person.getSplitDownPerson() != null)
		{
			person = person.getSplitDownPerson();
		}

		Person.Gender gender = person.getGender();

		Marriage lastMarriage = person.getLastMarriage();
		if (lastMarriage != null)
		{
			// Separation is checked first, so a separated last marriage wins even if a spouse has
			// died.
			if (lastMarriage.isSeparated())
			{
				// Get separated 
				return getDefaultTitleMaritalStatus(gender,
						separatedFemale,
						separatedMale,
						separatedUnknown,
						defaultFemale,
						defaultMale,
						defaultUnknown);
			}

			// A dead person keeps the married status. The widow branch below is reached only by a
			// living person whose last marriage is not both alive.
			if (person.isDead() || lastMarriage.isBothAlive())
			{
				return getDefaultTitleMaritalStatus(gender,
						marriedFemale,
						marriedMale,
						marriedUnknown,
						defaultFemale,
						defaultMale,
						defaultUnknown);
			}

			// Get widow/widower
			return getDefaultTitleMaritalStatus(gender,
					deadSpouseFemale,
					deadSpouseMale,
					deadSpouseUnknown,
					defaultFemale,
					defaultMale,
					defaultUnknown);
		}

		// No last marriage, but married before, maps to the divorced texts.
		if (person.hasBeenMarried())
		{
			// Get divorced
			return getDefaultTitleMaritalStatus(gender,
					divorcedFemale,
					divorcedMale,
					divorcedUnknown,
					defaultFemale,
					defaultMale,
					defaultUnknown);
		}

		return getDefaultTitleMaritalStatus(gender,
				unmarriedFemale,
				unmarriedMale,
				unmarriedUnknown,
				defaultFemale,
				defaultMale,
				defaultUnknown);
	}

	/**
	 * Helper method to get title from the given values.
	 *
	 * @param gender              Gender of the person
	 * @param femaleTitle         Name for female
	 * @param maleTitle           Name for male
	 * @param unknownTitle        Name for unknown gender
	 * @param defaultFemaleTitle  Name for female if femaleTitle is empty
	 * @param defaultMaleTitle    Name for male if maleTitle is empty
	 * @param defaultUnknownTitle Name for unknown gender if unknownTitle is empty
	 * @return The title for the given gender.
	 */
	private static String getDefaultTitleMaritalStatus(Person.Gender gender,
			String femaleTitle, String maleTitle, String unknownTitle,
			String defaultFemaleTitle, String defaultMaleTitle, String defaultUnknownTitle)
	{
		// Null, and any gender other than MALE and FEMALE, fall through to the unknown title. An
		// empty title counts as missing and takes the matching default.
		if (gender != null)
		{
			switch (gender)
			{
				case MALE:
					return maleTitle != null && maleTitle.length() > 0 ? maleTitle : defaultMaleTitle;

				case FEMALE:
					return femaleTitle != null && femaleTitle.length() > 0 ? femaleTitle : defaultFemaleTitle;
			}
		}

		return unknownTitle != null && unknownTitle.length() > 0 ? unknownTitle : defaultUnknownTitle;
	}

	public static String getBirthNamePrefix()
	{
		loadDefaults();

		return birthNamePrefix;
	}

	public static String getBirthPlacePrefix()
	{
		loadDefaults();

		return birthPlacePrefix;
	}

	public static String getBirthPlaceParenthesisPrefix()
	{
		loadDefaults();

		return birthPlaceParenthesisPrefix;
	}

	public static String getPlaceOfDeathPrefix()
	{
		loadDefaults();

		return placeOfDeathPrefix;
	}

	public static String getPlaceOfDeathParenthesisPrefix()
	{
		loadDefaults();

		return placeOfDeathParenthesisPrefix;
	}

	public static String getPlaceOfBurialPrefix()
	{
		loadDefaults();

		return placeOfBurialPrefix;
	}

	public static String getPlaceOfBurialParenthesisPrefix()
	{
		loadDefaults();

		return placeOfBurialParenthesisPrefix;
	}

	public static SimpleDateFormat getDisplayDateFormat()
	{
		loadDefaults();

		return displayDateFormat;
	}

	public static SimpleDateFormat getHtmlExportDisplayDateFormat()
	{
		loadDefaults();

		return htmlExportDisplayDateFormat;
	}

	public static String getAgeYear()
	{
		loadDefaults();

		return ageYear;
	}

	public static String getAgeYears()
	{
		loadDefaults();

		return ageYears;
	}

	public static String getAgeMonth()
	{
		loadDefaults();

		return ageMonth;
	}

	public static String getAgeMonths()
	{
		loadDefaults();

		return ageMonths;
	}

	public static String getAgeDay()
	{
		loadDefaults();

		return ageDay;
	}

	public static String getAgeDays()
	{
		loadDefaults();

		return ageDays;
	}

	public static String getAgeAnd()
	{
		loadDefaults();

		return ageAnd;
	}

	private static Map<String, String> getDefaultTranslationMap()
	{
		Map<String, String> map = new HashMap<String, String>();

		// General
		map.put("html_export.language", "en-US");
		map.put("html_export.base.person", "Base person: ");
		map.put("html_export.base.person.notes", "Note: The value in the \"Family relation\" field is calculated from the base person.");
		map.put("html_export.table_of_contents.title", "Table of contents");
		map.put("html_export.table_of_contents.column_header", "Names");
		map.put("html_export.home", "Home");
		map.put("html_export.edit_time", "Edit time: ");

		// Person table
		map.put("html_export.family_relation", "Family relation");
		map.put("html_export.degree", "Degree");
		map.put("html_export.title", "Title");
		map.put("html_export.full_name", "Full name");
		map.put("html_export.birth_name", "Birth name");
		map.put("html_export.full_birth_name", "Full birth name");
		map.put("html_export.nickname", "Nickname");
		map.put("html_export.first_name", "First name");
		map.put("html_export.middle_name", "Middle name");
		map.put("html_export.last_name", "Last name");
		map.put("html_export.gender", "Gender");
		map.put("html_export.gender.female", "Female");
		map.put("html_export.gender.male", "Male");
		map.put("html_export.marital_status", "Marital status");

		map.put("html_export.birth_date", "Birth date");
		map.put("html_export.birth_place", "Birth place");
		map.put("html_export.date_of_death", "Date of death");
		map.put("html_export.place_of_death", "Place of death");
		map.put("html_export.date_of_burial", "Date of burial");
		map.put("html_export.place_of_burial", "Place of burial");
		map.put("html_export.age", "Age");

		map.put("html_export.age.by", "By");
		map.put("html_export.age.has.birth.day", "(BIRTH DAY)");
		map.put("html_export.age.next.birth.day", "(Next)");
		map.put("html_export.age.has.wedding.anniversary", "(WEDDING ANNIVERSARY)");

		// Person table person
		map.put("html_export.mother", "Mother");
		map.put("html_export.father", "Father");

		map.put("html_export.parent.birth.age.prefix", "Was ");
		map.put("html_export.parent.birth.age.postfix", " old when giving birth");

		map.put("html_export.parent.child_death.age.prefix", "Was ");
		map.put("html_export.parent.child_death.age.postfix", " old when child died");

		map.put("html_export.parent.parent_death.age.prefix", "Died when child was ");
		map.put("html_export.parent.parent_death.age.postfix", " old");

		map.put("html_export.parent.notes.prefix", "(");
		map.put("html_export.parent.notes.separator", ". ");
		map.put("html_export.parent.notes.postfix", ")");

		map.put("html_export.person.age.prefix", "(");
		map.put("html_export.person.age.postfix", ")");

		map.put("html_export.person.separator.last", " and ");
		map.put("html_export.person.separator.other", ",  ");

		map.put("html_export.spouses", "Spouses");
		map.put("html_export.half_spouses", "Half spouses");
		map.put("html_export.siblings", "Siblings");
		map.put("html_export.half_siblings", "Half siblings");
		map.put("html_export.children", "Children");
		map.put("html_export.stepchildren", "Stepchildren");
		map.put("html_export.half_children", "Half children");

		// Person extra
		map.put("html_export.comment", "Comment");
		map.put("html_export.notes", "Notes:");
		map.put("html_export.marriages", "Marriages");


		// Marriages
		map.put("html_export.marriage.date.separator", " - ");
		map.put("html_export.marriage.divorced", " (Divorced)");
		map.put("html_export.marriage.death_of_spouse", " (Death of spouse)");
		map.put("html_export.marriage.date_of_separation", "Date of separation: ");
		map.put("html_export.marriage.place_of_marriage", "Place of marriage: ");

		map.put("html_export.marriage.age_notes.prefix", " (");
		map.put("html_export.marriage.age_notes.postfix", ")");
		map.put("html_export.marriage.age_notes.separator", ". ");

		map.put("html_export.marriage.age_notes.length.closed.prefix", "Marriage was ");
		map.put("html_export.marriage.age_notes.length.closed.postfix", " long");

		map.put("html_export.marriage.age_notes.length.open.prefix", "The couple have been married for ");
		map.put("html_export.marriage.age_notes.length.open.postfix", "");

		map.put("html_export.marriage.age_notes.bride.marriage.age.prefix", "Bride was ");
		map.put("html_export.marriage.age_notes.bride.marriage.age.postfix", " old at marriage");
		map.put("html_export.marriage.age_notes.bride.divorce.age.prefix", "Bride was ");
		map.put("html_export.marriage.age_notes.bride.divorce.age.postfix", " old at divorce");

		map.put("html_export.marriage.age_notes.groom.marriage.age.prefix", "Groom was ");
		map.put("html_export.marriage.age_notes.groom.marriage.age.postfix", " old at marriage");
		map.put("html_export.marriage.age_notes.groom.divorce.age.prefix", "Groom was ");
		map.put("html_export.marriage.age_notes.groom.divorce.age.postfix", " old at divorce");


		// Links
		map.put("html_export.links", "Links");
		map.put("html_export.link.title.mother", "mother");
		map.put("html_export.link.title.split", " and ");
		map.put("html_export.link.title.father", "father");
		map.put("html_export.link.title.prefix.female", "Daughter of ");
		map.put("html_export.link.title.prefix.male", "Son of ");
		map.put("html_export.link.title.prefix.unknown_gender", "Child of ");

		map.put("html_export.person_table.event.this_person", "this person");

		// Statistics table titles
		String[] titles = new String[]{
				"Statistics",
				"Age",
				"Mothers_age_giving_birth", "Fathers_age_giving_birth",
				"Bride_age_at_marriage", "Groom_age_at_marriage",
				"Marriage_length", "Married_first_child_distance",
				"Birth_date_(Ascending)",
				"Birth_day_(Ascending)",
				"Birth_day_(Alive_only)_(Ascending)",
				"Number_of_marriages",
				"Number_of_siblings",
				"Number_of_children",
				"Index",
				"Last_name_(Alphabetical)",
				"Last_name_(Ordered_ascending_by_count)",
				"Link",
				"Email",
				"Phone_number",
				"Event",
				"Family_relation",
				"Degree",
				"Title",
				"Nick_name",
				"Birth_place",
				"Place_of_death",
				"Place_of_burial"
		};
		for (String s : titles)
		{
			// Keys come from HtmlExporter.calculateTranslationId. The text only swaps underscores
			// for spaces, e.g. "Birth_date_(Ascending)" becomes "Birth date (Ascending)".
			map.put(HtmlExporter.calculateTranslationId(s), s.replace("_", " "));
		}

		map.put("html_export.statistics.married.label", "Married: ");

		map.put("html_export.statistics.marriage.length", "Marriage length");
		map.put("html_export.statistics.marriage.length.unknown", "Unknown");
		map.put("html_export.statistics.marriage.separator", "-");

		map.put("html_export.statistics.marriage.child_birth", "Child birth: ");
		map.put("html_export.statistics.marriage.unknown_married_date", "Unknown married date: ");
		map.put("html_export.statistics.marriage.unknown_child_birth", "Unknown child birth: ");

		map.put("html_export.statistics.same_length", "Same length");
		map.put("html_export.statistics.longest", "Longest");
		map.put("html_export.statistics.shortest", "Shortest");
		map.put("html_export.statistics.known_shortest_first", "Known (Shortest first)");
		map.put("html_export.statistics.known_youngest_first", "Known (Youngest first)");

		map.put("html_export.statistics.age.same_age", "Same age");
		map.put("html_export.statistics.age.youngest", "Youngest");
		map.put("html_export.statistics.age.oldest", "Oldest");
		map.put("html_export.statistics.age.unknown", "Unknown");

		map.put("html_export.statistics.birth_date.birth_date_format", "dd-MM");
		map.put("html_export.statistics.birth_date.unknown_birth_dates", "Unknown birth dates: ");

		map.put("html_export.statistics.index.unknown_names", "Unknown names: ");

		map.put("html_export.statistics.last_name.unknown_last_names", "Unknown last names: ");

		map.put("html_export.statistics.link.no_links", "No links: ");
		map.put("html_export.statistics.link.unknown_name", "Other ");

		map.put("html_export.statistics.email.unknown_email", "Unknown emails: ");

		map.put("html_export.statistics.phone_number.unknown_phone_number", "Unknown phone numbers: ");

		map.put("html_export.statistics.event.birth.known_birth_place.prefix", "");
		map.put("html_export.statistics.event.birth.known_birth_place.postfix", " was born %LOCATION%.");

		map.put("html_export.statistics.event.birth.unknown_birth_place.prefix", "");
		map.put("html_export.statistics.event.birth.unknown_birth_place.postfix", " was born.");

		map.put("html_export.statistics.event.birth.gave_birth_to_female.prefix", "Did");
		map.put("html_export.statistics.event.birth.gave_birth_to_female.infix", " give birth to the daughter ");
		map.put("html_export.statistics.event.birth.gave_birth_to_female.postfix", ".");

		map.put("html_export.statistics.event.birth.gave_birth_to_male.prefix", "Did");
		map.put("html_export.statistics.event.birth.gave_birth_to_male.infix", " give birth to the son ");
		map.put("html_export.statistics.event.birth.gave_birth_to_male.postfix", ".");

		map.put("html_export.statistics.event.birth.gave_birth_to_unknown_gender.prefix", "Did");
		map.put("html_export.statistics.event.birth.gave_birth_to_unknown_gender.infix", " give birth to ");
		map.put("html_export.statistics.event.birth.gave_birth_to_unknown_gender.postfix", ".");

		// These keys contain commas. parseComment splits only on '=', so the file can override
		// them too.
		map.put("html_export.statistics.event.death.known_date_of_death,known_date_of_burial,known_place_of_death.prefix", "");
		map.put("html_export.statistics.event.death.known_date_of_death,known_date_of_burial,known_place_of_death.postfix", " died %LOCATION%.");
		map.put("html_export.statistics.event.death.known_date_of_death,known_date_of_burial,unknown_place_of_death.prefix", "");
		map.put("html_export.statistics.event.death.known_date_of_death,known_date_of_burial,unknown_place_of_death.postfix", " died.");

		map.put("html_export.statistics.event.burial.known_date_of_death,known_date_of_burial,known_place_of_burial.prefix", "");
		map.put("html_export.statistics.event.burial.known_date_of_death,known_date_of_burial,known_place_of_burial.postfix", " was buried %LOCATION%.");
		map.put("html_export.statistics.event.burial.known_date_of_death,known_date_of_burial,unknown_place_of_burial.prefix", "");
		map.put("html_export.statistics.event.burial.known_date_of_death,known_date_of_burial,unknown_place_of_burial.postfix", " was buried.");

		map.put("html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,known_place_of_death,known_place_of_burial.prefix", "");
		map.put("html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,known_place_of_death,known_place_of_burial.postfix", " died %LOCATION_DEATH%. Was later buried %LOCATION_BURIAL%.");
		map.put("html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,known_place_of_death,unknown_place_of_burial.prefix", "");
		map.put("html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,known_place_of_death,unknown_place_of_burial.postfix", " died %LOCATION%.");
		map.put("html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,unknown_place_of_death,known_place_of_burial.prefix", "");
		map.put("html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,unknown_place_of_death,known_place_of_burial.postfix", " died. Was later buried %LOCATION%.");
		map.put("html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,unknown_place_of_death,unknown_place_of_burial.prefix", "");
		map.put("html_export.statistics.event.death.known_date_of_death,unknown_date_of_burial,unknown_place_of_death,unknown_place_of_burial.postfix", " died.");

		map.put("html_export.statistics.event.burial.unknown_date_of_death,known_date_of_burial,known_place_of_burial.prefix", "");
		map.put("html_export.statistics.event.burial.unknown_date_of_death,known_date_of_burial,known_place_of_burial.postfix", " was buried %LOCATION%.");
		map.put("html_export.statistics.event.burial.unknown_date_of_death,known_date_of_burial,unknown_place_of_burial.prefix", "");
		map.put("html_export.statistics.event.burial.unknown_date_of_death,known_date_of_burial,unknown_place_of_burial.postfix", " was buried.");

		map.put("html_export.statistics.event.married.known_place_of_burial.prefix", "");
		map.put("html_export.statistics.event.married.known_place_of_burial.postfix", " was married at %LOCATION%.");
		map.put("html_export.statistics.event.married.unknown_place_of_burial.prefix", "");
		map.put("html_export.statistics.event.married.unknown_place_of_burial.postfix", " was married.");

		map.put("html_export.statistics.event.separated.prefix", "");
		map.put("html_export.statistics.event.separated.postfix", " was separeted.");

		map.put("html_export.statistics.event.divorced.prefix", "");
		map.put("html_export.statistics.event.divorced.postfix", " was divorced.");

		return map;
	}

	/**
	 * The translated text that corresponds to the given translation key.
	 *
	 * @param translationKey Key for the text to translate
	 *
	 * @return The translated text that corresponds to the given translation key.
	 */
	public static String getTranslation(String translationKey)
	{
		loadDefaults();

		String s = translationMap.get(translationKey);
		if (s == null)
		{
			// Callers may only ask for keys in the default map, since the file can override only
			// existing keys. A missing key throws rather than showing nothing.
			throw new RuntimeException("Unknown translation key: " + translationKey);
		}
		return s;
	}

	/**
	 * The family relation is a relation to a given base person.
	 * It automatically updates the field the "family relation" field for all the persons in the given persons list.
	 * The update is done using a small pedigree with the base person connected to the given persons list.
	 * The base person and the related persons in the given relation person list are traversed in parallel.
	 *
	 * @param personList Person list to update the family relations for.
	 * @param editPerson The person that where edited.
	 *
	 * @return true if the fields has been updated.
	 */
	public static boolean updateRelation(PersonList personList, Person editPerson)
	{
		String relationFileName = FamilyTreeSettings.load().getRelationFileName();
		// Only null is reported here; an empty name fails the existence check below instead.
		if (relationFileName == null)
		{
			GUIUtil.showErrorMessage("Relation file name is not set");
			return false;
		}

		if (!FileUtil.exists(relationFileName))
		{
			FamilyTreeSettings.load().setAutoUpdateRelation(false);
			GUIUtil.showErrorMessage("Relation file \"" + relationFileName + "\" doesn't exist.\nAuto update relation turned off.");
			return false;
		}

		loadDefaults();

		if (relationBasePerson == null)
		{
			// No relation file or no base person set
			return false;
		}

		if (editPerson == null)
		{
			return false;
		}

		// Follow the relation
		// All the relations are set from the edited person
		// When all relations have been traversed, the rest of the persons in
		// the person list gets the "Unknown" family relation
		HashSet<Person> set = new HashSet<Person>();
		// set receives every person that followRelation assigned, so the loop below leaves them
		// alone.
		boolean changed = followRelation(set, editPerson, relationBasePerson);

		// Persons in the relation file outside the base person's tree are what is left. The first
		// one's first name becomes the text for persons unrelated to the edited person. For
		// example, a lone person named "Not related" in the relation file makes that the text.
		// With no such person, unknownFamilyRelation is used.
		List<Person> personFullTree = new ArrayList<Person>(relationPersonList);
		List<Person> full = relationBasePerson.getFullTree(true);
		// Remove all the persons from the pedigree tree.
		// What is left is only people that are not part of the family
		personFullTree.removeAll(full);

		String beginWith = "";
		String unknown;
		if (personFullTree.size() > 0)
		{
			unknown = personFullTree.get(0).getFirstName();
		}
		else
		{
			unknown = unknownFamilyRelation;
		}

		// full is reused for the edited person's own tree. Persons in that tree that the traversal
		// did not reach get unknownFamilyRelation; persons outside it get the unrelated text.
		full = editPerson.getFullTree(true);
		for (Person p : personList)
		{
			// If the person has been touched in method followRelation, then do not change the family relation
			if (!set.contains(p))
			{
				String relation;
				if (full.contains(p))
				{
					relation = unknownFamilyRelation;
				}
				else
				{
					relation = unknown;
				}
				if (p.setFamilyRelation(beginWith + relation))
				{
					changed = true;
				}
			}
		}

		return changed;
	}

	/**
	 * Queue data used in {@link FamilyTreeRelationsManager#followRelation(HashSet, Person, Person)}
	 */
	private static class RelationData
	{
		/**
		 * The selected person
		 */
		public Person      selectedPerson;
		/**
		 * The related person
		 */
		public Person      relatedPerson;
		/**
		 * Value to add to the family relation
		 */
		public String      relationAddString;
		/**
		 * Determines if the splits should be followed
		 */
		public boolean     followSplits;
		/**
		 * The previous person in the chain
		 */
		public RelationData from;

		/**
		 * Constructor
		 *
		 * @param selectedPerson The selected person
		 * @param relatedPerson The related person
		 * @param relationAddString Value to add to the family relation
		 * @param followSplits Determines if the splits should be followed.
		 * @param from The previous person in the chain
		 */
		public RelationData(Person selectedPerson, Person relatedPerson, String relationAddString, boolean followSplits, RelationData from)
		{
			this.selectedPerson = selectedPerson;
			this.relatedPerson = relatedPerson;
			this.relationAddString = relationAddString;
			this.followSplits = followSplits;
			this.from = from;
		}


		@Override
		public String toString()
		{
			// Recurses through the from chain, so the text grows with the length of the path.
			return selectedPerson + "[" + relatedPerson + "]" + (from == null ? "" : " {" + from + "}");
		}
	}

	/**
	 * Follows the relations of the selected person and the related person in parallel, breadth first,
	 * keeping track of the visited {@link Person}s, and sets the family relation of each visited person.<br>
	 * The algorithm also follows splits for persons.
	 *
	 * @param visited Keeps track of the persons visited.
	 * @param selectedPerson Person to set the family relation on.
	 * @param relatedPerson The base person. Can be part of the family relation.
	 *
	 * @return true if the person has been changed.
	 */
	private static boolean followRelation(HashSet<Person> visited, Person selectedPerson, Person relatedPerson)
	{
		LinkedList<RelationData> queue = new LinkedList<RelationData>();
		queue.add(new RelationData(selectedPerson, relatedPerson, null, true, null));
		// Marked before the loop so no later path can queue the start person again.
		visited.add(selectedPerson);

		// The path of related persons is only added to the relation for a level other than 0.
		int level = 0;
		boolean changed = false;
		// Breadth first: entries are taken from the head, and addRelation appends at the tail.
		while (queue.size() > 0)
		{
			RelationData relationData = queue.remove();

			String beginWith = "";
			if (level != 0)
			{
				for (RelationData q = relationData.from; q != null; q = q.from)
				{
					beginWith = q.relatedPerson + "->" + beginWith;
				}
			}

			String relation;
			// The start entry, and entries reached before any link person, have no accumulated
			// string. Their relation is the related person's first name, unchanged in case.
			if (relationData.relationAddString == null)
			{
				relation = relationData.relatedPerson.getFirstName();
			}
			else
			{
				relation = relationData.relationAddString + relationData.relatedPerson.getFirstName();
				String lastName = relationData.relatedPerson.getLastName();
				String birthName = relationData.relatedPerson.getBirthName();
				// The counted form needs both a last name and a birth name on the related person.
				// Otherwise the whole string is lower-cased and only its first character
				// upper-cased.
				if (lastName != null && birthName != null)
				{
					lastName = lastName.toLowerCase();
					relation = relation.toLowerCase();
					int count = 0;
					// Example: relationAddString "GrandGrand" (two links with last name "Grand")
					// and first name "father" give "grandgrandfather". The loop strips "grand"
					// twice, so count is 2, and the result is "2 " + birthName + " " +
					// "grandfather" with its first character upper-cased. Needs a non-empty last
					// name: every string starts with "", so the loop would not end.
					while (relation.startsWith(lastName))
					{
						relation = relation.substring(lastName.length());
						count++;
					}
					relation = count + " " + birthName + " " + StringUtil.firstCharUpperCase(lastName + relation);
				}
				else
				{
					relation = StringUtil.firstCharUpperCase(relation.toLowerCase());
				}
			}

			if (relationData.selectedPerson.setFamilyRelation(beginWith + relation))
			{
				changed = true;
			}

			if (relationData.selectedPerson.getSplitTopPerson() != null)
			{
				// The selected person's split counterparts get the same related person and
				// accumulated string, and they follow splits themselves.
				addRelation(visited, queue, relationData.selectedPerson.getSplitTopPerson(), relationData.relatedPerson, relationData.relationAddString, true, relationData);
			}
			if (relationData.selectedPerson.getSplitDownPerson() != null)
			{
				addRelation(visited, queue, relationData.selectedPerson.getSplitDownPerson(), relationData.relatedPerson, relationData.relationAddString, true, relationData);
			}

			if (relationData.followSplits)
			{
				// Entries pairing the same selected person with the related person's split
				// counterparts are queued with followSplits false. Those counterparts' own splits
				// are then not followed again.
				if (relationData.relatedPerson.getSplitTopPerson() != null)
				{
					visited.remove(relationData.selectedPerson);
					addRelation(visited, queue, relationData.selectedPerson, relationData.relatedPerson.getSplitTopPerson(), relationData.relationAddString, false, relationData);
				}
				if (relationData.relatedPerson.getSplitDownPerson() != null)
				{
					// Every dequeued selected person is already in visited, so without this
					// removal addRelation would drop the entry. The re-queued entry later
					// overwrites the relation written above with one built from the related
					// person's split-down counterpart.
					visited.remove(relationData.selectedPerson);
					addRelation(visited, queue, relationData.selectedPerson, relationData.relatedPerson.getSplitDownPerson(), relationData.relationAddString, false, relationData);
				}
			}

			// Reset the follow values
			boolean followUp = true;
			boolean followSiblings = true;
			boolean followDown = true;
			boolean followMarriage = true;

			// Read the follow values from the related person middle name
			String middleName = relationData.relatedPerson.getMiddleName();
			// Any other length leaves all four directions followed. Only an upper-case 'N' turns a
			// direction off; any other character, including 'n', keeps it.
			if (middleName != null && (middleName.length() == 3 || middleName.length() == 4))
			{
				// The middle name is three or four characters long, where 'N' marks that
				// the relation should not be followed:
				//    0       - Follow up, for the parents (First char)
				//    1       - Follow sibling, for all the siblings (Second char)
				//    2       - Follow down, for the children (Third char)
				//    3       - Follow marriage, for the other partner (Optional fourth char)
				followUp = middleName.charAt(0) != 'N';
				followSiblings = middleName.charAt(1) != 'N';
				followDown = middleName.charAt(2) != 'N';
				if (middleName.length() == 4)
				{
					followMarriage = middleName.charAt(3) != 'N';
				}
			}

			// A related person with a last name is a link, not an end point. Its last name is
			// appended to relationAddString, and before any pairing below it is replaced by its
			// first child (up) or by its mother, else its father (down). Its middle name must then
			// have 'N' as second char and 'N' in exactly one of the first and third, e.g. "NNY" or
			// "YNN". A missing middle name, or one of another length, leaves all flags true and
			// the check below throws.
			String lastName = relationData.relatedPerson.getLastName();
			if (lastName != null)
			{
				// The person has a last name, there for it's the part of the family relation.
				if (relationData.relationAddString == null)
				{
					relationData.relationAddString = "";
				}
				// This changes the queued entry itself, so entries queued below carry the longer
				// string. Their from chain also shows the replacement person in the path prefix.
				relationData.relationAddString = relationData.relationAddString + lastName;

				// The exceptions below are not caught here and propagate out of updateRelation.
				if (followSiblings)
				{
					throw new RuntimeException("followSiblings == Y for " + relationData.relatedPerson);
				}
				if (followUp && followDown)
				{
					// Only one direction can be followed.
					throw new RuntimeException("followUp == Y && followDown == Y for " + relationData.relatedPerson);
				}
				if (!followUp && !followDown)
				{
					// When the last name is part of the relation string, then one of the directions should be followed.
					throw new RuntimeException("followUp == N && followDown == N for " + relationData.relatedPerson);
				}

				// Follow up
				// Use the first child as relation.
				if (followUp)
				{
					// Needs at least one child; an empty list throws IndexOutOfBoundsException.
					relationData.relatedPerson = relationData.relatedPerson.getChildren().get(0);
				}

				// Follow down
				// Use the mother as relation if she exist, or father.
				if (followDown)
				{
					if (relationData.relatedPerson.getMother() != null)
					{
						relationData.relatedPerson = relationData.relatedPerson.getMother();
					}
					else
					{
						// A link person with neither parent leaves relatedPerson null, and the
						// calls on it below throw NullPointerException.
						relationData.relatedPerson = relationData.relatedPerson.getFather();
					}
				}
			}

			if (followUp)
			{
				// A parent is paired only when both sides have one. After an "up" link, the
				// pairing uses the replacement child's parents.
				if (relationData.selectedPerson.getMother() != null && relationData.relatedPerson.getMother() != null)
				{
					addRelation(visited, queue, relationData.selectedPerson.getMother(), relationData.relatedPerson.getMother(), relationData.relationAddString, true, relationData);
				}
				if (relationData.selectedPerson.getFather() != null && relationData.relatedPerson.getFather() != null)
				{
					addRelation(visited, queue, relationData.selectedPerson.getFather(), relationData.relatedPerson.getFather(), relationData.relationAddString, true, relationData);
				}
			}

			if (followMarriage)
			{
				List<Marriage> selectedMarriages = relationData.selectedPerson.getMarriages();
				List<Marriage> relatedMarriages = relationData.relatedPerson.getMarriages();

				// Each selected marriage is paired with at most one related marriage. It is the
				// first one in which the related person has the same role (groom or bride) and
				// whose spouse gender fits. A null or UNKNOWN related spouse gender accepts any
				// selected spouse; a known one needs the same known gender.
				if (selectedMarriages != null && relatedMarriages != null)
				{
					for (Marriage selectedMarriage : selectedMarriages)
					{
						for (Marriage relatedMarriage : relatedMarriages)
						{
							// A person can be in a marriage as groom or as bride.
							// The person's relation decides which field to use for the other partner.
							if (selectedMarriage.getGroom() == relationData.selectedPerson)
							{
								if (relatedMarriage.getGroom() != relationData.relatedPerson)
								{
									continue;
								}
								if (relatedMarriage.getBride().getGender() != null &&
								    relatedMarriage.getBride().getGender() != Person.Gender.UNKNOWN &&
								    (selectedMarriage.getBride().getGender() == null ||
								     selectedMarriage.getBride().getGender() == Person.Gender.UNKNOWN ||
								     selectedMarriage.getBride().getGender() != relatedMarriage.getBride().getGender()))
								{
									// The related spouse has a known gender that the selected spouse doesn't match
									continue;
								}
								addRelation(visited, queue, selectedMarriage.getBride(), relatedMarriage.getBride(), relationData.relationAddString, true, relationData);
								break;
							}
							// Reached only when the selected person is not the groom of this
							// marriage, so the selected side is taken to be the bride.
							if (relatedMarriage.getBride() != relationData.relatedPerson)
							{
								continue;
							}
							if (relatedMarriage.getGroom().getGender() != null &&
							    relatedMarriage.getGroom().getGender() != Person.Gender.UNKNOWN &&
							    (selectedMarriage.getGroom().getGender() == null ||
							     selectedMarriage.getGroom().getGender() == Person.Gender.UNKNOWN ||
							     selectedMarriage.getGroom().getGender() != relatedMarriage.getGroom().getGender()))
							{
								// The related spouse has a known gender that the selected spouse doesn't match
								continue;
							}
							addRelation(visited, queue, selectedMarriage.getGroom(), relatedMarriage.getGroom(), relationData.relationAddString, true, relationData);
							break;
						}
					}
				}
			}

			if (followSiblings)
			{
				// Copied into new lists so the removals below act only on the copies.
				List<Person> selectedPersonSiblings = new ArrayList<Person>(relationData.selectedPerson.getSiblings());
				List<Person> relatedPersonSiblings = new ArrayList<Person>(relationData.relatedPerson.getSiblings());
				if (selectedPersonSiblings != null && relatedPersonSiblings != null)
				{
					selectedPersonSiblings.remove(relationData.selectedPerson);
					relatedPersonSiblings.remove(relationData.relatedPerson);
					for (Person selectedSibling : selectedPersonSiblings)
					{
						for (Person relatedSibling : relatedPersonSiblings)
						{
							// Verify date order of the siblings
							boolean canUseSibling1 = true;
							// Birth order is checked only when both related birth dates parse.
							// Then both selected dates must also parse and be in the same order
							// (before, after or equal), or the pair is rejected.
							if (relationData.relatedPerson.getBirthDate().isParsable() && relatedSibling.getBirthDate().isParsable())
							{
								// The order of birth must be the same for both pairs of siblings.
								canUseSibling1 = false;
								if (relationData.selectedPerson.getBirthDate().isParsable() && selectedSibling.getBirthDate().isParsable())
								{
									if (relationData.selectedPerson.getBirthDate().before(selectedSibling.getBirthDate()) && relationData.relatedPerson.getBirthDate().before(relatedSibling.getBirthDate()))
									{
										canUseSibling1 = true;
									}
									if (relationData.selectedPerson.getBirthDate().after(selectedSibling.getBirthDate()) && relationData.relatedPerson.getBirthDate().after(relatedSibling.getBirthDate()))
									{
										canUseSibling1 = true;
									}
									if (relationData.selectedPerson.getBirthDate().equals(selectedSibling.getBirthDate()) && relationData.relatedPerson.getBirthDate().equals(relatedSibling.getBirthDate()))
									{
										canUseSibling1 = true;
									}
								}
							}

							// The gender of the siblings should be the same
							if (canUseSibling1 && relatedSibling.getGender() == selectedSibling.getGender())
							{
								// Gender is compared with ==, so null matches only null. Each
								// selected sibling takes the first related sibling that fits, and
								// several selected siblings may take the same related sibling.
								addRelation(visited, queue, selectedSibling, relatedSibling, relationData.relationAddString, true, relationData);
								break;
							}
						}
					}
				}

				// Find siblings and half siblings
				List<Person> selectedPersonHalfSiblings = relationData.selectedPerson.getSiblingsAndHalfSiblings();
				List<Person> relatedPersonHalfSiblings = relationData.relatedPerson.getSiblingsAndHalfSiblings();
				if (selectedPersonHalfSiblings != null && relatedPersonHalfSiblings != null)
				{
					selectedPersonHalfSiblings.remove(relationData.selectedPerson);
					relatedPersonHalfSiblings.remove(relationData.relatedPerson);

					// Remove the full siblings, which are handled above
					selectedPersonHalfSiblings.removeAll(selectedPersonSiblings);
					relatedPersonHalfSiblings.removeAll(relatedPersonSiblings);

					if (relatedPersonHalfSiblings.size() == 0)
					{
						// No half siblings on the related side, so match against the full siblings instead
						relatedPersonHalfSiblings.addAll(relatedPersonSiblings);
					}

					for (Person selectedSibling : selectedPersonHalfSiblings)
					{
						for (Person relatedSibling : relatedPersonHalfSiblings)
						{
							// Half siblings are paired by gender alone, without a birth-order
							// check.
							if (relatedSibling.getGender() == selectedSibling.getGender())
							{
								addRelation(visited, queue, selectedSibling, relatedSibling, relationData.relationAddString, true, relationData);
								break;
							}
						}
					}
				}
			}

			if (followDown)
			{
				// A child pairs with the first related child of the same gender. If there is none,
				// it pairs with the first related child whose gender is null. UNKNOWN is not
				// treated as null here, and a child matching neither stays unpaired.
				if (relationData.selectedPerson.getChildren() != null && relationData.relatedPerson.getChildren() != null && relationData.relatedPerson.getChildren().size() > 0)
				{
					for (Person selectedChild : relationData.selectedPerson.getChildren())
					{
						boolean found = false;
						for (Person relatedChild : relationData.relatedPerson.getChildren())
						{
							if (relatedChild.getGender() == selectedChild.getGender())
							{
								addRelation(visited, queue, selectedChild, relatedChild, relationData.relationAddString, true, relationData);
								found = true;
								break;
							}
						}
						if (!found)
						{
							for (Person asource : relationData.relatedPerson.getChildren())
							{
								if (asource.getGender() == null)
								{
									addRelation(visited, queue, selectedChild, asource, relationData.relationAddString, true, relationData);
									break;
								}
							}
						}
					}
				}
			}
		}

		return changed;
	}

	/**
	 * The followSiblings argument is stored as RelationData.followSplits. It only decides whether
	 * the related person's splits are followed.
	 */
	private static void addRelation(HashSet<Person> visited, LinkedList<RelationData> queue, Person selectedPerson, Person relatedPerson, String relationAddString, boolean followSiblings, RelationData relationFromData)
	{
		// First pairing wins. A person keeps the relation from the first entry that reached them,
		// and later paths to them are ignored.
		if (visited.contains(selectedPerson))
		{
			return;
		}

		visited.add(selectedPerson);
		queue.add(new RelationData(selectedPerson, relatedPerson, relationAddString, followSiblings, relationFromData));
	}
}
