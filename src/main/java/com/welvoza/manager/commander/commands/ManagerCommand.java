/*
 * Downloads manager.jar over HTTPS on port 443, through the proxy settings in params, into the
 * given folder and returns the absolute path of the result.
 */
package com.welvoza.manager.commander.commands;

import com.welvoza.manager.commander.ConsoleParams;

import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.http.CockpitHttpClient;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerCommand {

	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerCommand.class);

	public String downloadManager(ConsoleParams params, String outputFileFolder, String versionRequested) {

		CockpitHttpClient client = new CockpitHttpClient(
				"downloads.vendor.example", 
				443,
				"https",
				"",
				"",
				"",
				"",
				params.getProxyHost(),
				params.getProxyPort(),
				params.getProxyUsername(),
				params.getProxyPassword(),
				params.getProxyDomain()
		);

		CockpitHttpResponse<String> downloadResponse = client.downloadFile("/repo/beta/", "manager.jar", outputFileFolder, "manager.jar", null);
		// The response result is treated as a file path and turned into an absolute path.
		File downloadedFile = new File(downloadResponse.getResult());
		return downloadedFile.getAbsolutePath();

	}

}
