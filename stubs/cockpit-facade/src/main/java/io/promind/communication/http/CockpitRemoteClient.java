/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http;

import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.http.utils.PropertiesUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/** Builds a client from the <prefix>.cockpitUrl, .username and .password lines of a properties file. */
public class CockpitRemoteClient {

	/** Runs a request of that type for the key (a process id), for a task when one is given. */
	public CockpitHttpResponse<String> process(CockpitHttpClient client, RequestType type, String key, String forTaskId, String body) {
		switch (type) {
		case PROCESS_START:
			String path = CockpitHttpClient.REST_PATH + "processapp/process/" + key + "/start";
			return client.post(StringUtils.isBlank(forTaskId) ? path : path + "?forTaskId=" + forTaskId, body, "application/json", null);
		default:
			throw new IllegalArgumentException("Request type " + type + " is not supported");
		}
	}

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
