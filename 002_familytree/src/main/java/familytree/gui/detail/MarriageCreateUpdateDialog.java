/*
 * Creates a new marriage or edits an existing one in a dialog, where bride and groom are picked
 * from lists of valid persons or fixed by the caller. Each person passed in is first swapped for
 * its split-down person, if it has one. Links are edited on a deep clone of the marriage's link
 * list. A Changeable attached to the clone records each change message. On save, the clone and the
 * recorded messages are copied to the marriage only if at least one change was recorded. The
 * constructor builds the components, checks that both spouses can be chosen, and then shows the
 * dialog.
 */
package familytree.gui.detail;

import arcommon.ui.component.LabelFieldJComponent;
import arcommon.ui.component.MyJTextArea;
import arcommon.ui.component.MyJTextField;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.window.AbstractOKCancelSettingsJDialog;

import familytree.data.Changeable;
import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeDate;
import familytree.data.Link;
import familytree.data.LinkList;
import familytree.data.Marriage;
import familytree.data.Person;
import familytree.data.comparators.PersonDisplayStringComparator;
import familytree.gui.FamilyTreeController;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;

public class MarriageCreateUpdateDialog extends AbstractOKCancelSettingsJDialog
{
	private FamilyTreeController familyTreeController;
	private Person viewedPerson;
	private Marriage marriage;
	/**
	 * True when no marriage was passed in and a new, empty Marriage was made.
	 */
	private boolean create;

	/* These persons cannot be changed */
	private Person forceBride;
	private Person forceGroom;

	private PersonComboBox bridePersonComboBox;
	private PersonComboBox groomPersonComboBox;
	private FamilyTreeDateJComponent dateOfMarriageFamilyTreeDateJComponent;
	private MyJTextField placeOfMarriageMyJTextField;
	private FamilyTreeDateJComponent dateOfSeparationFamilyTreeDateJComponent;
	private FamilyTreeDateJComponent dateOfDivorceFamilyTreeDateJComponent;
	private MyJTextArea commentJTextArea;

	private LinkListModifyPanel linkListModifyPanel;
	private LinkList linksCloned;
	/**
	 * Change messages reported by linksCloned, replayed into the marriage on save.
	 */
	private List<String> linkChanges;

	private static final long serialVersionUID = 4762033833855849214L;

	public MarriageCreateUpdateDialog(FamilyTreeController familyTreeController, Person person, Person forceBride, Person forceGroom)
	{
		this(familyTreeController, person, null, forceBride, forceGroom);
	}

	public MarriageCreateUpdateDialog(FamilyTreeController familyTreeController, Person person, Marriage marriage, Person forceBride,
			Person forceGroom)
	{
		super(marriage != null ? "Update marriage" : "Create marriage");

		this.familyTreeController = familyTreeController;
		viewedPerson = ensureSplitDown(person);

		this.forceBride = ensureSplitDown(forceBride);
		this.forceGroom = ensureSplitDown(forceGroom);

		// When the caller fixes neither spouse, the bride is fixed: the existing bride of the
		// marriage, or otherwise the viewed person. Creating from person P with no forced spouses
		// leaves only the groom to be chosen.
		if (this.forceBride == null && this.forceGroom == null)
		{
			if (marriage != null && marriage.getBride() != null)
			{
				this.forceBride = marriage.getBride();
			}
			else
			{
				this.forceBride = viewedPerson;
			}
		}

		/* Must have a marriage */
		if (marriage != null)
		{
			this.marriage = marriage;
		}
		else
		{
			this.marriage = new Marriage();
			create = true;
		}

		/* Load links */

		linksCloned = LinkList.deepClone(this.marriage.getLinksDirect());
		// A null result from deepClone, as for a marriage without links, becomes an empty list, so
		// the link panel always has a list to show.
		if (linksCloned == null)
		{
			linksCloned = new LinkList();
		}
		linkChanges = new ArrayList<String>();
		linksCloned.setChangeable(new Changeable()
		{
			public void addChange(String change)
			{
				linkChanges.add(change);
			}
		});

		/* Create components */
		createComponents();

		// Only a new marriage with an unforced side is checked. If no valid candidate exists for
		// that side, the dialog is disposed and never shown.
		if (create && this.forceBride == null && bridePersonComboBox.getItemCount() == 0)
		{
			GUIUtil.showErrorMessage("No valid brides is available");
			dispose();
			return;
		}

		if (create && this.forceGroom == null && groomPersonComboBox.getItemCount() == 0)
		{
			GUIUtil.showErrorMessage("No valid grooms is available");
			dispose();
			return;
		}

		setVisible(true);
	}

	/**
	 * Returns the split-down person when there is one, otherwise the person unchanged. Null passes
	 * through.
	 */
	private Person ensureSplitDown(Person person)
	{
		if (person == null || person.getSplitDownPerson() == null)
		{
			return person;
		}

		return person.getSplitDownPerson();
	}

	protected Component createCenterComponent()
	{
		LabelFieldJComponent labelFieldJComponent = new LabelFieldJComponent();
		labelFieldJComponent.setPreferredSize(new Dimension(500, 500));

		/* Bride */

		bridePersonComboBox = new PersonComboBox(false);
		labelFieldJComponent.addLabelField("Bride", bridePersonComboBox);

		/* Groom */

		groomPersonComboBox = new PersonComboBox(false);
		labelFieldJComponent.addLabelField("Groom", groomPersonComboBox);
		buildComboBoxes();

		/* Marriage date */

		dateOfMarriageFamilyTreeDateJComponent = new FamilyTreeDateJComponent(viewedPerson, true, "Select date of marriage")
		{
			private static final long serialVersionUID = 1610662355536773803L;

			// Passes each new marriage date to both person lists as their end date.
			public void changed(String dateString)
			{
				FamilyTreeDate dateOfMarriage = new FamilyTreeDate(dateString);
				bridePersonComboBox.setEndDate(dateOfMarriage);
				groomPersonComboBox.setEndDate(dateOfMarriage);
			}
		};
		dateOfMarriageFamilyTreeDateJComponent.setDate(marriage.getDateOfMarriageString());
		labelFieldJComponent.addLabelField("Date of marriage", dateOfMarriageFamilyTreeDateJComponent);

		/* Marriage place */

		placeOfMarriageMyJTextField = new MyJTextField();
		labelFieldJComponent.addLabelField("Place of marriage", placeOfMarriageMyJTextField);
		placeOfMarriageMyJTextField.setText(marriage.getPlaceOfMarriage());

		/* Separation */

		dateOfSeparationFamilyTreeDateJComponent = new FamilyTreeDateJComponent(viewedPerson, true, "Select date of separation");
		dateOfSeparationFamilyTreeDateJComponent.setDate(marriage.getDateOfSeparationString());
		labelFieldJComponent.addLabelField("Date of separation", dateOfSeparationFamilyTreeDateJComponent);

		/* Divorce */

		dateOfDivorceFamilyTreeDateJComponent = new FamilyTreeDateJComponent(viewedPerson, true, "Select date of divorce");
		dateOfDivorceFamilyTreeDateJComponent.setDate(marriage.getDateOfDivorceString());
		labelFieldJComponent.addLabelField("Date of divorce", dateOfDivorceFamilyTreeDateJComponent);

		/* Comment */

		commentJTextArea = new MyJTextArea();
		labelFieldJComponent.addLabelField("Comment", commentJTextArea);
		commentJTextArea.setPreferredSize(new Dimension(75, 50));
		commentJTextArea.setText(marriage.getComment());

		/* Links */

		linkListModifyPanel = new LinkListModifyPanel(FamilyTreeConstants.MARRIAGE_LINKS_TABLE_ID)
		{
			private static final long serialVersionUID = 9216693658518341827L;

			// Left empty because the panel works directly on linksCloned, which reaches the
			// marriage only in the dialog's save().
			public void save()
			{
				//Links are kept in the cloned list until the dialog is saved
			}

			public List<Link> getLinks()
			{
				return linksCloned;
			}

			public void addLink(Link link)
			{
				linksCloned.add(link);
			}

			public boolean removeLink(Link link)
			{
				return linksCloned.remove(link);
			}

			public int moveLink(int index, int delta)
			{
				return linksCloned.moveLink(index, delta);
			}
		};
		labelFieldJComponent.addLabelField("Links", linkListModifyPanel);
		linkListModifyPanel.setPreferredSize(new Dimension(50, 150));

		if (FamilyTreeConstants.DEVELOPMENT_MODE)
		{
			JButton marriageButton = new JButton("Marriage");
			linkListModifyPanel.addExtraButton(marriageButton);
			marriageButton.setMargin(linkListModifyPanel.getButtonInsets());
			marriageButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Returns the index of the link it made, or -1 when none is made, in which
					// case the selection is left alone.
					int index = familyTreeController.familyTreeControllerDebug.createMarriageLink(linksCloned);
					if (index != -1)
					{
						linkListModifyPanel.setSelectLinkIndex(index);
					}
				}
			});
		}
		
		return labelFieldJComponent;
	}

	/* On load */

	private void buildComboBoxes()
	{
		Person bride = marriage.getBride();
		Person groom = marriage.getGroom();

		// Each side leaves out the other spouse, so one person cannot be both bride and groom.
		buildComboBoxes(bridePersonComboBox, bride, groom, forceBride, Person.Gender.FEMALE);
		buildComboBoxes(groomPersonComboBox, groom, bride, forceGroom, Person.Gender.MALE);
	}

	private void buildComboBoxes(PersonComboBox bridePersonComboBox, Person selected, Person correlation, Person forced, Person.Gender gender)
	{
		bridePersonComboBox.removeAll();

		// A forced person becomes the only entry, already selected, and the box is disabled.
		if (forced != null)
		{
			/* User cannot change the forced person */

			bridePersonComboBox.addPerson(forced, true);
			bridePersonComboBox.setEnabled(false);

			/* End */

			return;
		}

		/* Build all valid persons and add which is selected */

		List<Person> personList;
		if (gender == Person.Gender.FEMALE)
		{
			personList = viewedPerson.getValidBrides();
		}
		else
		{
			personList = viewedPerson.getValidGrooms();
		}
		// Removes the current partner from the candidate list before it is sorted by display
		// string.
		personList.remove(correlation);
		Collections.sort(personList, new PersonDisplayStringComparator());

		boolean foundSelected = false;
		for (Person person : personList)
		{
			// Matches the selected person by identity (==), not by equals.
			boolean itemSelected = (selected == person);
			bridePersonComboBox.addPerson(person, itemSelected);
			if (selected == person)
			{
				foundSelected = true;
			}
		}

		/* A selected person that is not valid is added marked as invalid */

		if (!foundSelected && selected != null)
		{
			bridePersonComboBox.addPerson(selected, " (Invalid)", true);
			foundSelected = true;
		}

		// Only an existing marriage with no spouse on this side gets a selected "<None>" entry.
		// validateDialogData then rejects it until a person is chosen.
		if (!create && !foundSelected)
		{
			bridePersonComboBox.addMessage("<None>", !foundSelected);
		}
	}

	protected boolean validateDialogData()
	{
		if (bridePersonComboBox.getSelected() == null)
		{
			GUIUtil.showErrorMessage("Bride is not selected");
			bridePersonComboBox.requestFocusInWindow();
			return false;
		}

		if (groomPersonComboBox.getSelected() == null)
		{
			GUIUtil.showErrorMessage("Groom is not selected");
			groomPersonComboBox.requestFocusInWindow();
			return false;
		}

		FamilyTreeDate dateOfMarriage = new FamilyTreeDate(dateOfMarriageFamilyTreeDateJComponent.getDate());
		FamilyTreeDate dateOfSeparation = new FamilyTreeDate(dateOfSeparationFamilyTreeDateJComponent.getDate());
		FamilyTreeDate dateOfDivorce = new FamilyTreeDate(dateOfDivorceFamilyTreeDateJComponent.getDate());

		// Date order is checked only when both dates parse. For example, a marriage in 1900 with a
		// divorce in 1890 is rejected, while an unparsable date skips its comparisons.
		if (dateOfMarriage.isParsable() && dateOfSeparation.isParsable() && dateOfMarriage.after(dateOfSeparation))
		{
			GUIUtil.showErrorMessage("Date of marriage is after date of separation");
			dateOfMarriageFamilyTreeDateJComponent.requestFocusInWindow();
			return false;
		}

		if (dateOfMarriage.isParsable() && dateOfDivorce.isParsable() && dateOfMarriage.after(dateOfDivorce))
		{
			GUIUtil.showErrorMessage("Date of marriage is after date of divorce");
			dateOfMarriageFamilyTreeDateJComponent.requestFocusInWindow();
			return false;
		}

		if (dateOfSeparation.isParsable() && dateOfDivorce.isParsable() && dateOfSeparation.after(dateOfDivorce))
		{
			GUIUtil.showErrorMessage("Date of separation is after date of divorce");
			dateOfSeparationFamilyTreeDateJComponent.requestFocusInWindow();
			return false;
		}

		return true;
	}

	protected void save()
	{
		// Writes every field back into the marriage object. For a new marriage, this is the object
		// that getMarriage returns.
		marriage.setBride(bridePersonComboBox.getSelected());
		marriage.setGroom(groomPersonComboBox.getSelected());
		marriage.setDateOfMarriageString(dateOfMarriageFamilyTreeDateJComponent.getDate());
		marriage.setPlaceOfMarriage(placeOfMarriageMyJTextField.getText());
		marriage.setDateOfSeparationString(dateOfSeparationFamilyTreeDateJComponent.getDate());
		marriage.setDateOfDivorceString(dateOfDivorceFamilyTreeDateJComponent.getDate());
		marriage.setComment(commentJTextArea.getText());

		// Only if the user changed the links are they replaced with the edited clone, and each
		// recorded message added to the marriage. Otherwise the marriage keeps its original list.
		if (linkChanges.size() > 0)
		{
			marriage.setLinks(linksCloned);
			for (String linkChange : linkChanges)
			{
				marriage.addChange(linkChange);
			}
		}
	}

	public void dispose()
	{
		super.dispose();
		 
		// Removes the link panel's Paste button from the shared list of Paste buttons.
		linkListModifyPanel.dispose();
	}
	
	/**
	 * Never null: on create this is the new Marriage made in the constructor.
	 */
	public Marriage getMarriage()
	{
		return marriage;
	}
}
