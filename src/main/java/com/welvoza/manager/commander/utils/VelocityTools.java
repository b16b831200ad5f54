package com.welvoza.manager.commander.utils;

import com.welvoza.manager.commander.commands.cockpit.CockpitCommands;

import io.promind.communication.http.RestApiClientBase;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;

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
		return evaluate(template, client, values, null);
	}

	/**
	 * The template as SQL with a ? for each value that it inserts (the single quotes around one
	 * included), the values added to bound in their order (numbers and booleans as they are, others
	 * as text); a reference without a value stays as it is.
	 */
	public static String evaluateStatement(String template, Map<String, Object> values, List<Object> bound) {
		String marker = "\u0000?\u0000";
		EventCartridge cartridge = new EventCartridge();
		cartridge.addReferenceInsertionEventHandler((context, reference, value) -> {
			if (value == null) {
				return null;
			}
			bound.add(value instanceof Number || value instanceof Boolean ? value : value.toString());
			return marker;
		});
		return evaluate(template, null, values, cartridge).replace("'" + marker + "'", "?").replace(marker, "?");
	}

	private static String evaluate(String template, Object client, Map<String, Object> values, EventCartridge cartridge) {
		VelocityContext context = new VelocityContext();
		if (cartridge != null) {
			cartridge.attachToContext(context);
		}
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
