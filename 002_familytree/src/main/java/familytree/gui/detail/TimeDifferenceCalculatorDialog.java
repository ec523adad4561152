/*
 * Lets the user pick two dates, derive one from the other by adding or subtracting a
 * years/months/days difference, or compute that difference from the two dates. The constructor
 * first builds the list of dates offered by the Load buttons from the person's data and the
 * caller's current field value, then lays out the rows and restores every field from
 * FamilyTreeSettings. Save puts the chosen date in savedDate and closes the dialog; the caller
 * reads it through savedDate() once the modal dialog returns. Every dispose writes all field
 * values back to the settings so the next dialog starts where this one ended.
 */
package familytree.gui.detail;

import arcommon.DateUtil;
import arcommon.Util;
import arcommon.ui.component.LabelFieldJComponent;
import arcommon.ui.component.NumberFieldJComponent;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.window.AbstractSettingsJDialog;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeDate;
import familytree.data.FamilyTreeSettings;
import familytree.data.Marriage;
import familytree.data.Person;
import familytree.util.FamilyTreeUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog where time difference between two dates can be calculated.
 */
public class TimeDifferenceCalculatorDialog extends AbstractSettingsJDialog {
  private static final long serialVersionUID = 961940743056827650L;

  /**
   * Source of the birth, death, burial and marriage dates; calculateSelectableDatas reads it
   * without a null check, so it must not be null.
   */
  private Person person;
  /**
   * Date text from the calling field; it is offered as the first choice only when it is non-empty.
   */
  private String currentFieldValue;

  private FamilyTreeDateJComponent fromFamilyTreeDateJComponent;
  private FamilyTreeDateJComponent toFamilyTreeDateJComponent;

  private JCheckBox approximatelyJCheckBox;
  private NumberFieldJComponent differenceYearsNumberFieldJComponent;
  private JLabel differenceYearsJLabel;
  private NumberFieldJComponent differenceMonthsNumberFieldJComponent;
  private JLabel differenceMonthsJLabel;
  private NumberFieldJComponent differenceDaysNumberFieldJComponent;
  private JLabel differenceDaysJLabel;

  /**
   * Stays null unless save received a non-empty date, so a null result means nothing was saved.
   */
  private String savedDate;

  /**
   * Built once in the constructor; the Load dialogs and the From/To row layout both read it.
   */
  private Data[] selectableDatas;

  /**
   * Constructor.
   * 
   * @param newPerson Person to select data from.
   * @param newCurrentFieldValue Value in date field.
   */
  public TimeDifferenceCalculatorDialog(final Person newPerson, final String newCurrentFieldValue) {
    super("Time difference calculator");

    person = newPerson;
    currentFieldValue = newCurrentFieldValue;
    // Must run before the rows are built, because the rows below choose their buttons by the
    // length of selectableDatas.
    calculateSelectableDatas();

    getContentPane().setLayout(new BorderLayout());

    LabelFieldJComponent labelFieldJComponent = new LabelFieldJComponent();
    getContentPane().add(labelFieldJComponent, BorderLayout.CENTER);

    fromFamilyTreeDateJComponent = new FamilyTreeDateJComponent(person, false, "Select from date");
    JButton loadFromButton = new JButton("Load...");
    JButton saveFromButton = new JButton("Save");
    JButton calculateFromButton = new JButton("Calculate...");
    // With no dates to offer, the Load button is left out of the row. Its listener is still
    // attached further down, but the button is never placed in the dialog.
    if (selectableDatas.length == 0) {
      labelFieldJComponent.addLabelField("From", new JComponent[] { fromFamilyTreeDateJComponent, saveFromButton,
                                                                   calculateFromButton },
                                         0);
    } else {
      labelFieldJComponent.addLabelField("From", new JComponent[] { fromFamilyTreeDateJComponent, loadFromButton,
                                                                   saveFromButton, calculateFromButton },
                                         0);
    }
    // Restores the from date that dispose stored when the dialog last closed.
    fromFamilyTreeDateJComponent.setDate(FamilyTreeSettings.load().getTimeDifferenceCalculatorFrom());

    loadFromButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        loadFrom();
      }
    });

    saveFromButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        saveFrom();
      }
    });

    calculateFromButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        calculateFrom();
      }
    });

    toFamilyTreeDateJComponent = new FamilyTreeDateJComponent(person, false, "Select to date");
    JButton loadToButton = new JButton("Load...");
    JButton saveToButton = new JButton("Save");
    JButton calculateToButton = new JButton("Calculate...");
    if (selectableDatas.length == 0) {
      labelFieldJComponent.addLabelField("To", new JComponent[] { toFamilyTreeDateJComponent, saveToButton,
                                                                 calculateToButton },
                                         0);
    } else {
      labelFieldJComponent.addLabelField("To", new JComponent[] { toFamilyTreeDateJComponent, loadToButton,
                                                                 saveToButton, calculateToButton },
                                         0);
    }
    toFamilyTreeDateJComponent.setDate(FamilyTreeSettings.load().getTimeDifferenceCalculatorTo());

    loadToButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        loadTo();
      }
    });

    saveToButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        saveTo();
      }
    });

    calculateToButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        calculateTo();
      }
    });

    JPanel differencePanel = new JPanel();
    labelFieldJComponent.addLabelField("Difference", differencePanel);

    approximatelyJCheckBox = new JCheckBox("Approximately",
                                           FamilyTreeSettings.load().getTimeDifferenceCalculatorApproximately());
    differencePanel.add(approximatelyJCheckBox);

    // A stored year count outside 0..MAX_AGE is logged and replaced by 0, so the field never
    // starts outside its own range; for example, a stored -3 becomes 0. Months and days go to
    // their fields (0..11 and 0..31) without this check.
    int years = FamilyTreeSettings.load().getTimeDifferenceCalculatorYears();
    if (years < 0 || years > FamilyTreeConstants.MAX_AGE) {
      Util.printMessageWithSourceLine("years < 0 || years > FamilyTreeConstants.MAX_AGE " + years);
      years = 0;
    }
    differenceYearsNumberFieldJComponent = new NumberFieldJComponent(years, 0L, FamilyTreeConstants.MAX_AGE);
    differencePanel.add(differenceYearsNumberFieldJComponent);
    // Each difference field updates the singular/plural labels when it fires an action.
    differenceYearsNumberFieldJComponent.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        updateDifferenceLabels();
      }
    });
    differenceYearsJLabel = new JLabel("Year(s)");
    differencePanel.add(differenceYearsJLabel);
    // A fixed preferred size keeps the label width the same whether it shows the singular or the
    // plural text.
    differenceYearsJLabel.setPreferredSize(new Dimension(42, 15));

    differenceMonthsNumberFieldJComponent = new NumberFieldJComponent(FamilyTreeSettings.load().getTimeDifferenceCalculatorMonths(), 0L, 11L);
    differencePanel.add(differenceMonthsNumberFieldJComponent);
    differenceMonthsNumberFieldJComponent.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        updateDifferenceLabels();
      }
    });
    differenceMonthsJLabel = new JLabel("Month(s)");
    differencePanel.add(differenceMonthsJLabel);
    differenceMonthsJLabel.setPreferredSize(new Dimension(55, 15));

    differenceDaysNumberFieldJComponent = new NumberFieldJComponent(FamilyTreeSettings.load().getTimeDifferenceCalculatorDays(), 0L, 31L);
    differencePanel.add(differenceDaysNumberFieldJComponent);
    differenceDaysNumberFieldJComponent.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        updateDifferenceLabels();
      }
    });
    differenceDaysJLabel = new JLabel("Day(s)");
    differenceDaysJLabel.setPreferredSize(new Dimension(37, 15));
    differencePanel.add(differenceDaysJLabel);

    JButton calculateDifferenceButton = new JButton("Calculate...");
    differencePanel.add(calculateDifferenceButton);
    calculateDifferenceButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        calculateDifference();
      }
    });

    JPanel southPanel = new JPanel();
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    southPanel.setLayout(new BorderLayout());

    JPanel closePanel = new JPanel();
    southPanel.add(closePanel, BorderLayout.CENTER);

    JButton closeJButton = new JButton("Close");
    closePanel.add(closeJButton);
    // Close is the default button, so Enter closes the dialog; closing runs the dispose override,
    // which stores the fields.
    getRootPane().setDefaultButton(closeJButton);
    closeJButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        dispose();
      }
    });

    // Replaces the "Year(s)" style placeholder texts with singular or plural forms that match the
    // restored numbers.
    updateDifferenceLabels();

    setResizable(false);
    // As a modal dialog, making it visible blocks the caller until dispose, which is when
    // savedDate() becomes meaningful.
    setModal(true);
  }

  /**
   * Available date to select.
   */
  private class Data {
    public String type;
    public String value;

    /**
     * Constructor.
     * 
     * @param newType Description of kind of date.
     * @param newValue Date value.
     */
    public Data(final String newType, final String newValue) {
      type = newType;
      value = newValue;
    }

    @Override
    public String toString() {
      // Text shown in the select dialog; type "Birth date" with value V displays as "Birth date
      // (V)".
      return type + " (" + value + ")";
    }
  }

  /**
   * Load "from" date. Select from available dates.
   */
  private void loadFrom() {
    String date = selectDate();
    if (date == null) {
      return;
    }

    // setDateWithUndo, unlike the setDate used at construction, lets the user undo the loaded
    // value.
    fromFamilyTreeDateJComponent.setDateWithUndo(date);
  }

  /**
   * Load "to" date. Select from available dates.
   */
  private void loadTo() {
    String date = selectDate();
    if (date == null) {
      return;
    }

    toFamilyTreeDateJComponent.setDateWithUndo(date);
  }

  /**
   * Calculate list with selectable dates.
   */
  private void calculateSelectableDatas() {
    // Entries are offered in this order: current value, today, birth, death, burial, then the
    // dates of each marriage in list order. Empty or null dates are skipped, but today is always
    // present.
    List<Data> datas = new ArrayList<>();

    if (currentFieldValue != null && currentFieldValue.length() > 0) {
      datas.add(new Data("Current value", currentFieldValue));
    }

    String today = DateUtil.dateToString(FamilyTreeConstants.DATE_FORMAT, new Date());
    datas.add(new Data("To day", today));

    String birthDate = person.getBirthDateString();
    if (birthDate != null && birthDate.length() > 0) {
      datas.add(new Data("Birth date", birthDate));
    }

    String deathDate = person.getDateOfDeathString();
    if (deathDate != null && deathDate.length() > 0) {
      datas.add(new Data("Date of death", deathDate));
    }

    String burialDate = person.getDateOfBurialString();
    if (burialDate != null && burialDate.length() > 0) {
      datas.add(new Data("Date of burial", burialDate));
    }

    List<Marriage> marriages = person.getMarriages();
    if (marriages != null) {
      for (int i = 0; i < marriages.size(); i++) {
        Marriage marriage = marriages.get(i);

        // A number is added only when there are several marriages; the second of two gives "Date
        // of marriage (2)", while a single marriage gets no suffix.
        String nr = "";
        if (marriages.size() > 1) {
          nr = " (" + (i + 1) + ")";
        }

        String date = marriage.getDateOfMarriageString();
        if (date != null && date.length() > 0) {
          datas.add(new Data("Date of marriage" + nr, date));
        }

        date = marriage.getDateOfSeparationString();
        if (date != null && date.length() > 0) {
          datas.add(new Data("Date of separation" + nr, date));
        }

        date = marriage.getDateOfDivorceString();
        if (date != null && date.length() > 0) {
          datas.add(new Data("Date of divorce" + nr, date));
        }
      }
    }

    selectableDatas = datas.toArray(new Data[datas.size()]);
  }

  /**
   * Show dialog to select date.
   * 
   * @return Selected date, or null when no date selected.
   */
  private String selectDate() {
    // Returns null on cancel; otherwise the chosen entry is one of selectableDatas, so the cast
    // holds.
    Data data = (Data) GUIUtil.showSelectDialog("Select date", "Date", selectableDatas, null);
    if (data == null) {
      return null;
    }

    return data.value;
  }

  /**
   * Save "from" date.
   */
  private void saveFrom() {
    save(fromFamilyTreeDateJComponent);
  }

  /**
   * Save "to" date.
   */
  private void saveTo() {
    save(toFamilyTreeDateJComponent);
  }

  /**
   * Save date.
   * 
   * @param familyTreeDateJComponent Component contating date.
   */
  private void save(final FamilyTreeDateJComponent familyTreeDateJComponent) {
    String date = familyTreeDateJComponent.getDate();
    // An empty field is ignored; the dialog stays open and savedDate keeps its earlier value.
    if (date == null || date.length() == 0) { return; }

    savedDate = date;
    // Closing here also runs the settings write in dispose.
    dispose();
  }

  /**
   * Calculate "from" date.
   */
  private void calculateFrom() {
    // From is derived by subtracting the difference from To, so the sign is -1.
    calculateDate(toFamilyTreeDateJComponent, fromFamilyTreeDateJComponent, "To", "From", -1);
  }

  /**
   * Calculate "to" date.
   */
  private void calculateTo() {
    // To is derived by adding the difference to From, so the sign is 1.
    calculateDate(fromFamilyTreeDateJComponent, toFamilyTreeDateJComponent, "From", "To", 1);
  }

  /**
   * Calculate date from other date, by adding y, m, d.
   * 
   * @param sourceFamilyTreeDateJComponent Source used to calculate from.
   * @param destinationFamilyTreeDateJComponent Destination field.
   * @param sourceDateDescription Description of source date.
   * @param destinationDateDescription Description of destination date.
   * @param difference Difference, 1 or -1.
   */
  private void calculateDate(final FamilyTreeDateJComponent sourceFamilyTreeDateJComponent, final FamilyTreeDateJComponent destinationFamilyTreeDateJComponent,
                             final String sourceDateDescription, final String destinationDateDescription, final int difference) {
    // An unparsable source stops the calculation and moves focus to it; the destination is left
    // untouched.
    FamilyTreeDate sourceDate = new FamilyTreeDate(sourceFamilyTreeDateJComponent.getDate());
    if (!sourceDate.isParsable()) {
      GUIUtil.showErrorMessage(sourceDateDescription + " date is not valid");
      sourceFamilyTreeDateJComponent.requestFocusInWindow();
      return;
    }

    Date sourceRealDate = sourceDate.toDate();

    GregorianCalendar c = new GregorianCalendar();
    c.setTime(sourceRealDate);

    // Years, months and days are applied in this order, and GregorianCalendar clamps the day to
    // the length of the month. For example, 2000-03-31 minus 0 years, 1 month and 1 day first
    // becomes 2000-02-29 and then 2000-02-28.
    c.add(Calendar.YEAR, difference * (int) differenceYearsNumberFieldJComponent.getNumber());
    c.add(Calendar.MONTH, difference * (int) differenceMonthsNumberFieldJComponent.getNumber());
    c.add(Calendar.DATE, difference * (int) differenceDaysNumberFieldJComponent.getNumber());

    Date destinationRealDate = c.getTime();

    String destinationDate;
    // A year-only source keeps only the computed year; year-only 1900 plus 10 years gives "1910".
    if (sourceDate.isYearOnly()) {
      destinationDate = c.get(Calendar.YEAR) + "";
    } else {
      destinationDate = DateUtil.dateToString(FamilyTreeConstants.DATE_FORMAT, destinationRealDate);
    }

    // getSelectedObjects is non-null exactly when the box is ticked. The result is marked
    // approximate if the source is year-only, the source is approximate, or the user ticked the
    // box.
    if (sourceDate.isYearOnly() || sourceDate.getApproximately() || approximatelyJCheckBox.getSelectedObjects() != null) {
      destinationDate = FamilyTreeConstants.APPROXIMATELY_STRING + destinationDate;
    }

    destinationFamilyTreeDateJComponent.setDateWithUndo(destinationDate);
    GUIUtil.showInformation(destinationDateDescription + " calculated to " + destinationDate);
  }

  /**
   * Update labels of difference.
   */
  private void updateDifferenceLabels() {
    if (differenceYearsNumberFieldJComponent.getNumber() == 1) {
      differenceYearsJLabel.setText("Year");
    } else {
      differenceYearsJLabel.setText("Years");
    }

    if (differenceMonthsNumberFieldJComponent.getNumber() == 1) {
      differenceMonthsJLabel.setText("Month");
    } else {
      differenceMonthsJLabel.setText("Months");
    }

    if (differenceDaysNumberFieldJComponent.getNumber() == 1) {
      differenceDaysJLabel.setText("Day");
    } else {
      differenceDaysJLabel.setText("Days");
    }
  }

  /**
   * Calculate difference between 'from' and 'to' dates.
   */
  private void calculateDifference() {
    FamilyTreeDate fromDate = new FamilyTreeDate(fromFamilyTreeDateJComponent.getDate());
    FamilyTreeDate toDate = new FamilyTreeDate(toFamilyTreeDateJComponent.getDate());

    if (!fromDate.isParsable()) {
      GUIUtil.showErrorMessage("From date is not valid");
      fromFamilyTreeDateJComponent.requestFocusInWindow();
      return;
    }
    if (!toDate.isParsable()) {
      GUIUtil.showErrorMessage("To date is not valid");
      toFamilyTreeDateJComponent.requestFocusInWindow();
      return;
    }

    // The age, month and days fields of the result feed the years, months and days fields below.
    FamilyTreeUtil.AgeData ageData = FamilyTreeUtil.calculateAgeData(fromDate.toDate(), toDate.toDate());

    // Rejects a year count above MAX_AGE, which is also the upper bound of the years field.
    if (ageData.age > FamilyTreeConstants.MAX_AGE) {
      GUIUtil.showErrorMessage("Age " + ageData.age + " is not valid");
      return;
    }

    // A negative age means To lies before From. Answering YES swaps the two dates (with undo) and
    // calls this method again on the swapped values. Any other answer leaves everything as it was.
    if (ageData.age < 0) {
      if (GUIUtil.showYesNoCancelDialog("Age " + ageData.age + " is not valid. Do you want to swap from and to?") == GUIUtil.YesNoDialogAnswer.YES) {
        String fromDateStr = fromFamilyTreeDateJComponent.getDate();
        fromFamilyTreeDateJComponent.setDateWithUndo(toFamilyTreeDateJComponent.getDate());
        toFamilyTreeDateJComponent.setDateWithUndo(fromDateStr);
        calculateDifference();
      }
      return;
    }

    // Overwrites any manual tick: the box is set only when either date is approximate or
    // year-only.
    approximatelyJCheckBox.setSelected(fromDate.getApproximately() || fromDate.isYearOnly() || toDate.getApproximately() || toDate.isYearOnly());
    differenceYearsNumberFieldJComponent.setNumber(ageData.age);
    differenceMonthsNumberFieldJComponent.setNumber(ageData.month);
    differenceDaysNumberFieldJComponent.setNumber(ageData.days);

    // The message text comes from the same FamilyTreeUtil.ageToString call that PersonComboBox
    // uses for ages.
    String info = FamilyTreeUtil.ageToString(fromDate, toDate, true);
    GUIUtil.showInformation("Difference calculated to " + info);
  }

  /**
   * @return Saved date or null when nothing saved.
   */
  public String savedDate() {
    // Read by the caller once the modal dialog has closed.
    return savedDate;
  }

  @Override
  public void dispose() {
    // Every dispose call, whether from Close or from Save, stores all six field values so the next
    // dialog restores them.
    super.dispose();

    FamilyTreeSettings.load().setTimeDifferenceCalculatorFrom(fromFamilyTreeDateJComponent.getDate());
    FamilyTreeSettings.load().setTimeDifferenceCalculatorTo(toFamilyTreeDateJComponent.getDate());
    FamilyTreeSettings.load().setTimeDifferenceCalculatorApproximately(approximatelyJCheckBox.getSelectedObjects() != null);
    FamilyTreeSettings.load().setTimeDifferenceCalculatorYears((int) differenceYearsNumberFieldJComponent.getNumber());
    FamilyTreeSettings.load().setTimeDifferenceCalculatorMonths((int) differenceMonthsNumberFieldJComponent.getNumber());
    FamilyTreeSettings.load().setTimeDifferenceCalculatorDays((int) differenceDaysNumberFieldJComponent.getNumber());
  }
}
