package arcommon.ui.window;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a modal date picker (year,
 * month, day grid or only the year) that blocks in its constructor; the results are read afterwards.
 */
public class DatePickerJDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JSpinner yearJSpinner;
	private final JComboBox<String> monthJComboBox = new JComboBox<>(Arrays.copyOf(DateFormatSymbols.getInstance().getMonths(), 12));
	private final JPanel dayJPanel = new JPanel(new GridLayout(7, 7, 2, 2));
	private final JCheckBox onlyYearJCheckBox = new JCheckBox("Only year");
	private int day;
	private String pickedDate;
	private boolean onlyYearSelected;

	/** initialDate is "yyyy-MM-dd", "yyyy-MM" or "yyyy" (today if empty); extra is shown next to "Only year". */
	public DatePickerJDialog(String title, Component parent, String initialDate, Object unused, boolean unusedFlag, JComponent extra) {
		super(parent == null ? null : SwingUtilities.getWindowAncestor(parent), title, DEFAULT_MODALITY_TYPE);
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH);
		day = today.get(Calendar.DAY_OF_MONTH);
		Matcher matcher = Pattern.compile("(\\d{1,4})(?:-(\\d{1,2})(?:-(\\d{1,2}))?)?").matcher(initialDate == null ? "" : initialDate.trim());
		if (matcher.matches()) {
			year = Math.max(1, Integer.parseInt(matcher.group(1)));
			month = matcher.group(2) == null ? 0 : Math.min(11, Math.max(0, Integer.parseInt(matcher.group(2)) - 1));
			day = matcher.group(3) == null ? 1 : Math.max(1, Integer.parseInt(matcher.group(3)));
			onlyYearJCheckBox.setSelected(matcher.group(2) == null);
		}

		yearJSpinner = new JSpinner(new SpinnerNumberModel(year, 1, 9999, 1));
		yearJSpinner.setEditor(new JSpinner.NumberEditor(yearJSpinner, "0"));
		yearJSpinner.addChangeListener(e -> updateDays());
		monthJComboBox.setSelectedIndex(month);
		monthJComboBox.addActionListener(e -> updateDays());
		onlyYearJCheckBox.addActionListener(e -> updateDays());

		JPanel northJPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		northJPanel.add(yearJSpinner);
		northJPanel.add(monthJComboBox);
		getContentPane().add(northJPanel, BorderLayout.NORTH);
		getContentPane().add(dayJPanel, BorderLayout.CENTER);

		JPanel southJPanel = new JPanel(new BorderLayout());
		JPanel optionJPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		optionJPanel.add(onlyYearJCheckBox);
		if (extra != null)
			optionJPanel.add(extra);
		southJPanel.add(optionJPanel, BorderLayout.NORTH);
		JPanel buttonJPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okJButton = new JButton("OK");
		okJButton.addActionListener(e -> ok());
		buttonJPanel.add(okJButton);
		JButton cancelJButton = new JButton("Cancel");
		cancelJButton.addActionListener(e -> dispose());
		buttonJPanel.add(cancelJButton);
		southJPanel.add(buttonJPanel, BorderLayout.SOUTH);
		getContentPane().add(southJPanel, BorderLayout.SOUTH);

		getRootPane().setDefaultButton(okJButton);
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		updateDays();
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/** Rebuilds the day grid (weekday header plus six weeks) for the chosen year and month. */
	private void updateDays() {
		Calendar calendar = new GregorianCalendar((Integer) yearJSpinner.getValue(), monthJComboBox.getSelectedIndex(), 1);
		int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		day = Math.min(day, daysInMonth);
		boolean enabled = !onlyYearJCheckBox.isSelected();
		monthJComboBox.setEnabled(enabled);
		dayJPanel.removeAll();
		String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
		int firstDayOfWeek = calendar.getFirstDayOfWeek();
		for (int i = 0; i < 7; i++)
			dayJPanel.add(new JLabel(weekdays[(firstDayOfWeek - 1 + i) % 7 + 1], JLabel.CENTER));
		int blanks = (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
		ButtonGroup buttonGroup = new ButtonGroup();
		for (int cell = 0; cell < 42; cell++) {
			int cellDay = cell - blanks + 1;
			if (cellDay < 1 || cellDay > daysInMonth) {
				dayJPanel.add(new JLabel());
				continue;
			}
			JToggleButton dayJButton = new JToggleButton(String.valueOf(cellDay), cellDay == day);
			dayJButton.setMargin(new Insets(1, 1, 1, 1));
			dayJButton.setEnabled(enabled);
			dayJButton.addActionListener(e -> day = cellDay);
			buttonGroup.add(dayJButton);
			dayJPanel.add(dayJButton);
		}
		dayJPanel.revalidate();
		dayJPanel.repaint();
	}

	private void ok() {
		try {
			yearJSpinner.commitEdit();
		} catch (ParseException e) {
			// The last valid year stays.
		}
		onlyYearSelected = onlyYearJCheckBox.isSelected();
		if (!onlyYearSelected)
			pickedDate = String.format("%04d-%02d-%02d", getPickedYear(), monthJComboBox.getSelectedIndex() + 1, day);
		dispose();
	}

	/** True if OK was pressed with "Only year" ticked. */
	public boolean onlyYearWasSelected() {
		return onlyYearSelected;
	}

	public int getPickedYear() {
		return (Integer) yearJSpinner.getValue();
	}

	/** The picked date as yyyy-MM-dd, or null if cancelled or only a year was picked. */
	public String getPickedDate() {
		return pickedDate;
	}
}
