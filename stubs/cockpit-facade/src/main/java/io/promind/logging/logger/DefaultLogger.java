/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.logging.logger;

import io.promind.logging.ICockpitLogger;
import io.promind.logging.model.LogLevel;

import org.slf4j.LoggerFactory;

/** Logs through slf4j; the level only goes to the log. */
public class DefaultLogger implements ICockpitLogger {

	@Override
	public void init(LogLevel level, String logFile) {
		LoggerFactory.getLogger(DefaultLogger.class).debug("Logger initialised with level {}", level);
	}
}
