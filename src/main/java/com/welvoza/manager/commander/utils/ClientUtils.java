package com.welvoza.manager.commander.utils;

import com.welvoza.manager.commander.ConsoleParams;

import io.promind.communication.http.CockpitHttpClient;
import io.promind.communication.http.RestApiClientBase;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Cockpit clients: from the worker's connection params, or from a credentials profile.
 */
public class ClientUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientUtils.class);

	/**
	 * A client of the profile's host, port, protocol, username, password and scope (the given
	 * properties first); without a profile, when it cannot be read or names no host, the worker's
	 * own connection.
	 */
	public static RestApiClientBase getClient(ConsoleParams params, String credentialsProfile, Map<String, String> properties) {
		if (StringUtils.isNotBlank(credentialsProfile)) {
			try {
				Map<String, String> profile = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile, properties);
				if (StringUtils.isBlank(profile.get("host"))) {
					return new RestApiClientBase(getCockpitClient(params));
				}
				int port = StringUtils.isNumeric(profile.get("port")) ? Integer.parseInt(profile.get("port")) : 0;
				return new RestApiClientBase(new CockpitHttpClient(profile.get("host"), port, profile.get("protocol"),
						profile.get("username"), profile.get("password"), profile.get("scope"), null));
			} catch (Exception e) {
				LOGGER.error("Credentials {} cannot be used, the worker's connection is used instead: {}", credentialsProfile, e.getMessage());
			}
		}
		return new RestApiClientBase(getCockpitClient(params));
	}

	public static CockpitHttpClient getCockpitClient(ConsoleParams params) {
		return new CockpitHttpClient(params.getHost(), params.getPort(), params.getProtocol(), params.getUsername(),
				params.getPassword(), params.getScope(), null);
	}
}
