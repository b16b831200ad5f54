/*
 * Entry point of the worker: parses the arguments into one ConsoleParams and runs the action it
 * names, passing the same options on to the command classes.
 */
package com.welvoza.manager.commander;

import com.welvoza.manager.commander.commands.ManagerBotCommand;
import com.welvoza.manager.commander.commands.ManagerCommand;
import com.welvoza.manager.commander.commands.ProcessCommand;
import com.welvoza.manager.commander.commands.admin.DbBackupCommands;
import com.beust.jcommander.JCommander;

import io.promind.communication.facade.CockpitHttpResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start of the worker: reads the options into ConsoleParams and runs the action named by the first
 * main argument.
 */
public class ManagerCommander {

	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerCommander.class);

	public static void main(String[] args) throws Exception {
		ConsoleParams params = new ConsoleParams();
		// Parsing throws for an unknown option or a bad value, so main ends before any action
		// runs.
		JCommander.newBuilder().addObject(params).build().parse(args);

		switch (params.getAction()) {
		case "bot":
			// init keeps running the worker; it returns only when the start failed
			new ManagerBotCommand().init(params);
			System.exit(1);
			break;
		case "process":
			// The process action runs prepareConfig on the same options before ProcessCommand
			// executes with them.
			new ManagerBotCommand().prepareConfig(params);
			CockpitHttpResponse<String> processResponse = new ProcessCommand().executeProcessCommand(params);
			// On success the result is printed; otherwise the message is printed, or the result
			// when the message is blank.
			System.out.println(processResponse.isSuccess() ? processResponse.getResult() : StringUtils.defaultIfBlank(processResponse.getMessage(), processResponse.getResult()));
			break;
		case "download":
			System.out.println(new ManagerCommand().downloadManager(params, StringUtils.defaultIfBlank(params.getBasePath(), "."), null));
			break;
		case "dbupgrade":
			new DbBackupCommands().performSchemaUpgrade(params);
			break;
		case "dbbackup":
			DbBackupCommands.backupDatabase();
			break;
		default:
			// An unknown action is only logged; main then returns without running anything.
			LOGGER.error("Unknown action {}", params.getAction());
			break;
		}
	}
}
