package arcommon.image;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Stand-in for the maker's private library class, written from this project's callers: a component that paints
 * one image file at its natural size.
 */
public class SimpleImageJComponent extends JComponent {

	private static final long serialVersionUID = 1L;

	private final transient BufferedImage image;

	public SimpleImageJComponent(String imageFileName) {
		image = ImageUtil.loadFromFile(imageFileName);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		graphics.drawImage(image, 0, 0, this);
	}
}
