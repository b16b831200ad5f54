/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model;

import java.io.Serializable;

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
