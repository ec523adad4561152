/*
 * Turns a PersonList into plain text lines and writes them to a file in one call. The output
 * starts with the title and the list comment. After that, each person gets a block of labelled
 * fields, marriages, comment and links, with blocks separated by blank lines. Labels are
 * translation lookups via FamilyTreeRelationsManager, with a colon appended when missing. addLine
 * and addLinks both skip empty values, so absent fields leave no line.
 */
package familytree.export;

import arcommon.FileUtil;

import familytree.data.FamilyTreeConstants;
import familytree.data.Link;
import familytree.data.Marriage;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.gui.FamilyTreeRelationsManager;

import java.util.ArrayList;
import java.util.List;

public class TextExporter {

	public static void exportToText(PersonList personList, String fileName) {
		ArrayList<String> lines = new ArrayList<String>();

		String title = personList.getTitle();
		if (title != null) {
			if (personList.getBasePerson() != null) {
				// The base-person placeholder is replaced only when a base person exists.
				// Otherwise the title is written with the placeholder unchanged.
				title = title.replace(FamilyTreeConstants.BASE_PERSON_REPLACE_STRING, personList.getBasePerson().toDisplayString());
			}
			addLine(lines, "", "", null, title);
		}
		addLine(lines, "", "", "html_export.notes", personList.getComment());

		for (Person person : personList) {
			// Adds a separating blank line only when something is already written, so the file
			// never starts with an empty line.
			if (lines.size() > 0) {
				lines.add("");
			}

			addLine(lines, "", "", "html_export.degree", person.getDegree());
			addLine(lines, "", "", "html_export.title", person.getTitle());
			addLine(lines, "", "", "html_export.full_name", person.fullName(false));
			addLine(lines, "", "", "html_export.birth_name", person.getBirthName());
			addLine(lines, "", "", "html_export.nickname", person.getNickname());
			addLine(lines, "", "", "html_export.birth_place", person.getBirthPlace());
			addLine(lines, "", "", "html_export.place_of_death", person.getPlaceOfDeath());
			addLine(lines, "", "", "html_export.place_of_burial", person.getPlaceOfBurial());

			List<Marriage> marriages = person.getMarriages();
			// Only a null list is skipped. An empty marriage list still produces the translated
			// header with no entries under it.
			if (marriages != null) {
				String translation = FamilyTreeRelationsManager.getTranslation("html_export.marriages");
				if (!translation.endsWith(": ") && !translation.endsWith(":")) {
					translation += ":";
				}
				lines.add(translation);
				for (Marriage marriage : marriages) {
					lines.add("  " + marriage.getBride().fullName(true, true, false) + " - " + marriage.getGroom().fullName(true, true, false));
					addLine(lines, "    ", "  ", "html_export.marriage.place_of_marriage", marriage.getPlaceOfMarriage());
					addLinks(lines, "    ", "  ", marriage.getLinks());
				}
			}

			addLine(lines, "", "  ", "html_export.comment", person.getComment());
			addLinks(lines, "", "  ", person.getLinks());
		}

		FileUtil.writeLinesToFile(fileName, lines);
	}

	/**
	 * Writes the header at prefix, each link name one indention deeper, and its notes two
	 * indentions deeper. Multi-line notes continue at a third indention level. Nothing is written
	 * for a null or empty list.
	 */
	private static void addLinks(ArrayList<String> lines, String prefix, String indention, List<Link> links) {
		if (links == null || links.size() == 0) {
			return;
		}

		String translation = FamilyTreeRelationsManager.getTranslation("html_export.links");
		if (!translation.endsWith(": ") && !translation.endsWith(":")) {
			translation += ":";
		}
		lines.add(prefix + translation);
		for (Link link : links) {
			lines.add(prefix + indention + link.getName());
			String linkStr = link.getNotes();
			addLine(lines, prefix + indention + indention, indention, "html_export.notes", linkStr);
		}
	}

	/**
	 * Skips null or empty values, and a null key means no label. A single-line value becomes one
	 * line of label, space and value. A multi-line value puts the label on its own line and each
	 * part on a line with prefix plus noteIndention. Example: label "Notes", value "a\nb", prefix
	 * "", indention "  " gives "Notes:", "  a", "  b".
	 */
	public static void addLine(ArrayList<String> lines, String prefix, String noteIndention, String key, String value) {
		if (value == null || value.length() == 0) {
			return;
		}

		String translation;
		if (key == null) {
			translation = "";
		} else {
			translation = FamilyTreeRelationsManager.getTranslation(key);
			if (!translation.endsWith(": ") && !translation.endsWith(":")) {
				translation += ":";
			}
		}
		String[] split = value.split("\n");
		if (split.length == 1) {
			lines.add(prefix + translation + (translation.length() == 0 ? "" : " ") + value);
		} else {
			lines.add(prefix + translation);
			for (String line : split) {
				lines.add(prefix + noteIndention + line);
			}
		}
	}

}
