/*
 * Exposes configured manager features as HTTP commands, where the cmd value in the query string
 * picks a feature that runs only if its available list contains "service". GET and POST both go
 * through executeCommand, which builds input data from the JSON body for POST or from the query
 * parameters otherwise, and hands it to a new ManagerBotCommandListener. process then writes the
 * command result as JSON, while download streams the file named by the result's
 * fileAbsoluteLocation entry. The capability config and console params passed to the constructor
 * are shared by every request.
 */
package com.welvoza.manager.commander.webserver;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.ManagerBotCommandListener;
import com.google.gson.Gson;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.CockpitRestDefault;
import io.promind.adapter.facade.model.dataexchange.CockpitRemoteCommand;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerConfig;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.adapter.facade.model.searchresult.CockpitResult;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.facade.data.CockpitRestResponse;
import io.promind.communication.http.CockpitHttpClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerServlet.class);

	private ConsoleParams params;
	private CockpitManagerConfig capability;

	/**
	 * Stores the feature config and params that are handed to each request's listener.
	 */
	public ManagerServlet(CockpitManagerConfig capability, ConsoleParams params) {
		this.capability = capability;
		this.params = params;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String queryString = request.getQueryString();

		// Any query string containing the substring download anywhere, such as
		// cmd=export&download=1, takes the file-streaming path; a null query string goes to
		// process because StringUtils.contains returns false on null.
		if (StringUtils.contains(queryString, "download")) {
			download(request, response);
		} else {
			process(request, response);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String queryString = request.getQueryString();

		if (StringUtils.contains(queryString, "download")) {
			download(request, response);
		} else {
			process(request, response);
		}
	}

	/**
	 * Runs the command and streams the file it reports back. It answers 404 when no service
	 * feature matches, and 500 with the command response as JSON when the result lacks
	 * fileAbsoluteLocation; otherwise it sends the raw file bytes.
	 */
	private void download(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CockpitHttpResponse<CockpitGenericData> invokeCommand = executeCommand(request, response);

		// No matching service feature for the command
		if (invokeCommand == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.getWriter().println("{ \"status\": \"not found\"}");
			return;
		}

		Object fileNameObject = invokeCommand.getResult() != null ? invokeCommand.getResult().getDataEntryValue("fileAbsoluteLocation") : null;
		if (fileNameObject == null) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().println(GsonCockpit.createDefaultPrettyPrint().toJson(new CockpitRestResponse<>(invokeCommand)));
			return;
		}

		FileInputStream fis = null;
		OutputStream out = null;

		try {
			// The path is taken directly from the command result and opened on the server's file
			// system.
			fis = new FileInputStream(fileNameObject.toString());

			// This replaces the application/json type that executeCommand set, and it must run
			// before getOutputStream writes any bytes.
			response.setContentType("application/octet-stream");

			out = response.getOutputStream();
			IOUtils.copy(fis, out);
		} catch (IOException e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Both streams are closed whether or not the copy failed; closeQuietly ignores null,
			// so a failed open leaves nothing to clean up.
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(fis);
		}

	}

	/**
	 * Returns null when no feature matches, otherwise whatever the listener's invokeCommand
	 * returns. As a side effect it sets the response content type to application/json before
	 * either caller writes.
	 */
	private CockpitHttpResponse<CockpitGenericData> executeCommand(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CockpitHttpResponse<CockpitGenericData> invokeCommand = null;

		ManagerBotCommandListener listener = new ManagerBotCommandListener();
		listener.setCapability(capability);
		listener.setParams(params);

		response.setContentType("application/json");

		String queryString = request.getQueryString();

		// Get the result action command
		String commandKey = StringUtils.substringAfter(queryString, "cmd=");

		// The & check looks at the whole query string, so for id=5&cmd=export the cut finds no &
		// in export and leaves the key unchanged.
		if (StringUtils.contains(queryString, "&")) {
			commandKey = StringUtils.substringBefore(commandKey, "&");
		}

		// Feature matching the command key
		CockpitManagerFeature managerFeature = null;

		// Get the map with the available features
		for (Map.Entry<String, CockpitManagerFeature> feature : capability.getFeatures().entrySet()) {

			// Features with a null or empty available list are skipped. A feature matches only
			// when its key equals the command key exactly, including case, and one of its
			// available values is service in any case. The break leaves only the inner loop, but
			// map keys are unique, so at most one feature can match.
			if (feature.getValue().getAvailable() != null && !feature.getValue().getAvailable().isEmpty()) {
				if (StringUtils.equals(feature.getKey(), commandKey)) {
					for (String available : feature.getValue().getAvailable()) {
						// Check if the feature is available as a service
						if (StringUtils.equalsIgnoreCase(available, "service")) {
							managerFeature = feature.getValue();
							break;
						}
					}
				}
			}
		}

		if (managerFeature != null) {
			CockpitGenericDataHierarchy inputDataHierarchy = new CockpitGenericDataHierarchy();

			if ("POST".equalsIgnoreCase(request.getMethod())) {
				// The body is read as text with its lines rejoined by the platform line separator;
				// for POST only the body is used, even if the query string carries parameters.
				String body = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));

				// Convert body to map
				Map<String, Object> bodyDataMap = ServletBodyUtils.processBodySingle(body);

				CockpitAdapterDataMap dataMap = new CockpitAdapterDataMap();

				if (bodyDataMap != null) {
					for (Map.Entry<String, Object> bodyDataMapEntry : bodyDataMap.entrySet()) {
						// Each body field becomes a data entry under an empty first argument, so
						// the flat map becomes the hierarchy's data map.
						dataMap.addDataEntry("", bodyDataMapEntry.getKey(), bodyDataMapEntry.getValue());
					}
				} else {
					// A null map with a blank body passes silently; only a non-blank body that
					// could not be converted is logged.
					if (!StringUtils.isBlank(body)) {
						LOGGER.error("{} Body could not be converted to map:\n{}", request.getMethod(), body);
					}
				}

				inputDataHierarchy.setDataMap(dataMap);
			} else if (StringUtils.isNotBlank(queryString)) {
				// Put the parameters from the query into the hierarchy
				CockpitAdapterDataMap dataMap = new CockpitAdapterDataMap();
				// Every query parameter, including cmd itself and any download flag, is
				// URL-decoded as UTF-8 and added; a blank query leaves the hierarchy without a
				// data map.
				List<NameValuePair> params = URLEncodedUtils.parse(queryString, StandardCharsets.UTF_8);

				for (NameValuePair param : params) {
					dataMap.addDataEntry("", param.getName(), param.getValue());
				}

				inputDataHierarchy.setDataMap(dataMap);
			}

			Gson gson = GsonCockpit.createDefault();
			// Serialising onExecute to JSON and parsing it back converts it into a
			// CockpitListenerEvent object.
			CockpitListenerEvent listenerEvent = gson.fromJson(gson.toJson(managerFeature.getOnExecute()), CockpitListenerEvent.class);

			// The listener is called with a null remote command, client and base URL, and with
			// isTopic false.
			CockpitRemoteCommand remoteCommand = null;
			CockpitHttpClient remoteOpClient = null;
			String remoteOpBaseUrl = null;
			boolean isTopic = false;
			invokeCommand = listener.invokeCommand(commandKey, managerFeature, listenerEvent, remoteCommand, remoteOpClient, remoteOpBaseUrl, inputDataHierarchy, isTopic);
		}
		return invokeCommand;
	}

	/**
	 * Writes the command outcome as pretty JSON. It sends 404 with a fixed not-found body when no
	 * feature matched, and 500 with the wrapped response when the command reports failure.
	 * Otherwise it sends 200 with either the wrapped response or a narrowed query result.
	 */
	private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CockpitHttpResponse<CockpitGenericData> invokeCommand = executeCommand(request, response);

		Gson gson = GsonCockpit.createDefaultPrettyPrint();

		if (invokeCommand != null) {

			CockpitRestResponse<CockpitGenericData> requestResponse = new CockpitRestResponse<>(invokeCommand);

			if (invokeCommand.isSuccess()) {
				response.setStatus(HttpServletResponse.SC_OK);

				// Check if the values are set
				Boolean modifyQueryResponse = false;
				String cockpitQueryResponseKey = null;

				if (requestResponse.getResult() != null) {
					// Extract cockpitQueryResponse from the response
					Object cockpitQueryResponseObj = requestResponse.getResult().getDataEntryValue("cockpitQueryResponse");

					Boolean cockpitQueryResponseParam;

					// Narrowing applies only when cockpitQueryResponse is an actual Boolean true
					// and cockpitQueryResponseKey is non-blank; a string value of "true" does not
					// count.
					if (cockpitQueryResponseObj instanceof Boolean) {
						cockpitQueryResponseParam = (Boolean) cockpitQueryResponseObj;
						cockpitQueryResponseKey = requestResponse.getResult().getDataEntryValueAsString("cockpitQueryResponseKey");
					} else {
						cockpitQueryResponseParam = null;
					}

					// use the cockpitQueryResponse if cockpitQueryResponseParam is true and if
					// cockpitQueryResponseKey is not blank
					if (cockpitQueryResponseParam != null && cockpitQueryResponseParam.booleanValue() && StringUtils.isNotBlank(cockpitQueryResponseKey)) {
						modifyQueryResponse = true;
					}
				}

				//// If modifyQueryResponse is true, get the result field from the json defined
				//// in cockpitQueryResponseKey
				if (modifyQueryResponse) {
					CockpitRestResponse<CockpitResult<CockpitRestDefault>> queryResponse = new CockpitRestResponse<>();

					Object resultDataObj = requestResponse.getResult().getDataEntryValue(cockpitQueryResponseKey);

					// Example: if cockpitQueryResponseKey is result, the entry stored under result
					// is sent alone as the response's result when it is a CockpitResult. Any other
					// type, or a missing entry, yields a response with success false and no
					// result, still with status 200.
					if (resultDataObj instanceof CockpitResult) {
						CockpitResult<CockpitRestDefault> responseData = (CockpitResult<CockpitRestDefault>) resultDataObj;
						queryResponse.setResult(responseData);
					} else {
						queryResponse.setSuccess(false);
					}
					response.getWriter().println(gson.toJson(queryResponse));
				} else {
					response.getWriter().println(gson.toJson(requestResponse));
				}
			} else {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.getWriter().println(gson.toJson(requestResponse));
			}
		} else {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.getWriter().println("{ \"status\": \"not found\"}");
		}
	}
}
