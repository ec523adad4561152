package familytree.data;

import arcommon.DateUtil;
import arcommon.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Used to store dates in PersonInformation.
 * The FamilyTreeDate can contain:
 * <ul>
 *     <li>A exact date</li>
 *     <li>An approximately date (Common user input like ~1905-01-01)</li>
 *     <li>Only the year</li>
 *     <li>An approximately year (Common user input like ~1900)</li>
 * </ul>
 *
 */
public class FamilyTreeDate {
    /* The year when the year is unknown. */
    private static final int UNKNOWN_YEAR = -1;

    /* The date string. */
    private String dateString;

    /* The date. */
    private Date date;

    /* The year. */
    private int year;

    /* The approximately date flag. */
    private boolean approximately;

    /**
     * The FamilyTreeDate constructor.
     * Parse the text string and if it is one of:
     * <ul>
     *     <li>A exact date (year-month-day)</li>
     *     <li>An approximately date (Common used input like ~1905-01-01)</li>
     *     <li>Only the year</li>
     *     <li>An approximately year (Common used like ~1900)</li>
     * </ul>
     * A year-month text like 1920-05 is parsed as an approximately year.
     * @param text the text string.
     */
    public FamilyTreeDate(String text) {
        // The field starts as the raw input, but a leading "~" is stripped from it below. An
        // unparsable "~abc" is therefore kept and later returned as "abc".
        dateString = text;
        // Default there is no value.
        year = UNKNOWN_YEAR;

        // Null and empty input both end up with no date, no year and no approximately flag.
        // toString then gives "" or "?", depending on emptyIfUnknown.
        if (dateString == null || dateString.length() == 0) {
            // No date.
            reset();
            return;
        }
        // Only a leading "~" is recognised. The flag is set before parsing, and reset() clears it
        // again if parsing fails, so "~abc" is not approximate.
        if (dateString.startsWith(FamilyTreeConstants.APPROXIMATELY_STRING)) {
            dateString = dateString.substring(FamilyTreeConstants.APPROXIMATELY_STRING.length());
            approximately = true;
        }
        try {
            // Text that does not match the full date pattern is sent to the year branch in the
            // catch block. The exception carries no message and is used only to jump there.
            if (!FamilyTreeConstants.DATE_FORMAT_PATTERN.matcher(dateString).matches()) {
                throw new ParseException("", 0);
            }
            // A full date leaves year at UNKNOWN_YEAR. So getYear() throws for exact dates, and
            // only toDate() or toString() give them a value.
            date = DateUtil.stringToDate(FamilyTreeConstants.DATE_FORMAT, dateString, true);
            int calculatedYear = DateUtil.calculateYear(date);
            // The parsed year must appear in the typed text, and it must not be before MIN_YEAR
            // (950). Otherwise reset() drops the date but keeps dateString, so toString can still
            // show what was typed.
            if (dateString.indexOf("" + calculatedYear) == -1 || calculatedYear < FamilyTreeConstants.MIN_YEAR) {
                // The parsed year must be in the text and the date cannot be lower than the min year.
                reset();
            }
        } catch (ParseException pe) {
            // This branch only runs when the full date parse failed, so a year-only or year-month
            // value never has a date.
            String yearString = dateString;
            // Four digits, a dash and a month 1-12, with an optional leading zero. "1920-05" and
            // "1920-5" become an approximate 1920; "1920-13" does not.
            String yearMonthString = "\\d{4}-(0?[1-9]|1[0-2])";
            if (StringUtil.doesStringMatchRegExp(yearString, yearMonthString)) {
                // This is a year-month date like 1920-05. Will be parsed as an approximately year of 1920.
                yearString = yearString.substring(0, 4);
                // This sets the flag even without "~", so "1920-05" prints as "~1920".
                approximately = true;
            }

            // Try to parse as year.
            if (StringUtil.isStringAnInt(yearString)) {
                // Set the year only.
                year = StringUtil.stringToInt(yearString);
            } else {
                // No date.
                reset();
            }
        }
    }

    /**
     * The FamilyTreeDate constructor.
     * Uses date and set year to -1.
     * @param date FamilyTreeDate.
     */
    public FamilyTreeDate(Date date) {
        // This constructor derives dateString from the date itself. It is never approximate, and
        // getYear() throws on it, because year stays unknown.
        this.date = date;
        dateString = DateUtil.dateToString(FamilyTreeConstants.DATE_FORMAT, this.date);
        this.year = UNKNOWN_YEAR;
        approximately = false;
    }

    /**
     * Private constructor. Only called by {@link #cloneApproximately} to create an
     * approximately clone.
     * @param dateString dateString.
     * @param date date.
     * @param year year.
     * @param approximately approximately.
     */
    private FamilyTreeDate(String dateString, Date date, int year, boolean approximately) {
        // No parsing is done here; the four fields are taken as given.
        this.dateString = dateString;
        this.date = date;
        this.year = year;
        this.approximately = approximately;
    }

    /**
     * Creates a new FamilyTreeDate with approximately true.
     * @return The approximately clone.
     */
    public FamilyTreeDate cloneApproximately() {
        // The clone holds the same Date object as this instance. Changing that Date's contents
        // affects both, but setDate on one replaces only that one's reference.
        return new FamilyTreeDate(dateString, date, year, true);
    }

    /**
     * Reset this instance of FamilyTreeDate.
     */
    private void reset() {
        // dateString is left untouched on purpose. toString falls back to it when neither a date
        // nor a year is known.
        date = null;
        year = UNKNOWN_YEAR;
        approximately = false;
    }

    /**
     * Returns the date.
     * @return Returns the date.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Sets the date.
     * @param date The date to set.
     */
    public void setDate(Date date) {
        // dateString is not updated, so after setDate the original text is only shown if the date
        // and year are both cleared again.
        this.date = date;
    }

    /**
     * Returns the year.
     * @return Returns the year.
     */
    public int getYear() {
        // Throws for an exact date too, not only for an unknown value. Check isYearOnly() before
        // calling this.
        if (year == UNKNOWN_YEAR) {
            throw new RuntimeException("year == UNKNOWN_YEAR");
        }
        return year;
    }

    /**
     * Sets the year.
     * @param year The year to set.
     */
    public void setYear(int year) {
        // Passing -1 makes the year unknown again.
        this.year = year;
    }

    /**
     * Returns the approximately.
     * @return Returns the approximately.
     */
    public boolean getApproximately() {
        return approximately;
    }

    /**
     * Sets the approximately.
     * @param approximately The approximately to set.
     */
    public void setApproximately(boolean approximately) {
        this.approximately = approximately;
    }

    /**
     * Is this FamilyTreeDate parsable (date is not null and/or year is not UNKNOWN_YEAR).
     * @return Is this FamilyTreeDate parsable (date is not null and/or year is not UNKNOWN_YEAR).
     */
    public boolean isParsable() {
        // False only when the date is null and the year is unknown, whatever dateString holds.
        // before, after and equals throw on such a value.
        return date != null || year != UNKNOWN_YEAR;
    }

    /**
     * Is this FamilyTreeDate year only (date is null and year is not UNKNOWN_YEAR).
     * @return Is this FamilyTreeDate year only (date is null and year is not UNKNOWN_YEAR).
     */
    public boolean isYearOnly() {
        return date == null && year != UNKNOWN_YEAR;
    }

    /**
     * Returns if this FamilyTreeDate is before another FamilyTreeDate.
     * @param familyTreeDate the other FamilyTreeDate.
     * @return if this FamilyTreeDate is before another FamilyTreeDate.
     */
    public boolean before(FamilyTreeDate familyTreeDate) {
        // Both sides are compared through toDate(), so the approximately flag has no effect:
        // "~1905-01-01" and "1905-01-01" compare as the same instant.
        if (!isParsable()) {
            throw new RuntimeException("!isParsable() \"" + this + "\"");
        }
        if (!familyTreeDate.isParsable()) {
            throw new RuntimeException("!familyTreeDate.isParsable() \"" + familyTreeDate + "\"");
        }
        return this.toDate().before(familyTreeDate.toDate());
    }

    /**
     * Returns if this FamilyTreeDate is after another FamilyTreeDate.
     * @param familyTreeDate the other FamilyTreeDate.
     * @return if this FamilyTreeDate is after another FamilyTreeDate.
     */
    public boolean after(FamilyTreeDate familyTreeDate) {
        if (!isParsable()) {
            throw new RuntimeException("!isParsable()");
        }
        if (!familyTreeDate.isParsable()) {
            throw new RuntimeException("!familyTreeDate.isParsable()");
        }
        // A year-only value becomes the Date that the year-only format gives for that year. It is
        // compared against exact dates on that basis.
        return this.toDate().after(familyTreeDate.toDate());
    }

    /**
     * Returns if this FamilyTreeDate is equal to another FamilyTreeDate.
     * @param familyTreeDate the other FamilyTreeDate.
     * @return if this FamilyTreeDate is equal to another FamilyTreeDate.
     */
    public boolean equals(FamilyTreeDate familyTreeDate) {
        if (!isParsable()) {
            throw new RuntimeException("!isParsable()");
        }
        if (!familyTreeDate.isParsable()) {
            throw new RuntimeException("!familyTreeDate.isParsable()");
        }
        // This overloads equals and does not override equals(Object). Collections and hash-based
        // lookups do not use it.
        return this.toDate().equals(familyTreeDate.toDate());
    }

    /**
     * Returns the date representation of this FamilyTreeDate.
     * @return the date representation of this FamilyTreeDate.
     */
    public Date toDate() {
        // Returns the stored Date object itself, not a copy. A caller that changes it changes this
        // FamilyTreeDate.
        if (date != null) {
            // Return the date or create a new date with the year.
            return date;
        } else if (year != UNKNOWN_YEAR) {
            // A new Date is parsed on every call for a year-only value.
            return DateUtil.stringToDate(FamilyTreeConstants.DATE_FORMAT_YEAR_ONLY, "" + year);
        } else {
            // No year.
            return null;
        }
    }

    /**
     * Returns the string date representation of this
     * FamilyTreeDate with the date format.
     * @return The string date representation of this
     * FamilyTreeDate with the date format.
     */
    @Override
    public String toString() {
        // Full date format, "" when unknown, and the typed text when it could not be parsed.
        return toString(true, true, true);
    }

    /**
     * Returns the string year
     * representation of this FamilyTreeDate.
     * @return the string year
     * representation of this FamilyTreeDate.
     */
    public String toYearOnlyString() {
        // An exact date is printed with the year-only format. A year-only value prints its plain
        // year either way.
        return toString(false, true, true);
    }

    /**
     * Returns the string date representation of this
     * FamilyTreeDate with either the date format (If fullDate is true)
     * or the year only date format (If fullDate is false).
     * If there is neither a date, a year nor a date string an empty string is returned if emptyIfUnknown
     * is true, else "?".
     * If no date no year and the dateString is not empty the dateString is returned if keepDateString is true,
     * else "Invalid".
     * @param fullDate If the full date will be returned (Or just the year).
     * @param emptyIfUnknown If a empty string will be returned if neither a date nor a year or text is found.
     * @param keepDateString If the date string will be returned (That currently is not empty).
     * @return the string date representation of this
     * FamilyTreeDate with either the date format (If fullDate is true)
     * or the year only date format (If fullDate is false).
     */
    public String toString(boolean fullDate, boolean emptyIfUnknown, boolean keepDateString) {
        SimpleDateFormat format;
        if (fullDate) {
            format = FamilyTreeConstants.DATE_FORMAT;
        } else {
            format = FamilyTreeConstants.DATE_FORMAT_YEAR_ONLY;
        }
        return toString(format, emptyIfUnknown, keepDateString);
    }

    /**
     * Returns the string date representation of this
     * FamilyTreeDate with the given date format.
     * If there is neither a date, a year nor a date string an empty string is returned if emptyIfUnknown
     * is true, else "?".
     * If no date no year and the dateString is not empty the dateString is returned if keepDateString is true,
     * else "Invalid".
     * @param format the date format to format the date with.
     * @param emptyIfUnknown If a empty string will be returned if neither a date nor a year or text is found.
     * @param keepDateString If the date string will be returned (That currently is not empty).
     * @return the string date representation of this
     * FamilyTreeDate with the given date format.
     */
    public String toString(SimpleDateFormat format, boolean emptyIfUnknown, boolean keepDateString) {
        // Precedence is date, then year, then the unparsed text, then "" or "?".
        String result = "";
        if (date != null) {
            result = DateUtil.dateToString(format, date);
        } else if (year != UNKNOWN_YEAR) {
            // The year is printed as a plain number. The given format only applies when a date is
            // present.
            result = year + "";
        } else {
            // The early returns below never get the "~" prefix, because the flag only has meaning
            // for a parsed value.
            if (dateString != null && dateString.length() > 0) {
                // Unparsable date string.
                if (keepDateString) {
                    return dateString;
                } else {
                    return "Invalid";
                }
            } else if (emptyIfUnknown) {
                return "";
            } else {
                return FamilyTreeConstants.UNKNOWN_DATE_STRING;
            }
        }
        // The prefix is added after formatting. An approximate year-only 1920 prints as "~1920".
        if (approximately) {
            result = FamilyTreeConstants.APPROXIMATELY_STRING + result;
        }
        return result;
    }
}
