/*
 * Static, stateless helpers for rectangles, null-tolerant comparison, list ordering, age
 * arithmetic, cleanup and validation of text fields, change-log text and transitive closures.
 * Field cleanup and validation take a Person and a Message list. Warnings go into that list, and
 * cleanup also records each change on the person's person list. Age output starts in ageToString,
 * which checks and converts FamilyTreeDate values and handles year-only and approximate dates. It
 * then calls calculateAgeData, which steps a default-time-zone GregorianCalendar and rounds
 * millisecond differences to whole days.
 */
package familytree.util;

import arcommon.StringUtil;

import familytree.data.Changeable;
import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeDate;
import familytree.data.Message;
import familytree.data.Person;
import familytree.data.PersonPresentation;
import familytree.gui.FamilyTreeRelationsManager;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FamilyTreeUtil {
    /**
     * 24 × 60 × 60 × 1000. Differences are rounded to multiples of this, so a 23- or 25-hour day
     * across a daylight-saving change still counts as one day.
     */
    private static final long DAY_IN_MILLISECONDS = 86400000L;

    public static String rectangleToString(Rectangle rectangle) {
        return "\"[" + rectangle.x + ", " + rectangle.y + "], w: " + rectangle.width + ", h: " + rectangle.height + "\"";
    }

    /**
     * @param marginX extra pixels left and right
     * @param marginY extra pixels top and bottom
     */
    public static Rectangle createRectangle(int x1, int y1, int x2, int y2, int marginX, int marginY) {
        // Normalises the two corners and widens by the margins on both sides. For example, (10,20)
        // and (4,25) with marginX 2 and marginY 3 give x 2, y 17, width 6+4=10 and height 5+6=11.
        Rectangle rectangle = new Rectangle(Math.min(x1, x2) - marginX, Math.min(y1, y2) - marginY, Math.abs(x2 - x1) + marginX * 2, Math.abs(y2 - y1) + marginY * 2);
        // Coincident coordinates with zero margin would give an empty rectangle; a minimum of 1
        // keeps it at least one pixel wide and high.
        if (rectangle.width == 0) {
            rectangle.width = 1;
        }
        if (rectangle.height == 0) {
            rectangle.height = 1;
        }
        return rectangle;
    }

    /**
     * Like equals, but null also matches an empty String or an empty List, so an unset field and
     * an empty one compare as equal.
     */
    public static boolean objectEquals(Object o1, Object o2) {

        if (o1 == null && o2 == null) {
            // compare null to null
            return true;
        } else if (o1 != null && o2 != null) {
            // compare o1 to o2
            return o1.equals(o2);
        } else {
            // compare null to something else
            if (o1 instanceof String || o2 instanceof String) {
                // Exactly one side is null here, so the casts succeed, and the result is whether
                // the non-null side is empty. For example, (null, "") gives true and (null, "a")
                // gives false.
                String s1 = (String) o1;
                if (s1 != null && s1.length() == 0) {
                    return true;
                }
                String s2 = (String) o2;
                return s2 != null && s2.length() == 0;
            }
            if (o1 instanceof List || o2 instanceof List) {
                List<?> a1 = (List<?>) o1;
                if (a1 != null && a1.size() == 0) {
                    return true;
                }
                List<?> a2 = (List<?>) o2;
                return a2 != null && a2.size() == 0;
            }
            return false;
        }
    }

    public static String nullIfEmpty(String string) {
        if (string == null || string.length() == 0) {
            string = null;
        }
        return string;
    }

    public static <T> List<T> nullIfEmpty(List<T> list) {
        if (list == null || list.size() == 0) {
            list = null;
        }
        return list;
    }

    /**
     * Compares with == rather than equals, so an equal but distinct object is not found; a null
     * list throws.
     */
    public static boolean simpleListContains(List<?> list, Object obj) {
        for (Object listValue : list) {
            if (listValue == obj) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the members of original that are in subPersonList, in original's order. It throws
     * when the counts differ, for example when subPersonList holds a person missing from original.
     */
    public static List<PersonPresentation> inSameOrder(List<PersonPresentation> original, Collection<PersonPresentation> subPersonList) {
        List<PersonPresentation> result = new ArrayList<>(original);
        result.retainAll(subPersonList);
        if (result.size() != subPersonList.size()) {
            throw new RuntimeException("result.size() != subPersonList.size()");
        }
        return result;
    }

    /**
     * Same ordering as inSameOrder, but without the size check, so elements missing from original
     * are silently dropped.
     */
    public static List<Person> inSameOrderPerson(List<Person> original, Collection<Person> subPersonList) {
        List<Person> result = new ArrayList<>(original);
        result.retainAll(subPersonList);
        return result;
    }

    public static int calculateAge(Date birthDate, Date currentDate) {
        return calculateAgeData(birthDate, currentDate).age;
    }

    /**
     * Gets years and months from the calendar-field differences, then moves a calendar forward
     * from the birth date and steps back whenever it overshoots currentDate. Leftover time becomes
     * rounded days. Calendar.MONTH is zero-based, but only differences are used, so that does not
     * matter.
     */
    public static AgeData calculateAgeData(Date birthDate, Date currentDate) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(currentDate);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(birthDate);
        int birthYear = calendar.get(Calendar.YEAR);
        int birthMonth = calendar.get(Calendar.MONTH);
        int birthDay = calendar.get(Calendar.DAY_OF_MONTH);

        int years = currentYear - birthYear;
        int months = currentMonth - birthMonth;
        int days = 0;
        // When the birth day of month has not yet been reached, the days left in the birth month
        // are counted first and the calendar moves to the 1st of the next month. For example, a
        // birth on 20 March gives 12 days up to 1 April.
        if (currentDay < birthDay) {
            // count the days from the birth date to the start of the next month

            Date time = calendar.getTime();
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            final long diff = calendar.getTime().getTime() - time.getTime();
            // The remainder is rounded to the nearest whole day: more than half a day rounds up,
            // otherwise down, so 23 h and 25 h both become 1 day.
            long md = diff % DAY_IN_MILLISECONDS;
            long d = diff;
            if (md != 0) {
                if (md > DAY_IN_MILLISECONDS / 2) {
                    d = diff + (DAY_IN_MILLISECONDS - md);
                } else {
                    d = diff - md;
                }
            }

            if (d % DAY_IN_MILLISECONDS != 0) {
                throw new RuntimeException("diff % DateUtil.DAY_IN_MILLISECONDS != 0 " + d + " " + birthDate + " " + currentDate);
            }

            days = (int) (d / DAY_IN_MILLISECONDS);
        }

        // Adding the full year difference can pass currentDate; then one year is handed back as 12
        // months. Example: birth 20 Mar 2000, current 10 Jan 2010. The calendar is at 1 Apr 2000,
        // years=10 and months=-2. 1 Apr 2010 is too late, so years=9, months=10 and the calendar
        // goes back to 1 Apr 2009.
        calendar.add(GregorianCalendar.YEAR, years);
        if (calendar.getTime().after(currentDate)) {
            years--;
            months += 12;
            calendar.add(GregorianCalendar.YEAR, -1);
        }
        // Continuing the example: 1 Apr 2009 plus 10 months is 1 Feb 2010, which is too late, so
        // months=9 and the calendar is 1 Jan 2010.
        calendar.add(GregorianCalendar.MONTH, months);
        if (calendar.getTime().after(currentDate)) {
            months--;
            calendar.add(GregorianCalendar.MONTH, -1);
        }

        Date time = calendar.getTime();
        // The remaining span to currentDate is rounded to days in the same way. In the example, 1
        // Jan to 10 Jan gives 9 days, for a total of 9 years, 9 months and 9+12=21 days.
        final long diff = currentDate.getTime() - time.getTime();
        long md = diff % DAY_IN_MILLISECONDS;
        long d = diff;
        if (md != 0) {
            if (md > DAY_IN_MILLISECONDS / 2) {
                d = diff + (DAY_IN_MILLISECONDS - md);
            } else {
                d = diff - md;
            }
        }

        if (d % DAY_IN_MILLISECONDS != 0) {
            throw new RuntimeException("diff % DateUtil.DAY_IN_MILLISECONDS != 0 " + d + " " + birthDate + " " + currentDate);
        }

        days = (int) (d / DAY_IN_MILLISECONDS) + days;

        AgeData ageData = new AgeData();
        ageData.age = years;
        ageData.month = months;
        ageData.days = days;

        return ageData;
    }

    /**
     * Both dates must be parsable or a RuntimeException is thrown. A full current date earlier
     * than the birth date yields ILLEGAL_AGE_STRING instead of a negative age.
     */
    public static String ageToString(FamilyTreeDate birthDate, FamilyTreeDate currentDate, boolean detailed) {
        if (!birthDate.isParsable()) {
            throw new RuntimeException("!start.isParsable() " + birthDate);
        }
        if (!currentDate.isParsable()) {
            throw new RuntimeException("!end.isParsable() " + currentDate);
        }

        if (!currentDate.isYearOnly() && birthDate.after(currentDate)) {
            return FamilyTreeConstants.ILLEGAL_AGE_STRING;
        }

        Date birthDate2 = birthDate.toDate();
        Date currentDate2 = currentDate.toDate();

        // For a year-only current date that compares as before the birth date, the converted
        // current date is moved one year later before the age is computed.
        if (currentDate.isYearOnly() && birthDate.after(currentDate)) {
            // support the fact that this date is the year

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(currentDate2);
            calendar.add(Calendar.YEAR, 1);
            currentDate2 = calendar.getTime();
        }

        AgeData ageData = calculateAgeData(birthDate2, currentDate2);

        // Any approximate or year-only input prefixes the result with APPROXIMATELY_STRING.
        boolean showSign = birthDate.getApproximately() || birthDate.isYearOnly() || currentDate.getApproximately() || currentDate.isYearOnly();

        String signString = showSign ? FamilyTreeConstants.APPROXIMATELY_STRING : "";

        String result = "";
        if (detailed) {
            // setCount counts the non-zero parts. When all three are shown, years and months are
            // joined by ", " and months and days by the localized "and" word; with fewer parts,
            // "and" is used throughout.
            int setCount = 0;
            if (ageData.age > 0) {
                setCount++;
            }
            if (ageData.month > 0) {
                setCount++;
            }
            if (ageData.days > 0) {
                setCount++;
            }

            boolean written = false;
            // With a year-only date, only years are shown, even when they are 0, because months
            // and days are not meaningful.
            boolean yearOnly = birthDate.isYearOnly() || currentDate.isYearOnly();

            if (ageData.age > 0 || yearOnly) {
                if (!written) {
                    written = true;
                    result += signString;
                }
                result += ageData.age + " " + (ageData.age == 1 ? FamilyTreeRelationsManager.getAgeYear() : FamilyTreeRelationsManager.getAgeYears());
            }

            if (ageData.month > 0 && !yearOnly) {
                if (written) {
                    if (setCount > 2) {
                        result += ", ";
                    } else {
                        result += " " + FamilyTreeRelationsManager.getAgeAnd() + " ";
                    }
                } else {
                    result += signString;
                }
                written = true;
                result += ageData.month + " " + (ageData.month == 1 ? FamilyTreeRelationsManager.getAgeMonth() : FamilyTreeRelationsManager.getAgeMonths());
            }
            // Read as (days > 0 && !yearOnly) || !written. Days are also written when nothing else
            // was, so equal full dates produce "0" with the plural day word rather than an empty
            // string.
            if (ageData.days > 0 && !yearOnly || !written) {
                if (written) {
                    result += " " + FamilyTreeRelationsManager.getAgeAnd() + " ";
                } else {
                    result += signString;
                }
                result += ageData.days + " " + (ageData.days == 1 ? FamilyTreeRelationsManager.getAgeDay() : FamilyTreeRelationsManager.getAgeDays());
            }
        } else {
            // The short form is the optional approximate sign followed by whole years only.
            result += signString + ageData.age;
        }
        return result;
    }

    /**
     * Cleans a field in three steps: remove every '\r'; remove every '\n' when fieldIsNormalLine;
     * trim. Each step that changes the text adds a WARNING message and a change entry on the
     * person's list. A null, empty or blank result is returned as null.
     */
    public static String changeFieldToNullIfEmptyAndTrim(String value, String categoryString, boolean fieldIsNormalLine, Person person, List<Message> messages) {
        if (value != null) {
            String original = value;
            // remove carriage returns
            String result = value.replace("\r", "");
            if (!result.equals(value)) {
                int charCount = StringUtil.numberOfCharsInString(value, '\r');
                String message;
                if (charCount == 1) {
                    message = "The field " + categoryString + " contained a carriage return character ('\\r'). This has been removed for ";
                } else {
                    message = "The field " + categoryString + " contained " + charCount + " carriage return characters ('\\r'). These have been removed for ";
                }
                messages.add(new Message(message + FamilyTreeConstants.PERSON_REPLACE_STRING, person, Message.MessageType.WARNING));
                person.getPersonList().addChange(message + "\"" + person.toChangelogString() + "\"");
            }
            value = result;
            if (fieldIsNormalLine) {
                // remove newlines
                result = value.replace("\n", "");
                if (!result.equals(value)) {
                    int charCount = StringUtil.numberOfCharsInString(value, '\n');
                    String message;
                    if (charCount == 1) {
                        message = "The field " + categoryString + " contained a newline character ('\\n'). This has been removed for ";
                    } else {
                        message = "The field " + categoryString + " contained " + charCount + " newline characters ('\\n'). These have been removed for ";
                    }
                    messages.add(new Message(message + FamilyTreeConstants.PERSON_REPLACE_STRING, person, Message.MessageType.WARNING));
                    person.getPersonList().addChange(message + "\"" + person.toChangelogString() + "\"");
                }
                value = result;
            }
            // trim strings
            result = value.trim();
            // A trim that changes the text ends the method. The result is null for an
            // all-whitespace value, and the warning quotes the value as it was before the '\r' and
            // '\n' removal.
            if (!result.equals(value)) {
                String message;
                if (result.length() == 0) {
                    result = null;
                    message = "The field " + categoryString + " was trimmed to null for ";
                } else {
                    String value1 = truncateLongString(original);
                    String value2 = truncateLongString(result);
                    message = "The field " + categoryString + " was trimmed from \"" + value1 + "\" to \"" + value2 + "\" for ";
                }
                messages.add(new Message(message + FamilyTreeConstants.PERSON_REPLACE_STRING, person, Message.MessageType.WARNING));
                person.getPersonList().addChange(message + "\"" + person.toChangelogString() + "\"");
                return result;
            } else if (!result.equals(original) && result.length() != 0) {
                return result;
            }
        }

        // setting empty strings to null
        String result = FamilyTreeUtil.nullIfEmpty(value);
        // Warns only when a non-null value ends up null. For example, "" or "\r" reach here as an
        // empty string and are reported as set to null.
        if (result == null && value != null) {
            String message2 = "The field " + categoryString + " was set to null for ";
            messages.add(new Message(message2 + FamilyTreeConstants.PERSON_REPLACE_STRING, person, Message.MessageType.WARNING));
            person.getPersonList().addChange(message2 + "\"" + person.toChangelogString() + "\"");
        }
        return result;
    }

    /**
     * Only appends WARNING messages to messages and never changes the value. null and empty values
     * are skipped entirely.
     */
    public static void validateFieldValue(String messagePrefix, String value, String categoryString, Person person, boolean numericAllowed, boolean allowSpaces, boolean allowSpecialChar, boolean checkParts,
                                          List<Message> messages) {
        if (value == null || value.length() == 0) {
            return;
        }

        // An integer is exempt from the short-value and leading-digit checks when numericAllowed
        // is set.
        boolean isNumber = (numericAllowed && StringUtil.isStringAnInt(value));

        if (!isNumber && value.length() == 1) {
            Message message = new Message(messagePrefix + " contains a short value for " + categoryString + ". Value: \"" + value + "\".", person, Message.MessageType.WARNING);
            messages.add(message);
        }

        if (value.startsWith(" ")) {
            Message message = new Message(messagePrefix + " starts with space for " + categoryString + ". Value: \"" + value + "\".", person, Message.MessageType.WARNING);
            messages.add(message);
        }

        if (!allowSpaces) {
            // Values that start or end with a space are skipped here, so they get only the
            // leading- or trailing-space warnings.
            if (value.contains(" ") && (!value.startsWith(" ") && !value.endsWith(" "))) {
                Message message = new Message(messagePrefix + " contains space for " + categoryString + ". Value: \"" + value + "\".", person, Message.MessageType.WARNING);
                messages.add(message);
            }
        }
        // length > 1 keeps a lone " " from also being reported as ending with a space; it is
        // already reported by the starts-with check.
        if (value.endsWith(" ") && value.length() > 1) {
            Message message = new Message(messagePrefix + " ends with space for " + categoryString + ". Value: \"" + value + "\".", person, Message.MessageType.WARNING);
            messages.add(message);
        }
        if (value.contains("  ") && value.length() > 1) {
            Message message = new Message(messagePrefix + " contains double space for " + categoryString + ". Value: \"" + value + "\".", person, Message.MessageType.WARNING);
            messages.add(message);
        }
        if (!isNumber && Character.isDigit(value.charAt(0))) {
            // a first letter is a digit
            Message message = new Message(messagePrefix + " starts with a number for " + categoryString + ". Value: \"" + value + "\".", person, Message.MessageType.WARNING);
            messages.add(message);
        }

        validateCommentFieldValue(messagePrefix, value, categoryString, person, messages);

        if (checkParts) {
            // check if any word parts have upper case characters after first character
            // or lower case characters at start of word
            String[] parts = value.split("[ \\(\\)]");
            for (int i = 0; i < parts.length; i++) {
                String word = parts[i];
                if (word.length() == 0) {
                    continue;
                }

                // check if first character is lower case
                if (Character.isLowerCase(word.charAt(0)) && i != 0) {
                    Message message = new Message(messagePrefix + " contains a part of a word that starts with a lower case character for " + categoryString + ". Value part: \"" + word + "\"", person,
                            Message.MessageType.WARNING);
                    messages.add(message);
                }

                // check if any of the rest are upper case
                for (int j = 1; j < word.length(); j++) {
                    // Flags capitals after the first letter, so "McDonald" is reported; the break
                    // limits this to one warning per word.
                    if (Character.isUpperCase(word.charAt(j))) {
                        Message message = new Message(messagePrefix + " contains upper case characters in last part of a word for " + categoryString + ". Value part: \"" + word + "\"", person,
                                Message.MessageType.WARNING);
                        messages.add(message);
                        break;
                    }
                }
            }
        }

        if (!allowSpecialChar) {
            String value2 = value;
            // A single leading '~' or '?' is allowed, so "~Anne" passes while "An?ne" is reported.
            if (value.startsWith("~") || value.startsWith("?")) {
                value2 = value.substring(1);
            }
            if (StringUtil.doesStringMatchRegExp(value2, ".*[,.()\\-\\t\\?~%].*")) { // pattern to catch commas, periods, parentheses, dashes, tabs, question marks, tildes and percent signs
                Message message = new Message(messagePrefix + " contains with special character for " + categoryString + ". Value: \"" + value + "\"", person, Message.MessageType.WARNING);
                messages.add(message);
            }
        }

        // check for unrecognized characters
        if (!StringUtil.doesStringMatchRegExp(value, "[A-Za-z0-9 .,æøåÆÅØ()\\-Üä~?%]*")) {
            Message message = new Message(messagePrefix + " contains illegal characters for " + categoryString + ". Value: \"" + value + "\"", person, Message.MessageType.WARNING);
            messages.add(message);
        }
    }

    /**
     * Reports a value that begins with a lower-case letter; the quoted value is shortened with
     * truncateLongString.
     */
    public static void validateCommentFieldValue(String messagePrefix, String value, String categoryString, Person person, List<Message> messages) {
        if (value == null || value.length() == 0) {
            return;
        }

        if (Character.isLowerCase(value.charAt(0))) {
            value = FamilyTreeUtil.truncateLongString(value);
            Message message = new Message(messagePrefix + " starts with lower case for " + categoryString + ". Value: \"" + value + "\".", person, Message.MessageType.WARNING);
            messages.add(message);
        }
    }

    /**
     * Newlines become spaces so the text fits on one message line. Text longer than
     * MESSAGE_TEXT_TRUNCATED_LIMIT is cut to that length and MESSAGE_TEXT_TRUNCATED_STRING is
     * appended.
     */
    public static String truncateLongString(String source) {
        source = source.replace("\n", " ");
        if (source.length() > FamilyTreeConstants.MESSAGE_TEXT_TRUNCATED_LIMIT) {
            String start = source.substring(0, FamilyTreeConstants.MESSAGE_TEXT_TRUNCATED_LIMIT);
            source = start + FamilyTreeConstants.MESSAGE_TEXT_TRUNCATED_STRING;
        }
        return source;
    }

    /**
     * Picks one of three phrasings: "changed from … to …" when both values are present, "reset
     * from …" when only the old one is, and otherwise "set to …".
     */
    public static String changeToString(String categoryString, String oldValue, String newValue, String postfix) {
        if (oldValue != null && newValue != null) {
            return categoryString + " changed from \"" + StringUtil.javaConstantEncodeString(oldValue) + "\" to \"" + StringUtil.javaConstantEncodeString(newValue) + "\"" + postfix;
        } else if (oldValue != null) {
            return categoryString + " reset from \"" + StringUtil.javaConstantEncodeString(oldValue) + "\"" + postfix;
        }
        return categoryString + " set to \"" + StringUtil.javaConstantEncodeString(newValue) + "\"" + postfix;
    }

    public static void addChange(Changeable object, String groupName, String oldValue, String newValue, String postFix) {
        object.addChange(changeToString(groupName, oldValue, newValue, postFix));
    }

    public static <T> List<T> calculateTransitiveClosure(T initial, CalculateAddFor<T> closureCollector) {
        List<T> initialContent = new ArrayList<>();
        initialContent.add(initial);
        return calculateTransitiveClosure(initialContent, closureCollector);
    }

    /**
     * Works through the objects breadth-first. Each object taken from remaining is expanded by
     * closureCollector, and only objects not yet in result are queued. Result keeps discovery
     * order and starts with the initial objects. For example, A→[B] and B→[A,C] give [A,B,C]. A
     * null from the collector means no further objects.
     */
    public static <T> List<T> calculateTransitiveClosure(Collection<T> initial, CalculateAddFor<T> closureCollector) {
        Set<T> result = new LinkedHashSet<>(initial);
        Set<T> remaining = new LinkedHashSet<>(initial);
        // loop while more objects exist
        while (remaining.size() > 0) {
            // LinkedHashSet iteration returns the oldest queued object first, which gives the
            // breadth-first order.
            T listObject = remaining.iterator().next();
            remaining.remove(listObject);

            // get objects to process
            List<T> localClosureObjects = closureCollector.calculateAddFor(listObject);

            if (localClosureObjects == null) {
                continue;
            }

            Set<T> newObjects = new LinkedHashSet<>(localClosureObjects);
            // Dropping objects already found keeps cycles from re-queuing them, so the loop always
            // ends for a finite set.
            newObjects.removeAll(result);

            // add new sources?
            if (newObjects.size() > 0) {
                result.addAll(newObjects);
                remaining.addAll(newObjects);
            }
        }

        return new ArrayList<>(result);
    }

    public interface CalculateAddFor<T> {
        List<T> calculateAddFor(T object);
    }

    /**
     * Result of calculateAgeData: whole years, the months remaining after those years, and the
     * days remaining after those months.
     */
    public static class AgeData {
        public int age;
        public int month;
        public int days;

        @Override
        public String toString() {
            return "" + age + " " + month + " " + days;
        }
    }
}
