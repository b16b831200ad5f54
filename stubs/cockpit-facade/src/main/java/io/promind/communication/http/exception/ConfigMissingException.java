/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http.exception;

public class ConfigMissingException extends ConfigException {

	private static final long serialVersionUID = 1L;

	public ConfigMissingException(String message) {
		super(message);
	}
}
