package arcommon.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's private library class, written from this project's callers: loads, paints, saves and
 * encodes images.
 */
public class ImageUtil {

	private ImageUtil() {
	}

	public static BufferedImage loadFromFile(String fileName) {
		try {
			BufferedImage image = ImageIO.read(new File(fileName));
			if (image == null) {
				throw new IllegalArgumentException("Unknown image format: \"" + fileName + "\"");
			}
			return image;
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read image \"" + fileName + "\": " + e.getMessage(), e);
		}
	}

	/** Paints the whole component, at its size (or its preferred size while it has none), on white. */
	public static BufferedImage componentToImage(Component component) {
		Dimension size = component.getSize();
		if (size.width <= 0 || size.height <= 0) {
			size = component.getPreferredSize();
			component.setSize(size);
			component.doLayout();
		}
		BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		try {
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			component.printAll(graphics);
		} finally {
			graphics.dispose();
		}
		return image;
	}

	/** Writes the image in the format of the file extension (gif, png, jpg/jpeg, bmp), creating missing folders. */
	public static void saveToFile(BufferedImage image, String fileName) {
		File file = new File(fileName).getAbsoluteFile();
		String format = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		try {
			Files.createDirectories(file.getParentFile().toPath());
			if (!ImageIO.write(image, format, file)) {
				throw new IllegalArgumentException("No image writer for the format \"" + format + "\" of \"" + fileName + "\"");
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write image \"" + fileName + "\": " + e.getMessage(), e);
		}
	}

	/** The image as PNG bytes. */
	public static byte[] imageToByte(BufferedImage image) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
