package arcommon.ui.component;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a spinner holding a long
 * that is kept between a minimum and a maximum; typing takes effect on Enter, on leaving the field or when the number
 * is read; the action listeners hear every change of the value.
 */
public class NumberFieldJComponent extends JPanel {

	private static final long serialVersionUID = 1L;

	private final SpinnerNumberModel model;
	private final JSpinner spinner;
	private final JFormattedTextField textField;
	private long firedNumber;

	public NumberFieldJComponent() {
		this(0, Long.MIN_VALUE, Long.MAX_VALUE);
	}

	public NumberFieldJComponent(long value, long min, long max) {
		super(new BorderLayout());
		model = new SpinnerNumberModel(Long.valueOf(Math.min(Math.max(value, min), max)), Long.valueOf(min), Long.valueOf(max), Long.valueOf(1));
		spinner = new JSpinner(model);
		spinner.setEditor(new JSpinner.NumberEditor(spinner, "#"));
		textField = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
		textField.setColumns(4);
		add(spinner, BorderLayout.CENTER);
		firedNumber = getNumber();
		spinner.addChangeListener(e -> {
			if (getNumber() == firedNumber)
				return;
			firedNumber = getNumber();
			ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
			for (ActionListener listener : listenerList.getListeners(ActionListener.class))
				listener.actionPerformed(event);
		});
	}

	/** Takes what the field shows; a number out of the bounds is refused and the field shows the last value again. */
	public long getNumber() {
		try {
			textField.commitEdit();
		} catch (ParseException e) {
			textField.setValue(model.getValue());
		}
		return ((Number) model.getValue()).longValue();
	}

	/** Sets the value, moved into the bounds. */
	public void setNumber(long number) {
		long min = (Long) model.getMinimum();
		long max = (Long) model.getMaximum();
		model.setValue(Math.min(Math.max(number, min), max));
	}

	public void setMinimum(long min) {
		model.setMinimum(min);
		if ((Long) model.getMaximum() < min)
			model.setMaximum(min);
		setNumber(getNumber());
	}

	public void setMaximum(long max) {
		model.setMaximum(max);
		if ((Long) model.getMinimum() > max)
			model.setMinimum(max);
		setNumber(getNumber());
	}

	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		spinner.setEnabled(enabled);
	}

	@Override
	public void requestFocus() {
		textField.requestFocus();
	}
}
