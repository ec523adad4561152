/*
 * A text field holds the file name; its "..." button opens an open or save chooser that preselects
 * the typed name, filters by a "*.ext" pattern and writes back the approved path.
 */
package arcommon.ui.component;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a file name text field with
 * a "..." button that picks the file in an open or save dialog.
 */
public class FileNameJComponent extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField fileNameJTextField = new JTextField();
	private final boolean open;
	private String defaultFileNamePattern;

	public FileNameJComponent(String fileName, boolean open) {
		super(new BorderLayout(2, 0));
		this.open = open;
		fileNameJTextField.setText(fileName);
		add(fileNameJTextField, BorderLayout.CENTER);
		JButton browseJButton = new JButton("...");
		browseJButton.setMargin(new Insets(0, 4, 0, 4));
		browseJButton.addActionListener(e -> browse());
		add(browseJButton, BorderLayout.EAST);
	}

	public String getFileName() {
		return fileNameJTextField.getText();
	}

	public void setFileName(String fileName) {
		fileNameJTextField.setText(fileName);
	}

	/** The browse dialog's filter, like "*.xml". */
	public void setDefaultFileNamePattern(String pattern) {
		defaultFileNamePattern = pattern;
	}

	@Override
	public void requestFocus() {
		fileNameJTextField.requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return fileNameJTextField.requestFocusInWindow();
	}

	private void browse() {
		JFileChooser chooser = new JFileChooser();
		String fileName = getFileName();
		if (fileName != null && !fileName.isEmpty())
			chooser.setSelectedFile(new File(fileName).getAbsoluteFile());
		if (defaultFileNamePattern != null && defaultFileNamePattern.startsWith("*.")) {
			String extension = defaultFileNamePattern.substring(2);
			chooser.setFileFilter(new FileNameExtensionFilter(defaultFileNamePattern, extension));
		}
		int result = open ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this);
		if (result == JFileChooser.APPROVE_OPTION)
			setFileName(chooser.getSelectedFile().getPath());
	}
}
