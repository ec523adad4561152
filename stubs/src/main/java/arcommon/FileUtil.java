package arcommon;

import java.awt.KeyboardFocusManager;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Stand-in for the maker's private library class, written from this project's callers: file names, safe saving through
 * a temp file with numbered backups, and small file helpers. Relative names resolve against the working directory.
 */
public class FileUtil {

	/** The suffix of the temp file that writeUsingTempFile writes before it replaces the target. */
	private static final String TEMP_FILE_SUFFIX = ".tmp";

	/** The caller's part of writeUsingTempFile: it writes the file and keeps track of backups. */
	public interface WriteUsingTempFileAction {

		/** Writes the whole file to filePath (the temp file). */
		void saveFile(String filePath, boolean forceSync, String tempFileName) throws IOException;

		/** Writes the content through a writer; not called by writeUsingTempFile, which uses saveFile. */
		void writeContentOfFile(BufferedWriter output) throws IOException;

		/** Whether the existing file is kept as a numbered backup before it is replaced. */
		boolean backupOldFile();

		/** The backup directory, with a trailing separator. */
		String calculateBackupPath(int sizeOfBackupFiles, String fileName);

		/** The last backup number used (0 if none). */
		int getStartBackupNumber();

		/** Stores the backup number just used; called before saveFile so the number is saved in the file. */
		void saveBackupNumberAndFileName(int backupNumber, String fileName);
	}

	/**
	 * Safe save: if the action asks for it, copies the existing file to the next numbered backup, then has the action
	 * write "fileName.tmp" and moves that over the target. An interrupted save leaves the temp file behind.
	 */
	public static void writeUsingTempFile(String fileName, WriteUsingTempFileAction action) {
		try {
			File file = new File(fileName);
			if (action.backupOldFile() && file.exists()) {
				int backupNumber = action.getStartBackupNumber() + 1;
				String backupPath = action.calculateBackupPath((int) Math.min(file.length(), Integer.MAX_VALUE), fileName);
				String backupFileName = calculateNumberedFileName(backupPath, fileName, backupNumber);
				copy(fileName, backupFileName, true);
				action.saveBackupNumberAndFileName(backupNumber, backupFileName);
			}
			String tempFileName = fileName + TEMP_FILE_SUFFIX;
			action.saveFile(tempFileName, false, tempFileName);
			Files.move(Path.of(tempFileName), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException("Saving \"" + fileName + "\" failed: " + e.getMessage(), e);
		}
	}

	/** Warns the user about each file whose temp file from an interrupted writeUsingTempFile still exists. */
	public static void checkForTempFiles(List<String> fileNames) {
		for (String fileName : fileNames) {
			File tempFile = new File(fileName + TEMP_FILE_SUFFIX);
			if (tempFile.exists()) {
				JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
						"Saving \"" + fileName + "\" was interrupted.\nThe data that was being saved may be in the temporary file:\n"
								+ tempFile.getAbsolutePath() + "\nCheck it, and rename it to replace the file if it is complete.",
						"Interrupted save", JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/** path + the file name without directory, with ".backup" + number inserted before the extension. */
	public static String calculateNumberedFileName(String path, String fileName, int number) {
		String name = calculateFileName(fileName);
		int dot = name.lastIndexOf('.');
		String extension = dot > 0 ? name.substring(dot) : "";
		return path + name.substring(0, name.length() - extension.length()) + ".backup" + number + extension;
	}

	/**
	 * The files in "dir/" (all) or matching "dir/name pattern" ('*' and '?' wildcards), as the given dir part plus the
	 * file name, sorted by name; with includeSubdirectories, files in subdirectories that match are added too.
	 */
	public static List<String> findAllFilesInDirectory(String dirOrWildcard, boolean includeSubdirectories) {
		String dir = calculatePath(dirOrWildcard);
		String wildcard = calculateFileName(dirOrWildcard);
		StringBuilder regex = new StringBuilder();
		for (String part : wildcard.split("(?<=[*?])|(?=[*?])")) {
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		}
		Pattern pattern = Pattern.compile(wildcard.isEmpty() ? ".*" : regex.toString());
		List<String> result = new ArrayList<>();
		File[] files = new File(dir.isEmpty() ? "." : dir).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && pattern.matcher(file.getName()).matches()) {
					result.add(dir + file.getName());
				} else if (file.isDirectory() && includeSubdirectories) {
					result.addAll(findAllFilesInDirectory(dir + file.getName() + File.separator + wildcard, true));
				}
			}
		}
		return result;
	}

	/** The modification time in milliseconds (0 if the file does not exist). */
	public static long lastModified(String fileName) {
		return new File(fileName).lastModified();
	}

	/** Deletes the file; true if it was deleted. */
	public static boolean delete(String fileName) {
		return new File(fileName).delete();
	}

	public static boolean exists(String fileName) {
		return new File(fileName).exists();
	}

	/** If the file exists, asks the user whether to overwrite it. False means the user said no. */
	public static boolean checkForExistsAndWarm(String fileName) {
		return !exists(fileName) || JOptionPane.showConfirmDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
				"The file \"" + fileName + "\" already exists.\nDo you want to overwrite it?", "Overwrite file?",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/** Whether the file can be written, or, if it does not exist, created (its nearest existing folder is writable). */
	public static boolean getWritable(String fileName) {
		File file = new File(fileName).getAbsoluteFile();
		if (file.exists()) {
			return file.isFile() && file.canWrite();
		}
		File parent = file.getParentFile();
		while (parent != null && !parent.exists()) {
			parent = parent.getParentFile();
		}
		return parent != null && parent.isDirectory() && parent.canWrite();
	}

	/** Creates the directory and any missing parents. */
	public static void mkdirs(String dir) {
		try {
			Files.createDirectories(Path.of(dir));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create the folder \"" + dir + "\"", e);
		}
	}

	/** Copies the file, creating missing target folders; an existing target is replaced only when overwrite is true. */
	public static void copy(String from, String to, boolean overwrite) {
		try {
			createParentDirectories(to);
			if (overwrite) {
				Files.copy(Path.of(from), Path.of(to), StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.copy(Path.of(from), Path.of(to));
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot copy \"" + from + "\" to \"" + to + "\"", e);
		}
	}

	/** The lines of a UTF-8 text file. */
	public static List<String> readLinesInFile(String fileName) {
		try {
			return new ArrayList<>(Files.readAllLines(Path.of(fileName), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read \"" + fileName + "\"", e);
		}
	}

	/** Writes the lines in UTF-8, replacing the file. */
	public static void writeLinesToFile(String fileName, List<String> lines) {
		writeLinesToFile(fileName, lines, false);
	}

	/** Writes or appends the lines in UTF-8. */
	public static void writeLinesToFile(String fileName, List<String> lines, boolean append) {
		writeLinesToFile(fileName, lines, append, "UTF-8");
	}

	/** Writes or appends the lines in the encoding, each ending with the system line separator; missing folders are created. */
	public static void writeLinesToFile(String fileName, List<String> lines, boolean append, String encoding) {
		try {
			createParentDirectories(fileName);
			try (BufferedWriter writer = Files.newBufferedWriter(Path.of(fileName), Charset.forName(encoding), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
				for (String line : lines) {
					writer.write(line + System.lineSeparator());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write \"" + fileName + "\"", e);
		}
	}

	/** The directory part of the name including the trailing separator, or "" if there is none. */
	public static String calculatePath(String fullName) {
		return fullName.substring(0, lastSeparatorIndex(fullName) + 1);
	}

	/** The absolute form of the directory, ending with a separator. */
	public static String calculateAbsolutePath(String dir) {
		String path = new File(dir).getAbsolutePath();
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	/** The name itself if it is absolute, otherwise the name resolved against baseDir. */
	public static String calculateAbsoluteFileName(String baseDir, String name) {
		return new File(name).isAbsolute() ? name : new File(baseDir, name).getPath();
	}

	/** The name with extension, without the directory. */
	public static String calculateFileName(String fullName) {
		return fullName.substring(lastSeparatorIndex(fullName) + 1);
	}

	/** The name without directory and extension. */
	public static String calculateFileNameNoExtension(String fullName) {
		String name = calculateFileName(fullName);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** A safe single file name that also works in a relative URL: separators, characters not allowed in file names, '#' and '%' become '_'. */
	public static String replaceAllSpecialFileNameChars(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|#%\\p{Cntrl}]", "_");
	}

	/** A safe single file name part without directory separators: characters not allowed in file names become '_'. */
	public static String replaceSpecialFileNameAndDirectoryChars(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/** A safe full file name: separators and a leading drive "C:" are kept, other characters not allowed become '_'. */
	public static String replaceSpecialFullFileNameChars(String fullName) {
		String drive = fullName.matches("[A-Za-z]:[\\\\/].*") ? fullName.substring(0, 2) : "";
		return drive + fullName.substring(drive.length()).replaceAll("[:*?\"<>|\\p{Cntrl}]", "_");
	}

	private static int lastSeparatorIndex(String fullName) {
		return Math.max(fullName.lastIndexOf('/'), fullName.lastIndexOf(File.separatorChar));
	}

	private static void createParentDirectories(String fileName) throws IOException {
		Path parent = Path.of(fileName).toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
	}
}
