/*
 * Quartz job that reads a title, console params, a listener event and a feature from its job data
 * map and passes them to ManagerEventProcessor.processEvent. The title takes the argument position
 * that invokeCommand fills with "onExecute".
 */
package com.welvoza.manager.commander.commands;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;

import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ScheduleJobExecutor implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		ConsoleParams params = null;
		CockpitManagerFeature feature = null;
		CockpitListenerEvent event = null;
		String title = null;
		
		// Each key is optional, and a missing key leaves its value null; values are cast without
		// checks, so a wrong stored type throws ClassCastException.
		if (context.getJobDetail().getJobDataMap() != null) {
			
			if (context.getJobDetail().getJobDataMap().containsKey("title")) {
				title = (String)context.getJobDetail().getJobDataMap().get("title");
			}
			
			if (context.getJobDetail().getJobDataMap().containsKey("params")) {
				params = (ConsoleParams)context.getJobDetail().getJobDataMap().get("params");
			}

			if (context.getJobDetail().getJobDataMap().containsKey("event")) {
				event = (CockpitListenerEvent)context.getJobDetail().getJobDataMap().get("event");
			}
			
			if (context.getJobDetail().getJobDataMap().containsKey("feature")) {
				feature = (CockpitManagerFeature)context.getJobDetail().getJobDataMap().get("feature");
			}
			
		}
		
		// The result is discarded.
		ManagerEventProcessor.processEvent(feature, event, params, title, null, null, null, null, null);
		
	}

}
