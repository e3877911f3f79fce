// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class FileUtils {

	public static String readContents(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	public static List<String> readLines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	public static List<String> readLines(File file, String charset) throws IOException {
		return Files.readAllLines(file.toPath(), Charset.forName(charset));
	}

	public static void writeToFile(File file, String contents) throws IOException {
		Files.writeString(file.toPath(), contents, StandardCharsets.UTF_8);
	}

	/**
	 * With append, the contents are added to the end of the file as a line of their own.
	 */
	public static void writeToFile(File file, String contents, boolean append) throws IOException {
		if (!append) {
			writeToFile(file, contents);
			return;
		}
		Files.writeString(file.toPath(), contents + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

}
