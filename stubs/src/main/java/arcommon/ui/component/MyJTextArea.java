package arcommon.ui.component;

import javax.swing.JTextArea;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a text area whose text can
 * also be set through the three-argument setText.
 */
public class MyJTextArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	public MyJTextArea() {
	}

	/** Sets the text. The flags are about an edit/undo history that this stand-in does not keep. */
	public void setText(String text, boolean addEdit, boolean addUndo) {
		setText(text);
	}
}
