/*
 * Fetches a worker configuration from the remote cockpit service when the console parameters name
 * one, and turns the JSON reply into a worker object. prepareWorker gets an HTTP client set up
 * from the properties file in the parameters, issues a GET for the named worker and unwraps the
 * worker from the REST envelope.
 */
package com.welvoza.manager.commander.commands;

import com.welvoza.manager.commander.ConsoleParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.domain.module_1_1.worker.worker_worker.IWORKERWorker;
import io.promind.adapter.facade.domain.module_1_1.worker.worker_worker.WORKERWorkerImpl;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitRestResponse;
import io.promind.communication.facade.result.IMapResult;
import io.promind.communication.facade.result.MapResult;
import io.promind.communication.http.CockpitHttpClient;
import io.promind.communication.http.CockpitRemoteClient;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

public class SchedulerCommand {

	/**
	 * Creates a new remote client on every call, configured from the properties file path held in
	 * the console parameters.
	 */
	private CockpitHttpClient getClient(ConsoleParams consoleParams) {
		CockpitRemoteClient cockpitClient = new CockpitRemoteClient();
		return cockpitClient.getClient(consoleParams.getPropertiesFile());
	}

	/**
	 * Returns null when the parameters are null, when no worker is named, or when the request does
	 * not succeed.
	 */
	public IWORKERWorker prepareWorker(ConsoleParams consoleParams) {

		IWORKERWorker workerConfig = null;
		if (consoleParams != null && StringUtils.isNotBlank(consoleParams.getConfigWorker())) {
			
			// read worker configuration from remote
			Gson gson = GsonCockpit.createDefault();

			// The worker name is appended as given as the last path segment, e.g. a worker named
			// mailer yields /cockpit/service/rest/workerapp/worker/mailer.
			String workerRequestUrl = "/cockpit/service/rest/workerapp/worker/" + consoleParams.getConfigWorker();

			IMapResult<Object> mapResult = new MapResult<>();
			CockpitHttpResponse<String> workerConfigResponse = this.getClient(consoleParams).get(workerRequestUrl, mapResult);

			if (workerConfigResponse.isSuccess()) {
				// The TypeToken keeps the generic argument so Gson builds the envelope with a
				// WORKERWorkerImpl result.
				Type collectionType = new TypeToken<CockpitRestResponse<WORKERWorkerImpl>>() {
				}.getType();
				CockpitRestResponse<WORKERWorkerImpl> models = gson.fromJson(workerConfigResponse.getResult(), collectionType);
				workerConfig = models.getResult();
			}
		}

		return workerConfig;
	}
}
