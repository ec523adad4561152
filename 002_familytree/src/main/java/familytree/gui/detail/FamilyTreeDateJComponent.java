/*
 * A date entry panel with a text field, a label showing the parsed form of the typed date, a "v"
 * button opening a DatePickerJDialog and an optional calculator icon opening a
 * TimeDifferenceCalculatorDialog. Every document change in the field is passed to changed(...),
 * and values from the picker or the calculator are written to the field and then passed to
 * save(...). Both hooks are empty here, so a subclass overrides them to react. The label is
 * recomputed through updateLabel whenever the text is set through this class or a key is released.
 */
package familytree.gui.detail;

import arcommon.image.SimpleImageJComponent;
import arcommon.ui.component.MyJTextField;
import arcommon.ui.window.DatePickerJDialog;

import familytree.data.FamilyTreeConstants;
import familytree.data.FamilyTreeDate;
import familytree.data.Person;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FamilyTreeDateJComponent extends JPanel {
	private static final long serialVersionUID = 7190607172428087285L;

	/**
	 * Only read by the calculator dialog; setPerson replaces it, and the next calculator click
	 * uses the new person.
	 */
	private Person person;
	
	private MyJTextField dateMyJTextField;
	private JLabel dateJLabel;
	private JButton pickDateJButton;
	
	public FamilyTreeDateJComponent(Person person, boolean addCalculator, String dateType) {
		this.person = person;
		this.setLayout(new BorderLayout());

		// Add the date text box
		dateMyJTextField = new MyJTextField();
		add(dateMyJTextField, BorderLayout.CENTER);
		dateMyJTextField.setPreferredSize(new Dimension(90,25));
		dateMyJTextField.setMaximumSize(new Dimension(90,25));
		// Typing changes the field without going through setDate, so the label is refreshed here
		// on key release.
		dateMyJTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				updateLabel();
			}
		});
		
		// Fires for typing and for programmatic setText alike, and a Swing setText that replaces
		// text usually gives a remove followed by an insert, so changed can run twice for one set.
		dateMyJTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				changed(dateMyJTextField.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed(dateMyJTextField.getText());
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				changed(dateMyJTextField.getText());
			}
		});

		
		JPanel eastJPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		add(eastJPanel, BorderLayout.EAST);

		// Add the date-text label
		dateJLabel = new JLabel("", JLabel.CENTER);
		eastJPanel.add(dateJLabel);
		dateJLabel.setPreferredSize(new Dimension(90,10));


		
		// Add the date picker button
		pickDateJButton = new JButton("v");
		eastJPanel.add(pickDateJButton);
		pickDateJButton.setPreferredSize(new Dimension(15, 25));
		pickDateJButton.setMaximumSize(new Dimension(15, 25));
		pickDateJButton.setMargin(new Insets(0, 0, 0, 0));
		pickDateJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An APPROXIMATELY_STRING prefix is cut off before the dialog sees the text and is
				// shown as the ticked "Approximately" box instead, e.g. prefix+"1850" reaches the
				// picker as "1850" with the box ticked.
				String dateStr = dateMyJTextField.getText();
				
				JCheckBox noticeCheckBox = new JCheckBox("Approximately");
				
				if (dateStr.startsWith(FamilyTreeConstants.APPROXIMATELY_STRING)) {
					dateStr = dateStr.substring(FamilyTreeConstants.APPROXIMATELY_STRING.length());
					noticeCheckBox.setSelected(true);
				}
				
				DatePickerJDialog datePicker = new DatePickerJDialog(dateType, FamilyTreeDateJComponent.this, dateStr, null, true, noticeCheckBox);

				// When only a year was picked, the field gets the optional prefix plus the year,
				// e.g. 1850 with the box ticked becomes APPROXIMATELY_STRING+"1850", and it is
				// saved.
				if (datePicker.onlyYearWasSelected()) {
					int year = datePicker.getPickedYear();
					// JCheckBox.getSelectedObjects returns non-null only while the box is
					// selected, so this prepends the prefix exactly when "Approximately" is
					// ticked.
					dateMyJTextField.setText((noticeCheckBox.getSelectedObjects() != null ? FamilyTreeConstants.APPROXIMATELY_STRING : "") + year);
					updateLabel();

					save(dateMyJTextField.getText());
				} else {
					String dateStr1 = datePicker.getPickedDate();

					// A null result leaves the field as it was and calls no save.
					if(dateStr1 != null) {
						dateStr1 = (noticeCheckBox.getSelectedObjects() != null ? FamilyTreeConstants.APPROXIMATELY_STRING : "") + dateStr1;
						setDateWithUndo(dateStr1);

						save(dateStr1);
					}
				}
			}
		});
		
		if (addCalculator) {
			// Add calculator panel
			JPanel calculatorJPanel = new JPanel();
			eastJPanel.add(calculatorJPanel);
			calculatorJPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			calculatorJPanel.setBorder(new EmptyBorder(2, 2, 1, 1));
			
			SimpleImageJComponent calculatorSimpleImageJComponent = new SimpleImageJComponent(FamilyTreeConstants.CALCULATOR_ICON_FILE_NAME);
			calculatorJPanel.add(calculatorSimpleImageJComponent);
			calculatorSimpleImageJComponent.setPreferredSize(new Dimension(20,26));
			
			calculatorSimpleImageJComponent.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// setEnabled does not touch this icon, so this check is what stops the
					// calculator while the field is disabled.
					if(! dateMyJTextField.isEnabled()) {
						return;
					}

					TimeDifferenceCalculatorDialog calculatorDialog = new TimeDifferenceCalculatorDialog(FamilyTreeDateJComponent.this.person, dateMyJTextField.getText());
					calculatorDialog.setVisible(true);
					
					String resultStr = calculatorDialog.savedDate();
					// A null result from the calculator leaves the field unchanged and skips save.
					if(resultStr != null) {
						setDateWithUndo(resultStr);
						
						save(resultStr);
					}
				}
			});
		}
		
	}

	/**
	 * An empty field clears the label instead of being parsed; any other text is parsed by
	 * FamilyTreeDate and its formatted form is shown.
	 */
	private void updateLabel() {
		String dateString = dateMyJTextField.getText();

		if (dateString.length() == 0) {
			dateJLabel.setText("");
		} else {
			FamilyTreeDate familyTreeDate = new FamilyTreeDate(dateString);
			dateJLabel.setText(familyTreeDate.toString(true, false, false));
		}
	}
	
	/**
	 * Hook run after the picker or the calculator sets a value, not while the user types; empty
	 * here.
	 */
	protected void save(String date) {
	}


	/**
	 * Hook run on every document change of the field, with the field's current text.
	 */
	public void changed(String date) {
	}
	

	public void setDate(String dateString) {
		dateMyJTextField.setText(dateString);

		updateLabel();
	}

	public void setDateWithUndo(String dateString) {
		setDate(dateString, false, false);
	}
	
	/**
	 * The label has to be refreshed here because the document listener only forwards to changed.
	 */
	public void setDate(String dateString, boolean addEdit, boolean addUndo) {
		dateMyJTextField.setText(dateString, addEdit, addUndo);

		updateLabel();
	}

	
	
	public String getDate() {
		return dateMyJTextField.getText();
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public MyJTextField getDateMyJTextField() {
		return dateMyJTextField;
	}

	public boolean requestFocusInWindow() {
		return dateMyJTextField.requestFocusInWindow();
	}

	/**
	 * Listeners go to the text field, because key events reach the focused field and not this
	 * panel.
	 */
	@Override
	public synchronized void addKeyListener(KeyListener l) {
		dateMyJTextField.addKeyListener(l);
	}

	/**
	 * Only the field and the picker button change state; the calculator icon checks the field's
	 * state itself.
	 */
	public void setEnabled(boolean b) {
		dateMyJTextField.setEnabled(b);
		pickDateJButton.setEnabled(b);
	}
}
