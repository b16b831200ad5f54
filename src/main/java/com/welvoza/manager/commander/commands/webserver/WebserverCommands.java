/*
 * Handles the "webserver:download" manager command. It joins the event's downloadFolder parameter
 * with the incoming entry's "file" value and checks that the resulting path resolves inside that
 * folder and exists. If both hold, it returns the file's absolute location and its given name as
 * result data. run strips the command prefix, lowercases the rest and dispatches on it, while
 * isInsideFolder does the containment check. Any other command name, or a blank remainder, returns
 * a response with no result set.
 */
package com.welvoza.manager.commander.commands.webserver;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.welvoza.manager.commander.utils.VelocityTools;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.exception.ConfigException;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebserverCommands extends ManagerCommandBase implements IManagerCommand {
	
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(WebserverCommands.class);
	
	@Override
	public Help getHelp() {
		Help help = new Help("webserver", "Web Server", "", "Web Server", "");
		
		return help;
	}
	
	@Override
	public String getCommandPrefix() {
		return "webserver";
	}
	
	@Override
	public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params,
			CockpitManagerFeature feature, CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList,
			CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent) {
		
		ManagerConfigUtils.getCapability(params);
		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();
		
		LOGGER.info("Webserver run: {}", command);
		
		// Check command params
		String fileLocation = (String) ParamUtils.getParam(event.getParams(), "filelocation", null);
		String fileName = (String) ParamUtils.getParam(event.getParams(), "filename", null);
		
		fileLocation = VelocityTools.evaluate(fileLocation, null, event.getParams());
		fileName = VelocityTools.evaluate(fileName, null, event.getParams());
		
		String execute = command;
		// Removes "webserver:" wherever it occurs, and lowercasing follows, so
		// "webserver:Download" becomes "download" and matching ignores case.
		execute = StringUtils.replace(execute, getCommandPrefix() + ":", "");
		execute = execute.toLowerCase();
		
		Map<String, String> cockpitProps = null;
		String credentialsProfile = event.getCredentials();
		String basePath = event.getParamAsString("downloadFolder");
		
		// A ConfigException while loading profile properties is only logged and run continues; the
		// download branch never reads these properties.
		try {
			cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile);
		} catch (ConfigException e1) {
			LOGGER.error("RPA entries in config", e1);
		}
		
		// check event command
		if (StringUtils.isNotBlank(execute)) {
			switch (execute) {
			case "download":
				
				CockpitGenericData data = new CockpitGenericData();
				
				// The path is built by plain string concatenation, so basePath "/data" and file
				// "a/b.txt" give "/data/a/b.txt"; a null basePath gives a string starting with
				// "null/".
				String absoluteFileLocation = basePath + "/" + incomingData.getAsString("file");
				File absoluteFileFile = new File(absoluteFileLocation);
				// Containment is tested before existence. When either test fails, the result data
				// is still set but holds no entries, so callers must look for the entry rather
				// than rely on the response status.
				if (isInsideFolder(new File(basePath + "/"), absoluteFileFile) && absoluteFileFile.exists()) {
					LOGGER.info("File {} found", absoluteFileLocation);
					data.addDataEntry("fileAbsoluteLocation", absoluteFileLocation);
					
					data.addDataEntry("filenamne", incomingData.getAsString("file"));
				} else {
					LOGGER.error("File {} not found", absoluteFileLocation);
				}
				
				commandResult.setResult(data);
				
				break;
			}
		}
		
		return commandResult;
	}
	
	/**
	 * Both paths are resolved canonically, which resolves ".." segments and symbolic links, and
	 * then compared by whole path elements. So "/data/../etc/x" becomes "/etc/x" and fails for
	 * folder "/data", and "/data2/x" also fails because "data2" is a different element from
	 * "data". Any IOException during resolution counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
}
