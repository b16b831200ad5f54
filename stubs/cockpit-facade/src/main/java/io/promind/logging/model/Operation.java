/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.logging.model;

public enum Operation {
	GENERIC
}
