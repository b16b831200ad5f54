/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.logging;

import io.promind.logging.model.LogLevel;

public interface ICockpitLogger {
	void init(LogLevel level, String logFile);
}
