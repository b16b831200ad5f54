/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http;

import io.promind.communication.http.utils.PropertiesUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/** Builds a client from the <prefix>.cockpitUrl, .username and .password lines of a properties file. */
public class CockpitRemoteClient {

	public CockpitHttpClient getClient(String propertiesFile) {
		String prefix = StringUtils.substringBefore(propertiesFile, "-");
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(PropertiesUtils.getPropertyPath(propertiesFile))) {
			properties.load(in);
		} catch (Exception e) {
			throw new IllegalStateException("Properties file " + propertiesFile + " cannot be read", e);
		}
		URI url = URI.create(properties.getProperty(prefix + ".cockpitUrl", ""));
		int port = url.getPort() > 0 ? url.getPort() : ("https".equalsIgnoreCase(url.getScheme()) ? 443 : 80);
		return new CockpitHttpClient(url.getHost(), port, url.getScheme(), properties.getProperty(prefix + ".username"),
				properties.getProperty(prefix + ".password"), null, null);
	}
}
