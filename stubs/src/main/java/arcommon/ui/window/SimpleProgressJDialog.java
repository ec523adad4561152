package arcommon.ui.window;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import arcommon.ui.other.GUIUtil;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a non-modal progress dialog
 * with a text, a progress line and a Cancel button that a worker thread polls.
 */
public class SimpleProgressJDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JLabel progressJLabel = new JLabel(" ");
	private volatile boolean canceled;

	private SimpleProgressJDialog(String title, String text) {
		super(GUIUtil.getFocusedWindow(), title, ModalityType.MODELESS);
		JPanel textJPanel = new JPanel(new BorderLayout(0, 5));
		textJPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		textJPanel.add(new JLabel(text), BorderLayout.NORTH);
		textJPanel.add(progressJLabel, BorderLayout.CENTER);
		getContentPane().add(textJPanel, BorderLayout.CENTER);
		JPanel buttonJPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancelJButton = new JButton("Cancel");
		cancelJButton.addActionListener(e -> {
			canceled = true;
			cancelJButton.setEnabled(false);
		});
		buttonJPanel.add(cancelJButton);
		getContentPane().add(buttonJPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				canceled = true;
			}
		});
	}

	/** Creates and shows the dialog, and returns at once. */
	public static SimpleProgressJDialog createProgressJDialog(String title, String text, int width) {
		SimpleProgressJDialog dialog = new SimpleProgressJDialog(title, text);
		dialog.pack();
		dialog.setSize(Math.max(width, dialog.getWidth()), dialog.getHeight());
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
		return dialog;
	}

	/** Whether the user pressed Cancel or closed the dialog. Safe from any thread. */
	public boolean hasBeenCanceled() {
		return canceled;
	}

	/** Shows the progress text. Safe from any thread. */
	public void setProgress(String text) {
		SwingUtilities.invokeLater(() -> progressJLabel.setText(text));
	}
}
