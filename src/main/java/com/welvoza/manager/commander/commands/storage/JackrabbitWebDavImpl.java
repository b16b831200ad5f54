/*
 * WebDAV operations on a remote folder. Each method builds a jackrabbit or httpclient request for
 * a path below the context's folder, sends it through one shared HTTP client and maps the HTTP
 * status to a CockpitHttpResponse. url turns a path into an encoded URL, and join glues path parts
 * together, skipping blank ones. execute serves the methods that need only a status and consumes
 * the body; downloadFile and listFolder read the body themselves. The client is created on first
 * use from the context passed at that time.
 */
package com.welvoza.manager.commander.commands.storage;

import io.promind.adapter.facade.domain.module_1_1.content.content_document.CONTENTDocumentImpl;
import io.promind.adapter.facade.domain.module_1_1.content.content_folder.CONTENTFolderImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.utils.StorageUtils;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.result.IMapResult;
import io.promind.logging.model.Status;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.HttpMkcol;
import org.apache.jackrabbit.webdav.client.methods.HttpMove;
import org.apache.jackrabbit.webdav.client.methods.HttpPropfind;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;

/**
 * WebDAV client (jackrabbit-webdav methods on httpclient 4.5) of the folder
 * protocol://host:port + context path of an application context, with basic authentication. Paths
 * are below that folder.
 */
public class JackrabbitWebDavImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Built once, with the credentials of the first context passed to getClient; transient, so it
	 * is rebuilt after deserialization.
	 */
	private transient CloseableHttpClient client;

	/** The HTTP client, signing in as the context's user. */
	public CloseableHttpClient getClient(ApplicationContext context) {
		if (client == null) {
			CredentialsProvider credentials = new BasicCredentialsProvider();
			// AuthScope.ANY offers the credentials to any host; httpclient sends them when the
			// server answers with an authentication challenge.
			credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(context.getUsername(), context.getPassword()));
			client = HttpClients.custom().setDefaultCredentialsProvider(credentials).build();
		}
		return client;
	}

	/** MKCOL of the new folders below the base path, each level in turn unless the parents exist; the status is the last one's. */
	public CockpitHttpResponse<Object> createFolder(ApplicationContext context, String basePath, String newFolders, IMapResult<Object> mapResult,
			boolean parentFoldersExist) throws IOException {
		List<String> parts = StorageUtils.convertPathToList(basePath, newFolders);
		CockpitHttpResponse<Object> response = new CockpitHttpResponse<>();
		// For parts [a, b, c] the loop sends MKCOL for a, a/b and a/b/c, or only for a/b/c when
		// the parents exist; an earlier failure, such as a folder that is already there, does not
		// stop it. With no parts and parents not existing, nothing is sent and the empty response
		// is returned.
		for (int level = parentFoldersExist ? parts.size() : 1; level <= parts.size(); level++) {
			response = execute(context, new HttpMkcol(url(context, String.join("/", parts.subList(0, level)))));
		}
		return response;
	}

	/** PUT of the local file as parentPath/folder/fileName. */
	public CockpitHttpResponse<Object> uploadFile(ApplicationContext context, String parentPath, String folder, String fileName, String localPath,
			String contentType, IMapResult<Object> mapResult) throws IOException {
		// join drops blank parts: parent "", folder "docs" and file "a.pdf" give "docs/a.pdf".
		HttpPut put = new HttpPut(url(context, join(parentPath, folder, fileName)));
		put.setEntity(new FileEntity(new File(localPath), ContentType.parse(contentType)));
		return execute(context, put);
	}

	/** GET of the file into the local folder under that name. */
	public CockpitHttpResponse<Object> downloadFile(ApplicationContext context, String remoteFilePath, String localFolder, String fileName,
			IMapResult<Object> mapResult) throws IOException {
		CockpitHttpResponse<Object> response = new CockpitHttpResponse<>();
		HttpResponse answer = getClient(context).execute(new HttpGet(url(context, remoteFilePath)));
		int status = answer.getStatusLine().getStatusCode();
		response.setStatusCode(status);
		if (status >= 200 && status < 300) {
			File target = new File(localFolder, fileName);
			// Creates any missing folders above the target before copying.
			target.getParentFile().mkdirs();
			try (InputStream in = answer.getEntity().getContent()) {
				// An existing local file of that name is overwritten.
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// The result is the local path of the written file.
			response.setResult(target.getPath(), Status.SUCCESS);
		} else {
			// The unused body is consumed so the connection can be reused.
			EntityUtils.consumeQuietly(answer.getEntity());
			response.setResponseStatus(Status.FAILURE_CANCELLED);
		}
		return response;
	}

	/** MOVE to the target, replacing an item that is there. */
	public CockpitHttpResponse<Object> moveItem(ApplicationContext context, String sourceParent, String sourceName, String targetParent, String targetName,
			IMapResult<Object> mapResult) throws IOException {
		return execute(context, new HttpMove(url(context, join(sourceParent, sourceName)), url(context, join(targetParent, targetName)), true));
	}

	/** DELETE of the item. */
	public CockpitHttpResponse<Object> deleteItem(ApplicationContext context, String parent, String itemId, IMapResult<Object> mapResult) throws IOException {
		return execute(context, new HttpDelete(url(context, join(parent, itemId))));
	}

	/**
	 * PROPFIND of the folder: folders as CONTENTFolderImpl, files as CONTENTDocumentImpl, each with
	 * its name as item identifier and its href as record id. A depth above 1 is asked as 1, which
	 * WebDAV servers answer.
	 */
	public CockpitHttpResponse<List<IBASEObject>> listFolder(ApplicationContext context, String folder, int depth, IMapResult<Object> mapResult)
			throws Exception {
		CockpitHttpResponse<List<IBASEObject>> response = new CockpitHttpResponse<>();
		// Depth 0 stays 0 and lists only the folder itself; any larger depth becomes 1, which
		// covers the folder and its direct children.
		HttpPropfind propfind = new HttpPropfind(url(context, folder), DavConstants.PROPFIND_ALL_PROP, Math.min(depth, 1));
		HttpResponse answer = getClient(context).execute(propfind);
		int status = answer.getStatusLine().getStatusCode();
		response.setStatusCode(status);
		// Only 207 Multi-Status carries the listing; any other status, even 200, is a failure.
		if (status != HttpStatus.SC_MULTI_STATUS) {
			EntityUtils.consumeQuietly(answer.getEntity());
			response.setResponseStatus(Status.FAILURE_CANCELLED);
			return response;
		}
		List<IBASEObject> items = new ArrayList<>();
		// At depth 1 the answer includes the requested folder itself, so it appears among the
		// items.
		for (MultiStatusResponse item : propfind.getResponseBodyAsMultiStatus(answer).getResponses()) {
			DavProperty<?> type = item.getProperties(HttpStatus.SC_OK).get(DavPropertyName.RESOURCETYPE);
			// The resource type is read from the properties found with status 200; an item without
			// one counts as a file.
			boolean isFolder = type != null && type.getValue() != null && type.getValue().toString().contains("collection");
			BASEObjectImpl entry = isFolder ? new CONTENTFolderImpl() : new CONTENTDocumentImpl();
			String href = item.getHref();
			// The name is the last segment of the href, decoded: "/dav/docs/My%20File.pdf" gives
			// "My File.pdf" and "/dav/docs/sub/" gives "sub".
			entry.setItemIdentifier(URLDecoder.decode(StringUtils.substringAfterLast(StringUtils.removeEnd(href, "/"), "/"), StandardCharsets.UTF_8));
			entry.setObjexternalcontentproviderrecordid(href);
			items.add(entry);
		}
		response.setResult(items, Status.SUCCESS);
		return response;
	}

	private CockpitHttpResponse<Object> execute(ApplicationContext context, HttpRequestBase request) throws IOException {
		CockpitHttpResponse<Object> response = new CockpitHttpResponse<>();
		HttpResponse answer = getClient(context).execute(request);
		int status = answer.getStatusLine().getStatusCode();
		// The body is consumed in every case to release the connection, since only the status is
		// used.
		EntityUtils.consumeQuietly(answer.getEntity());
		response.setStatusCode(status);
		// Any 2xx counts as success, such as 201 from MKCOL or PUT and 204 from DELETE; 405 from
		// MKCOL on an existing folder is a failure.
		response.setResponseStatus(status >= 200 && status < 300 ? Status.SUCCESS : Status.FAILURE_CANCELLED);
		return response;
	}

	private static String join(String... parts) {
		return Arrays.stream(parts).filter(StringUtils::isNotBlank).collect(Collectors.joining("/"));
	}

	/** The URL of the path below the context's folder, each segment encoded. */
	private static String url(ApplicationContext context, String path) {
		// The base is the host URI plus the context path without a trailing slash; a null context
		// path adds nothing.
		StringBuilder url = new StringBuilder(context.getHostURI()).append(StringUtils.removeEnd(StringUtils.defaultString(context.getContextPath()), "/"));
		for (String segment : StorageUtils.convertPathToList(path, null)) {
			// URLEncoder writes a space as "+", which a path would keep as a plus, so it becomes
			// %20; a literal plus is already %2B, so "a+b c" gives "a%2Bb%20c".
			url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		// A trailing slash on the path is kept, which marks a collection for WebDAV servers.
		if (StringUtils.endsWith(path, "/")) {
			url.append('/');
		}
		return url.toString();
	}
}
