/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model;

import io.promind.logging.ICockpitLogger;

import java.io.Serializable;
import java.util.Map;

/** Where and as whom an adapter request is to be carried out. */
public class ApplicationContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;
	private String protocol;
	private String host;
	private int port;
	private String contextPath;
	private String dxcontextname;
	private String dxcontextidentifier;
	private String cockpitContextKey;
	private transient ICockpitLogger logger;
	private String extLogging;
	private String clientId;
	private String clientSecret;
	private Map<String, String> extLoggingParams;

	public ApplicationContext() {
	}

	public ApplicationContext(String username, String password, String protocol, String host, int port, String contextPath,
			String dxcontextname, String dxcontextidentifier, String cockpitContextKey) {
		this.username = username;
		this.password = password;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.contextPath = contextPath;
		this.dxcontextname = dxcontextname;
		this.dxcontextidentifier = dxcontextidentifier;
		this.cockpitContextKey = cockpitContextKey;
	}

	public ApplicationContext(String username, String password, String protocol, String host, int port, String contextPath,
			String dxcontextname, String dxcontextidentifier, String cockpitContextKey, ICockpitLogger logger) {
		this(username, password, protocol, host, port, contextPath, dxcontextname, dxcontextidentifier, cockpitContextKey);
		this.logger = logger;
	}

	public ApplicationContext(String username, String password, String protocol, String host, int port, String contextPath,
			String dxcontextname, String dxcontextidentifier, String cockpitContextKey, String extLogging, Map<String, String> extLoggingParams) {
		this(username, password, protocol, host, port, contextPath, dxcontextname, dxcontextidentifier, cockpitContextKey, null,
				extLogging, extLoggingParams);
	}

	public ApplicationContext(String username, String password, String protocol, String host, int port, String contextPath,
			String dxcontextname, String dxcontextidentifier, String cockpitContextKey, ICockpitLogger logger, String extLogging,
			Map<String, String> extLoggingParams) {
		this(username, password, protocol, host, port, contextPath, dxcontextname, dxcontextidentifier, cockpitContextKey, logger);
		this.extLogging = extLogging;
		this.extLoggingParams = extLoggingParams;
	}

	/** The id of the application that signs in (OAuth client id). */
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/** protocol://host[:port] */
	public String getHostURI() {
		return protocol + "://" + host + (port > 0 ? ":" + port : "");
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public ICockpitLogger getLogger() {
		return logger;
	}

	/** Where log entries are sent besides the log (a URL), or blank. */
	public String getExtLogging() {
		return extLogging;
	}

	public Map<String, String> getExtLoggingParams() {
		return extLoggingParams;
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

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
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

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getDxcontextname() {
		return dxcontextname;
	}

	public void setDxcontextname(String dxcontextname) {
		this.dxcontextname = dxcontextname;
	}

	public String getDxcontextidentifier() {
		return dxcontextidentifier;
	}

	public void setDxcontextidentifier(String dxcontextidentifier) {
		this.dxcontextidentifier = dxcontextidentifier;
	}

	public String getCockpitContextKey() {
		return cockpitContextKey;
	}

	public void setCockpitContextKey(String cockpitContextKey) {
		this.cockpitContextKey = cockpitContextKey;
	}
}
