/*
 * Runs the "ws:execute" manager command, which sends one or more HTTP GET or POST requests
 * described by the event. run turns each event step map, or the event params when there are no
 * steps, into a CommandEntry via convertStep. It then loads connection properties for the event's
 * credentials profile and hands the entry list to the private run overload. That overload derives
 * a base URL from protocol, host and port and stores it in the event params. It then executes the
 * entries in order, evaluating Velocity templates in each against those params. The response keeps
 * the last executed request's body and is forced to failure if any executed request failed.
 */
package com.welvoza.manager.commander.commands.webservice;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.welvoza.manager.commander.utils.VelocityTools;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.help.HelpContent;
import io.promind.adapter.facade.model.help.HelpSnippet;
import io.promind.adapter.facade.model.help.SnippetType;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.exception.ConfigException;
import io.promind.logging.model.Status;
import io.promind.utils.FileUtils;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;
import io.promind.utils.model.commands.CommandEntry;
import io.promind.utils.model.commands.CommandsList;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServiceCommands extends ManagerCommandBase implements IManagerCommand {
	
	private static final long					serialVersionUID	= 1L;
	private static final Logger				LOGGER				= LoggerFactory.getLogger(WebServiceCommands.class);
	
	@Override
	public Help getHelp() {
		Help help = new Help("ws", "Webservice Befehle", "", "Webservice commands", "");
		
		HelpContent content = help.addHelpSnippet("execute", "Webservice Befehl ausführen",
				"Führt einen oder mehrere HTTP Calls zu einem Service aus", "Call webservice",
				"Perform one or several HTTP calls to a webservice call");
		HelpSnippet snippet = new HelpSnippet(SnippetType.MGRCAPABILITYUSAGE, "POSTMANECHO", "");
		// The snippet text is read from a classpath resource bundled with the application and
		// attached to the "execute" help content.
		snippet.setSnippet(FileUtils.getStreamToString(getClass().getResourceAsStream("/snippets/features/postman-echo.json")));
		snippet.setSubjectMLString_de("Führt Requests gegen postmanecho aus.");
		snippet.setSubjectMLString_en("Triggers requests for postmanecho");
		
		content.addSnippet(snippet);
		
		return help;
	}
	
	@Override
	public String getCommandPrefix() {
		return "ws";
	}
	
	@Override
	public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params,
			CockpitManagerFeature feature, CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList,
			CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent) {
		
		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();
		String credentialsProfile = event.getCredentials();
		
		CommandsList commands = new CommandsList();
		// A non-empty steps list takes precedence: the event params then build no entry and serve
		// only as template variables. Either branch adds at least one entry.
		if (event.getSteps() != null && !event.getSteps().isEmpty()) {
			for (Map<String, Object> step : event.getSteps()) {
				convertStep(step, commands);
			}
		} else {
			convertStep(event.getParams(), commands);
		}
		
		Map<String, String> cockpitProps = null;
		try {
			// Commands other than "execute" fall through and return a fresh response with no
			// status set here.
			String cmd = getCommand(command);
			
			switch (cmd) {
			case "execute":
				
				cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile);
				
				commandResult = run(params, event, cockpitProps, commands);
				
				break;
			}
		} catch (ConfigException e1) {
			LOGGER.error("Webservice config missing", e1);
			commandResult.setResponseStatus(Status.FAILURE_CANCELLED);
		}
		
		return commandResult;
	}
	
	private void convertStep(Map<String, Object> step, CommandsList commands) {
		String username = (String) ParamUtils.getParam(step, "username", null);
		String password = (String) ParamUtils.getParam(step, "password", null);
		String endpoint = (String) ParamUtils.getParam(step, "url", null);
		String method = (String) ParamUtils.getParam(step, "method", null);
		// type defaults to "json"; only "soap" in any case switches to XML handling later. All
		// values are stored as raw template strings and evaluated per request in run.
		String type = (String) ParamUtils.getParam(step, "type", "json");
		String action = (String) ParamUtils.getParam(step, "action", null);
		String body = (String) ParamUtils.getParam(step, "body", null);
		String accept = (String) ParamUtils.getParam(step, "accept", null);
		String contentType = (String) ParamUtils.getParam(step, "contentType", null);
		String skipIf = (String) ParamUtils.getParam(step, "skipIf", null);
		
		CommandEntry commandEntry = new CommandEntry();
		commandEntry.setSkipIf(skipIf);
		commandEntry.setUri(endpoint);
		commandEntry.setUsername(username);
		commandEntry.setPassword(password);
		commandEntry.setMethod(method);
		commandEntry.setBody(body);
		commandEntry.setType(type);
		commandEntry.setAction(action);
		commandEntry.setAccept(accept);
		commandEntry.setContentType(contentType);
		commands.add(commandEntry);
	}
	
	private CockpitHttpResponse<CockpitGenericData> run(ConsoleParams params, CockpitListenerEvent event,
			Map<String, String> cockpitProps, CommandsList commands) {
		
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		// The status starts as a failure and is raised only by a response below 400. So if every
		// entry is skipped, the response still reports FAILURE_CANCELLED.
		response.setResponseStatus(Status.FAILURE_CANCELLED);
		int port = 80;
		try {
			// A missing or non-numeric port makes Integer.valueOf throw, which is logged, and 80
			// is kept.
			port = Integer.valueOf(cockpitProps.get("port"));
		} catch (Exception e) {
			LOGGER.error("Port {} cannot be converted", cockpitProps.get("port"));
		}
		
		if (params.isDebug()) {
			LOGGER.info("Connect to {} - {} : {} with user {} (Scope: {})", cockpitProps.get("protocol"),
					cockpitProps.get("host"), port, cockpitProps.get("username"), cockpitProps.get("scope"));
		}
		
		String username = (String) ParamUtils.getParam(cockpitProps, "username", "");
		String password = (String) ParamUtils.getParam(cockpitProps, "password", "");
		
		String baseUrl = cockpitProps.get("protocol") + "://" + cockpitProps.get("host") + ":" + port;
		if (port == 443 || port == 80) {
			baseUrl = cockpitProps.get("protocol") + "://" + cockpitProps.get("host");
		}
		
		// This is set before the loop so entry templates such as url can reference baseUrl; the
		// event params map must be mutable.
		event.getParams().put("baseUrl", baseUrl);
		
		String authType = (String) ParamUtils.getParam(cockpitProps, "authType", "basic");
		String authHostname = (String) ParamUtils.getParam(cockpitProps, "authHostname", "");
		String authDomain = (String) ParamUtils.getParam(cockpitProps, "authDomain", "");
		
		ArrayList<String> authPrefs = new ArrayList<>();
		authPrefs.add(AuthSchemes.NTLM);
		
		// Both timeouts are 30 seconds. Target authentication tries NTLM first, then Kerberos,
		// Digest and Basic, using the NTCredentials built per entry.
		final RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(30000).setConnectTimeout(30000)
				.setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.KERBEROS, AuthSchemes.DIGEST,
						AuthSchemes.BASIC))
				.setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC)).build();
		
		boolean isJson = true;
		boolean failed = false;
		
		CockpitGenericData result = new CockpitGenericData();
		
		for (CommandEntry command : commands) {
			
			// Entry credentials win over profile ones when non-empty. The chosen values are then
			// template-evaluated, so a password can reference event params.
			String requestUsername = StringUtils.getFirstNotEmpty(command.getUsername(), username);
			String requestPassword = StringUtils.getFirstNotEmpty(command.getPassword(), password);
			
			String skipIf = command.getSkipIf();
			String endpoint = command.getUri();
			String method = command.getMethod();
			String type = command.getType();
			String action = command.getAction();
			String body = command.getBody();
			
			// When skipIf evaluates true, the entry sends nothing. The response keeps the previous
			// entry's status and body, and the entry does not add to failed.
			boolean skip = VelocityTools.evaluateBoolean(skipIf, null, event.getParams());
			requestUsername = VelocityTools.evaluate(requestUsername, null, event.getParams());
			requestPassword = VelocityTools.evaluate(requestPassword, null, event.getParams());
			endpoint = VelocityTools.evaluate(endpoint, null, event.getParams());
			method = VelocityTools.evaluate(method, null, event.getParams());
			body = VelocityTools.evaluate(body, null, event.getParams());
			
			// SOAP requests switch to XML handling
			isJson = !StringUtils.equalsIgnoreCase(type, "soap");
			
			// default accept/contentType when not set with simple get/post
			String accept = command.getAccept();
			String contentType = command.getContentType();
			if (StringUtils.isBlank(accept)) {
				if (isJson) {
					accept = "application/json";
				} else {
					accept = "text/xml; charset=utf-8";
				}
			}
			// The literal "none", in any case, drops the header entirely instead of using the
			// default; contentType below works the same way.
			if (StringUtils.equalsIgnoreCase(accept, "none")) {
				accept = null;
			}
			if (StringUtils.isBlank(contentType)) {
				if (isJson) {
					contentType = "application/json";
				} else {
					contentType = "text/xml; charset=utf-8";
				}
			}
			if (StringUtils.equalsIgnoreCase(contentType, "none")) {
				contentType = null;
			}
			
			if (params.isDebug()) {
				LOGGER.info("{} to {}", method, endpoint);
			}
			
			if (skip) {
				LOGGER.info("Skipped as {}", skipIf);
			} else {
				try {
					// Reset per entry so the status reflects only this request; failures of
					// earlier entries survive in failed.
					response.setResponseStatus(Status.FAILURE_CANCELLED);
					SSLContextBuilder builder = new SSLContextBuilder();
					builder.loadTrustMaterial((KeyStore) null, null);
					SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					// The credentials apply to any host and realm, and combine the evaluated user
					// and password with the profile's authHostname and authDomain for NTLM.
					NTCredentials credentials = new NTCredentials(requestUsername, requestPassword, authHostname,
							authDomain);
					credsProvider.setCredentials(AuthScope.ANY, credentials);
					CloseableHttpClient client = HttpClientBuilder.create().setSSLContext(builder.build())
							.setDefaultCredentialsProvider(credsProvider).setDefaultRequestConfig(requestConfig).build();
					
					// The method defaults to POST. Any other method than POST or GET leaves
					// closeableResponse null, so the entry counts as failed without sending
					// anything.
					if (method == null) {
						method = "POST";
					}
					
					LOGGER.info("{}: {} with user {}", method.toUpperCase(), endpoint, requestUsername);
					
					if (StringUtils.isNotBlank(body) && event.isDebug()) {
						LOGGER.info("{} Body:\n{}", method, body);
					}
					
					CloseableHttpResponse closeableResponse = null;
					
					switch (method.toUpperCase()) {
					case "POST":
						HttpPost post = new HttpPost(endpoint);
						if (StringUtils.isNotBlank(body)) {
							// The body is encoded as UTF-8. For SOAP, the SOAPAction header is
							// added only when a body is present.
							StringEntity requestBody = new StringEntity(body, "utf-8");
							if (isJson) {
								requestBody.setContentType("application/json");
								requestBody.setContentEncoding("UTF-8");
							} else {
								post.setHeader("SOAPAction", action);
							}
							
							post.setEntity(requestBody);
						}
						
						if (StringUtils.isNotBlank(accept)) {
							post.setHeader("Accept", accept);
						}
						if (StringUtils.isNotBlank(contentType)) {
							post.setHeader("Content-type", contentType);
						}
						
						closeableResponse = client.execute(post);
						break;
					
					case "GET":
						HttpGet get = new HttpGet(endpoint);
						
						if (StringUtils.isNotBlank(accept)) {
							get.setHeader("Accept", accept);
						}
						if (StringUtils.isNotBlank(contentType)) {
							get.setHeader("Content-type", contentType);
						}
						
						closeableResponse = client.execute(get);
						break;
					}
					
					if (closeableResponse != null && closeableResponse.getStatusLine() != null) {
						// Any status below 400, redirects included, counts as success. The body is
						// stored whatever the status, so error responses are returned as text too.
						if (closeableResponse.getStatusLine().getStatusCode() < 400) {
							response.setResponseStatus(Status.SUCCESS);
						}
						
						// Get a results
						if (closeableResponse != null && closeableResponse.getEntity() != null) {
							HttpEntity entity = closeableResponse.getEntity();
							if (entity != null) {
								String resultString = EntityUtils.toString(entity);
								response.setResponse(resultString);
							}
						}
					}
					
					if (closeableResponse != null) {
						if (response.isSuccess()) {
							LOGGER.info("Status {} for Request to {}", closeableResponse.getStatusLine().getStatusCode(),
									endpoint);
						} else if (!response.isSuccess()) {
							LOGGER.error("Request failed with status code {}\nResponse: {}",
									closeableResponse.getStatusLine().getStatusCode(), response.getResponse());
							LOGGER.info("Response:\n", response.getResponse());
						}
						
						if (params.isDebug() || event.isDebug()) {
							LOGGER.info("Accept: {}, Content Type: {}", accept, contentType);
							LOGGER.info("Response:\n{}", response.getResponse());
						}
						
						// For SOAP the XML reply is parsed and printed as pretty JSON to standard
						// output. A parse error is caught below, and the status already set for
						// this entry stays.
						if (!isJson) {
							XmlMapper xmlMapper = new XmlMapper();
							JsonNode node = xmlMapper.readTree(response.getResponse());
							System.out.println(node.toPrettyString());
						}
						closeableResponse.close();
					}
					client.close();
				} catch (Exception e) {
					LOGGER.error("Error in request: ", e);
				}
				// Accumulates across entries, so one failed request makes the final status
				// FAILURE_CANCELLED even when later ones succeed.
				failed |= !response.isSuccess();
			}
		}
		
		if (failed) {
			response.setResponseStatus(Status.FAILURE_CANCELLED);
		}
		// result is never filled in this method; the reply text travels through setResponse
		// instead.
		response.setResult(result);
		
		return response;
	}
	
}
