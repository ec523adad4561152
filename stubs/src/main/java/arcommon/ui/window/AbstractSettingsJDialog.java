package arcommon.ui.window;

import java.awt.Rectangle;

import javax.swing.JDialog;

import arcommon.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import arcommon.ui.other.GUIUtil;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a modal dialog over the active
 * window that keeps its bounds in the settings (id = the class's simple name).
 */
public abstract class AbstractSettingsJDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private boolean shown;

	public AbstractSettingsJDialog(String title) {
		super(GUIUtil.getFocusedWindow(), title, DEFAULT_MODALITY_TYPE);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/** On the first show: the saved bounds, or the packed size centred over the owner. */
	@Override
	public void setVisible(boolean b) {
		if (b && !shown) {
			shown = true;
			Rectangle bounds = AbstractSettingWithFrameDialogAndTableSettings.getSettings().getWindowBounds(getClass().getSimpleName());
			if (bounds != null) {
				setBounds(bounds);
			} else {
				pack();
				setLocationRelativeTo(getOwner());
			}
		}
		super.setVisible(b);
	}

	@Override
	public void dispose() {
		if (isDisplayable())
			AbstractSettingWithFrameDialogAndTableSettings.getSettings().setWindowBounds(getClass().getSimpleName(), getBounds());
		super.dispose();
	}
}
