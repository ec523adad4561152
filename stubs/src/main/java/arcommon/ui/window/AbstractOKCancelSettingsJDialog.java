package arcommon.ui.window;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a settings dialog with the
 * subclass's content and a bar of extra buttons, OK, Cancel and optionally Apply (OK and Apply validate and save).
 */
public abstract class AbstractOKCancelSettingsJDialog extends AbstractSettingsJDialog {

	private static final long serialVersionUID = 1L;

	private final JPanel buttonJPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private int extraButtonCount;
	private boolean okPressed;

	public AbstractOKCancelSettingsJDialog(String title) {
		super(title);
		JButton okJButton = new JButton("OK");
		okJButton.addActionListener(e -> {
			if (validateAndSave()) {
				okPressed = true;
				dispose();
			}
		});
		buttonJPanel.add(okJButton);
		JButton cancelJButton = new JButton("Cancel");
		cancelJButton.addActionListener(e -> dispose());
		buttonJPanel.add(cancelJButton);
		getRootPane().setDefaultButton(okJButton);
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/** Puts the subclass's content in the centre and the button bar at the bottom. */
	protected void createComponents() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createCenterComponent(), BorderLayout.CENTER);
		getContentPane().add(buttonJPanel, BorderLayout.SOUTH);
	}

	protected abstract Component createCenterComponent();

	/** False keeps the dialog open. */
	protected boolean validateDialogData() {
		return true;
	}

	protected abstract void save();

	/** Adds a button before OK and Cancel. */
	protected void addExtraButton(JButton button) {
		buttonJPanel.add(button, extraButtonCount++);
		buttonJPanel.revalidate();
	}

	/** Adds an Apply button after Cancel, which validates and saves without closing. */
	protected void addApplyButton() {
		JButton applyJButton = new JButton("Apply");
		applyJButton.addActionListener(e -> validateAndSave());
		buttonJPanel.add(applyJButton);
		buttonJPanel.revalidate();
	}

	/** True only if the dialog was closed with OK. */
	public boolean getOkPressed() {
		return okPressed;
	}

	private boolean validateAndSave() {
		if (!validateDialogData())
			return false;
		save();
		return true;
	}
}
