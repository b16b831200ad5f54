package com.welvoza.manager.commander.utils;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitManagerConfig;
import io.promind.communication.http.utils.PropertiesUtils;
import io.promind.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where the worker's capabilities file, exec folder and command scripts are.
 */
public class ManagerConfigUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerConfigUtils.class);

	/** <property base path><configWorker>.capabilities.json */
	public static String getCapabilitiesFile(ConsoleParams params) {
		return PropertiesUtils.getPropertyBasePath() + params.getConfigWorker() + ".capabilities.json";
	}

	/**
	 * The capabilities file read, each watcher with its key; null when it cannot be read, or when it is
	 * missing: then an empty one is written, as the websocket login does.
	 */
	public static CockpitManagerConfig getCapability(ConsoleParams params) {
		File capabilitiesFile = new File(getCapabilitiesFile(params));
		if (!capabilitiesFile.exists()) {
			CockpitManagerConfig emptyCapability = new CockpitManagerConfig();
			emptyCapability.initEmpty();
			FileUtils.dumpStringToFile(GsonCockpit.createDefault().toJson(emptyCapability), capabilitiesFile.getPath());
			LOGGER.error("Capabilities file was not found. Created a new file at {}", capabilitiesFile);
			return null;
		}
		try {
			String json = FileUtils.getStreamToString(new FileInputStream(capabilitiesFile));
			CockpitManagerConfig capability = GsonCockpit.createDefault().fromJson(json, CockpitManagerConfig.class);
			if (capability != null && capability.getWatchers() != null) {
				capability.getWatchers().forEach((key, watcher) -> {
					if (watcher != null) {
						watcher.setKey(key);
					}
				});
			}
			return capability;
		} catch (Exception e) {
			LOGGER.error("Capabilities file {} cannot be read", capabilitiesFile, e);
			return null;
		}
	}

	/** The exec folder of this worker and profile, ending with "/". */
	public static String getExecutionBasePath(ConsoleParams params) {
		return ManagerCommandBase.getFileLocationInExec(params, null, "");
	}

	/** The first existing <repo>/<id>; the id itself when no repo holds it. */
	public static String resolveCommand(List<String> repos, String id) {
		if (repos != null) {
			for (String repo : repos) {
				File command = new File(resolvePath(repo), id);
				if (command.exists()) {
					return command.getAbsolutePath();
				}
			}
		}
		LOGGER.warn("Command {} not found in repos {}", id, repos);
		return id;
	}

	/** A path as it is when absolute, else below the property base path. */
	public static String resolvePath(String path) {
		return PropertiesUtils.getPropertyPath(path);
	}
}
