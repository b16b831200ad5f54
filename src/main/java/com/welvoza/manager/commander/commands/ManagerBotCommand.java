/*
 * Boots a manager worker from command-line parameters: prepareConfig either writes a placeholder
 * properties file or copies connection settings from the selected profile into the parameters, and
 * init builds everything else on those parameters. After loading the capability configuration,
 * init optionally starts an embedded HTTP server, opens a websocket whose messages go to a fresh
 * ManagerBotCommandListener, registers Quartz jobs for scheduled entries and hands existing watch
 * folders to FolderCommand. The same ConsoleParams and capability objects flow into every servlet,
 * job and listener, and the calling thread is then parked so the process stays alive.
 */
package com.welvoza.manager.commander.commands;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.setup.FolderCommand;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.welvoza.manager.commander.webserver.HealthCheckServlet;
import com.welvoza.manager.commander.webserver.ManagerServlet;
import com.welvoza.manager.commander.websocket.WebsocketClientEndpoint;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.apps.workerapp.CockpitWorkerMessage;
import io.promind.adapter.facade.model.manager.CockpitManagerConfig;
import io.promind.adapter.facade.model.manager.CockpitManagerFolderListener;
import io.promind.adapter.facade.model.manager.CockpitManagerScheduled;
import io.promind.communication.http.exception.ConfigMissingException;
import io.promind.communication.http.utils.PropertiesUtils;
import io.promind.logging.ICockpitLogger;
import io.promind.logging.logger.DefaultLogger;
import io.promind.logging.model.LogLevel;
import io.promind.utils.FileUtils;
import io.promind.utils.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerBotCommand {

	private static final Logger  LOGGER = LoggerFactory.getLogger(ManagerBotCommand.class);


	/**
	 * Fills in ConsoleParams from the properties file, or creates that file when it does not exist
	 * yet; the key prefix is taken from the part of the file name before "-". Neither branch
	 * throws, because write and read failures are only logged.
	 */
	@SuppressWarnings("unchecked")
	public void prepareConfig(ConsoleParams params) {

		String configFileNamePrefix = StringUtils.substringBefore(params.getPropertiesFile(), "-");
		String configFilePath = PropertiesUtils.getPropertyPath(params.getPropertiesFile());

		// Normalize path separators to /
		configFilePath = StringUtils.replace(configFilePath, "\\", "/");

		File file = new File(configFilePath);
		// Create file only if not existing already
		if (!file.exists()) {
			LOGGER.info("Config file does not exist - so we create it");
			// The parent folder is everything before the last "/", which is why separators are
			// normalised first: C:\cfg\a.properties becomes C:/cfg/a.properties, giving the folder
			// C:/cfg.
			String folders = StringUtils.substringBeforeLast(configFilePath,"/");
			// create parent folders
			FileUtils.createDirectories(folders);
			StringBuilder sb = new StringBuilder();

			// The template holds placeholder values only, and in this branch params are left
			// untouched, so the rest of init runs without host, credentials or port from the file.
			sb.append(configFileNamePrefix+".licenseKey=NOT-REQUIRED\n");
			sb.append(configFileNamePrefix+".cockpitUrl=https://HOST/cockpit/\n");
			sb.append(configFileNamePrefix+".username=USERNAME\n");
			sb.append(configFileNamePrefix+".password=PASSWORD\n");
			sb.append("\n");
			sb.append("c365.host=HOST\n");
			sb.append("c365.username=USERNAME\n");
			sb.append("c365.password=PASSWORD\n");
			sb.append("c365.protocol=https\n");
			sb.append("c365.context=/cockpit\n");
			sb.append("c365.port=443\n");

			try {
				file = new File(configFilePath);
				FileUtils.write(file, sb.toString(), Charset.defaultCharset());
			} catch (Exception e) {
				LOGGER.error("Error occured", e);
			}
		} else {
			try {
				Map<String,String> cockpitProps = PropertiesHandler.getPropertiesForProfile(params);
				// wssHost takes precedence over wssUrl; if neither key is present the websocket
				// URL on params keeps whatever value it already had.
				if(cockpitProps.containsKey("wssHost")) {
					params.setWssUrl(cockpitProps.get("wssHost"));
				} else if (cockpitProps.containsKey("wssUrl")) {
					params.setWssUrl(cockpitProps.get("wssUrl"));
				}
				params.setProtocol(cockpitProps.get("protocol"));
				params.setHost(cockpitProps.get("host"));
				// The context path is fixed to /cockpit and ignores any context entry in the file.
				params.setContextPath("/cockpit");
				params.setUsername(cockpitProps.get("username"));
				params.setPassword(cockpitProps.get("password"));
				params.setScope(cockpitProps.get("scope"));
				// Integer.valueOf throws NumberFormatException when port is missing or not
				// numeric; the catch below only logs it, so the values assigned above stay set
				// while the port keeps its previous value.
				params.setPort(Integer.valueOf(cockpitProps.get("port")));
			} catch(Exception e) {
				LOGGER.error("Config could not be prepared: {}", e);
			}
		}
	}


	/**
	 * Starts all worker services and, on success, never returns because the thread joins itself at
	 * the end. Any exception after the parameter check, including the IllegalArgumentExceptions
	 * raised for schedulers and watchers, is caught and logged, and whatever was started before it
	 * (web server, websocket) is left running.
	 */
	public void init(ConsoleParams params) throws ConfigMissingException {

		// Both -props and -configWorker must be non-blank; otherwise the method logs and returns
		// before touching any configuration.
		if (StringUtils.isBlank(params.getPropertiesFile()) || StringUtils.isBlank(params.getConfigWorker())) {
			LOGGER.error("Parameter -props and -configWorker are required");
			return;
		}

		try {
			// Load preferences for that agent
			prepareConfig(params);

			ICockpitLogger logger = new DefaultLogger();
			logger.init(LogLevel.TRACE, null);

			CockpitManagerConfig capability = ManagerConfigUtils.getCapability(params);
			// A null capability ends init quietly here, before any server, socket or scheduler is
			// created.
			if (capability == null) {
				return;
			}

			// Start webserver for rest requests
			if(params.getWebserverPort() > 0) {

				Server server= null;
				// A pool is built only for a maximum above 1; with 0 or 1 Jetty's default thread
				// pool is used. The minimum is passed as given, and 120 is the pool's idle
				// timeout.
				if(params.getWebserverMaxThreads() > 1) {
					int maxThreads = params.getWebserverMaxThreads();
					int minThreads = params.getWebserverMinThreads();
					int idleTimeout = 120;
					QueuedThreadPool threadPool = new QueuedThreadPool(maxThreads, minThreads, idleTimeout);
					server = new Server(threadPool);
	                LOGGER.info("Started MULTI THREADED Web server listening on port {} (minThreads: {}, maxThreads: {}, idleTimeout: {})", params.getWebserverPort(), minThreads, maxThreads, idleTimeout);
				} else {
					server = new Server();
	                LOGGER.info("Started SINGLE THREAD Web server listening on port {} ", params.getWebserverPort());
				}

	    		// setConnectors replaces the connector list with this single one, so the server
	    		// listens only on the configured port.
	    		ServerConnector connector = new ServerConnector(server);
	            connector.setPort(params.getWebserverPort());
	            server.setConnectors(new Connector[]{connector});

		        // configure CORS filter
		        String allowedOrigins         = "*";
		        // The mapping below refers to the filter by the name "cross-origin", so both names
		        // must stay equal or the filter is not applied; it allows any origin with GET,
		        // POST and HEAD and the four listed request headers.
		        FilterHolder holder          = new FilterHolder(CrossOriginFilter.class);
		        holder.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, allowedOrigins);
		        holder.setInitParameter(CrossOriginFilter.ACCESS_CONTROL_ALLOW_ORIGIN_HEADER, allowedOrigins);
		        holder.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, "GET,POST,HEAD");
		        holder.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, "X-Requested-With,Content-Type,Accept,Origin");
		        holder.setName("cross-origin");
		        FilterMapping fm = new FilterMapping();

		        fm.setFilterName("cross-origin");
		        fm.setPathSpec("*");
		        ServletHandler handler = new ServletHandler();

		        handler.addFilter(holder, fm);

		        // ManagerServlet gets the same capability and params objects used by the websocket
		        // handler and the scheduled jobs, so all of them share one configuration.
		        ServletHolder servletHolder = new ServletHolder(new ManagerServlet(capability, params));
		        handler.addServletWithMapping(servletHolder, "/command");

		        // add a basic health check servlet
		        ServletHolder healthCheckHolder = new ServletHolder(new HealthCheckServlet());
		        handler.addServletWithMapping(healthCheckHolder, "/health");

		        LOGGER.info(" - GET | POST /command?cmd=<FEATURE>");
		        LOGGER.info(" - GET /health");

		        server.setHandler(handler);
		        // start() returns once the server is up; the join at the end of this method is
		        // what keeps the process alive.
		        server.start();

			}

			Gson gson = GsonCockpit.createDefault();

			// Runs for each incoming websocket message: the JSON text is decoded into a
			// CockpitWorkerMessage and handled by a new listener instance, so no listener state
			// carries over between messages. The listener gets the params and capability captured
			// from init.
			WebsocketClientEndpoint.MessageHandler messageHandler = new WebsocketClientEndpoint.MessageHandler() {

				@Override public void handleMessage(String message) {
					CockpitWorkerMessage eventString = gson.fromJson(message,CockpitWorkerMessage.class);
					ManagerBotCommandListener botListener = new ManagerBotCommandListener();
					botListener.setParams(params);
					botListener.setCapability(capability);
					// Reload configuration before handling the event
					botListener.reloadConfig();
					botListener.onEvent(eventString);
				}
			};

			if(!params.isSkipWebsocket()) {
				// Establish Web-Socket Connection
				new WebsocketClientEndpoint(params, messageHandler);
			} else {
				LOGGER.info("Skip websocket connection");
			}

			// handle timer capabilities
			if(capability.getScheduled() != null && !capability.getScheduled().isEmpty()) {
				// A SchedulerException is rethrown as IllegalArgumentException, which the outer
				// catch then logs; jobs registered before the failure never run, because
				// sched.start() is not reached.
				try {
					SchedulerFactory sf = new StdSchedulerFactory();
				    Scheduler sched     = sf.getScheduler();

				    // The map key serves as both job and trigger identity, so each entry yields a
				    // distinct job, and the title falls back to that key when the configured title
				    // is empty.
				    for(Map.Entry<String,CockpitManagerScheduled> scheduler : capability.getScheduled().entrySet()) {

				    	String title       = StringUtils.getFirstNotEmpty(new String[] {scheduler.getValue().getTitle(), scheduler.getKey()});

				    	// These entries travel with the job to ScheduleJobExecutor; "feature" is
				    	// always null for scheduled runs, and params and capability are the same
				    	// objects the servlet and websocket handler use.
				    	JobDataMap jobDataMap = new JobDataMap();
				    	jobDataMap.put("title", title);
				    	jobDataMap.put("description", scheduler.getValue().getDescription());
				    	jobDataMap.put("feature", null);
				    	jobDataMap.put("event", scheduler.getValue().getEvent());
				    	jobDataMap.put("params", params);
				    	jobDataMap.put("capability", capability);

				    	JobDetail job = JobBuilder.newJob(ScheduleJobExecutor.class)
								.withIdentity(scheduler.getKey())
								.setJobData(jobDataMap)
								.build();

				    	TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger()
			    			.withIdentity(scheduler.getKey());

				    	String cron = "no cron job";
				    	// With a cron, the job is stored together with its trigger, and an invalid
				    	// expression throws from cronSchedule and aborts init through the outer
				    	// catch. Without a cron, the job is stored with replace set and as a
				    	// non-durable job without a trigger, which Quartz allows only because the
				    	// last argument is true; it then fires only through the runAtStartup
				    	// trigger below.
				    	if(StringUtils.isNotBlank(scheduler.getValue().getCron())) {
				    		cron = scheduler.getValue().getCron();
				    		triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron));
				    		triggerBuilder.startNow();

				    		// Schedule trigger
				    		sched.scheduleJob(job, triggerBuilder.build());
				    	} else {
				    		// Without a cron the job only runs at startup, when asked to
				    		sched.addJob(job, true, true);
				    	}

				    	// Run now
				    	if(scheduler.getValue().isRunAtStartup()) {
					    	// Called before sched.start(), so this one-off run is queued and fires
					    	// once the scheduler starts; for cron jobs it comes on top of the cron
					    	// firings.
					    	sched.triggerJob(job.getKey());
				    	}

				        // For jobs without a cron, the log shows "no cron job" in place of an
				        // expression.
				        LOGGER.info("SCHEDULER: {} - {} registered with cron {}", scheduler.getKey(), title, cron);
				    }
				    // start scheduler
				    sched.start();
				} catch (SchedulerException e) {
					throw new IllegalArgumentException("Scheduler could not be created", e);
				}
			} else {
				LOGGER.info("No schedulers defined");
			}

			// Check configuration whether watchers should be prepared
			if(capability.getWatchers() != null) {
				// Keyed by Path, so two watchers with the same location leave only the one
				// iterated last.
				Map<Path, CockpitManagerFolderListener> watchPaths = Maps.newHashMap();
				for(Map.Entry<String,CockpitManagerFolderListener> listener : capability.getWatchers().entrySet()) {
					// Each watcher must be present and have type "folder" in any letter case; one
					// bad entry throws and ends init here, so later watchers and the final join
					// are skipped.
					if(listener.getValue() == null || !StringUtils.equalsIgnoreCase(listener.getValue().getType(), "folder")) {
						throw new IllegalArgumentException("Watcher "+listener.getKey()+" does not reference a type = false");
					}
					if(StringUtils.isNotBlank(listener.getValue().getLocation())) {

						// Get path to watch
				        Path path     = Paths.get(listener.getValue().getLocation());

				        // A missing folder is only logged and skipped, yet the WATCHER line below
				        // is still printed for it.
				        if(!Files.exists(path)) {
				        	LOGGER.error("Watch path {} does not exist", listener.getValue().getLocation());
				        } else {
				        	// The map key is copied into the listener object before it is handed
				        	// on, because the watch map is keyed by path rather than by name.
				        	listener.getValue().setKey(listener.getKey());
				        	watchPaths.put(path, listener.getValue());
				        }
				        LOGGER.info("WATCHER: {}", listener.getValue().getLocation());

					} else {
						throw new IllegalArgumentException("Path to be watched is not set as variable 'location'");
					}
				}
				// FolderCommand is invoked only when at least one configured folder exists.
				if(!watchPaths.isEmpty()) {
					new FolderCommand().watchDirectoryPath(params, watchPaths);
				}
			} else {
				LOGGER.info("No watchers defined");
			}

	        // Keep the main thread running
			Thread.currentThread().join();

		} catch(Exception e) {
    		// Catches everything from the setup above, and also the InterruptedException thrown if
    		// the parked thread is interrupted, since joining the current thread otherwise waits
    		// forever.
    		LOGGER.error("An error occured: {}", e);
		}

	}

}
