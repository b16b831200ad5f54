package com.welvoza.manager.commander.utils;

import com.welvoza.manager.commander.commands.cockpit.CockpitCommands;

import io.promind.communication.http.RestApiClientBase;

import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Evaluates Apache Velocity templates against a map of values.
 */
public class VelocityTools {

	private static final VelocityEngine ENGINE = new VelocityEngine();

	static {
		ENGINE.init();
	}

	/**
	 * The template evaluated with the values (a null template gives null). With a Cockpit client
	 * the template can call the Cockpit commands' helpers as $c365, e.g. $c365.uploadFileForRef($event).
	 */
	public static String evaluate(String template, Object client, Map<String, Object> values) {
		if (template == null) {
			return null;
		}
		VelocityContext context = new VelocityContext();
		if (values != null) {
			for (Map.Entry<String, Object> value : values.entrySet()) {
				context.put(value.getKey(), value.getValue());
			}
		}
		if (client instanceof RestApiClientBase) {
			context.put("c365", new CockpitCommands((RestApiClientBase) client));
		}
		StringWriter writer = new StringWriter();
		ENGINE.evaluate(context, writer, "template", template);
		return writer.toString();
	}

	/** True when the template evaluates to "true"; a blank template is false. */
	public static boolean evaluateBoolean(String template, Object client, Map<String, Object> values) {
		if (StringUtils.isBlank(template)) {
			return false;
		}
		return StringUtils.equalsIgnoreCase(StringUtils.trim(evaluate(template, client, values)), "true");
	}

	/** Evaluates again while the result still holds a template that a value brought in. */
	public static String evaluateRecursive(String template, Object client, Map<String, Object> values) {
		String result = evaluate(template, client, values);
		for (int i = 0; i < 10 && result != null && !result.equals(template) && StringUtils.containsAny(result, "$#"); i++) {
			template = result;
			result = evaluate(template, client, values);
		}
		return result;
	}
}
