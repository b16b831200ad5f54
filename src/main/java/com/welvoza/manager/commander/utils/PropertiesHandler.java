package com.welvoza.manager.commander.utils;

import com.welvoza.manager.commander.ConsoleParams;
import com.google.common.collect.Maps;

import io.promind.communication.http.exception.ConfigException;
import io.promind.communication.http.utils.PropertiesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the "<profile>.<key>=<value>" lines of the worker's properties file.
 */
public class PropertiesHandler {

	/** The profile the worker's Cockpit connection is read from. */
	public static final String COCKPIT_PROFILE = "c365";

	public static Map<String, String> getPropertiesForProfile(ConsoleParams params) throws ConfigException {
		return getPropertiesForProfile(params, COCKPIT_PROFILE);
	}

	/**
	 * The given properties when there are any, else the profile's entries from the file.
	 */
	public static Map<String, String> getPropertiesForProfile(ConsoleParams params, String profile, Map<String, String> properties) throws ConfigException {
		if (properties != null && !properties.isEmpty()) {
			return properties;
		}
		return getPropertiesForProfile(params, profile);
	}

	/**
	 * The entries of the profile with the "<profile>." prefix stripped; a missing file or profile
	 * throws.
	 */
	public static Map<String, String> getPropertiesForProfile(ConsoleParams params, String profile) throws ConfigException {
		String propertiesPath = PropertiesUtils.getPropertyPath(params.getPropertiesFile());
		if (propertiesPath == null || !new File(propertiesPath).exists()) {
			throw new ConfigException("Properties file " + propertiesPath + " not found");
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(propertiesPath)) {
			properties.load(in);
		} catch (Exception e) {
			throw new ConfigException("Properties file " + propertiesPath + " cannot be read: " + e.getMessage());
		}
		Map<String, String> profileProperties = Maps.newHashMap();
		String prefix = profile + ".";
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith(prefix)) {
				profileProperties.put(name.substring(prefix.length()), properties.getProperty(name).trim());
			}
		}
		if (profileProperties.isEmpty()) {
			throw new ConfigException("Profile " + profile + " not found in " + propertiesPath);
		}
		return profileProperties;
	}
}
