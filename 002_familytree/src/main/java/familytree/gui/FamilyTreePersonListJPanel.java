/*
 * Shows the people of a family tree as a filterable, multi-select list, with buttons that reorder
 * them. Every change to the search text or the full-text box saves the setting and calls
 * updateList. updateList rebuilds the rows and personListViewed together, so row i of the list is
 * always personListViewed.get(i). It then reselects selectedPersons and refreshes which buttons
 * are enabled. The move and join buttons use row indices as positions in personList, which is only
 * valid because updateEnabled turns them off while a search hides any person. Subclasses react
 * through the onSearch and onClick hooks.
 */
package familytree.gui;

import arcommon.ArrayUtil;
import arcommon.StringUtil;
import arcommon.ui.component.MyJList;
import arcommon.ui.component.MyJTextField;

import familytree.data.FamilyTreeSettings;
import familytree.data.Link;
import familytree.data.Marriage;
import familytree.data.Person;
import familytree.data.PersonList;
import familytree.data.PersonPresentation;
import familytree.data.PersonPresentationList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FamilyTreePersonListJPanel extends JPanel {
	
	private static final long serialVersionUID = 3490593623180855074L;
	
	/**
	 * Step used by the "5 Up" and "5 Down" buttons and shown in their labels.
	 */
	private static final int MULTI_LIMIT = 5;
	
	private FamilyTreeController familyTreeController;
	/**
	 * Persons the panel treats as selected. updateList restores the list selection from it after
	 * every rebuild, so a selection survives filtering.
	 */
	private List<Person> selectedPersons;
	
	private PersonList personList;
	private PersonPresentationList personPresentationList;
	/**
	 * Persons behind the rows currently shown, in row order, so a list index maps straight to a
	 * person.
	 */
	private ArrayList<Person> personListViewed = new ArrayList<Person>();
	
	private MyJTextField searchMyJTextField;
	/**
	 * Original background of the search field, kept so the field can go back to it after being
	 * shown red for an invalid search.
	 */
	private Color searchMyJTextFieldColor;
	private JCheckBox fullTextSearchJCheckBox;
	private MyJList personMyJList;
	private JButton moveTopJButton, moveBottomJButton, moveUpJButton, moveMultiUpJButton, moveDownJButton, moveMultiDownJButton;
	private JButton joinUpJButton, joinDownJButton;
	
	public FamilyTreePersonListJPanel(FamilyTreeController familyTreeController) {
		this.familyTreeController = familyTreeController;
		
		setLayout(new BorderLayout());
		
		JPanel jPanel;
		jPanel = new JPanel();
		this.add(jPanel, BorderLayout.NORTH);
		{
			jPanel.setLayout(new BorderLayout());
			
			jPanel.add(new JLabel("Search: "), BorderLayout.WEST);
			
			{
				this.searchMyJTextField = new MyJTextField();
				jPanel.add(this.searchMyJTextField, BorderLayout.CENTER);
				// The last search text is restored from the settings, and the constructor's final
				// updateList applies it.
				this.searchMyJTextField.setText(FamilyTreeSettings.load().getSearchText());
				this.searchMyJTextField.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent k) {
						// Pressing Down in the search field moves focus into the results,
						// selecting the first row if nothing is selected yet. eventValueChanged is
						// called by hand with a null event so onClick still fires.
						if (k.getKeyCode() == KeyEvent.VK_DOWN || k.getKeyCode() == KeyEvent.VK_KP_DOWN) {
							if (personMyJList.getSelectedIndex() == -1) {
								personMyJList.setSelectedIndex(0);
								eventValueChanged(null);
							}
							personMyJList.requestFocus();
						}
					}

					@Override
					public void keyReleased(KeyEvent k) {
						// Keys that produce no character, such as arrows or Shift, are skipped, so
						// only typing reruns the search.
						if (k.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
							return;
						}
						doSearch();
					}
				});
			}
			
			{
				this.fullTextSearchJCheckBox = new JCheckBox("In full text");
				jPanel.add(this.fullTextSearchJCheckBox, BorderLayout.SOUTH);
				this.fullTextSearchJCheckBox.setSelected(FamilyTreeSettings.load().getFullTextSearch());
				this.fullTextSearchJCheckBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						// getSelectedObjects returns non-null only while the box is ticked. The
						// choice is stored, then the search is rerun with or without the extra
						// fields.
						FamilyTreeSettings.load().setFullTextSearch(fullTextSearchJCheckBox.getSelectedObjects() != null);
						doSearch();
					}
				});
			}
		}
		
		{
			this.personMyJList = new MyJList();
			this.add(this.personMyJList, BorderLayout.CENTER);
			this.personMyJList.setSelectMulti(true);
			this.personMyJList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent l) {
					eventValueChanged(l);
				}
			});
			this.personMyJList.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent k) {
					// Ctrl+F in the list jumps back to the search field.
					if (k.getKeyCode() == KeyEvent.VK_F && (k.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK) {
						searchMyJTextField.requestFocus();
					}
				}
			});
		}
		
		{
			jPanel = new JPanel();
			this.add(jPanel, BorderLayout.SOUTH);
			// Eight buttons fill the 3 by 3 grid row by row: Top, Up, 5 Up / Bottom, Down, 5 Down
			// / Join up, Join down.
			jPanel.setLayout(new GridLayout(3, 3));
			Insets insets;
			{
				this.moveTopJButton = new JButton("Top");
				jPanel.add(this.moveTopJButton);
				// The default margin of the first button supplies the top and bottom insets for
				// all buttons. Only the side margins shrink to 2, so the labels fit the grid.
				insets = this.moveTopJButton.getMargin();
				this.moveTopJButton.setMargin(new Insets(insets.top, 2, insets.bottom, 2));
				this.moveTopJButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent a) {
						eventMoveTopActionPerformed(a);
					}
				});
			}
			{
				this.moveUpJButton = new JButton("Up");
				jPanel.add(this.moveUpJButton);
				this.moveUpJButton.setMargin(new Insets(insets.top, 2, insets.bottom, 2));
				this.moveUpJButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent a) {
						eventMoveUpActionPerformed(a);
					}
				});
			}
			{
				this.moveMultiUpJButton = new JButton(MULTI_LIMIT + " Up");
				jPanel.add(this.moveMultiUpJButton);
				this.moveMultiUpJButton.setMargin(new Insets(insets.top, 2, insets.bottom, 2));
				this.moveMultiUpJButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent a) {
						eventMoveMultiUpActionPerformed(a);
					}
				});
			}
			{
				this.moveBottomJButton = new JButton("Bottom");
				jPanel.add(this.moveBottomJButton);
				this.moveBottomJButton.setMargin(new Insets(insets.top, 2, insets.bottom, 2));
				this.moveBottomJButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent a) {
						eventMoveBottomActionPerformed(a);
					}
				});
			}
			{
				this.moveDownJButton = new JButton("Down");
				jPanel.add(this.moveDownJButton);
				this.moveDownJButton.setMargin(new Insets(insets.top, 2, insets.bottom, 2));
				this.moveDownJButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent a) {
						eventMoveDownActionPerformed(a);
					}
				});
			}
			{
				this.moveMultiDownJButton = new JButton(MULTI_LIMIT + " Down");
				jPanel.add(this.moveMultiDownJButton);
				this.moveMultiDownJButton.setMargin(new Insets(insets.top, 2, insets.bottom, 2));
				this.moveMultiDownJButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent a) {
						eventMoveMultiDownActionPerformed(a);
					}
				});
			}
			{
				this.joinUpJButton = new JButton("Join up");
				jPanel.add(this.joinUpJButton);
				this.joinUpJButton.setMargin(new Insets(insets.top, 2, insets.bottom, 2));
				this.joinUpJButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent a) {
						eventJoinUpActionPerformed(a);
					}
				});
			}
			{
				this.joinDownJButton = new JButton("Join down");
				jPanel.add(this.joinDownJButton);
				this.joinDownJButton.setMargin(new Insets(insets.top, 2, insets.bottom, 2));
				this.joinDownJButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent a) {
						eventJoinDownActionPerformed(a);
					}
				});
			}
		}
		
		// personList is still null here, so this only clears the rows, checks the restored search
		// text and disables every button.
		this.updateList();
	}
	
	/**
	 * Saves the text, rebuilds the rows and calls the hook. A single hit is then selected
	 * automatically. No hits clears the selection and reports an empty list through onClick. With
	 * several hits the selection restored by updateList stays.
	 */
	private void doSearch() {
		FamilyTreeSettings.load().setSearchText(this.searchMyJTextField.getText());
		this.updateList();
		this.onSearch();
		if (this.personListViewed.size() == 1) {
			this.selectFirstPerson();
		} else if (this.personListViewed.size() == 0) {
			this.selectNon();
		}
	}

	protected void onSearch() {
		//override
	}
	
	private void selectFirstPerson() {
		// Select the first person in the list
		selectedPersons = new ArrayList<Person>();
		// Precondition: at least one row is shown, otherwise get(0) throws.
		Person p = this.personListViewed.get(0);
		selectedPersons.add(p);
		this.personMyJList.setSelectedIndex(0);
		this.onClick(selectedPersons);
	}
	
	private void selectNon() {
		selectedPersons = new ArrayList<Person>();
		this.personMyJList.setSelectedIndex(-1);
		this.onClick(selectedPersons);
	}
	
	private void eventValueChanged(ListSelectionEvent l) {
		// Adjusting events during a drag are ignored, so onClick fires once per finished
		// selection. A null event, as sent from the search field, is always handled.
		if (l != null && l.getValueIsAdjusting()) return;
		int[] index = this.personMyJList.getSelectedIndices();
		selectedPersons = new ArrayList<Person>();
		for (int i = 0; i < index.length; i++) {
			int ind = index[i];
			// Rows are mapped to persons through personListViewed, which updateList keeps parallel
			// to the list.
			if (ind < this.personMyJList.getItemCount()) {
				Person p = this.personListViewed.get(ind);
				selectedPersons.add(p);
			}
		}
		this.updateEnabled();
		onClick(selectedPersons);
	}
	
	protected void onClick(List<Person> person) {
		//to be overridden
	}
	
	private void eventMoveTopActionPerformed(ActionEvent a) {
		int[] index = this.personMyJList.getSelectedIndices();
		// The selected indices are handed to moveToTop highest first. Afterwards the moved persons
		// fill rows 0 to n-1, and exactly those rows are reselected.
		index = ArrayUtil.reverse(index);
		this.personList.moveToTop(index);
		this.updateList();
		this.personMyJList.setSelectedIndex(0);
		for (int i = 1; i < index.length; i++) {
			this.personMyJList.addSelectedIndex(i);
		}
		this.personMyJList.ensureIndexIsVisible(0);
		this.updateEnabled();
	}
	
	private void eventMoveBottomActionPerformed(ActionEvent a) {
		int[] index = this.personMyJList.getSelectedIndices();
		this.personList.moveToBottom(index);
		this.updateList();
		// With 10 persons and rows [2,5] selected, rows 9 and then 10-1-1 = 8 are reselected: the
		// block the persons now occupy at the bottom.
		this.personMyJList.setSelectedIndex(this.personList.size()-1);
		for (int i = 1; i < index.length; i++) {
			this.personMyJList.addSelectedIndex(this.personList.size()-i-1);
		}
		this.personMyJList.ensureIndexIsVisible(this.personList.size()-1);
		this.updateEnabled();
	}
	
	private void eventMoveUpActionPerformed(ActionEvent a) {
		this.move(-1);
	}
	
	private void eventMoveMultiUpActionPerformed(ActionEvent a) {
		this.move(-MULTI_LIMIT);
	}
	
	private void eventMoveDownActionPerformed(ActionEvent a) {
		this.move(1);
	}
	
	private void eventMoveMultiDownActionPerformed(ActionEvent a) {
		this.move(MULTI_LIMIT);
	}
	
	/**
	 * Moves every selected person by direction rows. Negative means up, and MULTI_LIMIT gives the
	 * 5-row steps. updateEnabled has already made sure no person would leave the list.
	 */
	private void move(int direction) {
		// Pending edits of the shown person are saved before the list order changes.
		this.familyTreeController.savePersonDetailsIfChanged();
		int[] index = this.personMyJList.getSelectedIndices();
		// For moves down the indices are processed highest first, so [3,4] with direction 1
		// becomes [4,3], and the row nearest the direction of travel moves first.
		if (direction > 0) index = ArrayUtil.reverse(index);
		if (index.length > 1) {
			// A changelog level is opened only when several persons move together.
			this.personList.increaseChangelogLevel("Moved " + index.length + " persons " + this.personList.calculateMoveDistanceString(direction));
		}
		for (int i : index) {
			this.personList.move(i, direction);
		}
		this.updateList();
		// The new selection is the old one shifted by direction. For example, [3,4] moved by 1 is
		// reselected as [4,5].
		for (int i = 0; i < index.length; i++) {
			index[i] += direction;
		}
		this.personMyJList.setSelectedIndices(index);
		// Scrolls toward the row one more step of direction past the first selected row.
		this.personMyJList.ensureIndexIsVisible(index[0] + direction);
		this.updateEnabled();
	}
	
	/**
	 * Pulls the other selected persons up so they follow the first one directly. With rows
	 * [2,5,7]: row 5 moves by 3-5 = -2 to row 3, and row 7 moves by 4-7 = -3 to row 4, giving
	 * [2,3,4]. Indices are visited in ascending order, and each later row lies below the ones
	 * already moved. A person already in place has move 0 and stays.
	 */
	private void eventJoinUpActionPerformed(ActionEvent a) {
		int[] index = this.personMyJList.getSelectedIndices();
		int firstIndex = index[0];
		Person joinedTo = this.personList.get(firstIndex);
		this.personList.increaseChangelogLevel(
				(index.length-1) + (index.length > 2 ? " persons" : " person") + " joined up to \"" + joinedTo.toChangelogString() + "\"");
		for (int i = 1; i < index.length; i++) {
			int to = index[0] + i;
			int move = to - index[i];
			if (move < 0) {
				this.personList.move(index[i], move);
			}
			index[i] = to;
		}
		this.updateList();
		this.personMyJList.setSelectedIndices(index);
		this.personMyJList.ensureIndexIsVisible(index[0]);
		this.updateEnabled();
	}
	
	/**
	 * Pushes the other selected persons down so they directly precede the last one. With rows
	 * [2,5,7], i runs from 1 down to 0: row 5 gets to = 7-1+1-1 = 6 and moves by 1, and row 2 gets
	 * to = 7-1+0-1 = 5 and moves by 3, giving [5,6,7]. Only positive moves are applied.
	 */
	private void eventJoinDownActionPerformed(ActionEvent a) {
		int[] index = this.personMyJList.getSelectedIndices();
		int lastIndex = index[index.length-1];
		Person joinedTo = this.personList.get(lastIndex);
		this.personList.increaseChangelogLevel(
				(index.length-1) + (index.length > 2 ? " persons" : " person") + " joined down to \"" + joinedTo.toChangelogString() + "\"");
		for (int i = index.length-2; i >= 0; i--) {
			int to = index[index.length-1] - (index.length - 2) + i - 1;
			int move = to - index[i];
			if (move > 0) {
				this.personList.move(index[i], move);
			}
			index[i] = to;
		}
		this.updateList();
		this.personMyJList.setSelectedIndices(index);
		this.personMyJList.ensureIndexIsVisible(index[0]);
		this.updateEnabled();
	}
	
	public void setPersonList(PersonList personList, PersonPresentationList personPresentationList) {
		// The presentation list must be set before the rebuild, because updateList writes match
		// highlights into it.
		this.personPresentationList = personPresentationList;
		this.setPersonList(personList);
	}
	
	public void setPersonList(PersonList personList) {
		this.personList = personList;
		this.updateList();
		// When the auto-select setting is on, the first row is selected only if none of the
		// previously selected persons is still visible. invokeLater runs that after the current
		// event has finished.
		if (FamilyTreeSettings.load().getAutoSelectFirstPerson()) {
			ArrayList<Person> inBoth = null;
			if (this.selectedPersons != null) {
				//Only override selection if none of the selected persons is still visible after doing the search; otherwise preserve selection
				inBoth = new ArrayList<Person>(this.selectedPersons);
				inBoth.retainAll(this.personListViewed);
			}
			if ((inBoth == null || inBoth.size() == 0) && this.personListViewed.size() > 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						selectFirstPerson();
					}
				});
			}
		}
	}
	
	/**
	 * Holds, for one person, the label of the first field that matched, so the row can say why it
	 * is shown.
	 */
	private class SearchData {
		public String label;
	}
	
	/**
	 * Rebuilds the rows from personList under the current search. An invalid search text turns the
	 * field red with the error as its tooltip, and then the old rows are kept unchanged.
	 * Afterwards the selection is restored from selectedPersons and the buttons are updated.
	 */
	private void updateList() {
		if (this.searchMyJTextFieldColor == null) {
			this.searchMyJTextFieldColor = this.searchMyJTextField.getBackground();
		}
		String searchText = this.searchMyJTextField.getText();
		final String multiMatchErrorString = StringUtil.multiWildcardError(searchText);
		boolean searchValid;
		if (multiMatchErrorString == null) {
			searchValid = true;
			this.searchMyJTextField.setBackground(this.searchMyJTextFieldColor);
			this.searchMyJTextField.setToolTipText(null);
		} else {
			searchValid = false;
			this.searchMyJTextField.setBackground(Color.RED);
			this.searchMyJTextField.setToolTipText(multiMatchErrorString);
		}
		if (searchValid) {
			this.personMyJList.removeAll();
			this.personListViewed = new ArrayList<Person>();
		}
		if (this.personList != null && searchValid) {
			int id = -1;
			// A text like "#12" sets id to 12. The person with that id is then matched, but only
			// in full-text mode, where the id check sits.
			if (searchText.startsWith("#")) {
				final String rest = searchText.substring(1);
				if (StringUtil.isStringAnInt(rest)) {
					id = StringUtil.stringToInt(rest);
				}
			}
			boolean specialSearch = false;
			//Spot special search strings !, !* and !!!
			if (searchText.length() > 0 && id <= 0) {
				// Variants padded with asterisks collapse to the special searches. "*!*" or "!*"
				// becomes "!*", while "!!" or "*!*!*" becomes "!!!".
				if (searchText.indexOf("!") != -1 && !searchText.equals("!")) {
					if (Pattern.matches("\\**!\\**", searchText)) {
						searchText = "!*";
					} else if (Pattern.matches("\\**!\\**!\\**!?\\**", searchText)) {
						searchText = "!!!";
					}
				}
				if (searchText.equals("!") || searchText.equals("!*") || searchText.equals("!!!")) {
					specialSearch = true;
				} else {
					// A plain text with no wildcard, ";" separator or leading "~" is made a
					// substring search, so "smith" becomes "*smith*". A text with one leading "!"
					// (not followed by "~") becomes "!*smith*".
					if (!searchText.contains("*") && !searchText.contains("?") && !searchText.contains(";") && !searchText.startsWith("~")) {
						if (searchText.contains("!")) {
							// Handle the case where search begins with !
							if (searchText.lastIndexOf("!") == 0 && searchText.lastIndexOf("~") != 1) {
								searchText = "!*" + searchText.substring(1) + "*";
							}
						} else {
							searchText = "*" + searchText + "*";
						}
					}
				}
			}
			final boolean fullTextSearch = this.fullTextSearchJCheckBox.getSelectedObjects() != null;
			// Each person is tested against the name and, in full-text mode, many more fields.
			// Every field is always tested, so searchData keeps the first field that matched in
			// this order. Persons that do not match are skipped with continue.
			for (Person p : this.personList) {
				SearchData searchData = new SearchData();
				// The name is built once. It is both a search field and the start of the row text.
				String name = p.fullName(FamilyTreeSettings.load().getShowNickname(), FamilyTreeSettings.load().getShowBirthName(), true);
				if (searchText.length() > 0) {
					boolean match = false;
					if (fullTextSearch) {
						if (this.valueMatches(p.getFamilyRelation(), searchText, p, "Family relation", searchData)) match = true;
						if (this.valueMatches(p.getDegree(), searchText, p, "Degree", searchData)) match = true;
						if (this.valueMatches(p.getTitle(), searchText, p, "Title", searchData)) match = true;
						if (this.valueMatches(p.getNickname(), searchText, p, "Nickname", searchData)) match = true;
						if (this.valueMatches(p.getBirthName(), searchText, p, "Birth name", searchData)) match = true;
					}
					if (this.valueMatches(name, searchText, p, "full name", searchData)) match = true;
					if (fullTextSearch) {
						PersonPresentation pres = null;
						if (this.personPresentationList != null) {
							pres = this.personPresentationList.mapPerson(p, true);
						}
						if (this.valueMatches(p.getBirthDateString(), searchText, p, "Birth date string", searchData)) match = true;
						if (this.valueMatches(p.getBirthPlace(), searchText, p, "Birth place", searchData)) match = true;
						if (this.valueMatches(p.getDateOfDeathString(), searchText, p, "Date of death string", searchData)) match = true;
						if (this.valueMatches(p.getPlaceOfDeath(), searchText, p, "Place of death", searchData)) match = true;
						if (this.valueMatches(p.getDateOfBurialString(), searchText, p, "Date of burial string", searchData)) match = true;
						if (this.valueMatches(p.getPlaceOfBurial(), searchText, p, "Place of burial", searchData)) match = true;
						//Comment - has to be handled separately as it might be a regexp search, which both needs to skip some of the search list, and mark a selection in the comment as well
						int selStart = -1, selEnd = -1;
						// A match in the comment also records where the first pattern hits, so the
						// presentation can highlight that part. The text is split on ";" into the
						// same patterns the wildcard matcher receives.
						if (this.valueMatches(p.getComment(), searchText, p, "Comment", searchData)) {
							match = true;
							//Do extra loop, this is inefficient but occasional
							String[] patterns = searchText.split(";");
							String str = p.getComment();
							String strLowerCase = str.toLowerCase();
							for (String pattern : patterns) {
								if (pattern.startsWith("~")) {
									String patternX = pattern.substring(1);
									if (!patternX.startsWith("!")) {
										// For "~.*foo.*" the outer ".*" are removed so the
										// highlight covers only "foo", not the whole comment. A
										// regex that does not compile is ignored, leaving no
										// highlight.
										if (patternX.startsWith(".*")) {
											patternX = patternX.substring(2);
										}
										if (patternX.endsWith(".*")) {
											patternX = patternX.substring(0, patternX.length() - 2);
										}
										try {
											Matcher matcher = StringUtil.getMatcherForRegExp(str, patternX);
											if (matcher.find()) {
												selStart = matcher.start();
												selEnd = matcher.end();
												break;
											}
										} catch (PatternSyntaxException e) {
										}
									}
								} else {
									if (!pattern.startsWith("!")) {
										// A wildcard pattern like "*Smith*" becomes "smith" and is
										// found case-insensitively. In the comment "Mr Smith" it
										// highlights positions 3 to 8. The first pattern that hits
										// wins, and patterns starting with "!" never give a
										// highlight.
										String patternX = pattern.replace("*", "").toLowerCase();
										int ind = strLowerCase.indexOf(patternX);
										if (ind != -1) {
											selStart = ind;
											selEnd = ind + patternX.length();
											break;
										}
									}
								}
							}
						}
						if (pres != null) {
							pres.setCommentSelectionStart(selStart);
							pres.setCommentSelectionEnd(selEnd);
						}
						// The literal text "[i]", taken from the field itself and not the
						// rewritten searchText, matches every person that has a comment.
						if (this.searchMyJTextField.getText().equals("[i]") && p.getComment() != null) {
							match = true;
						}
						// Links of the person record the index of their first match in pres.
						if (this.searchLinks(p.getLinks(), searchText, pres, p, "", searchData)) match = true;
						//Go through marriages
						List<Marriage> marriages = p.getMarriages();
						boolean marriagesMatch = false;
						if (marriages != null) {
							for (int i = 0; i < marriages.size(); i++) {
								Marriage marriage = marriages.get(i);
								// Only the first matching marriage counts. Its index is stored so
								// the presentation can point to it, and later marriages are not
								// searched.
								if (this.valueMatches(marriage.getDateOfMarriageString(), searchText, p, "Marriage: " + marriage.toDisplayString() + ": Date of marriage", searchData)) marriagesMatch = true;
								if (this.valueMatches(marriage.getPlaceOfMarriage(), searchText, p, "Marriage: " + marriage.toDisplayString() + ": Place of marriage", searchData)) marriagesMatch = true;
								if (this.valueMatches(marriage.getDateOfSeparationString(), searchText, p, "Marriage: " + marriage.toDisplayString() + ": Date of separation", searchData)) marriagesMatch = true;
								if (this.valueMatches(marriage.getDateOfDivorceString(), searchText, p, "Marriage: " + marriage.toDisplayString() + ": Date of divorce", searchData)) marriagesMatch = true;
								if (this.valueMatches(marriage.getComment(), searchText, p, "Marriage: " + marriage.toDisplayString() + ": Comment", searchData)) marriagesMatch = true;
								// pres is passed as null here, so marriage links do not overwrite
								// the person-link index set just above.
								if (this.searchLinks(marriage.getLinks(), searchText, null, p,
										"Marriage: " + marriage.toDisplayString() + " ", searchData)) marriagesMatch = true;
								if (marriagesMatch) {
									match = true;
									if (pres != null) {
										pres.setMarriageIndex(i);
									}
									break;
								}
							}
						}
						if (!marriagesMatch && pres != null) {
							pres.setMarriageIndex(-1);
						}
						//Suppressed warnings / errors
						boolean suppressedWarningsOrErrorMatch = false;
						// Suppressed errors and warnings are searched only while automatic
						// validation is on. The position of the first matching entry, in the set's
						// iteration order, is stored on the presentation.
						if (FamilyTreeSettings.load().getAutoValidateData()) {
							Set<String> list = p.getSuppressedErrorAndWarnings();
							if (list != null) {
								int i = 0;
								for (String suppressedWarningOrError : list) {
									if (this.valueMatches(suppressedWarningOrError, searchText, p, "Suppressed error and warnings", searchData)) {
										match = true;
										if (!suppressedWarningsOrErrorMatch) {
											suppressedWarningsOrErrorMatch = true;
											if (pres != null) {
												pres.setSuppressedErrorOrWarningIndex(i);
											}
											break;
										}
									}
									i++;
								}
							}
						}
						if (!suppressedWarningsOrErrorMatch && pres != null) {
							pres.setSuppressedErrorOrWarningIndex(-1);
						}
						//Match on warnings / errors if required
						if (specialSearch) {
							match = false;
							searchData.label = null;
						}
						if (searchText.equals("!") && p.getWarning()) {
							match = true;
						}
						if (searchText.equals("!*") && (p.getWarning() || p.getError())) {
							match = true;
						}
						if (searchText.equals("!!!") && p.getError()) {
							match = true;
						}
						//Match ID if required
						if (p.getId() == id) {
							match = true;
						}
					}
					if (!match) continue;
				} else {
					//Not doing search - just clear all pres values
					PersonPresentation pres = null;
					if (this.personPresentationList != null) {
						pres = this.personPresentationList.mapPerson(p, true);
						if (pres != null) {
							pres.setCommentSelectionStart(-1);
							pres.setCommentSelectionEnd(-1);
							pres.setMarriageIndex(-1);
							pres.setSuppressedErrorOrWarningIndex(-1);
						}
					}
				}
				// Row decorations: " (+)" after the name when a split-top person is set, "(+) "
				// before it when a split-down person is set, then " !!!" for an error or else " !"
				// for a warning.
				if (p.getSplitTopPerson() != null) {
					name += " (+)";
				}
				if (p.getSplitDownPerson() != null) {
					name = "(+) " + name;
				}
				if (p.getError()) {
					name += " !!!";
				} else if (p.getWarning()) {
					name += " !";
				}
				if (searchData.label != null) {
					name += " (Matched on " + searchData.label + ")";
				}
				// A row and its person are added together, which keeps personListViewed parallel
				// to the list.
				this.personMyJList.add(name);
				this.personListViewed.add(p);
			}
		}
		
		if (this.selectedPersons == null) {
			this.personMyJList.setSelectedIndex(-1);
		} else {
			int[] indices = new int[this.selectedPersons.size()];
			for (int i = 0; i < indices.length; i++) {
				Person p = this.selectedPersons.get(i);
				// A selected person that is no longer shown gets index -1.
				indices[i] = this.personListViewed.indexOf(p);
			}
			this.personMyJList.setSelectedIndices(indices);
			this.personMyJList.ensureSelectedIsVisible();
		}
		this.updateEnabled();
	}
	
	/**
	 * Checks the name, url, display url and notes of each link. All links are checked, so the
	 * label can come from any of them. pres gets the index of the first matching link, or -1 when
	 * none matches. A null list matches nothing.
	 */
	private boolean searchLinks(List<Link> links, String searchString, PersonPresentation pres, Person person, String textPrefix, SearchData searchData) {
		if (links == null) {
			return false;
		}
		boolean result = false;
		for (int i = 0; i < links.size(); i++) {
			Link link = links.get(i);
			boolean matched = false;
			if (this.valueMatches(link.getName(), searchString, person, textPrefix + "Link name", searchData)) matched = true;
			if (this.valueMatches(link.getUrl(), searchString, person, textPrefix + "Link \"" + link.getDisplayText() + "\" url", searchData)) matched = true;
			if (this.valueMatches(link.getDisplayUrl(), searchString, person, textPrefix + "Link \"" + link.getDisplayText() + "\" display url", searchData)) matched = true;
			if (this.valueMatches(link.getNotes(), searchString, person, textPrefix + "Link \"" + link.getDisplayText() + "\" notes", searchData)) matched = true;
			if (matched && !result) {
				result = true;
				if (pres != null) {
					pres.setLinkIndex(i);
				}
			}
		}
		if (!result && pres != null) {
			pres.setLinkIndex(-1);
		}
		return result;
	}
	
	/**
	 * A null field never matches. The label is kept only for the first field that matches, and
	 * only when the setting to show the match cause is on.
	 */
	private boolean valueMatches(String value, String searchText, Person p, String text, SearchData searchData) {
		if (value == null) {
			return false;
		}
		boolean result = StringUtil.doesStringMatchMultiWildcard(value, searchText, false);
		if (result && searchData.label == null && FamilyTreeSettings.load().getShowSearchMatchCause()) {
			searchData.label = text;
		}
		return result;
	}
	
	private void updateEnabled() {
		int[] index = this.personMyJList.getSelectedIndices();
		int lowerIndex = index.length == 0 ? -1 : ArrayUtil.min(index);
		int higherIndex = index.length == 0 ? -1 : ArrayUtil.max(index);
		// True while a search hides some persons. Row indices then differ from personList
		// positions, so every move and join button is turned off.
		boolean search = this.personList != null && this.personList.size() != this.personListViewed.size();
		// Top is off only when the selection already is the block starting at row 0. For example,
		// [0,1] gives 1+1-2 = 0 and stays off, while [0,2] gives 1 and is on.
		this.moveTopJButton.setEnabled(!search && higherIndex > 0 && higherIndex + 1 - index.length > 0);
		// Bottom is the mirror case. With 10 persons, [8,9] gives 8+2 = 10, which is not below 10,
		// so the button is off.
		this.moveBottomJButton.setEnabled(!search && lowerIndex != -1 && lowerIndex + index.length < this.personList.size());
		this.moveUpJButton.setEnabled(!search && lowerIndex > 0);
		this.moveMultiUpJButton.setEnabled(!search && lowerIndex >= MULTI_LIMIT);
		this.moveDownJButton.setEnabled(!search && higherIndex != -1 && higherIndex + 1 < this.personList.size());
		this.moveMultiDownJButton.setEnabled(!search && higherIndex != -1 && higherIndex + MULTI_LIMIT < this.personList.size());
		// Joining makes sense only when two or more rows are selected with a gap between them.
		// [2,4] gives 2 >= 2 and is on, while [2,3,4] gives 2 >= 3 and is off.
		boolean any = higherIndex != -1 && higherIndex - lowerIndex >= index.length && index.length > 1;
		this.joinUpJButton.setEnabled(!search && any);
		this.joinDownJButton.setEnabled(!search && any);
	}
	
	/**
	 * Applies a selection made elsewhere. Persons not currently shown are skipped, and if none is
	 * shown the selection is cleared. The given list is stored so later rebuilds can restore it.
	 */
	public void setSelectedPersons(List<Person> selectedPersons) {
		if (this.personList == null) {
			//Select nothing till personList is set
			return;
		}
		this.selectedPersons = selectedPersons;
		if (selectedPersons != null && selectedPersons.size() > 0) {
			boolean first = true;
			for (Person p : selectedPersons) {
				int ind = this.personListViewed.indexOf(p);
				if (ind == -1) continue;
				if (first) {
					first = false;
					this.personMyJList.setSelectedIndex(ind);
				} else {
					this.personMyJList.addSelectedIndex(ind);
				}
			}
			if (first) {
				this.personMyJList.setSelectedIndex(-1);
			}
		} else {
			this.personMyJList.setSelectedIndex(-1);
		}
		this.personMyJList.ensureSelectedIsVisible();
		this.updateEnabled();
	}
	
	public void requestFocusOnSearchMyJTextField() {
		this.searchMyJTextField.requestFocus();
		this.searchMyJTextField.selectAll();
	}
	
	/**
	 * Returns the person only when the search left exactly one row, otherwise null.
	 */
	public Person getOnlyOneFoundInSearch() {
		if (this.personMyJList.getItemCount() != 1) {
			return null;
		}
		return this.personListViewed.get(0);
	}

	/**
	 * True when any of the given presentations belongs to a person currently shown in the list.
	 */
	public boolean isPersonViewed(List<PersonPresentation> personList) {
		if (personList == null) {
			return false;
		}
		for (PersonPresentation p : personList) {
			if (this.personListViewed.contains(p.getPerson())) {
				return true;
			}
		}
		return false;
	}
}
