/*
 * Watches folder trees for new entries with one WatchService and a background thread. The calling
 * thread registers every folder of each tree with its listener. The thread then blocks on the
 * service, maps each signalled key back to its listener and hands every created path to
 * ManagerEventProcessor as "onCreate". New sub folders are registered as they appear, so deeper
 * levels stay watched.
 */
package com.welvoza.manager.commander.commands.setup;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;
import com.google.common.collect.Maps;

import io.promind.adapter.facade.model.manager.CockpitManagerFolderListener;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the folders of the folder watchers (with their sub folders) and runs a watcher's
 * "onCreate" event for each new file.
 */
public class FolderCommand {

	private static final Logger LOGGER = LoggerFactory.getLogger(FolderCommand.class);

	/**
	 * Written by the calling thread during registration, and afterwards by the watcher thread when
	 * new sub folders appear.
	 */
	private final Map<WatchKey, CockpitManagerFolderListener> listeners = Maps.newHashMap();

	/** Starts watching in a thread of its own and returns. */
	public void watchDirectoryPath(ConsoleParams params, Map<Path, CockpitManagerFolderListener> watchPaths) throws IOException {
		WatchService watchService = FileSystems.getDefault().newWatchService();
		for (Map.Entry<Path, CockpitManagerFolderListener> watchPath : watchPaths.entrySet()) {
			register(watchService, watchPath.getKey(), watchPath.getValue());
		}
		Thread watcher = new Thread(() -> watch(watchService, params), "folder-watcher");
		watcher.start();
	}

	private void register(WatchService watchService, Path folder, CockpitManagerFolderListener listener) throws IOException {
		// Files.walk includes the start folder itself; only directories are registered, and only
		// for creation events.
		try (Stream<Path> folders = Files.walk(folder)) {
			for (Path subFolder : (Iterable<Path>) folders.filter(Files::isDirectory)::iterator) {
				listeners.put(subFolder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE), listener);
			}
		}
	}

	private void watch(WatchService watchService, ConsoleParams params) {
		while (true) {
			WatchKey key;
			try {
				key = watchService.take();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			CockpitManagerFolderListener listener = listeners.get(key);
			Path folder = (Path) key.watchable();
			for (WatchEvent<?> event : key.pollEvents()) {
				// OVERFLOW events carry no file name, and a key without a listener has its events
				// dropped.
				if (event.kind() == StandardWatchEventKinds.OVERFLOW || listener == null) {
					continue;
				}
				Path created = folder.resolve((Path) event.context());
				try {
					if (Files.isDirectory(created)) {
						// A new folder is registered before it is processed so that files created
						// in it later raise events too.
						register(watchService, created, listener);
					}
					ManagerEventProcessor.processFiles(created, listener, "onCreate", params, ManagerEventProcessor.getIgnoreFiles());
				} catch (Exception e) {
					LOGGER.error("New file {} could not be processed", created, e);
				}
			}
			// Without reset the key is not signalled again and its folder stops being watched.
			key.reset();
		}
	}
}
