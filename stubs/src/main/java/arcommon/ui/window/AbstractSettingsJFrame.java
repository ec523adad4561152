package arcommon.ui.window;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import arcommon.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import arcommon.ui.other.GUIUtil;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a frame that asks canClose()
 * before closing and keeps its bounds in the settings (id = the class's simple name).
 */
public abstract class AbstractSettingsJFrame extends JFrame implements WindowListener {

	private static final long serialVersionUID = 1L;

	private boolean shown;

	public AbstractSettingsJFrame(String title) {
		super(title);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		getRootPane().registerKeyboardAction(e -> {
			if (GUIUtil.inFullScreenMode())
				cancelFullScreen();
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	@Override
	public void windowClosing(WindowEvent e) {
		if (canClose())
			dispose();
	}

	/** Whether the frame may close now. */
	protected boolean canClose() {
		return true;
	}

	/** Called when the user presses Escape in full screen mode. */
	protected void cancelFullScreen() {
	}

	/** The saved bounds of this frame, or null. */
	public Rectangle getFrameSettings() {
		return AbstractSettingWithFrameDialogAndTableSettings.getSettings().getWindowBounds(getClass().getSimpleName());
	}

	public void saveFrameSettings() {
		AbstractSettingWithFrameDialogAndTableSettings.getSettings().setWindowBounds(getClass().getSimpleName(), getBounds());
	}

	/** On the first show: the saved bounds, or the preferred size centred (full screen sets its own bounds). */
	@Override
	public void setVisible(boolean b) {
		if (b && !shown) {
			shown = true;
			if (!GUIUtil.inFullScreenMode()) {
				Rectangle bounds = getFrameSettings();
				if (bounds != null) {
					setBounds(bounds);
				} else {
					pack();
					setLocationRelativeTo(null);
				}
			}
		}
		super.setVisible(b);
	}

	@Override
	public void dispose() {
		if (isDisplayable() && !GUIUtil.inFullScreenMode())
			saveFrameSettings();
		super.dispose();
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}
}
