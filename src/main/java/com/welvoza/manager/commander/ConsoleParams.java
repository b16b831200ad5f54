/*
 * Holds the worker's command line options. JCommander fills the annotated private fields directly
 * when ManagerCommander parses the arguments, converting each value to the field's type, so
 * parsing needs none of the setters. Arguments that are neither options nor option values collect
 * in actions, and getAction reduces them to one action name. An option that is not given keeps the
 * field's Java default: null for a String, 0 for an int and false for a boolean.
 */
package com.welvoza.manager.commander;

import com.beust.jcommander.Parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Command line options of the worker. The first main argument names the action (default "bot").
 */
public class ConsoleParams implements Serializable {

	/**
	 * Serialization compares this number with that of a stored instance; it has to change when a
	 * field change makes old serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Without names this is JCommander's main parameter: every free argument is appended here in
	 * command line order, so "process extra" gives ["process", "extra"], and only the first
	 * element is ever read, by getAction.
	 */
	@Parameter(description = "bot | process | download | dbupgrade | dbbackup")
	private List<String> actions = new ArrayList<>();

	@Parameter(names = "-props", description = "Properties file (absolute, or below the property base path)")
	private String propertiesFile;

	@Parameter(names = "-configWorker", description = "Worker name; the capabilities file is <name>.capabilities.json")
	private String configWorker;

	@Parameter(names = "-host", description = "Cockpit host")
	private String host;

	/**
	 * JCommander converts the value to int and rejects text that is not a number before main
	 * reaches the action; without the option the port stays 0.
	 */
	@Parameter(names = "-port", description = "Cockpit port")
	private int port;

	@Parameter(names = "-protocol", description = "Cockpit protocol (http or https)")
	private String protocol;

	@Parameter(names = "-contextPath", description = "Cockpit context path")
	private String contextPath;

	@Parameter(names = "-username", description = "Cockpit user")
	private String username;

	@Parameter(names = "-password", description = "Cockpit password")
	private String password;

	@Parameter(names = "-scope", description = "Cockpit scope of the user")
	private String scope;

	@Parameter(names = "-wssUrl", description = "Websocket URL (default from protocol, host, port and context path)")
	private String wssUrl;

	/**
	 * A boolean option takes no value: naming it on the command line sets true, and leaving it out
	 * keeps false.
	 */
	@Parameter(names = "-wssforce", description = "Force the worker registration")
	private boolean wssforce;

	@Parameter(names = "-skipWebsocket", description = "Do not register and connect to the Cockpit websocket")
	private boolean skipWebsocket;

	/**
	 * Stays 0 when the option is left out, which by its description means that no web server is
	 * started.
	 */
	@Parameter(names = "-webserverPort", description = "Port of the /command and /health web server (0: none)")
	private int webserverPort;

	/**
	 * Both thread counts stay 0 unless they are given on the command line.
	 */
	@Parameter(names = "-webserverMaxThreads", description = "Maximum web server threads (more than 1: multi threaded)")
	private int webserverMaxThreads;

	@Parameter(names = "-webserverMinThreads", description = "Minimum web server threads")
	private int webserverMinThreads;

	@Parameter(names = "-debug", description = "Log more details")
	private boolean debug;

	@Parameter(names = "-processId", description = "Process to start (action process; none lists the processes)")
	private String processId;

	@Parameter(names = "-testProfileSuffix", description = "Test mode: external tasks come from <topic>_<suffix>.properties")
	private String testProfileSuffix;

	@Parameter(names = "-proxyHost", description = "Proxy host")
	private String proxyHost;

	/**
	 * Like the other ports, this is 0 when no -proxyPort is given.
	 */
	@Parameter(names = "-proxyPort", description = "Proxy port")
	private int proxyPort;

	@Parameter(names = "-proxyUsername", description = "Proxy user")
	private String proxyUsername;

	@Parameter(names = "-proxyPassword", description = "Proxy password")
	private String proxyPassword;

	@Parameter(names = "-proxyDomain", description = "Proxy domain")
	private String proxyDomain;

	/**
	 * Null when not given; the download action then falls back to the working folder ".".
	 */
	@Parameter(names = "-b", description = "Base path of the installation")
	private String basePath;

	@Parameter(names = "-jdbcbase", description = "JDBC URL base of the database")
	private String jdbcbase;

	@Parameter(names = "-versionInstalled", description = "Installed build")
	private String versionInstalled;

	@Parameter(names = "-currentVersion", description = "Current build")
	private String currentVersion;

	/**
	 * Reads only the first free argument and defaults to "bot" when there is none, so an empty
	 * command line starts the worker; a name outside the known actions is returned as it is and
	 * reported by ManagerCommander.
	 */
	public String getAction() {
		return actions.isEmpty() ? "bot" : actions.get(0);
	}

	public String getPropertiesFile() {
		return propertiesFile;
	}

	/**
	 * Each setter replaces the parsed value on this same instance, so every holder of the instance
	 * sees the change.
	 */
	public void setPropertiesFile(String propertiesFile) {
		this.propertiesFile = propertiesFile;
	}

	public String getConfigWorker() {
		return configWorker;
	}

	public void setConfigWorker(String configWorker) {
		this.configWorker = configWorker;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getWssUrl() {
		return wssUrl;
	}

	public void setWssUrl(String wssUrl) {
		this.wssUrl = wssUrl;
	}

	public boolean isWssforce() {
		return wssforce;
	}

	public void setWssforce(boolean wssforce) {
		this.wssforce = wssforce;
	}

	public boolean isSkipWebsocket() {
		return skipWebsocket;
	}

	public void setSkipWebsocket(boolean skipWebsocket) {
		this.skipWebsocket = skipWebsocket;
	}

	public int getWebserverPort() {
		return webserverPort;
	}

	public void setWebserverPort(int webserverPort) {
		this.webserverPort = webserverPort;
	}

	public int getWebserverMaxThreads() {
		return webserverMaxThreads;
	}

	public void setWebserverMaxThreads(int webserverMaxThreads) {
		this.webserverMaxThreads = webserverMaxThreads;
	}

	public int getWebserverMinThreads() {
		return webserverMinThreads;
	}

	public void setWebserverMinThreads(int webserverMinThreads) {
		this.webserverMinThreads = webserverMinThreads;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getTestProfileSuffix() {
		return testProfileSuffix;
	}

	public void setTestProfileSuffix(String testProfileSuffix) {
		this.testProfileSuffix = testProfileSuffix;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getProxyDomain() {
		return proxyDomain;
	}

	public void setProxyDomain(String proxyDomain) {
		this.proxyDomain = proxyDomain;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getJdbcbase() {
		return jdbcbase;
	}

	public void setJdbcbase(String jdbcbase) {
		this.jdbcbase = jdbcbase;
	}

	public String getVersionInstalled() {
		return versionInstalled;
	}

	public void setVersionInstalled(String versionInstalled) {
		this.versionInstalled = versionInstalled;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
}
