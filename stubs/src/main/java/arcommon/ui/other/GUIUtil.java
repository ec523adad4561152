package arcommon.ui.other;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Stand-in for the maker's private library class, written from this project's callers: message boxes, file chooser,
 * font and window helpers, the global full screen state and event thread helpers.
 */
public class GUIUtil {

	public enum YesNoDialogAnswer {
		YES, NO, CANCEL
	}

	private static boolean fullScreen;
	private static GraphicsDevice fullScreenDevice;

	/** A modal Yes/No/Cancel question; closing the box counts as CANCEL. */
	public static YesNoDialogAnswer showYesNoCancelDialog(String text) {
		switch (JOptionPane.showConfirmDialog(getFocusedWindow(), text, "Question", JOptionPane.YES_NO_CANCEL_OPTION)) {
			case JOptionPane.YES_OPTION:
				return YesNoDialogAnswer.YES;
			case JOptionPane.NO_OPTION:
				return YesNoDialogAnswer.NO;
			default:
				return YesNoDialogAnswer.CANCEL;
		}
	}

	public static void showErrorMessage(String text) {
		JOptionPane.showMessageDialog(getFocusedWindow(), text, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void showInformation(String text) {
		JOptionPane.showMessageDialog(getFocusedWindow(), text, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showWarning(String text) {
		JOptionPane.showMessageDialog(getFocusedWindow(), text, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	/** The chosen object, or null if cancelled. */
	public static Object showSelectDialog(String title, String label, Object[] choices, Object initial) {
		return JOptionPane.showInputDialog(getFocusedWindow(), label, title, JOptionPane.QUESTION_MESSAGE, null, choices, initial);
	}

	/**
	 * A file chooser. fileNameOrPattern is the previous file (preselected) or a pattern like "*.xml"; its extension
	 * becomes the filter. Returns the absolute path, or null if cancelled.
	 */
	public static String selectAFile(String fileNameOrPattern, boolean open, String title, String approveText) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setDialogType(open ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
		chooser.setApproveButtonText(approveText);
		if (fileNameOrPattern != null) {
			File file = new File(fileNameOrPattern).getAbsoluteFile();
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			if (dot >= 0 && dot < name.length() - 1) {
				FileNameExtensionFilter filter = new FileNameExtensionFilter("*" + name.substring(dot), name.substring(dot + 1));
				chooser.addChoosableFileFilter(filter);
				chooser.setFileFilter(filter);
			}
			if (name.contains("*"))
				chooser.setCurrentDirectory(file.getParentFile());
			else
				chooser.setSelectedFile(file);
		}
		if (chooser.showDialog(getFocusedWindow(), null) != JFileChooser.APPROVE_OPTION)
			return null;
		File selected = chooser.getSelectedFile();
		if (!open && !selected.getName().contains(".") && chooser.getFileFilter() instanceof FileNameExtensionFilter filter)
			selected = new File(selected.getPath() + "." + filter.getExtensions()[0]);
		return selected.getAbsolutePath();
	}

	/** The bounds of the text in the current font. */
	public static Rectangle2D calculateTextBounds(Graphics graphics, String text) {
		return graphics.getFontMetrics().getStringBounds(text, graphics);
	}

	public static void setFontSize(Graphics graphics, float size) {
		graphics.setFont(graphics.getFont().deriveFont(size));
	}

	public static Font deriveBoldFont(Font font) {
		return font.deriveFont(Font.BOLD);
	}

	public static void centerOnScreen(Window window) {
		window.setLocationRelativeTo(null);
	}

	/** The first component below the container (depth first) with this name, or null. */
	public static Component findChildComponentWithName(Container container, String name) {
		for (Component child : container.getComponents()) {
			if (name.equals(child.getName()))
				return child;
			if (child instanceof Container childContainer) {
				Component found = findChildComponentWithName(childContainer, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The active window, else the last showing frame, else null. */
	public static Window getFocusedWindow() {
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (window != null)
			return window;
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing())
				window = frame;
		}
		return window;
	}

	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/** The Scroll Lock state, false where it cannot be read. */
	public static boolean getScrollLockSate() {
		try {
			return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_SCROLL_LOCK);
		} catch (UnsupportedOperationException e) {
			return false;
		}
	}

	public static boolean inFullScreenMode() {
		return fullScreen;
	}

	/** Shows the (not yet displayable) frame undecorated over the whole screen that holds location. */
	public static void showFullScreen(JFrame frame, Point location) {
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice device = environment.getDefaultScreenDevice();
		for (GraphicsDevice screen : environment.getScreenDevices()) {
			if (screen.getDefaultConfiguration().getBounds().contains(location))
				device = screen;
		}
		fullScreen = true;
		frame.setUndecorated(true);
		if (device.isFullScreenSupported()) {
			fullScreenDevice = device;
			device.setFullScreenWindow(frame);
		} else {
			frame.setBounds(device.getDefaultConfiguration().getBounds());
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
	}

	public static void cancelFullScreen() {
		fullScreen = false;
		if (fullScreenDevice != null) {
			fullScreenDevice.setFullScreenWindow(null);
			fullScreenDevice = null;
		}
	}

	/** Makes the panel's FlowLayout wrap its components onto more rows when the panel is too narrow. */
	public static void makePanelChangeSizeOnTooManyComponents(JPanel panel) {
		LayoutManager layout = panel.getLayout();
		panel.setLayout(layout instanceof FlowLayout flowLayout
				? new WrapLayout(flowLayout.getAlignment(), flowLayout.getHgap(), flowLayout.getVgap())
				: new WrapLayout(FlowLayout.CENTER, 5, 5));
	}

	/** Removes the key binding from the component, so the key reaches the menu accelerators. */
	public static void removeAccelerator(JComponent component, int keyCode, int modifiers) {
		KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
		component.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "none");
		component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "none");
	}

	/** Sends WINDOW_CLOSING to the window, as if the user closed it. */
	public static void requestWindowToClose(Window window) {
		runInEventThread(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
	}

	public static void runInEventThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	public static void runInEventThreadAndWait(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException runtimeException)
				throw runtimeException;
			if (e.getCause() instanceof Error error)
				throw error;
			throw new IllegalStateException(e.getCause());
		}
	}

	/** A FlowLayout whose preferred height holds all rows at the container's current width. */
	private static class WrapLayout extends FlowLayout {

		private static final long serialVersionUID = 1L;

		private Dimension lastPreferredSize;

		WrapLayout(int align, int hgap, int vgap) {
			super(align, hgap, vgap);
		}

		@Override
		public Dimension preferredLayoutSize(Container target) {
			return layoutSize(target, true);
		}

		@Override
		public Dimension minimumLayoutSize(Container target) {
			return layoutSize(target, false);
		}

		/** Rows are broken as FlowLayout.layoutContainer breaks them. */
		private Dimension layoutSize(Container target, boolean preferred) {
			synchronized (target.getTreeLock()) {
				Insets insets = target.getInsets();
				int extraWidth = insets.left + insets.right + getHgap() * 2;
				int maxWidth = target.getWidth() > 0 ? target.getWidth() - extraWidth : Integer.MAX_VALUE;
				int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
				for (Component component : target.getComponents()) {
					if (!component.isVisible())
						continue;
					Dimension size = preferred ? component.getPreferredSize() : component.getMinimumSize();
					if (rowWidth > 0 && rowWidth + size.width > maxWidth) {
						width = Math.max(width, rowWidth);
						height += rowHeight + getVgap();
						rowWidth = 0;
						rowHeight = 0;
					}
					rowWidth += (rowWidth > 0 ? getHgap() : 0) + size.width;
					rowHeight = Math.max(rowHeight, size.height);
				}
				width = Math.max(width, rowWidth);
				height += rowHeight;
				return new Dimension(width + extraWidth, height + insets.top + insets.bottom + getVgap() * 2);
			}
		}

		/** After a width change, asks for a new layout so the parent gives the panel its new height. */
		@Override
		public void layoutContainer(Container target) {
			super.layoutContainer(target);
			Dimension preferredSize = preferredLayoutSize(target);
			if (!preferredSize.equals(lastPreferredSize)) {
				lastPreferredSize = preferredSize;
				SwingUtilities.invokeLater(target::revalidate);
			}
		}
	}
}
