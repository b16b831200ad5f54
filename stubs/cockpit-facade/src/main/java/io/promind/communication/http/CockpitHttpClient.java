/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;
import io.promind.adapter.facade.domain.module_1_1.system.system_objectclass.ISYSTEMObjectClass;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.result.IMapResult;
import io.promind.logging.model.Status;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.lang3.StringUtils;

/** HTTP client of a Cockpit server (commons-httpclient 3.1, basic authentication). */
public class CockpitHttpClient {

	public static final String REST_PATH = "/cockpit/service/rest/";

	private final String host;
	private final int port;
	private final String protocol;
	private final HttpClient client = new HttpClient();

	public CockpitHttpClient(String host, int port, String protocol) {
		this(host, port, protocol, null, null, null, null);
	}

	public CockpitHttpClient(String host, int port, String protocol, String username, String password, String scope, String token) {
		this.host = host;
		this.port = port;
		this.protocol = StringUtils.defaultIfBlank(protocol, "https");
		if (StringUtils.isNotBlank(username)) {
			String user = StringUtils.isNotBlank(scope) ? username + "#" + scope : username;
			client.getParams().setAuthenticationPreemptive(true);
			client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
		}
	}

	public CockpitHttpClient(String host, int port, String protocol, String username, String password, String scope, String token,
			String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, String proxyDomain) {
		this(host, port, protocol, username, password, scope, token);
		if (StringUtils.isNotBlank(proxyHost)) {
			client.getHostConfiguration().setProxy(proxyHost, proxyPort);
			if (StringUtils.isNotBlank(proxyUsername)) {
				client.getState().setProxyCredentials(AuthScope.ANY,
						new NTCredentials(proxyUsername, proxyPassword, "", StringUtils.defaultString(proxyDomain)));
			}
		}
	}

	public HttpClient getClient() {
		return client;
	}

	public String getBaseUrl() {
		return protocol + "://" + host + (port > 0 ? ":" + port : "");
	}

	public CockpitHttpResponse<String> get(String path) {
		return get(path, null);
	}

	public CockpitHttpResponse<String> get(String path, IMapResult<Object> mapResult) {
		return execute(new GetMethod(getBaseUrl() + path), mapResult);
	}

	public CockpitHttpResponse<String> post(String path, String body, String contentType, IMapResult<Object> mapResult) {
		PostMethod post = new PostMethod(getBaseUrl() + path);
		try {
			post.setRequestEntity(new StringRequestEntity(StringUtils.defaultString(body), StringUtils.defaultIfBlank(contentType, "application/json"), "UTF-8"));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return execute(post, mapResult);
	}

	/** Posts a JSON text, or the JSON of a bean, to a path below /cockpit/service/rest/. */
	public CockpitHttpResponse<String> postJson(String restPath, Object body) {
		String json = body instanceof String ? (String) body : GsonCockpit.createDefault().toJson(body);
		return post(REST_PATH + StringUtils.removeStart(restPath, "/"), json, "application/json", null);
	}

	/** Saves path+fileName into outputFolder/outputName; the result is the saved file's path. */
	public CockpitHttpResponse<String> downloadFile(String path, String fileName, String outputFolder, String outputName, IMapResult<Object> mapResult) {
		CockpitHttpResponse<String> response = new CockpitHttpResponse<>();
		GetMethod get = new GetMethod(getBaseUrl() + path + fileName);
		try {
			int status = client.executeMethod(get);
			response.setStatusCode(status);
			if (status >= 200 && status < 300) {
				File target = new File(StringUtils.defaultIfBlank(outputFolder, "."), StringUtils.defaultIfBlank(outputName, fileName));
				if (target.getParentFile() != null) {
					target.getParentFile().mkdirs();
				}
				try (InputStream in = get.getResponseBodyAsStream()) {
					Files.copy(in, Paths.get(target.getPath()), StandardCopyOption.REPLACE_EXISTING);
				}
				response.setResult(target.getPath(), Status.SUCCESS);
			} else {
				response.setError("Download of " + fileName + " failed with HTTP " + status);
			}
		} catch (Exception e) {
			response.setError("Download of " + fileName + " failed: " + e.getMessage());
		} finally {
			get.releaseConnection();
		}
		return response;
	}

	public CockpitHttpResponse<String> get(String path, String mediaType, Map<String, String> headers, IMapResult<Object> mapResult) {
		GetMethod get = new GetMethod(getBaseUrl() + path);
		get.setRequestHeader("Accept", StringUtils.defaultIfBlank(mediaType, "application/json"));
		if (headers != null) {
			headers.forEach(get::setRequestHeader);
		}
		return execute(get, mapResult);
	}

	/** Uploads a local file (multipart, part "file") to a path below /cockpit/service/rest/. */
	public CockpitHttpResponse<String> uploadFile(String localPath, String restPath) {
		PostMethod post = new PostMethod(getBaseUrl() + REST_PATH + StringUtils.removeStart(restPath, "/"));
		try {
			File file = new File(localPath);
			post.setRequestEntity(new MultipartRequestEntity(new Part[] { new FilePart("file", file.getName(), file) }, post.getParams()));
		} catch (Exception e) {
			CockpitHttpResponse<String> response = new CockpitHttpResponse<>();
			response.setError("File " + localPath + " cannot be read: " + e.getMessage());
			return response;
		}
		return execute(post, null);
	}

	/** Reads an object by its type and id; fields names the relations to load with it. */
	public CockpitHttpResponse<String> getById(Class<? extends ISYSTEMObjectClass> type, String id) {
		return getById(type, id, null);
	}

	public CockpitHttpResponse<String> getById(Class<? extends ISYSTEMObjectClass> type, String id, String fields) {
		String path = REST_PATH + objectPath(type) + "/" + id;
		return get(StringUtils.isBlank(fields) ? path : path + "?fields=" + fields, null);
	}

	/**
	 * Searches objects of a type; the query (of that type, e.g. QUERY: field="value", URL-encoded)
	 * and the fields to load go as parameters, at most max results.
	 */
	public CockpitHttpResponse<String> search(String contextPath, Class<? extends ISYSTEMObjectClass> type, String queryType, String query,
			String fields, int max, IMapResult<Object> mapResult) {
		String path = contextPath + "/service/rest/" + objectPath(type) + "?" + StringUtils.lowerCase(queryType) + "=" + query + "&max=" + max
				+ (StringUtils.isBlank(fields) ? "" : "&fields=" + fields);
		return get(path, mapResult);
	}

	public CockpitHttpResponse<IBASEObject> postForId(IBASEObject object) {
		return postForId(object, null);
	}

	/** Stores the object; the id it gets is set on it. postActions names what the server does after. */
	public CockpitHttpResponse<IBASEObject> postForId(IBASEObject object, String postActions) {
		String path = objectPath(object.getClass()) + (StringUtils.isBlank(postActions) ? "" : "?postActions=" + postActions);
		CockpitHttpResponse<String> posted = postJson(path, object);
		CockpitHttpResponse<IBASEObject> response = new CockpitHttpResponse<>(posted);
		if (posted.isSuccess()) {
			JsonObject result = JsonParser.parseString(posted.getResult()).getAsJsonObject().getAsJsonObject("result");
			if (result != null && result.has("cockpitId")) {
				object.setCockpitId(result.get("cockpitId").getAsString());
			}
			response.setResult(object);
		}
		return response;
	}

	/**
	 * "<area>app/<module>-<area>-<type>" of a model class, e.g. CONTENTDocumentImpl in
	 * ...module_1_1.content.content_document gives contentapp/module_1_1-content-content_document.
	 */
	static String objectPath(Class<?> type) {
		String[] packages = StringUtils.substringAfter(type.getPackage().getName(), ".domain.").split("\\.");
		return packages[1] + "app/" + String.join("-", packages);
	}

	/** Posts JSON to any URL, with extra headers. */
	public static CockpitHttpResponse<String> postTo(String url, String json, Map<String, String> headers) {
		PostMethod post = new PostMethod(url);
		try {
			post.setRequestEntity(new StringRequestEntity(json, "application/json", "UTF-8"));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		if (headers != null) {
			headers.forEach(post::setRequestHeader);
		}
		return new CockpitHttpClient(null, 0, null).execute(post, null);
	}

	private CockpitHttpResponse<String> execute(HttpMethod method, IMapResult<Object> mapResult) {
		CockpitHttpResponse<String> response = new CockpitHttpResponse<>();
		try {
			int status = client.executeMethod(method);
			String body = method.getResponseBodyAsString();
			response.setStatusCode(status);
			response.setResponse(body);
			response.setResult(body, status >= 200 && status < 300 ? Status.SUCCESS : Status.FAILURE_CANCELLED);
			if (mapResult != null) {
				mapResult.put("statusCode", status);
			}
		} catch (Exception e) {
			response.setError(method.getName() + " " + getBaseUrl() + " failed: " + e);
		} finally {
			method.releaseConnection();
		}
		return response;
	}
}
