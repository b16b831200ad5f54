/*
 * Answers GET requests with a pretty-printed JSON report of the running JVM's memory, built fresh
 * on each request. The handler reads the free, maximum and total heap figures from the Runtime and
 * stores them on a health check entry. It wraps that entry in a REST response envelope, writes it
 * as one line of the body and sets status 200.
 */
package com.welvoza.manager.commander.webserver;

import com.google.gson.Gson;

import io.promind.adapter.facade.domain.module_3_1.services.service_healthcheckentry.ISERVICEHealthCheckEntry;
import io.promind.adapter.facade.domain.module_3_1.services.service_healthcheckentry.SERVICEHealthCheckEntryImpl;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.communication.facade.data.CockpitRestResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HealthCheckServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Gson gson = GsonCockpit.createDefaultPrettyPrint();

		ISERVICEHealthCheckEntry healthCheckResult = new SERVICEHealthCheckEntryImpl();

		// freeMemory and totalMemory describe the heap the JVM has currently reserved, while
		// maxMemory is the limit it may grow to, so free memory can be small even when max is much
		// larger.
		final Runtime runtime = Runtime.getRuntime();
		final long freeMemory = runtime.freeMemory();
		final long maxMemory = runtime.maxMemory();
		final long totalMemory = runtime.totalMemory();

		healthCheckResult.setServerFreeMemory(freeMemory);
		healthCheckResult.setServerMaxMemory(maxMemory);
		healthCheckResult.setServerTotalMemory(totalMemory);

		CockpitRestResponse<ISERVICEHealthCheckEntry> requestResponse = new CockpitRestResponse<>(healthCheckResult);

		response.getWriter().println(gson.toJson(requestResponse));
		response.setStatus(HttpServletResponse.SC_OK);
	}
}
