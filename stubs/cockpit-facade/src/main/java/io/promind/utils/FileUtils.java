/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FileUtils extends org.apache.commons.io.FileUtils {

	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "svg", "webp", "tif", "tiff");

	public static boolean isImageFileExtension(String fileName) {
		return fileName != null && IMAGE_EXTENSIONS.contains(FilenameUtils.getExtension(fileName).toLowerCase());
	}

	public static void createDirectories(String path) {
		if (StringUtils.isBlank(path)) {
			return;
		}
		try {
			Files.createDirectories(Paths.get(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void dumpStringToFile(String content, String path) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			write(file, content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The MIME type of the file name; application/octet-stream when it is unknown. */
	public static String getContentType(String fileName) {
		String type = URLConnection.guessContentTypeFromName(fileName);
		return type != null ? type : "application/octet-stream";
	}

	public static void appendStringToFile(String path, String text) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			write(file, text + System.lineSeparator(), StandardCharsets.UTF_8, true);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A copy of the classpath resource in a temporary file with that suffix; null when it is missing. */
	public static File getResourceAsFile(String resource, String suffix) {
		try (InputStream in = FileUtils.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				return null;
			}
			File file = File.createTempFile("resource", suffix);
			copyInputStreamToFile(in, file);
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	/** The file's text; null when it cannot be read. */
	public static String getFileToString(String path) {
		try {
			return readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** Waits (up to a minute) until no other process holds the file open for writing; a missing file returns at once. */
	public static void waitUntilFileIsWriteable(String path) {
		File file = new File(path);
		for (int i = 0; i < 600 && file.exists() && !isWriteable(file); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static boolean isWriteable(File file) {
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
				FileLock lock = channel.tryLock()) {
			return lock != null;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getStreamToString(InputStream is) {
		if (is == null) {
			return null;
		}
		try (InputStream in = is) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
