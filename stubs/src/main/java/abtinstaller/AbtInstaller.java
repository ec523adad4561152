package abtinstaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Stand-in for the maker's private library class, written from this project's callers: unpacks the zip resource
 * into the folder given as first argument (or chosen by the user) and optionally starts the installed jar.
 */
public class AbtInstaller {

	public AbtInstaller(String[] args, InstallationData data) {
		String title = data.moduleName + " " + data.version + " installer";
		File folder;
		if (args.length > 0) {
			folder = new File(args[0]);
		} else {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle(title + ": choose the installation folder");
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			chooser.setSelectedFile(new File(System.getProperty("user.home"), data.moduleName));
			if (chooser.showDialog(null, "Install") != JFileChooser.APPROVE_OPTION) {
				return;
			}
			folder = chooser.getSelectedFile();
		}
		try {
			install(data, folder);
			JOptionPane.showMessageDialog(null, data.moduleName + " " + data.version + " was installed in " + folder.getAbsolutePath() + ".",
					title, JOptionPane.INFORMATION_MESSAGE);
			if (data.launchAfterInstall) {
				String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
				new ProcessBuilder(java, "-jar", data.mainJarFileNameWithPathPrefix + data.version + ".jar").directory(folder).inheritIO().start();
			}
		} catch (IOException | RuntimeException e) {
			JOptionPane.showMessageDialog(null, "Installing " + data.moduleName + " " + data.version + " in " + folder.getAbsolutePath()
					+ " failed:\n" + e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Unpacks the zip resource data.resourceName into folder, creating it and replacing existing files. */
	public static void install(InstallationData data, File folder) {
		InputStream resource = AbtInstaller.class.getResourceAsStream(data.resourceName);
		if (resource == null) {
			throw new IllegalStateException("The resource " + data.resourceName + " was not found.");
		}
		try (ZipInputStream zip = new ZipInputStream(resource)) {
			Files.createDirectories(folder.toPath());
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				Path path = folder.toPath().resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(path);
				} else {
					Files.createDirectories(path.getParent());
					Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
