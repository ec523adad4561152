package familytree.gui.detail;

import arcommon.ui.component.MyJComboBox;

import familytree.data.FamilyTreeDate;
import familytree.data.Person;
import familytree.util.FamilyTreeUtil;

/**
 * Combo box with persons
 */
public class PersonComboBox extends MyJComboBox {
  /**
   * Fixed when the box is created; every person added later uses it, while message items ignore
   * it.
   */
  private static final long serialVersionUID = 8549754651326861981L;

  private boolean displayPersonAge = false;

  /**
   * Contains person or message combo box data.
   */
  private class PersonComboBoxData {
    private String message;
    private Person person;
    private boolean displayAge;
    private FamilyTreeDate endDate;
    private String extraMessage;

    /**
     * Message.
     * 
     * @param newMessage Message to display.
     */
    public PersonComboBoxData(final String newMessage) {
      message = newMessage;
    }

    /**
     * Person.
     * 
     * @param newPerson Person.
     * @param newDisplayAge Display person age.
     * @param newExtraMessage Extra message.
     */
    public PersonComboBoxData(final Person newPerson, final boolean newDisplayAge, final String newExtraMessage) {
      person = newPerson;
      displayAge = newDisplayAge;
      extraMessage = newExtraMessage;
      // endDate is still null here, so the first text has at most the current age and the extra
      // message.
      updateMessage();
    }

    /**
     * Update description message.
     */
    private void updateMessage() {
      // Message items keep their text as given, even when an end date is set.
      if (person == null) {
        return;
      }

      message = person.toDisplayString();
      if (displayAge && person.isAgeKnown()) {
        message = message + " (" + person.calculateAgeString(false) + ")";
      }

      FamilyTreeDate birthDate = person.getBirthDate();
      // The age at the end date goes in its own bracket after the current age, so both can appear.
      if (endDate != null && endDate.isParsable() && birthDate.isParsable()) {
        message = message + " (" + FamilyTreeUtil.ageToString(birthDate, endDate, false) + ")";
      }

      // Appended with no separator, so the caller includes any leading space.
      if (extraMessage != null) {
        message = message + extraMessage;
      }
    }

    @Override
    public String toString() {
      return message;
    }
  }

  /**
   * Constructor.
   * 
   * @param newDisplayPersonAge Display age in combo box.
   */
  public PersonComboBox(final boolean newDisplayPersonAge) {
    super();
    displayPersonAge = newDisplayPersonAge;
  }

  /**
   * Set end date. Used to calculate age on ages in combo box.
   * 
   * @param newEndDate End date.
   */
  public void setEndDate(final FamilyTreeDate newEndDate) {
    // Every item must be a PersonComboBoxData added through addMessage or addPerson. Any other
    // item makes this cast fail.
    for (int i = 0; i < getItemCount(); i++) {
      PersonComboBoxData personComboBoxData = (PersonComboBoxData) getItemAt(i);
      personComboBoxData.endDate = newEndDate;
      personComboBoxData.updateMessage();
    }
    // The item texts changed without a model event, so the list is repainted here.
    repaint();
  }

  /**
   * Add message.
   * 
   * @param newMessage Message to add.
   * @param newSelect Select message.
   */
  public void addMessage(final String newMessage, final boolean newSelect) {
    PersonComboBoxData data = new PersonComboBoxData(newMessage);
    addItem(data);
    if (newSelect) {
      setSelectedItem(data);
    }
  }

  /**
   * Add person.
   * 
   * @param newPerson Person to add.
   */
  public void addPerson(final Person newPerson) {
    addPerson(newPerson, null, false);
  }

  /**
   * Add person.
   * 
   * @param newPerson Person to add.
   * @param newExtraMessage Extra message.
   */
  public void addPerson(final Person newPerson, final String newExtraMessage) {
    addPerson(newPerson, newExtraMessage, false);
  }

  /**
   * Add person.
   * 
   * @param newPerson Person to add.
   * @param newSelect Select person.
   */
  public void addPerson(final Person newPerson, final boolean newSelect) {
    addPerson(newPerson, null, newSelect);
  }

  /**
   * Add person.
   * 
   * @param newPerson Person to add.
   * @param newExtraMessage Extra message.
   * @param newSelect Select person.
   */
  public void addPerson(final Person newPerson, final String newExtraMessage, final boolean newSelect) {
    PersonComboBoxData data = new PersonComboBoxData(newPerson, displayPersonAge, newExtraMessage);
    addItem(data);
    if (newSelect) {
      setSelectedItem(data);
    }
  }

  /**
   * Select person.
   * 
   * @param newPerson Person to select.
   */
  public void setSelected(final Person newPerson) {
    for (int i = 0; i < getItemCount(); i++) {
      PersonComboBoxData personComboBoxData = (PersonComboBoxData) getItemAt(i);
      // Matches by identity, not equals. The first match wins, and no match leaves the selection
      // as it was.
      if (personComboBoxData.person == newPerson) {
        setSelectedItem(personComboBoxData);
        break;
      }
    }
  }

  /**
   * Get selected person.
   * 
   * @return Selected person.
   */
  public Person getSelected() {
    Object selected = getSelectedItem();
    if (selected == null) {
      return null;
    }

    // A selected message item yields null, the same as no selection.
    return ((PersonComboBoxData) selected).person;
  }
}
