package arcommon.ui.other;

import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a caret whose selection
 * stays highlighted while the text component does not have the focus.
 */
public class HighlightCaret extends DefaultCaret {

	private static final long serialVersionUID = 1L;

	@Override
	public void install(JTextComponent component) {
		super.install(component);
		setSelectionVisible(true);
	}

	@Override
	public void setSelectionVisible(boolean visible) {
		super.setSelectionVisible(true);
	}
}
