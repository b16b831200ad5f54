/*
 * Runs a worker event by choosing the command module whose prefix matches the text before the
 * first ":" of the event's perform value, adding environment params to the event and handing it
 * the incoming records. processEvent builds a fresh list of modules on each call through
 * getCommands and runs the chosen module either once or once per record. It turns every failure
 * into a failed response instead of an exception. processFiles walks a watcher's location and
 * sends each regular file through processEvent as a copy of the named event that carries file
 * params. A shared list marks the files in progress, so concurrent walks skip a file that is
 * already being handled.
 */
package com.welvoza.manager.commander.utils;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.check.MonitoringCommands;
import com.welvoza.manager.commander.commands.cmd.CommandValues;
import com.welvoza.manager.commander.commands.cmd.ExecuteCommands;
import com.welvoza.manager.commander.commands.cmd.ManagerCommands;
import com.welvoza.manager.commander.commands.cockpit.CockpitCommands;
import com.welvoza.manager.commander.commands.csv.CsvCommands;
import com.welvoza.manager.commander.commands.database.DatabaseCommands;
import com.welvoza.manager.commander.commands.dummy.DummyCommands;
import com.welvoza.manager.commander.commands.excel.ExcelCommands;
import com.welvoza.manager.commander.commands.files.FilesystemCommands;
import com.welvoza.manager.commander.commands.ftp.FtpCommands;
import com.welvoza.manager.commander.commands.genericaction.GenericActionCommands;
import com.welvoza.manager.commander.commands.graph.MicrosoftGraphCommands;
import com.welvoza.manager.commander.commands.matcher.ContentMatcherCommands;
import com.welvoza.manager.commander.commands.r.RCommands;
import com.welvoza.manager.commander.commands.rpa.RpaCommands;
import com.welvoza.manager.commander.commands.storage.StorageCommandsOld;
import com.welvoza.manager.commander.commands.storage.WebdavCommands;
import com.welvoza.manager.commander.commands.sysadmin.SysAdminCommands;
import com.welvoza.manager.commander.commands.webserver.WebserverCommands;
import com.welvoza.manager.commander.commands.webservice.WebServiceCommands;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.adapter.facade.model.manager.CockpitManagerFolderListener;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.RestApiClientBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an event: picks the command module by the prefix of the event's "perform" ("prefix:name")
 * and runs it with the event's params and incoming records.
 */
public class ManagerEventProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerEventProcessor.class);

	/** Files in progress, so that one file is not handled twice at once. */
	private static final List<String> IGNORE_FILES = Collections.synchronizedList(Lists.newArrayList());

	/** Every command module; those that call the Cockpit server get the client. */
	static List<IManagerCommand> getCommands(RestApiClientBase client) {
		// A new instance of each module is created on every call, so nothing a module holds
		// carries over between events. Order matters only where two modules report the same
		// prefix, because processEvent takes the first match.
		return Lists.newArrayList(
				new ExecuteCommands(),
				new ManagerCommands(),
				new DummyCommands(),
				new ContentMatcherCommands(),
				new CockpitCommands(client),
				new GenericActionCommands(client),
				new WebServiceCommands(),
				new WebserverCommands(),
				new DatabaseCommands(),
				new CsvCommands(client),
				new ExcelCommands(client),
				new RCommands(),
				new RpaCommands(),
				new FilesystemCommands(),
				new FtpCommands(),
				new MicrosoftGraphCommands(),
				new SysAdminCommands(client),
				new MonitoringCommands(client),
				new WebdavCommands(),
				new StorageCommandsOld());
	}

	/**
	 * Never null and throws nothing: an event without a command, an unknown prefix or a failing
	 * command give a failed response with the reason.
	 */
	public static CockpitHttpResponse<CockpitGenericData> processEvent(CockpitManagerFeature feature, CockpitListenerEvent event,
			ConsoleParams params, String trigger, List<CockpitAdapterDataEntry> incomingDataList, CockpitAdapterDataEntry incomingData,
			RestApiClientBase client, Map<String, Object> envParams, CockpitGenericDataHierarchy inputData) {
		// The early returns only set an error on this object, so the caller gets a response object
		// even when nothing runs.
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		// A missing event or a blank perform gives a failed response that names the trigger, e.g.
		// trigger "poll" gives "No command to perform for poll".
		if (event == null || StringUtils.isBlank(event.getPerform())) {
			response.setError("No command to perform for " + trigger);
			return response;
		}
		String perform = event.getPerform();
		try {
			// Without a passed client, one is built from the params for the modules constructed
			// with a client; an exception here lands in the catch below.
			if (client == null) {
				client = ClientUtils.getClient(params, null, null);
			}
			// The prefix is the text before the first colon, e.g. "cmd:run-command" gives "cmd".
			// With no colon, substringBefore returns the whole perform, so a bare "cmd" also
			// selects the cmd module.
			String prefix = StringUtils.substringBefore(perform, ":");
			IManagerCommand command = null;
			for (IManagerCommand candidate : getCommands(client)) {
				// Matching ignores case, so "CMD:run-command" reaches the same module; a module
				// with a null prefix is never chosen.
				if (candidate.getCommandPrefix() != null && StringUtils.equalsIgnoreCase(candidate.getCommandPrefix(), prefix)) {
					command = candidate;
					break;
				}
			}
			if (command == null) {
				response.setError("No command module for " + perform);
				LOGGER.error("{}: no command module for {}", trigger, perform);
				return response;
			}
			if (envParams != null) {
				// Each env param goes into the event when the event lacks that key or its text
				// differs, so env values override event params of the same key.
				for (Map.Entry<String, Object> envParam : envParams.entrySet()) {
					// an event param given back as its text keeps its own value (a map stays a map)
					Object current = event.getParams().get(envParam.getKey());
					if (current == null || !String.valueOf(current).equals(String.valueOf(envParam.getValue()))) {
						event.addParam(envParam.getKey(), envParam.getValue());
					}
				}
			}
			// A non-empty hierarchy replaces both the incoming list and the single record: the
			// list becomes its map's values in the map's iteration order, and the record becomes
			// the first of them.
			if (inputData != null && inputData.getDataMap() != null && !inputData.getDataMap().isEmpty()) {
				incomingDataList = Lists.newArrayList(inputData.getDataMap().values());
				incomingData = incomingDataList.get(0);
			}
			LOGGER.info("{}: {}", trigger, perform);
			// Run-for-each also needs a non-empty list; otherwise the command runs once below with
			// the single record.
			if (event.isRunForEach() && incomingDataList != null && !incomingDataList.isEmpty()) {
				// Collects the data of each successful run in record order, e.g. three records
				// that each return one entry give three entries.
				CockpitGenericData results = new CockpitGenericData();
				for (CockpitAdapterDataEntry record : incomingDataList) {
					// Each run gets the whole list plus the current record. The response is
					// overwritten on every run, so the object returned is the last run's response
					// with its result replaced by the collected data.
					response = command.run(perform, params, feature, event, incomingDataList, record, inputData);
					// The first null or failing run stops the loop and is returned. Later records
					// do not run and the data collected so far is dropped.
					if (response == null || !response.isSuccess()) {
						return response != null ? response : failed(perform);
					}
					if (response.getResult() != null) {
						results.getData().addAll(response.getResult().getData());
					}
				}
				response.setResult(results);
				return response;
			}
			// Single run with the passed record or the one taken from the hierarchy; a null from
			// the module becomes a failed response.
			response = command.run(perform, params, feature, event, incomingDataList, incomingData, inputData);
			return response != null ? response : failed(perform);
		} catch (Exception e) {
			// Any exception from building the client, looking up the module or the run becomes a
			// fresh failed response holding the exception text, so callers such as processFiles
			// never see it thrown.
			LOGGER.error("{}: {} failed", trigger, perform, e);
			response = new CockpitHttpResponse<>();
			response.setError(perform + " failed: " + e);
			return response;
		}
	}

	/**
	 * Failed response for a module that returned null, e.g. "cmd:run-command gave no response".
	 */
	private static CockpitHttpResponse<CockpitGenericData> failed(String perform) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		response.setError(perform + " gave no response");
		return response;
	}

	/**
	 * Returns the field itself, so every caller that passes it to processFiles shares the same
	 * in-progress marks.
	 */
	public static List<String> getIgnoreFiles() {
		return IGNORE_FILES;
	}

	/**
	 * Runs the watcher's event of that name once for each file at location (a folder, walked
	 * through, or one file), with the file params; files in ignoreFiles are passed over.
	 */
	public static void processFiles(Path location, CockpitManagerFolderListener listener, String eventName, ConsoleParams params,
			List<String> ignoreFiles) {
		if (location == null || listener == null) {
			LOGGER.warn("No watcher found to process files for event {}", eventName);
			return;
		}
		// Events are looked up by name in the watcher's map; a missing map or name logs a warning
		// and nothing runs.
		CockpitListenerEvent event = listener.getEvents() != null ? listener.getEvents().get(eventName) : null;
		if (event == null) {
			LOGGER.warn("Watcher {} has no event {}", listener.getKey(), eventName);
			return;
		}
		List<Path> files;
		// Files.walk includes location itself, so a single file given as location yields just that
		// file. The stream is closed by try-with-resources, and sorting by path gives a stable run
		// order. A walk error, e.g. a missing folder, ends the call before anything runs.
		try (Stream<Path> walk = Files.walk(location)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		} catch (Exception e) {
			LOGGER.error("Files of {} cannot be read", location, e);
			return;
		}
		Gson gson = GsonCockpit.createDefault();
		// Root is the watcher's configured location, not the walked one, so FILELOCATIONREL is
		// relative to the watcher folder. With root /in, file /in/a/b.csv gives "a", and a file
		// directly in /in gives "".
		Path root = Paths.get(listener.getLocation()).toAbsolutePath();
		for (Path file : files) {
			String fileName = file.toAbsolutePath().toString();
			// The check and the add happen while holding the list's own lock, so two threads
			// cannot both claim a file. A file that is already listed is skipped, not waited for.
			synchronized (ignoreFiles) {
				if (ignoreFiles.contains(fileName)) {
					continue;
				}
				ignoreFiles.add(fileName);
			}
			try {
				Path folder = file.toAbsolutePath().getParent();
				// A JSON round trip deep-copies the event, so each file's params stay off the
				// watcher's shared event and off other files' copies.
				CockpitListenerEvent fileEvent = gson.fromJson(gson.toJson(event), CockpitListenerEvent.class);
				fileEvent.addParam(CommandValues.FILELOCATION.name(), fileName);
				fileEvent.addParam(CommandValues.FILELOCATIONABS.name(), folder.toString());
				fileEvent.addParam(CommandValues.FILELOCATIONREL.name(), root.relativize(folder).toString());
				fileEvent.addParam(CommandValues.FILENAME.name(), file.getFileName().toString());
				fileEvent.addParam(CommandValues.EVENTKEY.name(), listener.getKey());
				// No client is passed, so each file's run builds its own client from params.
				// processEvent does not throw, so a failure is only logged and the loop goes on.
				CockpitHttpResponse<CockpitGenericData> result = processEvent(null, fileEvent, params, eventName, null, null, null, null, null);
				LOGGER.info("{} {} for {}: {}", listener.getKey(), eventName, fileName, result.isSuccess() ? "done" : "failed");
			} finally {
				// Runs even when a step above throws, so the file is unmarked and a later walk can
				// pick it up again.
				ignoreFiles.remove(fileName);
			}
		}
	}
}
