/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http.utils;

import java.io.File;

public class PropertiesUtils {

	/** ${user.home}/cockpit365/automation/ */
	public static String getPropertyBasePath() {
		return System.getProperty("user.home").replace('\\', '/') + "/cockpit365/automation/";
	}

	/** The name itself when it is absolute, else the name under the property base path. */
	public static String getPropertyPath(String name) {
		if (name == null) {
			return null;
		}
		return new File(name).isAbsolute() || name.startsWith("/") ? name : getPropertyBasePath() + name;
	}
}
