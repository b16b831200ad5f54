/*
 * Creates one temporary home folder when the class is first used and points user.home at it, so
 * every worker file the tests write or read lives below it. BASE is the cockpit365/automation
 * folder under that home. The helpers write and read UTF-8 text and build ConsoleParams.
 */
package com.welvoza.manager.commander;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One temporary user home for all tests (the worker reads its files below it), and file helpers.
 */
public final class TestFiles {

	public static final Path HOME;
	public static final Path BASE;

	static {
		try {
			HOME = Files.createTempDirectory("worker-home");
			BASE = HOME.resolve("cockpit365/automation");
			Files.createDirectories(BASE);
			// This is set in static init, so only code that reads user.home after this class loads
			// sees it.
			System.setProperty("user.home", HOME.toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private TestFiles() {
	}

	public static Path write(Path file, String content) {
		try {
			// Parent folders are created first, so tests can write to new nested paths.
			Files.createDirectories(file.getParent());
			return Files.writeString(file, content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String read(Path file) {
		try {
			return Files.readString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static ConsoleParams params(String worker, String propertiesFile) {
		ConsoleParams params = new ConsoleParams();
		params.setConfigWorker(worker);
		params.setPropertiesFile(propertiesFile);
		return params;
	}
}
