/*
 * Stand-in for Microsoft's sign-in (device code flow) and Graph, which cannot be reached here: the
 * HTTPS paths that the Graph SDK and azure-identity call for msgraph:createuser. A run points
 * login.microsoftonline.com and graph.microsoft.com at the Cockpit stand-in's HTTPS port.
 */
package com.welvoza.manager.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers Microsoft sign-in and Graph paths with fixed or random JSON chosen by path: instance
 * discovery, an OpenID configuration whose endpoints point back at the request's own host, a
 * device code, tokens, and user creation, while any other path gets 404.
 */
final class MicrosoftStandin {

	private static final String TENANT = "00000000-0000-0000-0000-000000000001";
	private static final String USER = "00000000-0000-0000-0000-000000000002";

	private MicrosoftStandin() {
	}

	static boolean serves(String path) {
		return path.startsWith("/common/") || path.startsWith("/organizations/") || path.startsWith("/" + TENANT + "/") || path.startsWith("/v1.0/");
	}

	static void answer(String path, HttpServletRequest request, String body, HttpServletResponse response) throws IOException {
		JsonObject answer = new JsonObject();
		String host = "https://" + request.getServerName() + (request.getServerPort() == 443 ? "" : ":" + request.getServerPort());
		if (path.equals("/common/discovery/instance")) {
			answer.addProperty("tenant_discovery_endpoint", host + "/organizations/v2.0/.well-known/openid-configuration");
			answer.addProperty("api-version", "1.1");
			JsonObject metadata = new JsonObject();
			metadata.addProperty("preferred_network", request.getServerName());
			metadata.addProperty("preferred_cache", request.getServerName());
			metadata.add("aliases", JsonParser.parseString("[\"" + request.getServerName() + "\"]"));
			answer.add("metadata", JsonParser.parseString("[" + metadata + "]"));
		} else if (path.endsWith("/.well-known/openid-configuration")) {
			String tenant = path.substring(1, path.indexOf('/', 1));
			answer.addProperty("issuer", host + "/" + TENANT + "/v2.0");
			answer.addProperty("authorization_endpoint", host + "/" + tenant + "/oauth2/v2.0/authorize");
			answer.addProperty("token_endpoint", host + "/" + tenant + "/oauth2/v2.0/token");
			answer.addProperty("device_authorization_endpoint", host + "/" + tenant + "/oauth2/v2.0/devicecode");
		} else if (path.endsWith("/oauth2/v2.0/devicecode")) {
			answer.addProperty("user_code", UUID.randomUUID().toString().substring(0, 8).toUpperCase());
			answer.addProperty("device_code", UUID.randomUUID().toString());
			answer.addProperty("verification_uri", "https://microsoft.com/devicelogin");
			answer.addProperty("expires_in", 900);
			answer.addProperty("interval", 1);
			answer.addProperty("message", "To sign in, open https://microsoft.com/devicelogin and enter the code " + answer.get("user_code").getAsString());
		} else if (path.endsWith("/oauth2/v2.0/token")) {
			// the device code counts as confirmed at once
			long now = System.currentTimeMillis() / 1000;
			JsonObject claims = new JsonObject();
			claims.addProperty("aud", request.getParameter("client_id"));
			claims.addProperty("iss", host + "/" + TENANT + "/v2.0");
			claims.addProperty("tid", TENANT);
			claims.addProperty("oid", USER);
			claims.addProperty("sub", USER);
			claims.addProperty("preferred_username", "admin@standin.example");
			claims.addProperty("ver", "2.0");
			claims.addProperty("iat", now);
			claims.addProperty("nbf", now);
			claims.addProperty("exp", now + 3600);
			answer.addProperty("token_type", "Bearer");
			answer.addProperty("scope", request.getParameter("scope"));
			answer.addProperty("expires_in", 3600);
			answer.addProperty("ext_expires_in", 3600);
			answer.addProperty("access_token", UUID.randomUUID().toString());
			answer.addProperty("refresh_token", UUID.randomUUID().toString());
			// The third part is the encoded word standin, not an RS256 signature as Microsoft's
			// sign-in issues, so a client that verifies id token signatures would reject it.
			answer.addProperty("id_token", base64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + "." + base64("standin"));
			answer.addProperty("client_info", base64("{\"uid\":\"" + USER + "\",\"utid\":\"" + TENANT + "\"}"));
		} else if (path.equals("/v1.0/users") && "POST".equals(request.getMethod())) {
			// the user as it was sent, with its new id
			answer = JsonParser.parseString(body).getAsJsonObject();
			answer.remove("passwordProfile");
			answer.addProperty("id", UUID.randomUUID().toString());
			response.setStatus(HttpServletResponse.SC_CREATED);
		} else {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			answer.addProperty("error", "not_found");
		}
		response.setContentType("application/json");
		response.getWriter().print(answer);
	}

	private static String base64(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
